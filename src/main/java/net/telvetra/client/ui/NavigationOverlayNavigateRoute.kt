package net.telvetra.client.ui

import net.telvetra.client.data.MapPathFinder
import net.telvetra.client.data.NaviRouteHop

/**
 * Finds a cross-map route from the start cell to the end cell, keeping away from
 * the map and cell to avoid on the way back, and preferring the warps tied to the
 * target's NPC.
 */
internal fun navigateRoute(
    overlay: NavigationOverlay,
    startMap: String, routeStartX: Int, routeStartY: Int,
    endMap: String, endX: Int, endY: Int,
    warpTypes: Set<Int>, pathTarget: NavigationOverlay.Target?,
): List<NaviRouteHop>? {
    // With no avoid-return map this passes an empty set, and with no target the preferred warps
    // are looked up for NPC id 0.
    return MapPathFinder.findPathBetweenMaps(
        overlay.repo.getLinks(), startMap, routeStartX, routeStartY,
        endMap, endX, endY, warpTypes, overlay.repo.getLinkDistances(),
        overlay.avoidReturnMap?.let { setOf(it) } ?: emptySet(),
        overlay.avoidReturnCell,
        overlay.repo.preferredWarpsForNpc(pathTarget?.naviNpcId ?: 0L),
    )
}
