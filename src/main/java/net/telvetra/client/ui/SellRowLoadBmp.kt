/*
 * Resolves an item's icon bitmap, returning null for a blank resource name or any thrown failure.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun VendingSetupOverlay.sellRowLoadBmp(itemId: Int, identified: Boolean): Bitmap? =
    runCatching {
        itemInfo.ensureLoaded()
        val rn = itemInfo.resourceName(itemId, identified).trim()
        if (rn.isEmpty()) null else textures.loadItemIcon(rn)
    }.getOrNull()
