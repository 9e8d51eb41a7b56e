/*
 * Stores the bitmap only if non-null, but always rebuilds the sell list.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun VendingSetupOverlay.applyEp5ChromeSetMid(mid: Bitmap?) {
    if (mid != null) itemWinMidBmp = mid
    rebuildSellList()
}
