/*
 * Picasso transformation that hands each loaded bitmap to ImageUtility.overlayVideoIcon along with
 * the stored context.
 */
package com.syrefen.dentaltown.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class PicassoVideoIconTransformation implements Transformation {
    private Context context;

    public PicassoVideoIconTransformation( Context c ){ this.context = c; }

    @Override
    public Bitmap transform(Bitmap source) {
        return ImageUtility.overlayVideoIcon(source, context);
    }

    @Override
    public String key() {
        // Picasso uses this key in its cache lookups, which keeps overlaid bitmaps apart from
        // plain ones.
        return "videoicon()";
    }
}
