/* Stand-in for the Play services ad library: a full-screen ad that is "loaded" at once and never shown. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "AdStandIn";

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        Log.i(TAG, "Interstitial loaded for " + adUnitId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Logs instead of showing; like a real interstitial it is used up and must be loaded again. */
    public void show() {
        Log.i(TAG, "Interstitial shown");
        loaded = false;
    }
}
