package net.telvetra.client.net

/** Equipment look values (view ids per slot) derived from worn items. */
object EquipPackets {
    /** View ids per slot; null where no worn item sets that slot. [robe] is the garment. */
    data class Look(
        val weapon: Int?,
        val shield: Int?,
        val headTop: Int?,
        val headMid: Int?,
        val headBottom: Int?,
        val robe: Int?,
    )
}
