/*
 * Updates only the delete-button art state: the image button shows when a bitmap exists, otherwise
 * the fallback does.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.view.View

internal suspend fun Ep5CharSelectPanel.applyDeleteArt(del: Bitmap?) {
    deleteArtLoaded = del != null
    deleteBtn.visibility = if (deleteArtLoaded) View.VISIBLE else View.GONE
    deleteFallback.visibility = if (deleteArtLoaded) View.GONE else View.VISIBLE
    updateButtons()
}
