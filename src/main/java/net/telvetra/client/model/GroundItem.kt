/*
 * Record of an item on a map cell, with an in-cell offset that defaults to 6 and fall start time
 * and height that default to 0.
 */
package net.telvetra.client.model

/** 足元のアイテム。sub はセル内オフセット。 */
data class GroundItem(
    val id: Long,
    val itemId: Int,
    val identified: Boolean,
    val count: Int,
    val x: Int,
    val y: Int,
    val subX: Int = 6,
    val subY: Int = 6,
    val fallStartMs: Long = 0,
    val fallFromZ: Float = 0f,
) {
    companion object {
        const val FALL_HEIGHT = 5f
    }
}
