/*
 * Describes one warp from a source map position to a destination map position.
 */
package net.telvetra.client.data

data class NaviLink(
    val srcMap: String,
    val warpId: Long,
    val warpType: Int,
    val name: String,
    val srcX: Int,
    val srcY: Int,
    val destMap: String,
    val destX: Int,
    val destY: Int,
)
