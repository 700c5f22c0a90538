package com.syrefen.dentaltown.listadapters;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Description  : Implementation of OnScrollListener which can handle incremental loading of ListAdapters,
 *                or handle collapsing views on Scroll.
 **/
public abstract class DT_ScrollListener implements AbsListView.OnScrollListener {
    /* * * * * * * * * * * *  Initialization  * * * * * * * * * * * */

    /** visibleThreshold -> number of items left below the current position (before the last item), before a load is triggered **/
    private int visibleThreshold = 5;

    /** currentPage -> page that the current load is on **/
    private int currentPage = 0;

    /** previousTotalItemCount -> total count, (set to 0 when the list has been reset) **/
    private int previousTotalItemCount = 0;

    /** loading -> true if a load has started **/
    private boolean loading = true;

    /** allows 'loading more' to be turned on / off **/
    public boolean loadMoreOnScroll = true;

    /** startingPageIndex -> index of the first page **/
    private int startingPageIndex = 0;

    /* * * * * * * * * * * * * * * * Constructors * * * * * * * * * * * * * * * * */
    public DT_ScrollListener() { }

    /**
     * Sets how many items may remain below the visible window before the next page is requested.
     */
    public DT_ScrollListener(int threshold) {
        this.visibleThreshold = threshold;
    }

    /**
     * startingPage becomes both the reset page and the current page, so the first onLoadMore asks
     * for startingPage + 1 once data arrives.
     */
    public DT_ScrollListener(int threshold, int startingPage) {
        this.visibleThreshold = threshold;
        this.startingPageIndex = startingPage;
        this.currentPage = startingPage;
    }

    /* * * * * * * * * * * *  Scroll Listeners  * * * * * * * * * * * */
    /**
     * Abstract Methods to Define
     *
     * onLoadMore() - called to begin the load more reload
     * Parameters:
     *   page - The page to load
     *   totalItemsCount - The current amount of items loaded
     * onListScroll() - called on every scroll with whether the list is scrolled away from its top
     * Parameters :
     *   listHasContent - true if the list has items and is not at its very top
     * onUpScrolling() - called when the list is being scrolled up (by the user)
     * onDownScrolling() - called when the list is being scrolled down (by the user)
     * Parameters:
     *   scrollPosition - the position that we are currently on
     **/
    public abstract void onLoadMore(int page, int totalItemsCount);
    public abstract void onListScroll(boolean listHasContent);
    public abstract void onUpScrolling(int scrollPosition);
    public abstract void onDownScrolling(int scrollPosition);


    /**
     * Override for AbsListView OnScrollListener
     * @param view - list View
     * @param firstVisibleItem - the first visible item on the screen
     * @param visibleItemCount - the number of items visible on the screen
     * @param totalItemCount - the total number of items in the list
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Handle loading more
        if (loadMoreOnScroll) {
            // Load-more runs before the collapse check; turning loadMoreOnScroll off does not stop
            // onUpScrolling, onDownScrolling or onListScroll.
            loadMoreOnPageChange(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // Handle collapsing
        onDetectedListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Override for AbsListView OnScrollListener
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // don't do anything!
    }

    /* * * * * * * * * * * *  Utility Methods * * * * * * * * * * * */
    /**
     * Load_more event handler
     * @param view
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    private void loadMoreOnPageChange(AbsListView view, int firstVisibleItem,
                                      int visibleItemCount, int totalItemCount) {
        // Only the adapter's rows count: a list holding just its header and footer has no page yet.
        if (view instanceof ListView)
            totalItemCount = Math.max(0, totalItemCount - ((ListView) view).getHeaderViewsCount() - ((ListView) view).getFooterViewsCount());

        // Checks to see if we recently reset the list
        if (totalItemCount < previousTotalItemCount) {
            // Rows removed (a delete) keep the page; only an emptied list restarts paging from the
            // starting index and waits for the first load.
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) { this.currentPage = this.startingPageIndex; this.loading = true; }
        }

        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            // Any rise in the total is taken as the end of the pending load, and counts as one
            // page whatever the number of items added.
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(currentPage + 1, totalItemCount);
            // Blocks further requests until the item count grows, so a request that adds no items
            // never re-arms loading.
            loading = true;
        }
    }


    private int oldTop;
    private int oldFirstVisibleItem;

    /**
     * Collapsing listView handler
     * @param absListView
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View view = absListView.getChildAt(0);
        // With no child row the top offset is taken as 0.
        int top = (view == null) ? 0 : view.getTop();

        // checks if the list is at the end
        if ((firstVisibleItem + visibleItemCount + 1) >= totalItemCount) {
            // At the end of the list, treat it as scrolling up
            onUpScrolling(top - absListView.getListPaddingTop());
        } else {
            // Within the same first row only a change in its top offset decides the direction; an
            // unchanged offset fires neither callback.
            if (firstVisibleItem == oldFirstVisibleItem) {
                // Handle case by using top
                if (top > oldTop) {
                    // Scrolling upward (取消收回)
                    onUpScrolling(top - absListView.getListPaddingTop());
                } else if (top < oldTop) {
                    // Scrolling downward (收回)
                    onDownScrolling(top - absListView.getListPaddingTop());
                }
            } else {
                if (firstVisibleItem < oldFirstVisibleItem) {
                    // Scrolling upward (取消收回)
                    onUpScrolling(top - absListView.getListPaddingTop());
                } else {
                    // Scrolling downward (收回)
                    onDownScrolling(top - absListView.getListPaddingTop());
                }
            }
        }

        // true when the list has items and is scrolled away from its very top
        boolean isThereSomethingInTheList = false;

        // The list is at its very top only when position 0 is first and its top is 0; an empty
        // list reports false.
        if (absListView != null && absListView.getChildCount() > 0) {
            isThereSomethingInTheList = !(absListView.getFirstVisiblePosition() == 0 && absListView.getChildAt(0).getTop() == 0);
        }
        this.onListScroll(isThereSomethingInTheList);
        // Stored after the callbacks so the next scroll event compares against this one.
        oldTop = top;
        oldFirstVisibleItem = firstVisibleItem;
    }

    /* * * * * * * * * * * *  Reset listener  * * * * * * * * * * * */
    public void reset() {
        // Unlike the reset on shrink, this also sets the starting page back to 0, dropping any
        // page given to the constructor.
        this.currentPage = 0;
        this.previousTotalItemCount = 0;
        this.loading = true;
        this.startingPageIndex = 0;
    }

}
