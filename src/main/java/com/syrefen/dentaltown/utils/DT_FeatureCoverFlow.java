/*
 * A FeatureCoverFlow from the coverflow library whose constructors pass straight to the parent. It
 * adds only touch handling that keeps enclosing containers from taking over a drag.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

public class DT_FeatureCoverFlow extends FeatureCoverFlow {

    public DT_FeatureCoverFlow(Context context, AttributeSet attrs, int defStyle, int maxImages) {
        super(context, attrs, defStyle, maxImages);
    }

    public DT_FeatureCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DT_FeatureCoverFlow(Context context) {
        super(context);
    }

    public DT_FeatureCoverFlow(Context context, int maxImages) {
        super(context, maxImages);
    }


    public DT_FeatureCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Keep the parent from intercepting touch events while the cover flow is being dragged
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The request is made on the first move, so a scrolling ancestor cannot intercept the rest
        // of the drag; ViewGroup passes the request up to every ancestor.
        if (event.getAction() == MotionEvent.ACTION_MOVE
                && getParent() != null) {

            getParent().requestDisallowInterceptTouchEvent(true);

        }
        return super.onTouchEvent(event);
    }
}
