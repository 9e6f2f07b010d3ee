/*
 * Keeps the page counter across scroll callbacks and treats each growth of the row count as the
 * sign that the pending page has arrived.
 */
package me.targa.playlistvbeta.utils;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end. Page 0 is loaded by the caller,
 * so the first request is for page 1; a new request waits until the previous one added rows.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    /** Returns true when a page is being loaded. */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Growth ends the pending load and advances the page: with 60 rows after the caller's
        // first page, the first call sets page 1 and records 60.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        // Fires when 5 or fewer rows remain below the view: at 50 first visible and 10 visible, 50
        // + 10 + 5 = 65 ≥ 60, so page 1 is asked for; a false return keeps loading off, so the
        // next scroll may ask again.
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
