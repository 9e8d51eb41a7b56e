/*
 * Stores an edited pay rate into overlay.positionDraft at index, setting positionsDirty only when
 * the value changes; out-of-range indices are ignored.
 */
package net.telvetra.client.ui

import android.text.Editable
import android.text.TextWatcher

internal class PositionRankWatcher(
  private val index: Int,
  private val overlay: GuildOverlay,
) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
  override fun afterTextChanged(s: Editable?) {
    if (index !in overlay.positionDraft.indices) return
    // Empty or non-numeric text gives 0, and values are clamped to 0–50. For example, "75" becomes
    // 50, but the field itself still shows 75.
    val v = s?.toString()?.toIntOrNull()?.coerceIn(0, 50) ?: 0
    if (v != overlay.positionDraft[index].payRate) {
      overlay.positionDraft[index] = overlay.positionDraft[index].copy(payRate = v)
      overlay.positionsDirty = true
    }
  }
}
