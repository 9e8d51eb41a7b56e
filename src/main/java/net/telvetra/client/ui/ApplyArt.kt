/*
 * Applies loaded art to the panel's views; a null background or box bitmap leaves the current
 * image in place.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.view.View

internal suspend fun Ep5CharSelectPanel.applyArt(
    bg:  Bitmap?, box: Bitmap?, del: Bitmap?,
) {
    if (bg  != null) windowBg.setImageBitmap(bg)
    if (box != null) boxSelect.setImageBitmap(box)
    deleteArtLoaded = del != null
    // Exactly one of the delete button and its fallback ends up visible.
    deleteBtn.visibility = if (deleteArtLoaded) View.VISIBLE else View.GONE
    deleteFallback.visibility = if (deleteArtLoaded) View.GONE else View.VISIBLE
    updateButtons()
}
