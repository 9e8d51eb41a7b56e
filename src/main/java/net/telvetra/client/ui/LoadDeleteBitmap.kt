/*
 * Loads the delete-button image, trying the second file name only when the first yields null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun Ep5CharSelectPanel.loadDeleteBitmap(): Bitmap? =
    textures.load("login_interface/btn_del.bmp")
        ?: textures.load("login_interface/btn_delete.bmp")
