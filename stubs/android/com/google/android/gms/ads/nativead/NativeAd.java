// Stand-in for Google Mobile Ads' NativeAd: no ad is ever loaded, so no instance is ever made.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class NativeAd {

    public abstract String getHeadline();

    public abstract String getAdvertiser();

    public abstract String getBody();

    public abstract List<Image> getImages();

    public abstract Image getIcon();

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
