/*
 * Unlike applyEp5ChromeSetMid, this rebuilds the sell list only when a bitmap arrived.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun VendingSetupOverlay.reloadSkinArtSetMid(mid: Bitmap?) {
    if (mid != null) {
        itemWinMidBmp = mid
        rebuildSellList()
    }
}
