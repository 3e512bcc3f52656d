/*
 * Drives GameWrapperJSInterface the way the page does. Each test posts a JSON message naming a
 * plugin, a procedure and data, lets the main looper run, then checks the scripts sent back to the
 * WebView, the views changed, the activities started or the log. startPage() starts the page
 * first, so replies are evaluated at once instead of queued. The ad and billing classes in stubs
 * deliver their loads and results as main-thread posts, which is why post() idles the looper.
 * Promise ids tie each request to the resolvePromise or rejectPromise reply checked for it.
 */
package com.BrireNo.MopeioAndroid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GameWrapperJSInterfaceTest {
    private lateinit var activity: GameActivity
    private lateinit var webView: WebView
    private lateinit var bridge: GameWrapperJSInterface

    @Before
    fun startPage() {
        activity = launch()
        webView = webViewOf(activity)
        // Taken from the WebView under the name the page calls, so the tests use the very instance
        // GameActivity registered.
        bridge = shadowOf(webView).getJavascriptInterface("_rivetNative") as GameWrapperJSInterface
        // Without this, eval would queue the replies and lastScript() would stay null.
        shadowOf(webView).webViewClient.onPageStarted(webView, DEFAULT_URL, null)
    }

    /** Posts a message as the page does, then lets the main thread run what it queued. */
    private fun post(plugin: String, procedure: String, data: String) {
        // data is spliced in raw, so callers pass JSON text such as an object literal, not a
        // quoted string.
        bridge.postMessage("""{"plugin":"$plugin","procedure":"$procedure","data":$data}""")
        // Runs the tasks that the stubs posted to the main thread, such as ad loads and billing
        // results, so their replies are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun interstitialShowsThePlaceholderAndResolvesOnDismissal() {
        // Sent without post() so the placeholder can be seen before the looper runs the load.
        bridge.postMessage("""{"plugin":"admob","procedure":"show_interstitial_ad","data":{"unit_id":"interstitial","promise_id":"7"}}""")
        assertEquals(View.VISIBLE, activity.interstitialLoadingPlaceholder!!.visibility)

        // In this one run the stub ad loads, shows and is dismissed, so promise 7 resolves with an
        // empty object, the placeholder hides and the ad reference is cleared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""window.RivetNative.core.resolvePromise("7", {});null;""", lastScript())
        assertEquals(View.GONE, activity.interstitialLoadingPlaceholder!!.visibility)
        assertNull(activity.interstitialAd)

        // Sets the showing flag as a shown ad would, then fails the show directly through a new
        // listener for promise 8; the AdError's message becomes the rejection text.
        activity.showingFullscreenAd = true
        InterstitialAdListener(activity, "8").onAdFailedToShowFullScreenContent(AdError("No fill"))
        assertEquals("""window.RivetNative.core.rejectPromise("8", "No fill");null;""", lastScript())
        assertEquals(View.GONE, activity.interstitialLoadingPlaceholder!!.visibility)
    }

    @Test
    fun bannerIsAddedOnceAtTheBottomAndHidden() {
        post("admob", "show_banner_ad", """{"unit_id":"banner"}""")
        // bannerAdView is set only while a banner is shown; hide_banner_ad sets it back to null.
        val banner = activity.bannerAdView!!
        assertSame(activity.rootView, banner.parent)
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        // The expected unit id is the fixed one the activity sets, not "banner" from the message.
        assertEquals("YOUR_BANNER_AD_UNIT_ID", banner.adUnitId)
        assertTrue(banner.adListener is BannerAdListener)
        assertTrue(logged("BannerAdListener").contains("Ad loaded"))
        // 50 matches the height of the stub's AdSize.BANNER, and it is sent to the page as the
        // bottom inset.
        assertTrue(evaluatedScripts().any { it.startsWith("RivetNative.layout.insetBottom = 50;") })

        // A second show with another unit id leaves only the first AdView in the root.
        post("admob", "show_banner_ad", """{"unit_id":"other"}""")
        val root = activity.rootView
        assertEquals(listOf(banner), (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<AdView>())

        post("admob", "hide_banner_ad", "{}")
        assertNull(banner.parent)
        assertNull(activity.bannerAdView)
        // Hiding resets the inset to 0.
        assertTrue(lastScript().startsWith("RivetNative.layout.insetBottom = 0\n"))
    }

    @Test
    fun rewardResolvesWithTheRewardThenDismissal() {
        post("admob", "show_reward_ad", """{"unit_id":"reward","promise_id":"9"}""")

        // Promise 9 is settled twice. The stub grants its reward inside show() before it reports
        // dismissal, so the reward reply comes first and the shouldReward false reply follows.
        val settled = evaluatedScripts().filter { it.contains("Promise(\"9\"") }
        assertEquals(listOf(
            """window.RivetNative.core.resolvePromise("9", {"shouldReward":true,"type":"reward","amount":1})""",
            """window.RivetNative.core.resolvePromise("9", {"shouldReward":false})""",
        ), settled)
        // The placeholder is hidden again once the ad is dismissed.
        assertEquals(View.GONE, activity.interstitialLoadingPlaceholder!!.visibility)

        // A failed show for promise 10 turns the AdError's message into the rejection text.
        RewardAdListener(activity, "10").onAdFailedToShowFullScreenContent(AdError("Expired"))
        assertEquals("""window.RivetNative.core.rejectPromise("10", "Expired");null;""", lastScript())
    }

    /**
     * Posts present_oauth, takes the intent GameActivity started for a result, and builds
     * OAuthActivity from it as the system would.
     */
    private fun startOAuth(promiseId: String): Pair<Intent, OAuthActivity> {
        post("authentication", "present_oauth",
            """{"url":"https://auth.example/authorize","callback_url":"https://game.example/callback","promise_id":"$promiseId"}""")
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        return started to Robolectric.buildActivity(OAuthActivity::class.java, started).setup().get()
    }

    /**
     * Child 0 of the OAuth screen is the Toolbar and child 1 the WebView.
     */
    private fun oAuthWebView(oAuth: OAuthActivity) =
        screenOf(oAuth).getChildAt(1) as WebView

    private fun returnResult(started: Intent, oAuth: OAuthActivity) {
        assertTrue(oAuth.isFinishing)
        // Delivers the OAuth screen's result code and intent to GameActivity, as if that screen
        // had returned, then idles so the reply script is evaluated.
        shadowOf(activity).receiveResult(started, shadowOf(oAuth).resultCode, shadowOf(oAuth).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun oAuthCallbackWithCodeResolvesTheUrl() {
        val (started, oAuth) = startOAuth("11")
        val oAuthWebView = oAuthWebView(oAuth)
        assertEquals("https://auth.example/authorize", shadowOf(oAuthWebView).lastLoadedUrl)

        // A navigation to the callback URL ends the flow with RESULT_OK, and the whole URL, query
        // included, is handed to the page.
        shadowOf(oAuthWebView).webViewClient.shouldOverrideUrlLoading(oAuthWebView, request("https://game.example/callback?code=abc"))

        assertEquals(Activity.RESULT_OK, shadowOf(oAuth).resultCode)
        returnResult(started, oAuth)
        assertEquals("""window.RivetNative.core.resolvePromise("11", {"url":"https://game.example/callback?code=abc"});null;""", lastScript())
    }

    @Test
    fun oAuthErrorCallbackLoadErrorCloseAndBackReject() {
        val (errorStarted, errorCallback) = startOAuth("12")
        val errorWebView = oAuthWebView(errorCallback)
        // A callback URL carrying an error parameter rejects instead, with the full URL in the
        // message.
        shadowOf(errorWebView).webViewClient.shouldOverrideUrlLoading(errorWebView, request("https://game.example/callback?error=denied"))
        returnResult(errorStarted, errorCallback)
        assertEquals("""window.RivetNative.core.rejectPromise("12", "Authentication error: https://game.example/callback?error=denied");null;""", lastScript())

        val (loadStarted, loadError) = startOAuth("13")
        val loadWebView = oAuthWebView(loadError)
        // An error on a subresource leaves the screen open; only the main-frame error below
        // finishes it. Its null error shows up as "null" in the rejection text.
        shadowOf(loadWebView).webViewClient.onReceivedError(loadWebView, request("https://auth.example/favicon.ico", mainFrame = false), null)
        assertFalse(loadError.isFinishing)
        shadowOf(loadWebView).webViewClient.onReceivedError(loadWebView, request("https://auth.example/authorize"), null)
        returnResult(loadStarted, loadError)
        assertEquals("""window.RivetNative.core.rejectPromise("13", "Authentication error: https://auth.example/authorize null");null;""", lastScript())

        val (closeStarted, closed) = startOAuth("14")
        val toolbar = screenOf(closed).getChildAt(0) as Toolbar
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        returnResult(closeStarted, closed)
        assertEquals("""window.RivetNative.core.rejectPromise("14", "Authentication cancelled");null;""", lastScript())

        val (backStarted, back) = startOAuth("15")
        // Back press and the close button reject with the same cancellation text.
        back.onBackPressed()
        returnResult(backStarted, back)
        assertEquals("""window.RivetNative.core.rejectPromise("15", "Authentication cancelled");null;""", lastScript())
    }

    @Test
    fun hapticsGiveFeedbackForKnownStrengthsOnly() {
        // Robolectric records no two-argument haptic feedback, so the root view records it here.
        val feedback = mutableListOf<Pair<Int, Int>>()
        // Replacing rootView after launch only records feedback if the interface reads rootView
        // each time it gives feedback.
        activity.rootView = object : FrameLayout(activity) {
            override fun performHapticFeedback(feedbackConstant: Int, flags: Int) = feedback.add(feedbackConstant to flags)
        }
        // An unknown strength gives no feedback and is only logged.
        post("haptic", "haptic_feedback", """{"method":"soft"}""")
        assertTrue(feedback.isEmpty())
        assertTrue(logged("GameWrapperJSInterface").contains("Unknown haptic method soft"))

        post("haptic", "haptic_feedback", """{"method":"heavy"}""")
        @Suppress("Deprecation")
        assertEquals(listOf(HapticFeedbackConstants.CONTEXT_CLICK to HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING), feedback)
    }

    @Test
    fun hideLogoRemovesTheSplashLogo() {
        post("layout", "hide_logo", "{}")
        assertNull(activity.splashImage.parent)
    }

    @Test
    fun pageLogIsWrittenWithItsLevel() {
        post("logging", "log", """{"level":"warn","message":"low memory"}""")
        assertTrue(logged("GameWrapperJSInterface").contains("[warn] low memory"))
    }

    @Test
    fun rateLogsAFailedReviewRequest() {
        post("rate", "present", "{}")
        // The test expects the review request to fail in this environment, and the failure only to
        // be logged.
        assertTrue(logged("GameWrapperJSInterface").contains("Failed to request prompt review"))
    }

    @Test
    fun shareOpensTheChooserWithTheText() {
        post("share", "share", """{"text":"Play with me"}""")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("Deprecation")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun storePurchaseRejectsUnpaidAndResolvesPaid() {
        post("store", "make_purchase", """{"productId":"gems","promise_id":"15"}""")
        // With paysForTests false, the stub's USER_CANCELED result message "Purchase not paid"
        // becomes the rejection text.
        assertEquals("""window.RivetNative.core.rejectPromise("15", "Purchase not paid");null;""", lastScript())

        BillingClient.paysForTests = true
        // Reset in finally because paysForTests is static and would otherwise make later tests
        // pay.
        try {
            post("store", "make_purchase", """{"productId":"gems","promise_id":"16"}""")
        } finally {
            BillingClient.paysForTests = false
        }
        // The stub's purchase token is a random UUID, so only its shape is matched.
        val resolved = Regex("""window\.RivetNative\.core\.resolvePromise\("16", \{"productId":"gems","purchaseToken":"[^"]+"\}\);null;""")
        assertTrue(lastScript(), resolved.matches(lastScript()))
    }

    @Test
    fun unsupportedAndBadMessagesAreOnlyLogged() {
        post("audio", "play_audio", "{}")
        post("authentication", "present_sign_in_with_apple", "{}")
        post("layout", "spin", "{}")
        bridge.postMessage("not json")

        val log = logged("GameWrapperJSInterface")
        assertTrue(log.contains("Native audio not supported on Android."))
        assertTrue(log.contains("Sign In with Apple not supported on Android."))
        assertTrue(log.contains("Unknown JS message spin"))
        // Malformed JSON is caught and logged with the exception's class name rather than thrown
        // out of postMessage.
        assertTrue(log.any { it.startsWith("Error handling JS message org.json.JSONException") })
    }
}
