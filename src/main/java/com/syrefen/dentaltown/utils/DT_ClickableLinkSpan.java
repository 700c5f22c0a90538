/*
 * A clickable text span that opens ImageViewerActivity with the full-size image URL it was built
 * with. DT_TagHandler attaches it over thumbnails in acit tags, and it draws without an underline.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.syrefen.dentaltown.ImageViewerActivity;

public class DT_ClickableLinkSpan extends ClickableSpan {

    private String source;
    private Context context;

    public DT_ClickableLinkSpan(String src, Context c) {
        source = src;
        context = c;
    }

    @Override
    public void onClick(View widget){
        Log.d("Dentaltown", "Image Clicked: " + source);
        Intent intent = new Intent(context, ImageViewerActivity.class);

        intent.putExtra("com.syrefen.dentaltown.IMAGE_URL", source);

        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Super applies the standard link styling first, and only the underline is then switched
        // off.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
