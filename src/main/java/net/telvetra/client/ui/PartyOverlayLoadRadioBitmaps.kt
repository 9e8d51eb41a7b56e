package net.telvetra.client.ui

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvetra.client.R

/**
 * Loads the radio-button bitmaps on IO (falling back to `basic_interface/`), tags them onto [icon]
 * and calls [after] if given.
 *
 * @see PartyOverlay.loadRadioBitmaps
 */
internal suspend fun PartyOverlay.loadRadioBitmaps(icon: ImageView, after: (() -> Unit)?, textures: UiTextureLoader) {
    val onBmp  = withContext(Dispatchers.IO) {
        // The root path is tried first; the basic_interface/ copy is read only when that returns
        // null.
        textures.load("radiobtn_on.bmp")
            ?: textures.load("basic_interface/radiobtn_on.bmp")
    }
    val offBmp = withContext(Dispatchers.IO) {
        textures.load("radiobtn_off.bmp")
            ?: textures.load("basic_interface/radiobtn_off.bmp")
    }
    // Either tag may hold null if both paths failed, so readers of these tags must handle that.
    icon.setTag(R.id.party_radio_on, onBmp)
    icon.setTag(R.id.party_radio_off, offBmp)
    // Runs on the caller's context, only after both tags are set.
    after?.invoke()
}
