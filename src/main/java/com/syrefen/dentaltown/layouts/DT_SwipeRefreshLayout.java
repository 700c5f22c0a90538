/*
 * Extends SwipeRefreshLayout with two Runnable hooks, onActionCancel and onActionStart, plus a
 * scrollable view reference, each set through its setter, which overwrites any earlier value.
 */
package com.syrefen.dentaltown.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DT_SwipeRefreshLayout extends SwipeRefreshLayout {

    private Runnable onActionDown;
    private Runnable onActionUp;
    private Runnable onActionCancel;
    private Runnable onActionStart;
    private boolean started = false;
    View mMyScrollableView = null;

    /**
     * This two-argument form is the constructor that layout inflation calls when the view is
     * declared in XML.
     */
    public DT_SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnActionCancel(Runnable runnable) {
        this.onActionCancel = runnable;
    }

    public void setOnActionStart(Runnable runnable) {
        this.onActionStart = runnable;
    }

    /**
     * Passing null is accepted and clears the stored view.
     */
    public void setMyScrollableView(View scrollableView)
    {
        mMyScrollableView = scrollableView;
    }
}
