/*
 * Routes navigation and prepares each page of the game WebView for its JavaScript bridge. A URL
 * stays in the WebView only when it fully matches a whitelist regex; any other URL goes to an
 * external app through an ACTION_VIEW intent. Each main-frame request clears the activity's
 * isLoaded flag, and onPageStarted sets it again. It then evaluates the bridge script, the
 * platform setting, the optional AdMob user script and finally the scripts queued on the activity.
 * Any SSL error cancels the load.
 */
package com.BrireNo.MopeioAndroid

import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class GameWebViewClient(private val context: GameActivity) : WebViewClient() {

    companion object {
        private var TAG = "GameWebViewClient"
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.i(TAG, "Should override URL loading ${request?.url}")

        val routingWhitelist = DebugActivity.routingWhitelist ?: "^https://mope--mobile.eg.rivet.game/\$"
        val routingWhitelistRegex = routingWhitelist.toRegex()
        // URLs matching the whitelist stay in the WebView; others open in an external app
        var isWhitelisted = false
        if (request != null && request.url != null && routingWhitelistRegex.matches(request.url.toString())) {
            isWhitelisted = true
        } else if (request != null && request.url != null) {
            Log.i(TAG, "loading ${request.url}")
            val intent = Intent(Intent.ACTION_VIEW, request.url)
            context.startActivity(intent)
        }

        // True blocks the WebView load, so a null request or URL is blocked without launching
        // anything.
        return !isWhitelisted
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        if (request != null && request.isForMainFrame) {
            Log.i(TAG, "Should intercept request for ${request.url}")
            // isLoaded stays false from a main-frame request until onPageStarted sets it.
            context.isLoaded = false
        }

        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // The bridge script is read from assets again on every page start.
        val script = context.assets.open("js/rivet-native.js").bufferedReader().use { it.readText() }

        Log.i(TAG, "Page started")
        context.isLoaded = true

        // Load script for JS bridge
        context.eval(script)

        // Set the platform to Google
        context.eval("""window.RivetNative.core.platform = "google";""")

        // Run AdMob user script if it exists
        val admobUserScript = context.admobUserScript
        if (admobUserScript != null) {
            context.eval(admobUserScript)
        }

        // Evaluate all queued scripts
        if (context.queuedScripts.isNotEmpty()) {
            Log.i(TAG, "Running ${context.queuedScripts.size} queued scripts")
            // Queued scripts run after the bridge, platform and AdMob scripts, and clearing them
            // keeps later page starts from running them again.
            for (script in context.queuedScripts) {
                context.eval(script)
            }

            // Clear queued scripts
            context.queuedScripts.clear()
        }

    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // The load is cancelled rather than proceeding past the certificate error.
        handler?.cancel();
    }

}
