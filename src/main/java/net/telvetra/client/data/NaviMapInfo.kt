/*
 * Holds a map's internal name, display name, width and height.
 */
package net.telvetra.client.data

data class NaviMapInfo(val mapName: String, val displayName: String, val width: Int, val height: Int)
