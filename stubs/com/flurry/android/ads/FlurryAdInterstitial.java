/*
 * Stand-in for Flurry's interstitial ad (an ad service, not served here): fetchAd makes an ad
 * ready, displayAd shows it and uses it up; each step is logged under the tag
 * "FlurryAdInterstitial".
 */
package com.flurry.android.ads;

import android.content.Context;
import android.util.Log;

public class FlurryAdInterstitial {

    private static final String TAG = "FlurryAdInterstitial";

    private final String mAdSpaceName;
    private boolean mReady;

    public FlurryAdInterstitial(Context context, String adSpaceName) {
        mAdSpaceName = adSpaceName;
    }

    public void fetchAd() {
        mReady = true;
        Log.i(TAG, "fetchAd " + mAdSpaceName);
    }

    public boolean isReady() {
        return mReady;
    }

    public void displayAd() {
        if (mReady) {
            mReady = false;
            Log.i(TAG, "displayAd " + mAdSpaceName);
        }
    }
}
