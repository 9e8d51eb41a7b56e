package net.telvetra.client.net

/**
 * The local (your) character's currently-equipped sprite look IDs.
 */
data class LocalEquipLook(
    val weapon: Int = 0,
    val shield: Int = 0,
    val headTop: Int = 0,
    val headMid: Int = 0,
    val headBottom: Int = 0,
    val robe: Int = 0,
)
