/*
 * Plain holder for a banner image URL; not Parcelable.
 */
package com.syrefen.dentaltown.models;

public class BannerAd {

    public String bannerUrl;
}
