/*
 * Loads the slider's four scroll bitmaps on the IO dispatcher, packs them into a ScrollArt, and
 * passes it to showArt on the main thread.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun RoDialSlider.loadArt(fresh: Boolean) {
    // fresh picks reloadSkinUi for every piece, otherwise loadCiLocalFirst; either may give null
    // for a piece.
    val loadPath: suspend (String) -> Bitmap? = { path ->
        if (fresh) textures.reloadSkinUi(path) else textures.loadCiLocalFirst(path)
    }
    val art = withContext(Dispatchers.IO) {
        coroutineScope {
            // Each piece is awaited before the next one is started.
            val midD = async { loadPath("scroll1mid.bmp") }.await()
            val thumbL = async { loadPath("scroll1bar_left.bmp") }.await()
            val thumbM = async { loadPath("scroll1bar_mid.bmp") }.await()
            val thumbR = async { loadPath("scroll1bar_right.bmp") }.await()
            RoDialSlider.ScrollArt(
                midDisabled = midD,
                thumbLeft = thumbL,
                thumbMid = thumbM,
                thumbRight = thumbR,
            )
        }
    }
    // Runs only after all four loads finish, so showArt always gets the complete set.
    withContext(Dispatchers.Main) { showArt(art) }
}
