/*
 * Fetches the middle item-window bitmap again through the textures' skin-UI reload.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun VendingSetupOverlay.reloadSkinArtLoadMid(): Bitmap? =
    textures.reloadSkinUi("basic_interface/itemwin_mid.bmp")
