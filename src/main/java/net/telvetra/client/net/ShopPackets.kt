package net.telvetra.client.net

/**
 * NPC shop: the buy/sell prompt, the buy and sell lists, their results, the cash-point list.
 * Lengths as in the packet tables: 0x00C4=6, 0x00C5=7, 0x00C6/C7/C8/C9 var, 0x00CA=3, 0x00CB=3,
 * 0x0287 var, 0x0288 var, 0x0289=12.
 */
object ShopPackets {
    const val ZC_SELECT_DEALTYPE = 0x00C4
    const val CZ_ACK_SELECT_DEALTYPE = 0x00C5
    const val ZC_PC_PURCHASE_ITEMLIST = 0x00C6
    const val ZC_PC_SELL_ITEMLIST = 0x00C7
    const val CZ_PC_PURCHASE_ITEMLIST = 0x00C8
    const val CZ_PC_SELL_ITEMLIST = 0x00C9
    const val ZC_PC_PURCHASE_RESULT = 0x00CA
    const val ZC_PC_SELL_RESULT = 0x00CB
    const val ZC_PC_CASH_POINT_ITEMLIST = 0x0287
    const val CZ_PC_BUY_CASH_POINT_ITEM = 0x0288
    const val ZC_CASH_POINT_ITEM_ACK = 0x0289

    /** 11-byte record: u32 price, u32 discounted price, u8 type, u16 item id. */
    data class BuyItem(val price: Long, val discountPrice: Long, val type: Int, val itemId: Int)

    /** 10-byte record: u16 inventory index, u32 price, u32 overcharged price. */
    data class SellItem(val index: Int, val price: Long, val overchargePrice: Long)

    /** 0x00C4: the NPC id whose shop asks buy or sell. */
    fun parseSelectDealType(p: ByteArray): Long? =
        if (p.size < 6) null else PacketBuffer.wrap(p).skip(2).readU32()

    /** 0x00C6: the buy list. */
    fun parseBuyList(p: ByteArray): List<BuyItem>? = if (p.size < 4) null else readBuyItems(p, 4)

    /** 0x00C7: the sell list (the player's items the NPC buys). */
    fun parseSellList(p: ByteArray): List<SellItem>? {
        if (p.size < 4) return null
        val b = PacketBuffer.wrap(p).skip(4)
        return List((p.size - 4) / 10) { SellItem(b.readU16(), b.readU32(), b.readU32()) }
    }

    /** 0x00CA / 0x00CB: the result byte (0 = done). */
    fun parseResult(p: ByteArray): Int? = if (p.size < 3) null else p[2].toInt() and 0xFF

    /** 0x0287: u32 cash points, u32 kafra points, then buy records. */
    fun parseCashList(p: ByteArray): ShopUiEvent.CashList? {
        if (p.size < 12) return null
        val b = PacketBuffer.wrap(p).skip(4)
        return ShopUiEvent.CashList(b.readU32(), b.readU32(), readBuyItems(p, 12))
    }

    /** 0x0289: u32 cash points, u32 kafra points, u16 result. */
    fun parseCashResult(p: ByteArray): ShopUiEvent.CashResult? {
        if (p.size < 12) return null
        val b = PacketBuffer.wrap(p).skip(2)
        return ShopUiEvent.CashResult(b.readU32(), b.readU32(), b.readU16())
    }

    /** 0x00C5: answer the buy/sell prompt of [npcId] (type 0 = buy, 1 = sell). */
    fun buildSelectDealType(npcId: Long, sell: Boolean): ByteArray =
        PacketBuffer.allocate(7).writeU16(CZ_ACK_SELECT_DEALTYPE).writeU32(npcId)
            .writeU8(if (sell) 1 else 0).array()

    /** 0x00C8: buy [items] as (item id, amount) pairs. */
    fun buildBuy(items: List<Pair<Int, Int>>): ByteArray {
        val b = PacketBuffer.allocate(4 + 4 * items.size).writeU16(CZ_PC_PURCHASE_ITEMLIST)
            .writeU16(4 + 4 * items.size)
        items.forEach { (itemId, amount) -> b.writeU16(amount).writeU16(itemId) }
        return b.array()
    }

    /** 0x00C9: sell [items] as (inventory index, amount) pairs. */
    fun buildSell(items: List<Pair<Int, Int>>): ByteArray {
        val b = PacketBuffer.allocate(4 + 4 * items.size).writeU16(CZ_PC_SELL_ITEMLIST)
            .writeU16(4 + 4 * items.size)
        items.forEach { (index, amount) -> b.writeU16(index).writeU16(amount) }
        return b.array()
    }

    /** 0x0288: buy [items] as (item id, amount) pairs with cash points, [kafraPoints] of them paid in Kafra points. */
    fun buildCashBuy(items: List<Pair<Int, Int>>, kafraPoints: Long): ByteArray {
        val b = PacketBuffer.allocate(10 + 4 * items.size).writeU16(CZ_PC_BUY_CASH_POINT_ITEM)
            .writeU16(10 + 4 * items.size).writeU32(kafraPoints).writeU16(items.size)
        items.forEach { (itemId, amount) -> b.writeU16(amount).writeU16(itemId) }
        return b.array()
    }

    private fun readBuyItems(p: ByteArray, from: Int): List<BuyItem> {
        val b = PacketBuffer.wrap(p).skip(from)
        return List((p.size - from) / 11) { BuyItem(b.readU32(), b.readU32(), b.readU8(), b.readU16()) }
    }
}
