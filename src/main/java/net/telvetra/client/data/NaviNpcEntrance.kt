/*
 * Records a warp id in a source map with an integer cost.
 */
package net.telvetra.client.data

data class NaviNpcEntrance(val srcMap: String, val warpId: Long, val cost: Int)
