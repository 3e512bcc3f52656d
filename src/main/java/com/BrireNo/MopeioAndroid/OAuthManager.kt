/*
 * Starts OAuthActivity for a sign-in and turns its result into settling a promise in the game's
 * JavaScript. The result launcher is registered in init, and AndroidX requires that registration
 * before the activity starts, so this object must be built early. authenticateOAuth records the
 * promise id as pending and then launches. The callback resolves the promise with the final URL on
 * success, or rejects it with a reason on cancellation.
 */
package com.BrireNo.MopeioAndroid

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class OAuthManager(private val context: GameActivity) {
  companion object {
    private var TAG = "OAuthManager"
  }

  private val resultLauncher: ActivityResultLauncher<Intent>
  private var pendingPromiseId: String? = null

  init {
    resultLauncher = context.registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) { result ->
      when (result.resultCode) {
        Activity.RESULT_OK -> {
          // Assumes an OK result always carries data with a promise id, as the callback-URL branch
          // of OAuthActivity sets.
          val promiseId = result.data!!.getStringExtra("promiseId")!!;
          val url = result.data!!.getStringExtra("url");
          val data = mapOf(
            "url" to url,
          )
          Log.i(GameActivity.TAG, "Resolving promise $promiseId")
          // Both values are JSON-encoded so they land in the script as literals. For example, a
          // null url becomes {"url":null}.
          this.context.eval("window.RivetNative.core.resolvePromise(${Json.encodeToString(promiseId)}, ${Json.encodeToString(data)})")
        }
        Activity.RESULT_CANCELED -> {
          // The back button ends OAuthActivity with no data, so the promise of the sign-in in
          // progress is rejected as cancelled; after a restart there is none to reject.
          val promiseId = result.data?.getStringExtra("promiseId") ?: pendingPromiseId ?: return@registerForActivityResult;
          val reason = result.data?.getStringExtra("reason") ?: "Authentication cancelled";
          this.context.rejectPromise(promiseId, reason)
        }
        else -> throw Exception("Unreachable")
      }
    }
  }

  fun authenticateOAuth(url: String, callbackUrl: String, promiseId: String) {
    val intent = Intent(context, OAuthActivity::class.java)
    intent.putExtra("url", url)
    intent.putExtra("callbackUrl", callbackUrl)
    intent.putExtra("promiseId", promiseId)
    // Overwritten by each call and not cleared here, so a cancel with no data rejects the most
    // recent id.
    pendingPromiseId = promiseId
    resultLauncher.launch(intent)
  }
}
