/*
 * Stand-in for the ad service's listener (com.google.android.gms.ads.AdListener). The AdView
 * stand-in never opens, so it never calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdOpened() {
    }
}
