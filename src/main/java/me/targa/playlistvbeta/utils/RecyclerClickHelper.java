/*
 * Sets click and long-click handlers on each row as it attaches and passes the row's adapter
 * position to listeners kept on one helper per RecyclerView. The helper lives in the
 * RecyclerView's tag, so addTo finds it again and a second call can set the other listener on the
 * same instance.
 */
package me.targa.playlistvbeta.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Item clicks and long clicks for a RecyclerView, handed the row's adapter position. */
public class RecyclerClickHelper implements RecyclerView.OnChildAttachStateChangeListener {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private RecyclerClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Takes over the view's plain tag; any other tag set on this RecyclerView would replace
        // the helper and make addTo build a second one.
        recyclerView.setTag(this);
        // Only rows attached from now on get handlers; rows already on screen get them when they
        // attach again.
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    /** Returns the helper of this list, creating it on the first call, so both listeners stay. */
    public static RecyclerClickHelper addTo(RecyclerView view) {
        Object helper = view.getTag();
        return helper instanceof RecyclerClickHelper ? (RecyclerClickHelper) helper : new RecyclerClickHelper(view);
    }

    public RecyclerClickHelper setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public RecyclerClickHelper setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    @Override
    public void onChildViewAttachedToWindow(final View view) {
        // Set on every attach, replacing the previous handler, so a recycled row never carries
        // two.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener fields are read at click time, so listeners set after rows attached
                // still apply.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no listener it returns false, leaving the long press unconsumed.
                return onItemLongClickListener != null && onItemLongClickListener.onItemLongClick(
                        recyclerView, recyclerView.getChildAdapterPosition(v), v);
            }
        });
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }
}
