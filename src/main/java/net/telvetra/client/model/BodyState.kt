/*
 * Named body state codes; isFrozen matches only FREEZE, not STONE or STUN.
 */
package net.telvetra.client.model

object BodyState {
    const val NORMAL = 0
    const val STONE = 1
    const val FREEZE = 2
    const val STUN = 3
    const val SLEEP = 4
    const val STONEWAIT = 6

    fun isFrozen(state: Int): Boolean = state == FREEZE
}
