package net.telvetra.client.net

/**
 * Target that was out of attack range, with its position and the player's
 * current attack range.
 */
data class AttackTooFar(
    val targetAid: Long,
    val targetX: Int,
    val targetY: Int,
    val currentAttRange: Int,
)
