// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that the
// app calls. Nothing is fetched: a load succeeds and reports back on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        // The listener gets no initialization status, unlike the SDK's
        // OnInitializationCompleteListener, which receives one.
        Handler(Looper.getMainLooper()).post(listener)
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A size in dp. */
class AdSize(val width: Int, val height: Int) {
    fun getWidthInPixels(context: Context) = (width * context.resources.displayMetrics.density).toInt()
    fun getHeightInPixels(context: Context) = (height * context.resources.displayMetrics.density).toInt()

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

open class AdError(val message: String) {
    override fun toString() = message
}

class LoadAdError(message: String) : AdError(message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

/** A banner: once loaded it shows as a plain grey strip. */
class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun setAdSize(adSize: AdSize) {
        minimumWidth = adSize.getWidthInPixels(context)
        minimumHeight = adSize.getHeightInPixels(context)
    }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            setBackgroundColor(Color.LTGRAY)
            adListener?.onAdLoaded()
        }
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
