/*
 * Keeps two routing values in a private preferences file: the companion copies them into static
 * fields when init() runs, and the screen built in onCreate edits and rewrites the same keys. Both
 * sides use the same file and key constants, so renaming one side alone would silently drop the
 * overrides. The fields are filled only by init(), so a running process keeps the values it read
 * until init() runs again.
 */
package com.BrireNo.MopeioAndroid

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Lets a developer override the routing start URL and the routing whitelist. Saved values are
 * loaded by init(), so they apply from the next launch on; an empty field means no override.
 */
class DebugActivity : Activity() {
  companion object {
    private const val PREFERENCES = "Debug"
    private const val ROUTING_START = "routingStart"
    private const val ROUTING_WHITELIST = "routingWhitelist"

    /**
     * Null until init() runs. Read only through getRoutingStart(), while routingWhitelist exposes
     * its getter directly.
     */
    private var routingStart: String? = null
    var routingWhitelist: String? = null
      private set

    fun init(context: Context) {
      val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      routingStart = preferences.getString(ROUTING_START, null)
      routingWhitelist = preferences.getString(ROUTING_WHITELIST, null)
    }

    fun getRoutingStart(): String? = routingStart
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    val layout = LinearLayout(this)
    layout.orientation = LinearLayout.VERTICAL

    val routingStartField = EditText(this)
    routingStartField.hint = "Routing start URL"
    // Defaults to "" so a missing key shows as an empty field. Saving that empty field removes the
    // key again rather than storing "".
    routingStartField.setText(preferences.getString(ROUTING_START, ""))
    layout.addView(routingStartField)

    val routingWhitelistField = EditText(this)
    routingWhitelistField.hint = "Routing whitelist (regex)"
    routingWhitelistField.setText(preferences.getString(ROUTING_WHITELIST, ""))
    layout.addView(routingWhitelistField)

    val saveButton = Button(this)
    saveButton.text = "Save"
    saveButton.setOnClickListener {
      val editor = preferences.edit()
      for ((key, field) in listOf(ROUTING_START to routingStartField, ROUTING_WHITELIST to routingWhitelistField)) {
        val value = field.text.toString()
        // A key is removed rather than stored empty, so init() reads null for it, not "".
        if (value.isEmpty()) editor.remove(key) else editor.putString(key, value)
      }
      // apply() writes in the background and leaves the companion fields untouched; they change
      // only when init() runs again.
      editor.apply()
      finish()
    }
    layout.addView(saveButton)

    setContentView(layout)
  }
}
