/*
 * Stand-in for the ad service's banner sizes (com.google.android.gms.ads.AdSize): the banner size
 * in dp, which the AdView stand-in takes as its own size.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
