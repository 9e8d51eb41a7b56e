/*
 * Decodes storage packets from the server into count info, item lists, add acknowledgements and
 * delete acknowledgements. It also encodes the client requests that move items between body, cart
 * and storage, or close storage. Every parser takes the whole packet, including its leading
 * command id, checks a minimum size and returns null when the bytes are too short. Both list
 * parsers work the same way: skip a 4-byte header and any 24-byte prefix, infer the record stride
 * from the remaining length, then read each record and skip any bytes of the stride left unread.
 */
package net.telvetra.client.net

object StoragePackets {

    /**
     * Server-to-client command ids; in this object the parsers compare against only the V4 and V6
     * list ids and the STORE2 and STORE3 add ids.
     */
    const val ZC_NOTIFY_STOREITEM_COUNTINFO   = 0x00F2
    const val ZC_STORE_NORMAL_ITEMLIST        = 0x00A5
    const val ZC_STORE_NORMAL_ITEMLIST_V4     = 0x0995
    const val ZC_STORE_EQUIPMENT_ITEMLIST     = 0x00A6
    const val ZC_STORE_EQUIPMENT_ITEMLIST_V6  = 0x0A10
    const val ZC_ADD_ITEM_TO_STORE            = 0x00F4
    const val ZC_ADD_ITEM_TO_STORE2           = 0x01C4
    const val ZC_ADD_ITEM_TO_STORE3           = 0x0A0A
    const val ZC_DELETE_ITEM_FROM_STORE       = 0x00F6
    const val ZC_CLOSE_STORE                  = 0x00F8

    /**
     * Client-to-server command ids; the cart move builders write two of these, while the body and
     * storage moves and close take their ids from ProtocolCodec.
     */
    const val CZ_MOVE_ITEM_FROM_BODY_TO_STORE = 0x07EC
    const val CZ_MOVE_ITEM_FROM_STORE_TO_BODY = 0x0364
    const val CZ_MOVE_ITEM_FROM_STORE_TO_CART = 0x0128
    const val CZ_MOVE_ITEM_FROM_CART_TO_STORE = 0x0129
    const val CZ_CLOSE_STORE                  = 0x0193

    /**
     * The list parsers skip this many bytes before the records; the count-info and delete parsers
     * skip only the 2-byte id but still size-check against it.
     */
    private const val HEADER            = 4
    /**
     * A V1 normal record is 2+2+1+1+2+2 = 10 bytes, V2 adds four card ids (18) and V3 adds a
     * 4-byte field (22); V4 reorders the fields into 24 bytes.
     */
    private const val NORMAL_STRIDE_V1  = 10
    private const val NORMAL_STRIDE_V2  = 18
    private const val NORMAL_STRIDE_V3  = 22
    private const val NORMAL_STRIDE_V4  = 24
    /**
     * A V1 equipment record is 20 bytes with four card ids, V2 adds a 4-byte field (24) and V3 and
     * V4 each add a U16 (26, 28); the 31- and 57-byte layouts are read inline in parseEquipList.
     */
    private const val EQUIP_STRIDE_V1   = 20
    private const val EQUIP_STRIDE_V2   = 24
    private const val EQUIP_STRIDE_V3   = 26
    private const val EQUIP_STRIDE_V4   = 28

    data class CountInfo(val itemCount: Int, val maxCount: Int)

    /**
     * Needs 6 bytes; after the 2-byte id come the current item count and then the maximum, both
     * unsigned 16-bit.
     */
    fun parseCountInfo(p: ByteArray): CountInfo? {
        if (p.size < HEADER + 2) return null
        val r = PacketBuffer.wrap(p)
        r.skip(2)
        return CountInfo(r.readU16(), r.readU16())
    }

    fun parseNormalList(p: ByteArray): List<InventoryPackets.InvItem>? {
        if (p.size < HEADER) return null
        // Peeks at the command id with a separate reader, so the main reader can start again at
        // zero.
        val isV4Id = PacketBuffer.wrap(p).readU16() == ZC_STORE_NORMAL_ITEMLIST_V4
        // The V4 list has 24 extra bytes before the item records
        val pre = if (isV4Id) 24 else 0
        // A V4 packet shorter than 28 bytes makes this negative and is rejected; a packet that is
        // exactly the header plus any prefix yields an empty list.
        val vlen = p.size - HEADER - pre
        if (vlen < 0) return null
        if (vlen == 0) return emptyList()
        // Record size is inferred from the payload length
        val stride = when {
            // The larger stride wins when several divide the length: 120 bytes gives stride 24 and
            // five records, while 110 fails 24 but divides by 22, giving five V3 records.
            vlen % NORMAL_STRIDE_V4 == 0 -> NORMAL_STRIDE_V4
            vlen % NORMAL_STRIDE_V3 == 0 -> NORMAL_STRIDE_V3
            vlen % NORMAL_STRIDE_V2 == 0 -> NORMAL_STRIDE_V2
            vlen % NORMAL_STRIDE_V1 == 0 -> NORMAL_STRIDE_V1
            else -> return null
        }
        val n = vlen / stride
        val r = PacketBuffer.wrap(p)
        r.skip(HEADER)
        if (pre > 0) r.skip(pre)
        val out = ArrayList<InventoryPackets.InvItem>(n)
        for (i in 0 until n) {
            val start = r.position
            val index = r.readU16()
            val itemId = r.readU16()
            val type = r.readU8()
            val amount: Int
            val flags: Int
            val maxSt: Long
            val cards: IntArray
            // In V4 the amount is signed and clamped to zero, and the flags byte sits at the end
            // of the record rather than after type.
            if (stride >= NORMAL_STRIDE_V4) {
                amount = r.readI16().coerceAtLeast(0)
                maxSt = r.readU32()
                cards = IntArray(4) { r.readU16() }
                r.readI32()
                flags = r.readU8()
            } else {
                // Older layouts put flags right after type; cards stay zero for V1, and V3 reads 4
                // more bytes after the cards.
                flags = r.readU8()
                amount = r.readU16()
                maxSt = r.readU16().toLong()
                cards = IntArray(4)
                if (stride >= NORMAL_STRIDE_V2) for (k in 0 until 4) cards[k] = r.readU16()
                if (stride >= NORMAL_STRIDE_V3) r.readI32()
            }
            // Keeps the reader aligned to the chosen stride if a layout reads fewer bytes than it;
            // each branch above reads exactly its stride.
            val used = r.position - start
            if (used < stride) r.skip(stride - used)
            // Bit 0 of flags marks identified and bit 1 marks damaged, so flags 3 sets both.
            out += InventoryPackets.InvItem(
                index = index, itemId = itemId, type = type,
                amount = amount.coerceAtLeast(0),
                identified = (flags and 1) != 0,
                damaged = (flags and 2) != 0,
                cards = cards
            )
        }
        return out
    }

    fun parseEquipList(p: ByteArray): List<InventoryPackets.InvItem>? {
        if (p.size < HEADER) return null
        val isV6Id = PacketBuffer.wrap(p).readU16() == ZC_STORE_EQUIPMENT_ITEMLIST_V6
        // The V6 list has 24 extra bytes before the item records
        val pre = if (isV6Id) 24 else 0
        val vlen = p.size - HEADER - pre
        if (vlen < 0) return null
        if (vlen == 0) return emptyList()
        // Record size is inferred from the payload length
        val stride = when {
            // The 57 and 31 strides are tried first: 62 bytes fails 57 but divides by 31, giving
            // two records, and 114 bytes gives two 57-byte records.
            vlen % 57 == 0 -> 57
            vlen % 31 == 0 -> 31
            vlen % EQUIP_STRIDE_V4 == 0 -> EQUIP_STRIDE_V4
            vlen % EQUIP_STRIDE_V3 == 0 -> EQUIP_STRIDE_V3
            vlen % EQUIP_STRIDE_V2 == 0 -> EQUIP_STRIDE_V2
            vlen % EQUIP_STRIDE_V1 == 0 -> EQUIP_STRIDE_V1
            else -> return null
        }
        val n = vlen / stride
        val r = PacketBuffer.wrap(p)
        r.skip(HEADER)
        if (pre > 0) r.skip(pre)
        val out = ArrayList<InventoryPackets.InvItem>(n)
        for (i in 0 until n) {
            val start = r.position
            val index = r.readU16()
            val itemId = r.readU16()
            val type = r.readU8()
            // The 31- and 57-byte layouts have no flags byte after type and widen location and
            // wear state to U32; flags stays 0 for them, so it adds no damaged bit.
            val flags = if (stride >= 31) 0 else r.readU8()
            val location = if (stride >= 31) r.readU32() else r.readU16().toLong()
            val wearState = if (stride >= 31) r.readU32() else r.readU16().toLong()
            val damaged: Boolean
            val refine: Int
            val cards: IntArray
            val opts: Int
            val identified: Boolean
            // A 31-byte record is 2+2+1+4+4, then refine, four cards, a 4-byte value, two U16s and
            // an identified byte; the 57-byte form puts one byte and 25 skipped bytes before that
            // last byte.
            if (stride >= 31) {
                refine = r.readU8()
                cards = IntArray(4) { r.readU16() }
                r.readI32()
                r.readU16()
                opts = r.readU16()
                if (stride >= 57) {
                    r.readU8()
                    r.skip(25)
                    identified = (r.readU8() and 1) != 0
                    damaged = false
                } else {
                    identified = (r.readU8() and 1) != 0
                    damaged = false
                }
            } else {
                // Narrow layouts have their own damaged byte before refine; identified comes from
                // bit 0 of the flags byte read after type.
                damaged = r.readU8() != 0
                refine = r.readU8()
                cards = IntArray(4) { r.readU16() }
                if (stride >= EQUIP_STRIDE_V2) r.readI32()
                if (stride >= EQUIP_STRIDE_V3) r.readU16()
                opts = if (stride >= EQUIP_STRIDE_V4) r.readU16() else 0
                identified = (flags and 1) != 0
            }
            val used = r.position - start
            if (used < stride) r.skip(stride - used)
            // Equipment records always get amount 1; damaged is true if either the damaged byte or
            // bit 1 of flags is set.
            out += InventoryPackets.InvItem(
                index = index, itemId = itemId, type = type, amount = 1,
                identified = identified,
                damaged = damaged || (flags and 2) != 0,
                refine = refine,
                location = location, wearState = wearState,
                cards = cards
            )
        }
        return out
    }

    data class AddAck(
        val index: Int,
        val amount: Int,
        val itemId: Int,
        val type: Int,
        val identified: Boolean,
        val damaged: Boolean,
        val refine: Int,
        val cards: IntArray
    )

    fun parseAddItem(p: ByteArray): AddAck? {
        /**
         * 21 bytes fits the legacy layout: id, index, a 4-byte amount, item id, three flag bytes
         * and four card ids; the typed variants add one byte for type.
         */
        if (p.size < HEADER + 17) return null
        val r = PacketBuffer.wrap(p)
        val cmd = r.readU16()
        val index = r.readU16()
        /**
         * The amount is signed and raised to at least 1, so 0 or a negative value becomes 1.
         */
        val amount = r.readI32().coerceAtLeast(1)
        val itemId = r.readU16()
        /**
         * Only STORE2 and STORE3 carry a type byte after the item id; for any other id the type is
         * derived from refine and cards.
         */
        val type = when {
            cmd == ZC_ADD_ITEM_TO_STORE2 || cmd == ZC_ADD_ITEM_TO_STORE3 -> r.readU8()
            else -> inferTypeFromLegacy(p)
        }
        val identified = r.readU8() != 0
        val damaged    = r.readU8() != 0
        val refine     = r.readU8()
        val cards = IntArray(4) { r.readU16() }
        return AddAck(index, amount, itemId, type, identified, damaged, refine, cards)
    }

    fun toInvItem(a: AddAck) = InventoryPackets.InvItem(
        index = a.index, itemId = a.itemId, type = a.type, amount = a.amount,
        identified = a.identified, damaged = a.damaged, refine = a.refine,
        cards = a.cards
    )

    // Legacy add packets carry no type: refined or carded items count as equipment (4), else normal (3)
    private fun inferTypeFromLegacy(p: ByteArray): Int {
        // Uses its own reader from the start of the packet, so the caller's reader position is
        // unchanged; the fields before refine are read only to reach it.
        if (p.size < HEADER + 17) return 3
        val r = PacketBuffer.wrap(p)
        r.skip(2)
        r.readU16(); r.readI32(); r.readU16()
        val identified = r.readU8() != 0
        val damaged = r.readU8() != 0
        val refine = r.readU8()
        val cards = IntArray(4) { r.readU16() }
        // For example, refine 0 with all cards zero gives 3, while refine 0 with one nonzero card
        // id gives 4.
        return if (refine > 0 || cards.any { it != 0 }) 4
               else 3
    }

    fun parseDelete(p: ByteArray): InventoryPackets.DeleteAck? {
        // Needs 8 bytes; after the id come a U16 index and a signed 32-bit amount.
        if (p.size < HEADER + 4) return null
        val r = PacketBuffer.wrap(p)
        r.skip(2)
        return InventoryPackets.DeleteAck(r.readU16(), r.readI32())
    }

    /**
     * Builds an 8-byte request: command id, index cut to 16 bits and amount raised to at least 1,
     * so index 70000 is sent as 4464 and amount 0 as 1. The other move builders use this layout
     * and differ only in the command id.
     */
    fun buildMoveBodyToStorage(index: Int, amount: Int): ByteArray {
        val w = PacketBuffer.allocate(8)
        w.writeU16(ProtocolCodec.czMoveToKafraId)
        w.writeU16(index and 0xFFFF)
        w.writeI32(amount.coerceAtLeast(1))
        return w.asByteArray()
    }

    fun buildMoveStorageToBody(index: Int, amount: Int): ByteArray {
        val w = PacketBuffer.allocate(8)
        w.writeU16(ProtocolCodec.czMoveFromKafraId)
        w.writeU16(index and 0xFFFF)
        w.writeI32(amount.coerceAtLeast(1))
        return w.asByteArray()
    }

    fun buildMoveStorageToCart(index: Int, amount: Int): ByteArray {
        val w = PacketBuffer.allocate(8)
        w.writeU16(CZ_MOVE_ITEM_FROM_STORE_TO_CART)
        w.writeU16(index and 0xFFFF)
        w.writeI32(amount.coerceAtLeast(1))
        return w.asByteArray()
    }

    fun buildMoveCartToStorage(index: Int, amount: Int): ByteArray {
        val w = PacketBuffer.allocate(8)
        w.writeU16(CZ_MOVE_ITEM_FROM_CART_TO_STORE)
        w.writeU16(index and 0xFFFF)
        w.writeI32(amount.coerceAtLeast(1))
        return w.asByteArray()
    }

    /**
     * Closing storage sends only the 2-byte command id, with no payload.
     */
    fun buildCloseStorage(): ByteArray {
        val w = PacketBuffer.allocate(2)
        w.writeU16(ProtocolCodec.czCloseKafraId)
        return w.asByteArray()
    }
}
