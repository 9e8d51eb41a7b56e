package net.telvetra.client.ui

import android.graphics.Bitmap
import android.view.View

/**
 * Apply loaded bitmaps + flip the delete button to its real art if available.
 */
private fun Ep5CharSelectV3Panel.applyLoadedArt(
    bg: Bitmap?,
    mark: Bitmap?,
    emptyBall: Bitmap?,
    fillBall: Bitmap?,
    del: Bitmap?,
    cancelDel: Bitmap?,
) {
    // A null bitmap keeps the current image, but the ball fields below are overwritten even with
    // null.
    if (bg != null) windowBg.setImageBitmap(bg)
    if (mark != null) boxSelect.setImageBitmap(mark)
    pageBallEmpty = emptyBall
    pageBallFill  = fillBall
    // Exactly one of each button and its fallback is visible, depending on whether its art loaded.
    deleteArtLoaded = (del != null)
    deleteBtn.visibility = if (deleteArtLoaded) View.VISIBLE else View.GONE
    deleteFallback.visibility = if (deleteArtLoaded) View.GONE else View.VISIBLE
    cancelDeleteArtLoaded = (cancelDel != null)
    cancelDeleteBtn.visibility = if (cancelDeleteArtLoaded) View.VISIBLE else View.GONE
    cancelDeleteFallback.visibility = if (cancelDeleteArtLoaded) View.GONE else View.VISIBLE

    rebuildPageBalls()
    updateButtons()
}
