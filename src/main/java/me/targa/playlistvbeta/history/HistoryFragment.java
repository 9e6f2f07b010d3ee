/*
 * Shows the saved Recent records as a list, one row per name, newest first. A tap opens the row's
 * entry through UrlUtils. A long press opens a context menu that calls back into confirmDelete or
 * playRecent with the row position. Deleting one row or clearing all removes records from the
 * database and from the fragment's recents list, then refreshes the adapter. Both hooks read the
 * adapter and list that onCreateView builds, so they only work after the view exists.
 */
package me.targa.playlistvbeta.history;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;

import me.targa.playlistvbeta.R;
import me.targa.playlistvbeta.adapter.RecentAdapter;
import me.targa.playlistvbeta.model.Recent;
import me.targa.playlistvbeta.utils.EmptyRecyclerView;
import me.targa.playlistvbeta.utils.RecyclerClickHelper;
import me.targa.playlistvbeta.utils.UrlUtils;
import me.targa.playlistvbeta.utils.ContextMenuHelper;

public class HistoryFragment extends BaseFragment {

    private RecentAdapter adapter;
    private List<Recent> recents;

    /**
     * Stores sectionNumber under the argument key "3" on the caller-supplied fragment and returns
     * that same instance.
     */
    public static HistoryFragment newInstance(int sectionNumber, HistoryFragment fragment) {
        Bundle args = new Bundle();
        args.putInt("3", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    // Fragment View
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu is never inflated and onOptionsItemSelected is never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        EmptyRecyclerView list = (EmptyRecyclerView) rootView.findViewById(R.id.list);

        list.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.b.a_2(getHostActivity()).b());
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        list.setEmptyView(rootView.findViewById(R.id.list_empty));
        // Dropping the item animator means notifyDataSetChanged redraws rows without change
        // animations.
        list.setItemAnimator(null);

        RecyclerClickHelper.addTo(list).setOnItemClickListener(
                new RecyclerClickHelper.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView parent, int position, View v) {
                        // The clicked position is looked up in the adapter, so it must match the
                        // order of the query below.
                        Recent recent = adapter.getItem(position);
                        UrlUtils.openRecent(getHostActivity(), recent);
                    }
                });

        RecyclerClickHelper.addTo(list).setOnItemLongClickListener(
                new RecyclerClickHelper.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(RecyclerView parent, int position, View v) {
                        ContextMenuHelper.showContextMenu(getContext(), HistoryFragment.this, position);
                        return false;
                    }
                });

        // Grouping by name merges records that share a name, so two saved "News" entries show as
        // one row; the rows are then sorted by datetime, latest first.
        recents = Select.from(Recent.class).groupBy("name")
                .orderBy("datetime DESC").list();
        adapter = new RecentAdapter(getHostActivity(), recents);
        list.setAdapter(adapter);

        return rootView;
    }

    // Recent Hooks
    public void confirmDelete(final int position) {
        new AlertDialog.Builder(getHostActivity(), R.style.MyAlertDialogStyle)
                .setTitle(getString(R.string.delete_channel_history))
                .setMessage(getString(R.string.are_you_sure_history_single))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list shows one row per name, but the table may hold several matching
                        // records, so every record with this name and url is deleted, not just the
                        // shown one.
                        SugarRecord.deleteAll(Recent.class, "name = ? AND  url = ?",
                                adapter.getItem(position).getName(),
                                adapter.getItem(position).getUrl());
                        recents.get(position).delete();
                        // Removing the entry keeps list indexes in step with the adapter positions
                        // used by later clicks. The position captured when the dialog opened must
                        // still be valid when Yes is pressed.
                        recents.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void playRecent(int position) {
        UrlUtils.openRecent(getHostActivity(), adapter.getItem(position));
    }

    // Menu Options
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_clear:
                clearHistory();
                break;

        }
        // The superclass result is returned even when menu_clear was handled here.
        return super.onOptionsItemSelected(item);
    }

    private void clearHistory() {

        new AlertDialog.Builder(getHostActivity(), R.style.MyAlertDialogStyle)
                .setTitle(getString(R.string.clear_history))
                .setMessage(getString(R.string.are_you_sure_history))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no where clause this deletes every Recent record. The in-memory
                        // list is then emptied so the adapter shows no rows.
                        SugarRecord.deleteAll(Recent.class);
                        recents.clear();
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
