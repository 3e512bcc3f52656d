/*
 * Settles the promise of one rewarded ad display from its full-screen callbacks. A failure to show
 * rejects the promise with the ad error message, and a dismissal resolves it. Both paths clear the
 * showingFullscreenAd flag on GameActivity.
 */
package com.BrireNo.MopeioAndroid

import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class RewardAdListener(private val context: GameActivity, private val promiseId: String) : FullScreenContentCallback() {
  companion object {
    private var TAG = "RewardAdListener"
  }

  override fun onAdFailedToShowFullScreenContent(adError: AdError) {
    Log.i(TAG, "Ad failed to show: ${adError}")

    context.rejectPromise(
      promiseId,
      adError.message,
    )
    context.showingFullscreenAd = false
  }

  override fun onAdShowedFullScreenContent() {
    Log.i(TAG, "Ad showed fullscreen");
  }

  override fun onAdDismissedFullScreenContent() {
    Log.i(TAG, "Ad dismissed");

    // No method in this listener ever reports true for shouldReward.
    val data = mapOf(
      "shouldReward" to false,
    )
    context.resolvePromise(promiseId, data)
    context.showingFullscreenAd = false
  }
}
