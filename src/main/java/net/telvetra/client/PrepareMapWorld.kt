/*
 * Warms the map's files on disk and loads the indoor table before preparing the map world, which
 * reports progress through the load status.
 */
package net.telvetra.client

import net.telvetra.client.world.MapWorld

internal suspend fun MainActivity.prepareMapWorld(mapName: String): MapWorld.Prepared {
    warmMapFilesOnDisk(mapName, true)
    loadIndoorRswTable()
    return MapWorld.prepare(
        mapName,
        { resolveData(it) },
        { setMapLoadStatus(it) },
        false,
    )
}
