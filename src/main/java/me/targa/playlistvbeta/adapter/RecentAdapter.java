/*
 * Feeds the history RecyclerView: each holder wraps one TextView inflated from the platform's
 * one-line item, and binding writes the name of the Recent at that position into it.
 */
package me.targa.playlistvbeta.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.targa.playlistvbeta.model.Recent;

/** The rows of the history screen, one watched stream's name each. */
public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept by reference; whoever changes it must notify the adapter so the rows and the list's
     * empty view update.
     */
    private final List<Recent> recents;

    public RecentAdapter(Context context, List<Recent> recents) {
        this.context = context;
        this.recents = recents;
    }

    public Recent getItem(int position) {
        return recents.get(position);
    }

    @Override
    public int getItemCount() {
        return recents.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated root is itself the TextView, which is why the cast holds for this layout.
        return new ViewHolder((TextView) LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Html.fromHtml decodes entities in the saved name, e.g. "&amp;" becomes "&".
        holder.name.setText(Html.fromHtml(getItem(position).getName()));
    }

    /**
     * Holds the row's TextView so binding never searches the view tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(TextView name) {
            super(name);
            this.name = name;
        }
    }
}
