package net.telvetra.client.ui

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sysbox-style background painter for the dialog box and its menu.
 *
 * Loads the pieces on the IO dispatcher, builds both bitmaps on the default
 * dispatcher and applies them to the overlay on the main thread.
 */
internal suspend fun paintSysboxBackgrounds(
    fresh: Boolean,
    overlay: NpcDialogOverlay,
    w: Int,
    boxH: Int,
    menuH: Int,
) {
    // Pieces are loaded once, and both bitmap builds below read this same map.
    val pieces: Map<String, Bitmap> = withContext(Dispatchers.IO) {
        overlay.loadSysboxPieces(fresh).entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
    }

    // Looks up a single loaded piece by name.
    fun piece(name: String): Bitmap? = pieces[name]

    val boxBitmap = withContext(Dispatchers.Default) { buildBoxBitmap(pieces, w, boxH) }
    val menuBitmap = withContext(Dispatchers.Default) { buildMenuBitmap(pieces, w, menuH) }

    // Both bitmaps are finished before this switch, so the overlay receives the box and menu
    // backgrounds together.
    withContext(Dispatchers.Main) { overlay.applySysboxBackgrounds(boxBitmap, menuBitmap) }
}
