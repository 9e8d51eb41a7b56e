/*
 * Map name and coordinates plus a warp id that may be null.
 */
package net.telvetra.client.data

data class NaviRouteHop(val map: String, val x: Int, val y: Int, val warpId: Long?)
