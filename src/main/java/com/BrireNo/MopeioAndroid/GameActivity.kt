/*
 * Hosts a full-screen WebView game page and layers native overlays over it in one FrameLayout: a
 * splash image, an offline image, debug and reload buttons, an interstitial loading cover and a
 * hide-keyboard button. onCreate builds every view and the ad unit maps, and onPostCreate then
 * loads the start page and hides the system bars. JavaScript goes to the page only through eval,
 * which holds scripts in queuedScripts while isLoaded is false. resolvePromise and rejectPromise
 * answer page-side promises by id through eval, and the page calls back through the interface
 * registered in onCreate.
 */
package com.BrireNo.MopeioAndroid

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.material.button.MaterialButton

import kotlin.properties.Delegates

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class GameActivity : AppCompatActivity()  {

    companion object {
        /**
         * Mutable shared log tag; all log calls in this class read it.
         */
        var TAG = "GameActivity"
    }

    lateinit var preferences: SharedPreferences
    /**
     * Gate for eval: while false, scripts are appended to queuedScripts instead of being run, and
     * nothing in this class sets it to true.
     */
    var isLoaded: Boolean = false
    lateinit var rootView: FrameLayout
    lateinit var splashImage: ImageView
    lateinit var offlineImage: ImageView
    var queuedScripts: MutableList<String> = mutableListOf()

    private lateinit var webView: WebView
    /**
     * Filled in onCreate before any view sizing, so every dp-to-pixel conversion below depends on
     * it being set first.
     */
    private lateinit var dm: DisplayMetrics
    private lateinit var hideKeyboardButton: MaterialButton
    lateinit var oAuthManager: OAuthManager

    /// --- ADS --- ///
    var admobUserScript: String? = null
    /**
     * Each assignment mirrors the value onto the loading cover: true shows it and false removes it
     * from layout. The safe call matters because the cover is null until the end of onCreate.
     */
    var showingFullscreenAd: Boolean by Delegates.observable(false) { _, _, newValue ->
        Log.i(TAG, "Set showing fullscreen ad: $newValue")
        interstitialLoadingPlaceholder?.visibility = if (newValue) View.VISIBLE else View.GONE
    }

    // Ads
    var interstitialAd: InterstitialAd? = null
    var bannerAdView: AdView? = null
    var rewardAd: RewardedAd? = null


    /**
     * Ad unit ids keyed by a short name; onCreate puts exactly one entry in each map.
     */
    var interstitialAdIds: HashMap<String, String> = HashMap()
    var bannerAdIds: HashMap<String, String> = HashMap()
    var rewardAdIds: HashMap<String, String> = HashMap()

    // Loading animation placeholder for interstitials
    var interstitialLoadingPlaceholder: ViewGroup? = null

    /**
     * Views are added to rootView in z-order: webView, splash, optional offline image, the two
     * buttons, the white loading cover, then the hide-keyboard button on top.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        DebugActivity.init(this)

        preferences = getSharedPreferences("GameWrapper", Context.MODE_PRIVATE)

        dm = DisplayMetrics()
        @Suppress("Deprecation")
        windowManager.defaultDisplay.getMetrics(dm)

        // Configure webview
        webView = WebView(this)
        rootView = FrameLayout(this)
        rootView.isHapticFeedbackEnabled = true;

        // The client is handed this activity so it can reach its state.
        webView.webViewClient = GameWebViewClient(this)
        webView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.userAgentString = "Mozilla/5.0 (Linux; Android 8.0; Pixel 2 Build/OPD3.170816.012) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.123 Mobile Safari/537.36"
        // Passing true also clears disk-cached files, so each launch fetches the page fresh.
        webView.clearCache(true)
        webView.setBackgroundColor(Color.rgb(80, 87, 11))
        // The object passed here is exposed to page scripts under this global name, which is how
        // the page calls into native code.
        webView.addJavascriptInterface(GameWrapperJSInterface(this), "_rivetNative")
        webView.requestFocus(View.FOCUS_DOWN or View.FOCUS_UP)
        rootView.addView(webView)

        // Create splash image
        splashImage = ImageView(this)
        splashImage.scaleType = ImageView.ScaleType.CENTER_CROP
        splashImage.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        splashImage.setImageResource(R.drawable.logo)
        rootView.addView(splashImage)

        // Create offline image
        offlineImage = ImageView(this)
        offlineImage.scaleType = ImageView.ScaleType.CENTER_CROP
        offlineImage.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        offlineImage.setImageResource(R.drawable.offline)


        // Connectivity is checked only once, at creation, so the offline image is not added or
        // removed later if the network changes.
        if (!isOnline( this)) {
            rootView.addView(offlineImage)
        }

        val debugButton = Button(this)
        debugButton.text = "D"

        val reloadButton = Button(this)
        reloadButton.text = "R"

        val buttonMargin = (5 * dm.density).toInt()
        val buttonSize = (40 * dm.density).toInt()
        val debugButtonParams = FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP or Gravity.START)
        val reloadButtonParams = FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP or Gravity.START)
        debugButtonParams.setMargins(buttonMargin, buttonMargin, 0, 0)
        // The reload button sits one button width plus two margins from the left edge. At density
        // 2.0 that is 5*2=10 px of margin and a 40*2=80 px button, so its left margin is
        // 10*2+80=100 px.
        reloadButtonParams.setMargins(buttonMargin * 2 + debugButtonParams.width, buttonMargin, 0, 0)

        debugButton.setOnClickListener {
            val debugIntent = Intent(this, DebugActivity::class.java)
            startActivity(debugIntent)
        }

        reloadButton.setOnClickListener {
            // The cache is cleared before reloading so the reload does not use stale cached files.
            webView.clearCache(true)
            webView.reload()
        }
        rootView.addView(debugButton, debugButtonParams)
        rootView.addView(reloadButton, reloadButtonParams)

        setContentView(rootView)

        // CONFIGURE ADS

        MobileAds.initialize(this) {
            Log.i(TAG, "AdMob initiated")
        }
        bannerAdIds["banner"] = "YOUR_BANNER_AD_UNIT_ID"
        interstitialAdIds["interstitial"] = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        rewardAdIds["reward"] = "YOUR_REWARDED_AD_UNIT_ID"

        // Create placeholder loading animation for interstitials
        val placeholder = LinearLayout(this)
        placeholder.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        placeholder.gravity = Gravity.CENTER
        placeholder.setBackgroundColor(Color.WHITE)
        // The cover is added after the buttons, so while visible it hides them as well as the
        // page.
        rootView.addView(placeholder)

        val placeholderProgress = ProgressBar(this)
        placeholderProgress.isIndeterminate = true
        placeholder.addView(placeholderProgress)
        interstitialLoadingPlaceholder = placeholder

        // Setting the flag here fires the observer now that the cover exists, hiding the cover,
        // which would otherwise stay visible over the page.
        showingFullscreenAd = false
        // Only stored here, not evaluated; it adds a CSS class on page load and sets an ad flag on
        // the page's native-bridge object.
        admobUserScript = """
                // Add class
                window.addEventListener("load", () => document.body.classList.add("adMob"));

                // Update game wrapper
                RivetNative.adMob.enabled = true;
                """


        oAuthManager = OAuthManager(this)

        createHideKeyboardButton()
    }

    /**
     * Returns true only when the active network reports a cellular, Wi-Fi or Ethernet transport; a
     * null capabilities object or any other transport gives false.
     */
    private fun isOnline( context: Context):Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                    return true
                }
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                    return true
                }
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                    return true
                }
            }

        return false
    }
    private fun createHideKeyboardButton() {
        // The themed context gives the button Material Components styling even if the activity
        // theme does not.
        val contextThemeWrapper = ContextThemeWrapper(this, com.google.android.material.R.style.Widget_MaterialComponents_Button)

        hideKeyboardButton = MaterialButton(contextThemeWrapper)
        hideKeyboardButton.visibility = View.GONE

        hideKeyboardButton.icon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_keyboard_hide_24)
        val colorStates = arrayOf(intArrayOf(android.R.attr.state_enabled))
        val colorList = intArrayOf(Color.LTGRAY)
        hideKeyboardButton.rippleColor = ColorStateList(colorStates, colorList)

        hideKeyboardButton.setBackgroundColor(Color.BLACK)
        hideKeyboardButton.iconTint = ColorStateList(colorStates, intArrayOf(Color.WHITE))

        hideKeyboardButton.setOnClickListener {
            // Blurring the focused page element ends text input in the page; eval queues the
            // script if the page is not yet marked loaded.
            this.eval("document.activeElement.blur();")
        }

        rootView.addView(hideKeyboardButton)
        val params = FrameLayout.LayoutParams((60*dm.density).toInt(), (60*dm.density).toInt(), Gravity.BOTTOM or Gravity.RIGHT)
        params.setMargins(0, 0,(10*dm.density).toInt(), (10*dm.density).toInt())
        hideKeyboardButton.layoutParams = params

        // Runs on every layout pass of the root, which makes the button follow the soft keyboard
        // without any keyboard API.
        rootView.viewTreeObserver.addOnGlobalLayoutListener {

            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            // Compares the full root height with the visible frame. For example, a 2000 px root
            // with a 1200 px visible frame gives 800, so the button is shown with a bottom margin
            // of 810 px.
            val heightDiff: Int = rootView.rootView.height - (r.bottom - r.top)
            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                Log.i(GameActivity.TAG, "Showing keyboard ${heightDiff}")

                hideKeyboardButton.visibility = View.VISIBLE
                // The button is lifted above the covering area by mutating the same params object
                // it already holds.
                params.bottomMargin = heightDiff + 10
            } else {
                Log.i(GameActivity.TAG, "Hiding keyboard")

                hideKeyboardButton.visibility = View.GONE
            }
        }
    }
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Load start URL
        val startUrl = DebugActivity.getRoutingStart() ?: "https://mope--mobile.eg.rivet.game/"
        webView.loadUrl(startUrl)
        hideSystemUI()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags are cleared when the bars are revealed or another window takes focus, so
        // they are reapplied whenever focus returns.
        if (hasFocus) hideSystemUI()
    }

    @Suppress("Deprecation")
    private fun hideSystemUI() {
        // Sticky-less immersive mode: bars reappear on a swipe and are hidden again on the next
        // focus gain.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide nav and status bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
    }

    fun eval(script: String) {
        if (!isLoaded) {
            Log.i(TAG, "Script queued")
            queuedScripts.add(script)
            return
        }

        // evaluateJavascript must run on the UI thread, and eval may be called from other threads.
        runOnUiThread {
            Log.i(TAG, "Evaluating script:\n${script}")
            // The trailing null makes the completion value null, so the callback normally receives
            // the string "null" and logs nothing; the script's own result is never returned.
            webView.evaluateJavascript("${script};null;") {
                if (it != null && it != "null") {
                    Log.d(TAG, "Eval result: $it")
                }
            }
        }
    }

    /**
     * Inline and reified so Json.encodeToString can find the serializer for T at compile time; T
     * must be serializable or encoding throws before any script runs.
     */
    inline fun <reified T> resolvePromise(id: String, value: T) {
        Log.i(TAG, "Resolving promise ${id}: ${value}")
        // JSON-encoding both arguments yields valid JS literals with quotes escaped. For example,
        // the id abc becomes "abc" including the quotes.
        eval("window.RivetNative.core.resolvePromise(${Json.encodeToString(id)}, ${Json.encodeToString(value)})")
    }

    fun rejectPromise(id: String, reason: String) {
        Log.i(TAG, "Rejecting promise ${id}: ${reason}")
        // The reason is sent as a JSON string, so the page receives plain text rather than an
        // Error object.
        eval("window.RivetNative.core.rejectPromise(${Json.encodeToString(id)}, ${Json.encodeToString(reason)})")
    }
}
