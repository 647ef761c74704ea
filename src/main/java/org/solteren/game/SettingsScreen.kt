/*
 * Builds the settings panel into the caller's LinearLayout: help and guide buttons, three setting
 * checkboxes, build information and a collapsible licenses section. Each checkbox starts from the
 * snapshot read at render time, and each toggle hands changeSettings a copy transform. The
 * callbacks given to bind enable the checkboxes only while the snapshot is loaded and has no
 * error. License texts are read from assets on the first tap, and every tap then shows or hides
 * them.
 */
package org.solteren.game

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import org.solteren.sim.GameSettings

internal class SettingsScreen(private val u: UiWidgets) {
  private fun add(c: LinearLayout, text: String, bold: Boolean = false) {
    u.add(c, u.label(text, bold))
  }

  private fun button(c: LinearLayout, text: String, action: () -> Unit) {
    u.add(c, u.button(text, onTap = action))
  }

  fun render(
    c: LinearLayout,
    snapshot: () -> UiSnapshot,
    bind: (() -> Unit) -> Unit,
    changeSettings: ((GameSettings) -> GameSettings) -> Unit,
    onHelp: () -> Unit,
    onGuide: () -> Unit,
    onResize: () -> Unit,
  ) {
    button(c, "How to play", onHelp)
    button(c, "Field guide & lore", onGuide)
    val battery = CheckBox(u.context).apply {
      id = R.id.setting_battery_saver
      text = "Battery saver · 20 fps"
      setTextColor(u.ink); minHeight = u.dp(48)
      // The listener is attached after isChecked is set, so this initial state does not call
      // changeSettings.
      isChecked = snapshot().settings.batterySaver
      // changeSettings gets a function of the current settings, so only this one field is replaced
      // in the copy.
      setOnCheckedChangeListener { _, checked ->
        changeSettings { it.copy(batterySaver = checked) }
      }
    }
    u.add(c, battery)
    add(c, "Fewer animation frames; game speed stays the same.")
    val reducedMotion = CheckBox(u.context).apply {
      text = "Reduce shot animations"
      setTextColor(u.ink); minHeight = u.dp(48)
      isChecked = snapshot().settings.reducedMotion
      setOnCheckedChangeListener { _, checked ->
        changeSettings { it.copy(reducedMotion = checked) }
      }
    }
    u.add(c, reducedMotion)
    bind {
      // snapshot() is called again each time the bound callback runs, so the enabled state follows
      // later loads and errors.
      val ready = snapshot().loaded && snapshot().error == null
      battery.isEnabled = ready; reducedMotion.isEnabled = ready
    }
    val haptics = CheckBox(u.context).apply {
      text = "Attack and critical-health vibrations"
      setTextColor(u.ink); minHeight = u.dp(48)
      isChecked = snapshot().settings.attackHaptics
      setOnCheckedChangeListener { _, checked ->
        changeSettings { it.copy(attackHaptics = checked) }
      }
    }
    u.add(c, haptics)
    bind { haptics.isEnabled = snapshot().loaded && snapshot().error == null }
    add(c,
        "Quiet Bastion ${BuildConfig.VERSION_NAME}\n" +
        "Offline. Saves stay on this device.")
    add(c, "${if (BuildConfig.DEBUG) "Debug" else "Release"} build.")
    val notices = u.column().apply { visibility = View.GONE }
    button(c, "Licenses & notices") {
      // An empty column means the assets have not been read yet, so each text is added once
      // however often the button is tapped.
      if (notices.childCount == 0) {
        listOf(
          "THIRD_PARTY_NOTICES.txt" to "Third-party notices",
          "QUIET_BASTION_MIT.txt" to "Quiet Bastion license",
          "APACHE-2.0.txt" to "Apache License 2.0",
          "lucide/LICENSE.txt" to "Lucide icons",
        ).forEach { (asset, title) ->
          add(notices, title, true)
          // Each asset is read whole into a single label, and use closes the reader even if
          // reading throws.
          add(notices, u.context.assets.open("licenses/$asset")
            .bufferedReader().use { it.readText() })
        }
      }
      notices.visibility = if (notices.visibility == View.VISIBLE) View.GONE else View.VISIBLE
      // Called after every show or hide, because the panel's height changes.
      onResize()
    }
    u.add(c, notices)
  }
}
