/*
 * Hosts the caller's content in a vertical LinearLayout with the pointer image below it, and
 * places the popup above an anchor. The constructor installs that container as the real content,
 * setContentView fills it, and showAsPointer measures it to compute offsets. Call setContentView
 * before showAsPointer so the pointer has layout params to adjust.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup window shown above an anchor view with a small pointer image under its content,
 * pointing at the anchor.
 */
public class PointerPopupWindow extends PopupWindow {

    private final LinearLayout container;
    private final ImageView pointer;

    public PointerPopupWindow(Context context, int width) {
        super(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        pointer = new ImageView(context);
        super.setContentView(container);
        setOutsideTouchable(true);
    }

    @Override
    public void setContentView(View contentView) {
        // container is still null only while the superclass constructor runs, and any call made
        // then goes to the base class.
        if (container == null) {
            super.setContentView(contentView);
            return;
        }
        container.removeAllViews();
        container.addView(contentView);
        // Adding the pointer with explicit LinearLayout params gives showAsPointer params it can
        // cast and change.
        container.addView(pointer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setPointerImageRes(int resId) {
        pointer.setImageResource(resId);
    }

    /** Shows the popup above the anchor, its pointer centred over the anchor. */
    public void showAsPointer(View anchor) {
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = getWidth() > 0 ? getWidth() : container.getMeasuredWidth();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pointer.getLayoutParams();
        if (params != null) {
            // Centres the pointer. With a width of 300 and a 40 px pointer, leftMargin is 130.
            params.leftMargin = Math.max(0, (width - pointer.getMeasuredWidth()) / 2);
            pointer.setLayoutParams(params);
        }
        int x = (anchor.getWidth() - width) / 2;
        // The negative offset lifts the popup from below the anchor to above it, by the anchor's
        // height plus the popup's height.
        int y = -(anchor.getHeight() + container.getMeasuredHeight());
        showAsDropDown(anchor, x, y);
    }
}
