/*
 * Loads item_invert.bmp with textures.load, not loadCi like its sibling loaders; the result may be
 * null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal fun NpcStoreOverlay.loadItemInvertBitmap(): Bitmap? =
    textures.load("basic_interface/item_invert.bmp")
