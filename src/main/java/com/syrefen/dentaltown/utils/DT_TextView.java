/*
 * A plain AppCompatTextView subclass whose three constructors pass straight to the parent, giving
 * layouts a project-specific text view type with no added behavior.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class DT_TextView extends AppCompatTextView {

    public DT_TextView(Context context) {
        super(context);
    }

    public DT_TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DT_TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
