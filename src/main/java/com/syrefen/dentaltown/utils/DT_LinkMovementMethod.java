/*
 * A shared link movement method for TextViews that hands in-app URLs to URLParser when a link is
 * tapped. Other links and all other touch events fall back to LinkMovementMethod's default
 * handling. getInstance records the caller's context and returns the single static instance.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class DT_LinkMovementMethod extends LinkMovementMethod {
    private static String TAG = "DT_LinkMovementMethod";
    /**
     * Held weakly and replaced on each getInstance call, so the most recent caller's context is the
     * one used by every widget sharing the instance.
     */
    private static WeakReference<Context> contextRef;

    private static DT_LinkMovementMethod linkMovementMethod = new DT_LinkMovementMethod();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            // Touch coordinates are turned into text layout coordinates by subtracting padding and
            // adding scroll. For example, x 120 with left padding 20 and scrollX 0 gives 100,
            // which is then mapped to a line and a character offset.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String url = link[0].getURL();
                // If the stored context has been collected, the widget's own context is used
                // instead.
                Context context = contextRef != null ? contextRef.get() : null;
                if (context == null) context = widget.getContext();

                // The touch is consumed only when the URL is an app URL and parseUrl reports it
                // handled; otherwise super handles the tap.
                if (URLParser.isAppUrl(context, url)
                        && URLParser.parseUrl(context, url)) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public static MovementMethod getInstance(Context c) {
        contextRef = new WeakReference<>(c);

        return linkMovementMethod;
    }
}
