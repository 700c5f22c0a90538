package com.syrefen.dentaltown.models;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

//Technically, all types of native ads qualify for this class. We use their own get functions to get the specific data
public class NativeCustomVideoAd {
    /**
     * Holds the ad object as given; callers read its assets through the ad's own getters.
     */
    public NativeCustomTemplateAd nativeCustomTemplateAd;
}
