// Stand-in for the recyclerview-flexibledivider builder (not served here), under the called names:
// it hands on to recyclerview-v7's DividerItemDecoration.
package com.yqritc.recyclerviewflexibledivider.b;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;

public class a_2 {

    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    public RecyclerView.ItemDecoration b() {
        return new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
    }
}
