/*
 * Writes an edited position name into overlay.positionDraft at index and sets positionsDirty.
 * Indices outside the draft are ignored.
 */
package net.telvetra.client.ui

import android.text.Editable
import android.text.TextWatcher

internal class PositionNameWatcher(
  private val index: Int,
  private val overlay: GuildOverlay,
) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
  override fun afterTextChanged(s: Editable?) {
    if (index !in overlay.positionDraft.indices) return
    val t = s?.toString() ?: ""
    // Setting text equal to the stored name, such as refilling a field with its current value,
    // leaves positionsDirty untouched.
    if (t != overlay.positionDraft[index].name) {
      overlay.positionDraft[index] = overlay.positionDraft[index].copy(name = t)
      overlay.positionsDirty = true
    }
  }
}
