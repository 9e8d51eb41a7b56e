/*
 * Fetches a bitmap on the IO dispatcher and then shows it in mark on the main thread.
 */
package net.telvetra.client.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NavigationOverlay.LabeledSkinCheck.loadArt(fresh: Boolean, path: String) {
    val bmp = withContext(Dispatchers.IO) {
        if (fresh) textures.reloadSkinUi(path) else textures.loadCiLocalFirst(path)
    }
    // A null result leaves the current image of mark untouched.
    if (bmp != null) withContext(Dispatchers.Main) { mark.setImageBitmap(bmp) }
}
