/*
 * Keeps per-device game options in a private SharedPreferences file. Each property's getter reads
 * the stored value or a default, and its setter writes asynchronously through apply(). The opacity
 * setter also pushes the new value to RoWindowChrome at once, while applyToRuntime re-applies the
 * stored opacity and skin, for example when a texture loader becomes available.
 */
package net.telvetra.client.ui

import android.content.Context
import android.content.SharedPreferences

/** 游戏选项：仅本机持久化。 */
class GameOptionPrefs(context: Context) {
  private val prefs = context.applicationContext
    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  var windowsOpaque: Boolean
    get() = prefs.getBoolean(KEY_OPAQUE, false)
    set(v) {
      prefs.edit().putBoolean(KEY_OPAQUE, v).apply()
      // The value is persisted first and then applied live, so toggling opacity takes effect
      // without calling applyToRuntime.
      net.telvetra.client.ui.RoWindowChrome.setWindowsAlwaysOpaque(v)
    }

  var snapAttack: Boolean
    get() = prefs.getBoolean(KEY_SNAP_ATTACK, false)
    set(v) = prefs.edit().putBoolean(KEY_SNAP_ATTACK, v).apply()

  /**
   * Unlike the other two snap flags, this one defaults to true when nothing is stored.
   */
  var snapSkill: Boolean
    get() = prefs.getBoolean(KEY_SNAP_SKILL, true)
    set(v) = prefs.edit().putBoolean(KEY_SNAP_SKILL, v).apply()

  var snapItem: Boolean
    get() = prefs.getBoolean(KEY_SNAP_ITEM, false)
    set(v) = prefs.edit().putBoolean(KEY_SNAP_ITEM, v).apply()

  /** Active UI skin name; blank = [DEFAULT_SKIN]. */
  var selectedSkin: String
    get() = prefs.getString(KEY_SKIN, DEFAULT_SKIN)?.trim().orEmpty().ifEmpty { DEFAULT_SKIN }
    set(v) {
      // The value is trimmed before storing, so " dark " is stored as "dark".
      val s = v.trim()
      // Blank or whitespace-only input is ignored and keeps the previous skin; the getter falls
      // back to DEFAULT_SKIN if a blank value is ever read.
      if (s.isNotEmpty()) prefs.edit().putString(KEY_SKIN, s).apply()
    }

  /** Navigation marker type, clamped to 1–8. */
  var naviMarkerType: Int
    get() = prefs.getInt(KEY_NAVI_MARKER, 1).coerceIn(1, 8)
    set(v) = prefs.edit().putInt(KEY_NAVI_MARKER, v.coerceIn(1, 8)).apply()

  /** 导航目的地画面偏移。 */
  var naviDestOffsetX: Float
    get() = prefs.getFloat(KEY_NAVI_DEST_X, 0f)
    set(v) = prefs.edit().putFloat(KEY_NAVI_DEST_X, v).apply()

  var naviDestOffsetY: Float
    get() = prefs.getFloat(KEY_NAVI_DEST_Y, 0f)
    set(v) = prefs.edit().putFloat(KEY_NAVI_DEST_Y, v).apply()

  /**
   * With no loader passed, only window opacity is applied and the skin stays as it is.
   */
  fun applyToRuntime(textures: UiTextureLoader? = null) {
    RoWindowChrome.setWindowsAlwaysOpaque(windowsOpaque)
    textures?.applySkin(selectedSkin)
  }

  companion object {
    const val DEFAULT_SKIN = "default"
    private const val PREFS = "telvetra_game_option"
    private const val KEY_OPAQUE = "windows_opaque"
    private const val KEY_SNAP_ATTACK = "snap_attack"
    private const val KEY_SNAP_SKILL = "snap_skill"
    private const val KEY_SNAP_ITEM = "snap_item"
    private const val KEY_SKIN = "ui_skin"
    private const val KEY_NAVI_MARKER = "navi_marker_type"
    private const val KEY_NAVI_DEST_X = "navi_dest_offset_x"
    private const val KEY_NAVI_DEST_Y = "navi_dest_offset_y"

  }
}
