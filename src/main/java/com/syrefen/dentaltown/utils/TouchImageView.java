/*
 * Keeps one Matrix and a zoom factor from 1 to 4, which the gesture callbacks change together.
 * onTouchEvent passes every event to a scale detector for pinches and a gesture detector for drags
 * and double taps. Both change the matrix and apply it with setImageMatrix. onSizeChanged resets
 * the matrix so the whole picture fits, centred. It runs again when a new drawable arrives or when
 * zoom falls back to 1.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose picture can be pinched to zoom, dragged when zoomed, and double-tapped to
 * zoom in or back out.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Dragging pans only when zoomed in; at zoom 1 the fitted picture stays still. The
                // distances are negated because the detector reports scroll as the last position
                // minus the current one.
                if (zoom > 1f) {
                    matrix.postTranslate(-dx, -dy);
                    setImageMatrix(matrix);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Works as a toggle. Above zoom 1 the factor 1/zoom returns to 1, and at 1 the
                // picture doubles about the tap point.
                zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zooming works on the matrix, starting from the whole picture fitted in the view.
        if (getDrawable() != null) {
            matrix.setRectToRect(new android.graphics.RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                    new android.graphics.RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            zoom = 1f;
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
    }

    @Override
    public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        super.setImageDrawable(drawable);
        // Uses FIT_CENTER until a size is known; onSizeChanged then switches to MATRIX.
        setScaleType(ScaleType.FIT_CENTER);
        if (drawable != null && getWidth() > 0)
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    private void zoomBy(float factor, float x, float y) {
        // Clamps to the range 1 to 4, then scales by the ratio actually applied. At zoom 3 a pinch
        // factor of 2 gives next = 4 and a postScale of 4/3.
        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        matrix.postScale(next / zoom, next / zoom, x, y);
        zoom = next;
        setImageMatrix(matrix);
        // Back at zoom 1 the matrix is rebuilt from the fit, which drops any leftover pan.
        if (next == 1f)
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true takes every event, so both detectors see each gesture from start to end.
        return true;
    }
}
