/*
 * Holds one owner aid, its target aids and a range.
 */
package net.telvetra.client.net

data class DevotionListEvent(
    val ownerAid: Long,
    val targetAids: LongArray,
    val range: Int,
)
