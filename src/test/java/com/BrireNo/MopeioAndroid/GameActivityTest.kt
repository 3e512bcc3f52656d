/*
 * Robolectric tests that launch GameActivity and check its view tree, WebView setup, script queue,
 * link routing, debug overrides and keyboard button. The top-level helpers are shared with
 * GameWrapperJSInterfaceTest. They build a fully set-up activity, reach its WebView, fake WebView
 * requests, and recover every script GameActivity.eval ran from ShadowLog. DebugActivity keeps its
 * values in static fields and shared preferences, so the debug test relies on several launches in
 * one test seeing what an earlier one saved.
 */
package com.BrireNo.MopeioAndroid

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog

/**
 * The start URL expected when no debug override is saved. Sub-URLs are built by appending to it,
 * as in "${DEFAULT_URL}logo.png", so it needs its trailing slash.
 */
const val DEFAULT_URL = "https://mope--mobile.eg.rivet.game/"

/**
 * setup() runs create, start, postCreate, resume and visible, so onCreate's first load and layout
 * are done before a test looks.
 */
fun launch(): GameActivity = Robolectric.buildActivity(GameActivity::class.java).setup().get()

/**
 * Assumes the WebView is the root's first child; any view inserted before it breaks every test
 * that uses this.
 */
fun webViewOf(activity: GameActivity) = activity.rootView.getChildAt(0) as WebView

/**
 * mainFrame defaults to true, a top-level navigation; pass false for subresources such as images.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The LinearLayout that DebugActivity and OAuthActivity build their screen in. */
fun screenOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

/** The scripts that GameActivity.eval ran, in order, as its log tells them. */
fun evaluatedScripts() = ShadowLog.getLogsForTag(GameActivity.TAG)
    .map { it.msg }.filter { it.startsWith("Evaluating script:\n") }.map { it.removePrefix("Evaluating script:\n") }

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    /**
     * single() fails the test if no button, or more than one, carries the given text.
     */
    private fun button(activity: GameActivity, text: String) =
        (0 until activity.rootView.childCount).map { activity.rootView.getChildAt(it) }
            .filterIsInstance<Button>().single { it.text == text }

    @Test
    fun launchLoadsTheGameUnderTheSplashLogo() {
        val activity = launch()
        val webView = webViewOf(activity)
        val root = activity.rootView

        assertEquals(DEFAULT_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("_rivetNative") is GameWrapperJSInterface)
        assertTrue(shadowOf(webView).webViewClient is GameWebViewClient)
        // A higher child index draws later, so the splash logo sits over the WebView.
        assertTrue(root.indexOfChild(activity.splashImage) > root.indexOfChild(webView))
        // A null parent means the offline image was never added while a network is present.
        assertNull(activity.offlineImage.parent)
        for (text in listOf("D", "R")) {
            val params = button(activity, text).layoutParams as FrameLayout.LayoutParams
            assertEquals(android.view.Gravity.TOP or android.view.Gravity.START, params.gravity)
        }
        assertEquals(View.GONE, activity.interstitialLoadingPlaceholder!!.visibility)
        // The hide-keyboard button is expected as the root's last child, so it draws above every
        // other view.
        val hideKeyboardButton = root.getChildAt(root.childCount - 1)
        assertTrue(hideKeyboardButton is MaterialButton)
        assertEquals(View.GONE, hideKeyboardButton.visibility)
        @Suppress("Deprecation")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
    }

    @Test
    fun offlineImageCoversThePageWithoutANetwork() {
        val controller = Robolectric.buildActivity(GameActivity::class.java)
        // The network is removed before setup(), so onCreate already sees an active network
        // without capabilities.
        val connectivityManager = controller.get().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, null)

        val activity = controller.setup().get()

        assertTrue(activity.rootView.indexOfChild(activity.offlineImage) > activity.rootView.indexOfChild(webViewOf(activity)))
    }

    @Test
    fun pageStartRunsTheBridgeThenEachQueuedScriptOnce() {
        val activity = launch()
        val webView = webViewOf(activity)
        val client = shadowOf(webView).webViewClient
        // Before the page starts, eval only queues scripts; lastEvaluatedJavascript staying null
        // shows that nothing has reached the WebView yet.
        activity.eval("first()")
        activity.eval("second()")
        assertEquals(listOf("first()", "second()"), activity.queuedScripts)
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        client.onPageStarted(webView, DEFAULT_URL, null)

        val bridge = activity.assets.open("js/rivet-native.js").bufferedReader().use { it.readText() }
        val platform = """window.RivetNative.core.platform = "google";"""
        // Expected order: the bridge asset, the platform line, the ad script, then the queued
        // scripts in the order eval received them.
        assertEquals(listOf(bridge, platform, activity.admobUserScript, "first()", "second()"), evaluatedScripts())
        assertTrue(activity.queuedScripts.isEmpty())

        // A subresource request marks the page loaded. A main-frame request then resets it, after
        // which eval queues scripts again.
        client.shouldInterceptRequest(webView, request("${DEFAULT_URL}logo.png", mainFrame = false))
        assertTrue(activity.isLoaded)
        client.shouldInterceptRequest(webView, request(DEFAULT_URL))
        assertFalse(activity.isLoaded)
        activity.eval("third()")
        assertEquals(listOf("third()"), activity.queuedScripts)
    }

    @Test
    fun linkRoutingKeepsWhitelistedUrlsAndOpensOthersOutside() {
        val activity = launch()
        val webView = webViewOf(activity)
        val client = shadowOf(webView).webViewClient

        assertFalse(client.shouldOverrideUrlLoading(webView, request(DEFAULT_URL)))
        assertNull(shadowOf(activity).nextStartedActivity)

        // True means the WebView does not load the URL; an ACTION_VIEW intent hands it to another
        // app instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/page")))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://elsewhere.example/page", external.dataString)

        // The error passed is null, so this checks that the SSL error is cancelled without reading
        // any of its details.
        var cancelled = false
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun debugScreenOverridesRoutingFromTheNextLaunch() {
        // Opens DebugActivity from the intent the D button started, fills the start and whitelist
        // fields by child index, then presses Save, which must finish the screen.
        fun saveInDebugScreen(game: GameActivity, start: String, whitelist: String) {
            button(game, "D").performClick()
            val debug = Robolectric.buildActivity(DebugActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
            val form = screenOf(debug)
            (form.getChildAt(0) as EditText).setText(start)
            (form.getChildAt(1) as EditText).setText(whitelist)
            form.getChildAt(2).performClick()
            assertTrue(debug.isFinishing)
        }
        val first = launch()
        saveInDebugScreen(first, "https://start.example/", "^https://start\\.example/.*$")
        // The running activity still shows the default URL; the override takes effect only at the
        // next launch.
        assertEquals(DEFAULT_URL, shadowOf(webViewOf(first)).lastLoadedUrl)

        val second = launch()
        val webView = webViewOf(second)
        assertEquals("https://start.example/", shadowOf(webView).lastLoadedUrl)
        // False keeps the URL in the WebView: it matches the saved whitelist pattern although it
        // is not under the default URL.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://start.example/play")))

        // Saving empty fields removes both keys, so the next launch falls back to the default URL
        // and the whitelist reads null.
        saveInDebugScreen(second, "", "")
        assertEquals(DEFAULT_URL, shadowOf(webViewOf(launch())).lastLoadedUrl)
        assertNull(DebugActivity.routingWhitelist)
    }

    @Test
    fun reloadButtonClearsTheCacheAndReloads() {
        val activity = launch()
        val webView = webViewOf(activity)

        button(activity, "R").performClick()

        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles())
    }

    @Test
    fun hideKeyboardButtonFollowsTheKeyboardAndBlursThePage() {
        val activity = launch()
        val webView = webViewOf(activity)
        // Starting the page first makes eval send scripts straight to the WebView instead of
        // queuing them, so the blur script can be seen.
        shadowOf(webView).webViewClient.onPageStarted(webView, DEFAULT_URL, null)
        val root = activity.rootView
        val button = root.getChildAt(root.childCount - 1)
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val rootHeight = root.rootView.height

        // A display 100 px shorter than the root keeps the button gone, and 101 px shorter shows
        // it, so the threshold lies just above 100.
        display.setHeight(rootHeight - 100)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(View.GONE, button.visibility)

        display.setHeight(rootHeight - 101)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(View.VISIBLE, button.visibility)
        // 111 is the bottom margin expected for this 101 px difference.
        assertEquals(111, (button.layoutParams as FrameLayout.LayoutParams).bottomMargin)

        button.performClick()
        // The blur script is expected wrapped with a trailing ";null;", the same suffix the
        // promise replies in GameWrapperJSInterfaceTest carry.
        assertEquals("document.activeElement.blur();;null;", shadowOf(webView).lastEvaluatedJavascript)
    }
}
