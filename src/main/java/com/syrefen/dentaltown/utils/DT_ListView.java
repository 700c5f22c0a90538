package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose vertical scroll offset can be read by the list fragments.
 */
public class DT_ListView extends ListView {

    public DT_ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
}
