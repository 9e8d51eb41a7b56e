/*
 * Applies town markers to the minimap and records which town they belong to.
 */
package net.telvetra.client

import android.util.Log
import net.telvetra.client.data.TownInfoEntry

internal fun MainActivity.setMiniMapTownInfo(markers: List<TownInfoEntry>, townMap: String) {
    // Empty markers are still applied once the repository is ready.
    if (!townInfoRepo.isReady() && markers.isEmpty()) {
        Log.w("MainActivity", "Towninfo not ready for $townMap — will retry")
        return
    }
    boundTownInfoMap = townMap
    miniMap?.setTownInfo(markers)
}
