/*
 * Shows an OAuth sign-in page in a full-screen web view below a toolbar with a close button, and
 * reports the outcome to the launching activity as an activity result. onCreate reads the page
 * URL, callback URL and promise id from the launching intent, builds the layout and loads the
 * page. The web view client checks each navigation for the callback URL. Each exit it handles (a
 * callback with a code, a callback without one, a main-frame load error, or the close button) sets
 * a result intent that carries the promise id and then finishes the activity.
 */
package com.BrireNo.MopeioAndroid

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toolbar

class OAuthActivity : Activity() {
  // Activity parameters.
  private lateinit var url: Uri;
  private lateinit var callbackUrl: Uri;
  /**
   * Echoed back in every result intent so the caller can tell which pending promise to settle.
   */
  private lateinit var promiseId: String;

  inner class OAuthWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(
      view: WebView?,
      request: WebResourceRequest?
    ): Boolean {
      if (request != null) {
        Log.i("OAuth", "::: jsmith ::: request.url: ${request.url.buildUpon().clearQuery().fragment(null).build()} callbackUrl ${callbackUrl}");
      }
      if (request != null && request.url.toString().lowercase().contains(callbackUrl.toString().lowercase())) {
        // Only the presence of a "code" query parameter marks success; any other callback hit ends
        // the flow as an error.
        if (request.url.getQueryParameter("code") != null) {
          Log.i("OAuth", "Auth success")
          val intent = Intent()
          intent.putExtra("promiseId", promiseId)
          intent.putExtra("url", request.url.toString())
          setResult(RESULT_OK, intent)
          finish()
        } else {
          Log.e("OAuth", "Auth error: ${request.url}")
          val intent = Intent()
          intent.putExtra("promiseId", promiseId)
          intent.putExtra("reason", "Authentication error: ${request.url}")
          setResult(RESULT_CANCELED, intent)
          finish()
        }
      }

      // Falls through to the default handling even after finish() has been called.
      return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * A load error of the page itself ends the flow as cancelled, with the failing URL and error
     * description as the reason; a failed subresource, such as an image, is ignored.
     */
    override fun onReceivedError(
      view: WebView?,
      request: WebResourceRequest?,
      error: WebResourceError?,
    ) {
      // The comparison is with false, so a null request counts as a main-frame error and still
      // ends the flow.
      if (request?.isForMainFrame == false) return
      val intent = Intent()
      intent.putExtra("promiseId", promiseId)
      intent.putExtra("reason", "Authentication error: ${request?.url} ${error?.description}")
      setResult(RESULT_CANCELED, intent)
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Activity parameters.
    url = Uri.parse(intent.getStringExtra("url"));
    callbackUrl = Uri.parse(intent.getStringExtra("callbackUrl"));
    // Throws if the launching intent has no promise id.
    promiseId = intent.getStringExtra("promiseId")!!;

    // Make layout.
    val layout = LinearLayout(this);
    layout.orientation = LinearLayout.VERTICAL;
    layout.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    );

    // Make toolbar.
    val toolbar = Toolbar(this);
    toolbar.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    );
    toolbar.setTitleTextColor(Color.BLACK);
    toolbar.setBackgroundColor(Color.WHITE);
    toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
    toolbar.setNavigationOnClickListener { 
      val intent = Intent()
      intent.putExtra("promiseId", promiseId)
      intent.putExtra("reason", "Authentication cancelled")
      setResult(RESULT_CANCELED, intent)
      finish()
    };
    layout.addView(toolbar);

    // Make web view.
    val webView = WebView(this);
    // Weight 1 lets the web view take all the height left below the toolbar.
    webView.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      1.0f,
    );
    webView.settings.javaScriptEnabled = true;
    // Replaces the WebView's own user agent with the value of the http.agent system property.
    webView.settings.userAgentString = System.getProperty("http.agent");
    webView.webViewClient = OAuthWebViewClient();
    webView.loadUrl(url.toString());
    webView.clearCache(true);
    layout.addView(webView);

    setContentView(layout)
  }
}
