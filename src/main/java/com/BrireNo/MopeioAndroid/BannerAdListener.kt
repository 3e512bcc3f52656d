/*
 * Logs the lifecycle events of a banner ad at info level under a fixed tag, and takes no other
 * action on them.
 */
package com.BrireNo.MopeioAndroid

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class BannerAdListener(private val context: GameActivity) : AdListener() {

    companion object {
        private var TAG = "BannerAdListener"
    }

    override fun onAdLoaded() {
        Log.i(TAG, "Ad loaded")
    }

    /**
     * The load error is logged through its string form.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.i(TAG, "Ad failed to load: $adError")
    }

    override fun onAdOpened() {
        Log.i(TAG, "Ad opened")
    }

    override fun onAdClosed() {
        Log.i(TAG, "Ad closed")
    }
}
