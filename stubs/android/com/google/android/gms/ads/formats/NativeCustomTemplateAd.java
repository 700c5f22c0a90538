// Stand-in for Google Mobile Ads' NativeCustomTemplateAd: only held as a field type; no ad is ever loaded.
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {
}
