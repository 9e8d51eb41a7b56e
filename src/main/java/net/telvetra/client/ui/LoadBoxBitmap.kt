/*
 * Loads the selection-box image through the panel's texture loader; the result may be null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun Ep5CharSelectPanel.loadBoxBitmap(): Bitmap? =
    textures.load("login_interface/box_select.bmp")
