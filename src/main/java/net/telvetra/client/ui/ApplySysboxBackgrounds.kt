/*
 * Sets the dialog and menu backgrounds from the given bitmaps; a null bitmap or a missing view
 * leaves that background unchanged.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

internal suspend fun NpcDialogOverlay.applySysboxBackgrounds(boxBmp: Bitmap?, menuBmp: Bitmap?) {
    if (boxBmp != null) {
        dialogBgView?.setImageDrawable(BitmapDrawable(resources, boxBmp))
    }
    if (menuBmp != null) {
        menuBgView?.setImageDrawable(BitmapDrawable(resources, menuBmp))
    }
}
