/*
 * Pairs a warp id with a list of peer entries.
 */
package net.telvetra.client.data

data class NaviLinkDistance(val warpId: Long, val peers: List<NaviDistPeer>)
