package net.telvetra.client.net

import net.telvetra.client.Config

/** Cart: its info (count and weight), the change-cart request and the cart types a level unlocks. */
object CartPackets {
    const val ZC_NOTIFY_CARTITEM_COUNTINFO = 0x0121
    const val ZC_CARTOFF = 0x012B
    const val CZ_REQ_CHANGECART = 0x01AF
    const val CZ_MOVE_ITEM_FROM_BODY_TO_CART = 0x0126
    const val CZ_MOVE_ITEM_FROM_CART_TO_BODY = 0x0127

    /** Base level above which cart type `i + 2` is unlocked (type 1 always is). */
    private val UNLOCK_ABOVE = intArrayOf(40, 65, 80, 90, 100, 110, 120, 130)

    /** Count, capacity and weight of the cart (0x0121). */
    data class Info(val count: Int, val maxCount: Int, val weight: Int, val maxWeight: Int)

    /** The cart types (1-based) a character of [baseLevel] may change to. */
    fun unlockedCartTypes(baseLevel: Int): List<Int> {
        val max = if (Config.isRenewal) 9 else 5
        return (1..max).filter { it == 1 || baseLevel > UNLOCK_ABOVE[it - 2] }
    }

    /** 0x0121 (14): i16 count, i16 max count, i32 weight, i32 max weight. */
    fun parseInfo(p: ByteArray): Info? {
        if (p.size < 14) return null
        val b = PacketBuffer.wrap(p).skip(2)
        return Info(b.readI16(), b.readI16(), b.readI32(), b.readI32())
    }

    /** 0x01AF (4): change the cart to [type]. */
    fun buildChangeCart(type: Int): ByteArray =
        PacketBuffer.allocate(4).writeU16(CZ_REQ_CHANGECART).writeU16(type).array()

    /** 0x0126 (8): move [amount] of the inventory item at [index] into the cart. */
    fun buildMoveBodyToCart(index: Int, amount: Int): ByteArray =
        PacketBuffer.allocate(8).writeU16(CZ_MOVE_ITEM_FROM_BODY_TO_CART).writeU16(index).writeI32(amount).array()

    /** 0x0127 (8): move [amount] of the cart item at [index] into the inventory. */
    fun buildMoveCartToBody(index: Int, amount: Int): ByteArray =
        PacketBuffer.allocate(8).writeU16(CZ_MOVE_ITEM_FROM_CART_TO_BODY).writeU16(index).writeI32(amount).array()
}
