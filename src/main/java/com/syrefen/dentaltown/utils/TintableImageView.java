/*
 * Re-tints the drawable with the tab_icon_tint colour for the view's current drawable state, each
 * time that state changes.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.syrefen.dentaltown.R;

/**
 * Image view whose tint follows its state, so a tab icon shows whether its tab is selected.
 */
public class TintableImageView extends AppCompatImageView {

    private final ColorStateList tint;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tint = ContextCompat.getColorStateList(context, R.color.tab_icon_tint);
        updateTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateTint();
    }

    private void updateTint() {
        // With no colour list the drawable stays untinted. SRC_IN keeps the drawable's shape but
        // replaces its colours.
        if (tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
    }
}
