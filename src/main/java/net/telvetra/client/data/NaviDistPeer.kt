/*
 * Holds one navigation link to a warp, given by its id, a travel cost and one of two kinds.
 */
package net.telvetra.client.data

data class NaviDistPeer(
    val kind: Kind,
    val toWarpId: Long,
    val cost: Int
) {
    enum class Kind { P, E }
}
