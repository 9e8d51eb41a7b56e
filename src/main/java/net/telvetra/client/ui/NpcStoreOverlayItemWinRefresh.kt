/*
 * Reapplies item-window backgrounds on every call, then rebuilds item lists to suit the current
 * mode.
 */
package net.telvetra.client.ui

import android.view.View
import net.telvetra.client.ui.NpcStoreOverlay.Mode

internal fun NpcStoreOverlay.refreshItemWin() {
    applyItemWinContentBackgrounds()
    // When the overlay is hidden or in NONE or DEAL mode, only the backgrounds change;
    // BUYING_STORE rebuilds three lists and other modes rebuild only the cart.
    if (visibility != View.VISIBLE || mode == Mode.NONE || mode == Mode.DEAL) return
    when (mode) {
        Mode.BUYING_STORE -> {
            rebuildAvailableGrid()
            rebuildWanted()
            rebuildCart()
        }
        else -> rebuildCart()
    }
}
