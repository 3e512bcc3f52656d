/*
 * Receives JSON messages that the game page posts through the WebView JavaScript bridge and routes
 * each one by its plugin and procedure pair to a native feature. Every message carries a data
 * object. Procedures that answer asynchronously also carry a promise_id, which is later handed to
 * the activity's resolvePromise or rejectPromise so the page's waiting promise settles. View work
 * is posted with runOnUiThread because bridge calls arrive off the main thread. Ad, banner and
 * full-screen state lives on the GameActivity and is shared with listener objects such as
 * InterstitialAdListener, which settle the promise once the ad closes.
 */
package com.BrireNo.MopeioAndroid

import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject

/// Interfaces the JS of the game web view with native Android SDK features
class GameWrapperJSInterface(val context: GameActivity) {
    companion object {
        private var TAG = GameWrapperJSInterface::class.java.simpleName
    }

    /**
     * Exposed to page JavaScript; expects a JSON string with string fields plugin and procedure
     * and an object field data. A parse error, missing field or exception thrown on this call's
     * own path is caught at the end and only logged, so the page receives no answer in that case.
     */
    @JavascriptInterface
    @Suppress("unused")
    fun postMessage(messageRaw: String) {
        Log.d(TAG, "JS message: $messageRaw")
        try {
            val message = JSONObject(messageRaw)
            val plugin = message.getString("plugin")
            val procedure = message.getString("procedure")
            val data = message.getJSONObject("data")

            // Matching on a Pair lets one when test both strings at once; an unknown pair falls to
            // the else branch, which logs only the procedure name.
            when (plugin to procedure) {
                "admob" to "show_interstitial_ad" -> {
                    // Looks up the page's unit_id key in the activity's table of interstitial ids;
                    // a key that is not in the table falls back to the fixed unit id below instead
                    // of failing.
                    val adUnitId = if (!context.interstitialAdIds.containsKey(data.getString("unit_id"))) {
                        "ca-app-pub-3940256099942544/4411468910"
                    } else {
                        context.interstitialAdIds[data.getString("unit_id")]!!
                    }
                    // Read before the hop to the UI thread, so a missing promise_id throws here
                    // and is caught by the outer handler rather than inside the queued block.
                    val promiseId = data.getString("promise_id")

                    context.runOnUiThread {
                        // The load is asynchronous: on failure the promise is rejected at once; on
                        // success the ad is shown, and its InterstitialAdListener settles the
                        // promise later.
                        InterstitialAd.load(context, adUnitId, AdRequest.Builder().build(),
                            object : InterstitialAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    Log.i(TAG, adError.message)
                                    context.interstitialAd = null
                                    context.rejectPromise(promiseId, adError.message)
                                    // Clears the flag that was set when the load was started,
                                    // since no ad will cover the game.
                                    context.showingFullscreenAd = false
                                }

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    Log.i(TAG, "Ad loaded")
                                    context.interstitialAd = interstitialAd
                                    // The listener is attached before show so that dismissal and
                                    // show-failure events reach this promise id.
                                    context.interstitialAd?.fullScreenContentCallback =
                                        InterstitialAdListener(context, promiseId)
                                    context.interstitialAd?.show(context)
                                }
                            })
                        // Runs right after the load is issued, on the main thread and before
                        // either callback can run, so the flag is true while the ad loads as well
                        // as while it is on screen.
                        context.showingFullscreenAd = true
                    }
                }
                "admob" to "hide_banner_ad" -> {
                    context.runOnUiThread {
                        // Hiding when no banner exists only logs a warning, so repeated hide calls
                        // do no harm.
                        if (context.bannerAdView == null) {
                            Log.w(TAG, "No banner view to hide")
                        } else {
                            context.rootView.removeView(context.bannerAdView)
                            context.bannerAdView = null;
                            // Resets the page's bottom inset and fires a resize event so the page
                            // layout reclaims the strip the banner used.
                            context.eval("""
                            RivetNative.layout.insetBottom = 0
                            window.dispatchEvent(new UIEvent("resize"));
                        """.trimIndent())
                        }
                    }
                }
                "admob" to "show_banner_ad" -> {
                    val adUnitId = if (!context.bannerAdIds.containsKey(data.getString("unit_id"))) {
                        "ca-app-pub-3940256099942544/6300978111"
                    } else {
                        context.bannerAdIds[data.getString("unit_id")]!!
                    }

                    context.runOnUiThread {
                        // Only one banner at a time; a second show request is ignored, including
                        // its unit id.
                        if (context.bannerAdView != null) {
                            Log.w(TAG, "Already has banner ad view, ignoring")
                        } else {
                            val adSize = AdSize.BANNER
                            val adView = AdView(context)
                            adView.setAdSize(adSize)
                            adView.adUnitId = adUnitId
                            adView.adListener = BannerAdListener(context)
                            // Sized in pixels from the standard banner size and pinned to the
                            // bottom centre of the root frame.
                            adView.layoutParams = FrameLayout.LayoutParams(
                                adSize.getWidthInPixels(context),
                                adSize.getHeightInPixels(context),
                                Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
                            context.rootView.addView(adView)
                            // Stored before the ad loads so hide_banner_ad can remove the view
                            // even if loading has not finished.
                            context.bannerAdView = adView
                            adView.loadAd(AdRequest.Builder().build())
                            // The inset uses adSize.height in density-independent units, not the
                            // pixel height given to the layout params, so it lines up with CSS
                            // pixels in the web view.
                            context.eval(
                                """
                            RivetNative.layout.insetBottom = ${adSize.height};
                            window.dispatchEvent(new UIEvent("resize"));
                            """.trimIndent()
                            )
                        }
                    }
                }
                "admob" to "show_reward_ad" -> {
                    // Same lookup and fallback rule as for interstitials, using the reward table.
                    val adUnitId = if (!context.rewardAdIds.containsKey(data.getString("unit_id"))) {
                        "ca-app-pub-3940256099942544/5224354917"
                    } else {
                        context.rewardAdIds[data.getString("unit_id")]!!
                    }
                    val promiseId = data.getString("promise_id")

                    context.runOnUiThread {
                        RewardedAd.load(context, adUnitId, AdRequest.Builder().build(),
                            object : RewardedAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    context.rewardAd = null
                                    context.rejectPromise(promiseId, adError.message)
                                    context.showingFullscreenAd = false
                                }
    
                                override fun onAdLoaded(rewardedAd: RewardedAd) {
                                    Log.i(TAG, "Ad loaded")
                                    context.rewardAd = rewardedAd
                                    context.rewardAd?.fullScreenContentCallback = RewardAdListener(context, promiseId)
                                    // On reward the promise resolves with shouldReward true plus
                                    // the reward's type and amount; a reward of type coins and
                                    // amount 10 gives
                                    // {"shouldReward":true,"type":"coins","amount":10}.
                                    context.rewardAd?.show(context, OnUserEarnedRewardListener {
                                        Log.i(TAG, "Ad reward earned")
                                        val result = JsonObject(mapOf(
                                            "shouldReward" to JsonPrimitive(true),
                                            "type" to JsonPrimitive(it.type),
                                            "amount" to JsonPrimitive(it.amount)
                                        ))
                                        context.resolvePromise(promiseId, result)
                                        // The full-screen flag is cleared as soon as the reward is
                                        // earned.
                                        context.showingFullscreenAd = false
                                    })
                                }
                            })
                        context.showingFullscreenAd = true
                    }
                }
                "audio" to "load_audio" -> {
                    // Audio procedures are accepted but only log an error; nothing is sent back to
                    // the page.
                    Log.e(TAG, "Native audio not supported on Android.")
                }
                "audio" to "play_audio" -> {
                    Log.e(TAG, "Native audio not supported on Android.")
                }
                "authentication" to "present_oauth" -> {
                    val url: String = data.getString("url")
                    val callbackUrl: String = data.getString("callback_url")
                    val promiseId: String = data.getString("promise_id")
                    // Hands both URLs and the promise id to the activity's OAuth manager.
                    context.oAuthManager.authenticateOAuth(url, callbackUrl, promiseId)
                }
                "authentication" to "present_sign_in_with_apple" -> {
                    // Logged as unsupported; the page gets no reply.
                    Log.e(TAG, "Sign In with Apple not supported on Android.")
                }
                "haptic" to "haptic_feedback" -> {
                    val method: String = data.getString("method")
                    // All three strengths give the same CONTEXT_CLICK effect, and
                    // FLAG_IGNORE_GLOBAL_SETTING plays it even when touch feedback is turned off
                    // system-wide; any other method only logs a warning.
                    when(method) {
                        "medium", "heavy", "light" -> {
                            context.rootView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                        }
                        else -> {
                            Log.w(TAG, "Unknown haptic method ${method}")
                        }
                    }
                }
                "layout" to "hide_logo" -> {
                    // Removal is queued on the UI thread, so the log line below runs before the
                    // logo is actually gone.
                    context.runOnUiThread {
                        context.rootView.removeView(context.splashImage)
                    }
                    Log.i(TAG, "Removed splash screen logo")
                }
                "logging" to "log" -> {
                    val level: String = data.getString("level")
                    val message: String = data.getString("message")
                    // Every page log is written at info level; the page's own level appears only
                    // in the text.
                    Log.i(TAG, "[${level}] ${message}")
                }
                "rate" to "present" -> {
                    // Two asynchronous steps: request review info, then launch the review flow
                    // with it; both outcomes are only logged and nothing is reported to the page.
                    val manager = ReviewManagerFactory.create(context)
                    val request = manager.requestReviewFlow()
                    request.addOnCompleteListener { response ->
                        if (response.isSuccessful) {
                            val reviewInfo = request.result
                            Log.i(TAG, "Successfully requested review: $reviewInfo")
                            val flow = manager.launchReviewFlow(context, reviewInfo)
                            flow.addOnCompleteListener { _ ->
                                Log.i(TAG, "Prompt review complete: $reviewInfo")
                            }
                        } else {
                            Log.w(TAG, "Failed to request prompt review")
                        }
                    }
                }
                "share" to "share" -> {
                    val text: String = data.getString("text")
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, text)
                        type = "text/plain"
                    }
                    // A null title gives the system chooser its default heading; the user picks
                    // any app that accepts plain text.
                    val intent = Intent.createChooser(shareIntent, null)
                    context.startActivity(intent)
                }
                "store" to "make_purchase" -> {
                    // The key is camelCase productId, unlike promise_id, and must match the page's
                    // field exactly.
                    val productId: String = data.getString("productId")
                    val promiseId: String = data.getString("promise_id")
                    // Settles the promise with the purchase, or rejects it with why it didn't go
                    // through (cancelled, not paid).
                    val billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener { result, purchases ->
                        val purchase = purchases?.firstOrNull()
                        // Only the first purchase is used; a product gems_100 resolves to
                        // {"productId":"gems_100","purchaseToken":...} with the token string.
                        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
                            context.resolvePromise(promiseId, mapOf("productId" to purchase.products.first(), "purchaseToken" to purchase.purchaseToken))
                        } else {
                            context.rejectPromise(promiseId, result.debugMessage)
                        }
                    }.build()
                    // Chain: connect, query details for this one in-app product, then launch the
                    // purchase screen; the outcome arrives in the purchases listener above, while
                    // setup or query failures reject the promise directly.
                    billingClient.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                context.rejectPromise(promiseId, billingResult.debugMessage)
                                return
                            }
                            val product = QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build()
                            val query = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
                            billingClient.queryProductDetailsAsync(query) { detailsResult, productDetailsList ->
                                val productDetails = productDetailsList.firstOrNull()
                                // An empty details list means the store does not know the id, so
                                // the promise is rejected with the id and the store's message.
                                if (productDetails == null) {
                                    context.rejectPromise(promiseId, "Unknown product $productId: ${detailsResult.debugMessage}")
                                    return@queryProductDetailsAsync
                                }
                                val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
                                // The Billing library requires launchBillingFlow to be called on
                                // the UI thread, but the query callback may run on another thread.
                                context.runOnUiThread {
                                    billingClient.launchBillingFlow(context, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
                                }
                            }
                        }

                        // A disconnect is only logged; there is no reconnect and the promise is
                        // not settled here.
                        override fun onBillingServiceDisconnected() {
                            Log.w(TAG, "Billing service disconnected")
                        }
                    })
                }
                else -> {
                    Log.w(TAG, "Unknown JS message $procedure")
                }
            }
        }
        catch (ex: Throwable) {
            // Catches Throwable, so even Errors thrown on the synchronous path are logged instead
            // of being passed back into the WebView.
            Log.e(TAG, "Error handling JS message $ex")
        }
    }
}
