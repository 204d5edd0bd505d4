/*
 * Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest). It carries
 * nothing, since the AdView stand-in loads no ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
