// Stand-in for android-simple-tooltip's SimpleTooltip: shows its text in a PopupWindow beside the
// anchor view, with an arrow pointing at the anchor. The overlay is always transparent.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final Builder b;
    private PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        b = builder;
    }

    public void show() {
        Context context = b.context;
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);

        TextView bubble = new TextView(context);
        bubble.setText(b.text);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(b.backgroundColor);
        bubble.setPadding(pad, pad, pad, pad);

        // The arrow is a triangle character coloured with arrowColor, where the library draws the
        // arrow as a shape.
        TextView arrow = new TextView(context);
        arrow.setTextColor(b.arrowColor);

        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        boolean vertical = b.gravity == Gravity.TOP || b.gravity == Gravity.BOTTOM;
        content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        boolean arrowFirst;
        switch (b.gravity) {
            case Gravity.TOP:
                arrow.setText("\u25BC");
                arrowFirst = false;
                break;
            case Gravity.START:
            case Gravity.LEFT:
                arrow.setText("\u25B6");
                arrowFirst = false;
                break;
            case Gravity.END:
            case Gravity.RIGHT:
                arrow.setText("\u25C0");
                arrowFirst = true;
                break;
            default:
                arrow.setText("\u25B2");
                arrowFirst = true;
                break;
        }
        if (arrowFirst) {
            content.addView(arrow);
        }
        content.addView(bubble);
        if (!arrowFirst) {
            content.addView(arrow);
        }
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(b.animated ? android.R.style.Animation_Dialog : 0);

        View anchor = b.anchorView;
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        int x;
        int y;
        switch (b.gravity) {
            case Gravity.TOP:
                x = at[0] + (anchor.getWidth() - w) / 2;
                y = at[1] - h;
                break;
            case Gravity.START:
            case Gravity.LEFT:
                x = at[0] - w;
                y = at[1] + (anchor.getHeight() - h) / 2;
                break;
            case Gravity.END:
            case Gravity.RIGHT:
                x = at[0] + anchor.getWidth();
                y = at[1] + (anchor.getHeight() - h) / 2;
                break;
            default:
                x = at[0] + (anchor.getWidth() - w) / 2;
                y = at[1] + anchor.getHeight();
                break;
        }
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public static class Builder {

        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private int backgroundColor = Color.DKGRAY;
        private int arrowColor = Color.DKGRAY;
        private boolean animated;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder arrowColor(int color) {
            this.arrowColor = color;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** The overlay is always transparent here; the popup closes on a touch outside it. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        /**
         * Builds even with no anchor view set, unlike the library, whose build throws
         * IllegalArgumentException when the context or anchor is missing; here the missing anchor
         * fails only later, in show.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
