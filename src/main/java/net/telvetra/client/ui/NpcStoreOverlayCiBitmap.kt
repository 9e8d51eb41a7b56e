/*
 * Fetches a bitmap at any path through textures.loadCi; the result may be null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal fun NpcStoreOverlay.loadCiBitmap(path: String): Bitmap? =
    textures.loadCi(path)
