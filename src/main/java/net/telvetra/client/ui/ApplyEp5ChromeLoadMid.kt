/*
 * Loads the middle item-window bitmap through the overlay's textures, possibly null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun VendingSetupOverlay.applyEp5ChromeLoadMid(): Bitmap? =
    textures.load("basic_interface/itemwin_mid.bmp")
