/*
 * Receives full-screen events for one interstitial ad and settles the page promise it was made
 * for: an empty result when the ad is dismissed, a rejection when it fails to show.
 */
package com.BrireNo.MopeioAndroid

import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/// Listener for interstitial ad experience
internal class InterstitialAdListener(private val context: GameActivity, private val promiseId: String): FullScreenContentCallback() {
    companion object {
        private var TAG = InterstitialAdListener::class.java.simpleName
    }

    override fun onAdDismissedFullScreenContent() {
        Log.i(TAG, "Ad dismissed")
        val result = emptyMap<String, String>()
        context.resolvePromise(promiseId, result)
        context.showingFullscreenAd = false
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        Log.i(TAG, "Ad failed to show: $adError")
        context.rejectPromise(promiseId, adError.message)
        context.showingFullscreenAd = false
    }

    override fun onAdShowedFullScreenContent() {
        Log.i(TAG, "Ad showed fullscreen")
        // The activity releases the ad once it is on screen, while the promise waits for
        // dismissal.
        context.interstitialAd = null
    }
}
