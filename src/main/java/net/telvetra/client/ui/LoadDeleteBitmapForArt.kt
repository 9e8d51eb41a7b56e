/*
 * Same lookup as loadDeleteBitmap: btn_del first, then btn_delete if that returns null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun Ep5CharSelectPanel.loadDeleteBitmapForArt(): Bitmap? =
    textures.load("login_interface/btn_del.bmp")
        ?: textures.load("login_interface/btn_delete.bmp")
