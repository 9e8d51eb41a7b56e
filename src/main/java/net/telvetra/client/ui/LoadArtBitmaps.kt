/*
 * Starts the three art loads concurrently in the caller's scope and waits for all of them,
 * returning background, box and delete in that order.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun Ep5CharSelectPanel.loadArtBitmaps(scope: CoroutineScope):
    Triple<Bitmap?, Bitmap?, Bitmap?> {
    val bgD  = scope.async { loadWindowBg() }
    val boxD = scope.async { loadBoxBitmap() }
    val delD = scope.async { loadDeleteBitmapForArt() }
    return Triple(bgD.await(), boxD.await(), delD.await())
}
