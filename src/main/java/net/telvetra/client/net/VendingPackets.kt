/*
 * Encodes outgoing requests and decodes incoming packets for two kinds of player shop: vending
 * shops that sell items and buying stores that post item wants. Every parser takes the whole
 * packet, including its two-byte opcode. It checks a minimum size, skips the opcode, reads fields
 * in wire order, and returns null when the packet is too short or its length field disagrees with
 * the array size. Every builder allocates exactly the computed size and writes the opcode, then
 * the total length for variable packets, then fixed fields and repeated line records.
 * ProtocolCodec settings choose between older and newer opcodes and layouts, and set the vend item
 * record size and whether a vend list header carries a vender id.
 */
package net.telvetra.client.net

import net.telvetra.client.world.RoReader

object VendingPackets {

    /**
     * Produced by parseStoreEntry; the caller supplies kind because both shop types use the same
     * entry layout.
     */
    data class ShopEntry(val aid: Long, val title: String, val kind: ShopKind)

    enum class ShopKind { VENDING, BUYING }

    /**
     * One row of a vend list; cards always holds exactly four 16-bit values read from the record.
     */
    data class VendItem(
        val price: Int,
        val amount: Int,
        val index: Int,
        val type: Int,
        val itemId: Int,
        val identified: Boolean,
        val damaged: Boolean,
        val refine: Int,
        val cards: IntArray,
    )

    data class VendList(val aid: Long, val venderId: Long, val items: List<VendItem>)
    data class MyVendList(val aid: Long, val items: List<VendItem>)

    data class PurchaseLine(val index: Int, val amount: Int)

    /**
     * Byte size of one purchase line: a 16-bit amount followed by a 16-bit index.
     */
    const val PURCHASE_LINE = 4

    const val ZC_ITEM_DELETE_BUYING_STORE = 0x081C
    const val ZC_FAILED_TRADE_BUYING_BUYER = 0x081A
    const val ZC_FAILED_TRADE_BUYING_SELLER = 0x0824
    const val ZC_DELETEITEM_FROM_MCSTORE = 0x0137
    const val ZC_DELETEITEM_FROM_MCSTORE2 = 0x09E5
    const val CZ_CLOSESTORE = 0x012E
    const val CZ_REQ_OPENSTORE = 0x012F
    const val CZ_REQ_OPENSTORE2 = 0x01B2
    const val ZC_MYITEMLIST_BUYING_STORE = 0x0813
    const val ZC_FAILED_OPEN_BUYING_STORE = 0x0812
    const val ZC_BUYING_STORE_ENTRY = 0x0814
    const val ZC_DISAPPEAR_BUYING_STORE_ENTRY = 0x0816
    const val ZC_DISAPPEAR_ENTRY = 0x0132
    const val ZC_OPENSTORE = 0x012D
    const val ZC_STORE_ENTRY = 0x0131
    const val ZC_PC_PURCHASE_ITEMLIST_FROMMC = 0x0800
    const val ZC_PC_PURCHASE_ITEMLIST_FROMMC_LEGACY = 0x0133
    const val ZC_PC_PURCHASE_MYITEMLIST = 0x0136
    const val ZC_UPDATE_ITEM_FROM_BUYING_STORE = 0x09E6
    const val CZ_REQ_CLICK_TO_BUYING_STORE = 0x0819 // 0x0360 is the tick in 20151029
    const val ZC_PC_PURCHASE_RESULT_FROMMC = 0x0135
    const val CZ_PC_PURCHASE_ITEMLIST_FROMMC = 0x0134
    const val CZ_PC_PURCHASE_ITEMLIST_FROMMC2 = 0x0801
    const val CZ_REQ_BUY_FROMMC = 0x0130
    const val CZ_REQ_OPEN_BUYING_STORE = 0x0815
    const val ZC_ACK_OPENSTORE2 = 0x0A28
    const val CZ_REQ_CLOSE_BUYING_STORE = 0x0817

    /**
     * The open-store builders write item lines only when result equals RESULT_OPEN; any other
     * value sends just the header.
     */
    const val RESULT_CANCEL = 0
    const val RESULT_OPEN = 1

    const val CZ_REQ_TRADE_BUYING_STORE = 0x0811
    const val ZC_ACK_ITEMLIST_BUYING_STORE = 0x0818
    const val ZC_OPEN_BUYING_STORE = 0x0810

    const val MAX_BUYING_SLOTS = 5
    const val MY_VEND_ITEM_STRIDE = 47


    /**
     * Layout is opcode (2), aid (4), then an 80-byte title at offset 6, so packets under 86 bytes
     * are rejected. A zero aid yields null, and a title that is blank after trimming becomes
     * "Shop".
     */
    fun parseStoreEntry(packet: ByteArray, kind: ShopKind): ShopEntry? {
        if (packet.size < 6 + TITLE_LEN) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        val aid = input.readU32()
        val title = RoString.decodeFixed(packet, 6, TITLE_LEN).trim()
        if (aid == 0L) return null
        return ShopEntry(aid, if (title.isBlank()) "Shop" else title, kind)
    }

    /**
     * Reads the aid at offset 2; returns null for a short packet or a zero aid.
     */
    fun parseDisappear(packet: ByteArray): Long? {
        if (packet.size < 6) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        val aid = input.readU32()
        return if (aid == 0L) null else aid
    }

    /**
     * Fixed 6-byte request: opcode then the 32-bit aid, with no length field.
     */
    fun buildReqBuyFromMc(aid: Long): ByteArray {
        val output = PacketBuffer.allocate(6)
        output.writeU16(CZ_REQ_BUY_FROMMC)
        output.writeU32(aid)
        return output.array()
    }

    fun buildReqClickBuyingStore(aid: Long): ByteArray {
        val output = PacketBuffer.allocate(6)
        output.writeU16(CZ_REQ_CLICK_TO_BUYING_STORE)
        output.writeU32(aid)
        return output.array()
    }

    /**
     * The header is 12 bytes when vendListHasVenderId is set and 8 otherwise. Example with
     * venderId and stride 47: a length of 106 leaves 94 bytes, which is two items; a length of 105
     * leaves a remainder and returns null.
     */
    fun parseVendList(packet: ByteArray): VendList? {
        if (packet.size < 8) return null
        val caps = ProtocolCodec.vendListHasVenderId
        val headerSize = if (caps) 12 else 8
        val stride = ProtocolCodec.vendItemStride
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        val len = input.readU16()
        // The length field must match the array exactly, so a truncated or merged packet is
        // rejected before any record is read.
        if (len != packet.size || len < headerSize) return null
        val aid = input.readU32()
        // venderId is 0 when the header does not carry it.
        val venderId = if (caps) input.readU32() else 0L
        val remaining = len - headerSize
        if (remaining % stride != 0) return null
        val count = remaining / stride
        val items = ArrayList<VendItem>(count)
        for (i in 0 until count) {
            // Record fields total 22 bytes (4+2+2+1+2+1+1+1+8), matching VEND_ITEM_STRIDE_LEGACY.
            val price = input.readI32()
            val amount = input.readU16()
            val idx = input.readU16()
            val type = input.readU8()
            val itemId = input.readU16()
            val ident = input.readU8() != 0
            val broken = input.readU8() != 0
            val refine = input.readU8()
            val cards = IntArray(4) { input.readU16() }
            // The longer record has 25 extra trailing bytes (47 minus 22); skipping them keeps the
            // next record aligned.
            if (stride >= VEND_ITEM_STRIDE) input.skip(25)
            items += VendItem(
                price, amount, idx, type, itemId, ident, broken, refine, cards,
            )
        }
        return VendList(aid, venderId, items)
    }

    /**
     * The older layout is 8 + 4n bytes with no uniqueId; the newer one is 12 + 4n. For three lines
     * that gives 20 and 24 bytes. Each line is written amount first, then index.
     */
    fun buildPurchaseFromMc(aid: Long, uniqueId: Long, lines: List<PurchaseLine>): ByteArray {
        val n = lines.size
        if (ProtocolCodec.is20041215()) {
            val total = 8 + 4 * n
            val output = PacketBuffer.allocate(total)
            output.writeU16(CZ_PC_PURCHASE_ITEMLIST_FROMMC)
            output.writeU16(total)
            output.writeU32(aid)
            for (line in lines) {
                // Negative amounts become 0 and larger ones are cut to 16 bits, so 70000 goes out
                // as 4464.
                output.writeU16(line.amount.coerceAtLeast(0) and 0xFFFF)
                output.writeU16(line.index and 0xFFFF)
            }
            return output.array()
        }
        val total = 12 + 4 * n
        val output = PacketBuffer.allocate(total)
        output.writeU16(CZ_PC_PURCHASE_ITEMLIST_FROMMC2)
        output.writeU16(total)
        output.writeU32(aid)
        output.writeU32(uniqueId)
        for (line in lines) {
            output.writeU16(line.amount.coerceAtLeast(0) and 0xFFFF)
            output.writeU16(line.index and 0xFFFF)
        }
        return output.array()
    }

    /**
     * Returns the unsigned byte at offset 6; bytes 2 to 5 are not read.
     */
    fun parsePurchaseResult(packet: ByteArray): Int? {
        if (packet.size < 7) return null
        return packet[6].toInt() and 0xFF
    }

    /**
     * One want record: price (4), amount (2), type (1), itemId (2).
     */
    const val BUYING_ITEM_STRIDE = 9

    data class BuyingWant(val price: Int, val amount: Int, val type: Int, val itemId: Int)

    data class BuyingList(
        val aid: Long,
        val storeId: Long,
        val zenyLimit: Long,
        val items: List<BuyingWant>,
    )

    data class TradeLine(val index: Int, val itemId: Int, val amount: Int)

    /**
     * The 16-byte header is opcode, length, aid, storeId and zenyLimit. A length of 34 leaves 18
     * bytes, which is two wants. zenyLimit is read unsigned into a Long.
     */
    fun parseBuyingList(packet: ByteArray): BuyingList? {
        if (packet.size < 16) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        val len = input.readU16()
        if (len != packet.size || len < 16) return null
        val aid = input.readU32()
        val storeId = input.readU32()
        val zenyLimit = input.readU32()
        val remaining = len - 16
        if (remaining % BUYING_ITEM_STRIDE != 0) return null
        val count = remaining / BUYING_ITEM_STRIDE
        val items = ArrayList<BuyingWant>(count)
        for (i in 0 until count) {
            val price = input.readI32()
            val amount = input.readU16()
            val type = input.readU8()
            val itemId = input.readU16()
            items += BuyingWant(price, amount, type, itemId)
        }
        return BuyingList(aid, storeId, zenyLimit, items)
    }

    /**
     * The header is 12 bytes and each line is 6 bytes (TRADE_LINE), written as index, itemId,
     * amount; two lines give 24 bytes.
     */
    fun buildTradeBuyingStore(aid: Long, storeId: Long, lines: List<TradeLine>): ByteArray {
        val total = 12 + TRADE_LINE * lines.size
        val output = PacketBuffer.allocate(total)
        output.writeU16(CZ_REQ_TRADE_BUYING_STORE)
        output.writeU16(total)
        output.writeU32(aid)
        output.writeU32(storeId)
        for (line in lines) {
            output.writeU16(line.index and 0xFFFF)
            output.writeU16(line.itemId and 0xFFFF)
            output.writeU16(line.amount.coerceAtLeast(0) and 0xFFFF)
        }
        return output.array()
    }

    /**
     * Returns the unsigned byte at offset 2.
     */
    fun parseOpenBuyingStore(packet: ByteArray): Int? {
        if (packet.size < 3) return null
        return packet[2].toInt() and 0xFF
    }

    data class OpenFailed(val result: Int, val weight: Long)

    /**
     * Reads a 16-bit result at offset 2 and a 32-bit weight at offset 4.
     */
    fun parseOpenBuyingStoreFailed(packet: ByteArray): OpenFailed? {
        if (packet.size < 8) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        val result = input.readU16()
        val weight = input.readU32()
        return OpenFailed(result, weight)
    }

    data class MyBuyingList(
        val aid: Long,
        val zenyLimit: Long,
        val items: List<BuyingWant>,
    )

    /**
     * Same record format as parseBuyingList, but the 12-byte header has no storeId, so a length of
     * 21 yields one want.
     */
    fun parseMyBuyingList(packet: ByteArray): MyBuyingList? {
        if (packet.size < 12) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        val len = input.readU16()
        if (len != packet.size || len < 12) return null
        val aid = input.readU32()
        val zenyLimit = input.readU32()
        val remaining = len - 12
        if (remaining % BUYING_ITEM_STRIDE != 0) return null
        val count = remaining / BUYING_ITEM_STRIDE
        val items = ArrayList<BuyingWant>(count)
        for (i in 0 until count) {
            val price = input.readI32()
            val amount = input.readU16()
            val type = input.readU8()
            val itemId = input.readU16()
            items += BuyingWant(price, amount, type, itemId)
        }
        return MyBuyingList(aid, zenyLimit, items)
    }

    const val TRADE_LINE = 6

    /**
     * 89 is opcode (2), length (2), zenyLimit (4), result (1) and the 80-byte name. When
     * cancelling, the items list is ignored and the packet is 89 bytes; opening with three wants
     * gives 113. A negative zenyLimit is sent as 0.
     */
    fun buildReqOpenBuyingStore(
        zenyLimit: Long,
        result: Int,
        storeName: String,
        items: List<OpenWant>,
    ): ByteArray {
        val count = if (result == RESULT_OPEN) items.size else 0
        val total = 89 + OPEN_ITEM_STRIDE * count
        val output = PacketBuffer.allocate(total)
        output.writeU16(CZ_REQ_OPEN_BUYING_STORE)
        output.writeU16(total)
        output.writeU32(zenyLimit.coerceAtLeast(0L))
        output.writeU8(result and 0xFF)
        output.writeFixedString(storeName, TITLE_LEN, RoReader.CP949)
        if (result == RESULT_OPEN) {
            for (item in items) {
                output.writeU16(item.itemId and 0xFFFF)
                output.writeU16(item.amount.coerceAtLeast(0) and 0xFFFF)
                output.writeI32(item.price)
            }
        }
        return output.array()
    }

    fun buildReqCloseBuyingStore(): ByteArray {
        val output = PacketBuffer.allocate(2)
        output.writeU16(CZ_REQ_CLOSE_BUYING_STORE)
        return output.array()
    }

    const val TITLE_LEN = 80
    const val OPEN_ITEM_STRIDE = 8

    data class OpenWant(val itemId: Int, val amount: Int, val price: Int)

    const val VEND_ITEM_STRIDE = 47
    const val VEND_ITEM_STRIDE_LEGACY = 22

    /**
     * Returns the 16-bit value at offset 2.
     */
    fun parseOpenStore(packet: ByteArray): Int? {
        if (packet.size < 4) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        return input.readU16()
    }

    data class VendOffer(val index: Int, val amount: Int, val price: Int)

    /**
     * The older layout is 4 + 80 + 8n with no result byte, so result only decides whether items
     * are written. The newer layout adds a result byte after the name, unlike the buying-store
     * request where it comes before the name. For two items that gives 100 and 101 bytes.
     */
    fun buildReqOpenStore2(
        result: Int,
        storeName: String,
        items: List<VendOffer>,
    ): ByteArray {
        if (ProtocolCodec.is20041215()) {
            val count = if (result == RESULT_OPEN) items.size else 0
            val total = 4 + TITLE_LEN + OPEN_ITEM_STRIDE * count
            val output = PacketBuffer.allocate(total)
            output.writeU16(CZ_REQ_OPENSTORE)
            output.writeU16(total)
            output.writeFixedString(storeName, TITLE_LEN, RoReader.CP949)
            if (result == RESULT_OPEN) {
                for (item in items) {
                    output.writeU16(item.index and 0xFFFF)
                    output.writeU16(item.amount.coerceAtLeast(0) and 0xFFFF)
                    output.writeI32(item.price)
                }
            }
            return output.array()
        }
        val count = if (result == RESULT_OPEN) items.size else 0
        val total = 85 + OPEN_ITEM_STRIDE * count
        val output = PacketBuffer.allocate(total)
        output.writeU16(CZ_REQ_OPENSTORE2)
        output.writeU16(total)
        output.writeFixedString(storeName, TITLE_LEN, RoReader.CP949)
        output.writeU8(result and 0xFF)
        if (result == RESULT_OPEN) {
            for (item in items) {
                output.writeU16(item.index and 0xFFFF)
                output.writeU16(item.amount.coerceAtLeast(0) and 0xFFFF)
                output.writeI32(item.price)
            }
        }
        return output.array()
    }

    fun buildCloseStore(): ByteArray {
        val output = PacketBuffer.allocate(2)
        output.writeU16(CZ_CLOSESTORE)
        return output.array()
    }

    /**
     * Returns the unsigned byte at offset 2.
     */
    fun parseAckOpenStore2(packet: ByteArray): Int? {
        if (packet.size < 3) return null
        return packet[2].toInt() and 0xFF
    }

    /**
     * Unlike parseVendList, the header is always 8 bytes with no vender id, whatever
     * vendListHasVenderId says; records still use vendItemStride.
     */
    fun parseMyVendList(packet: ByteArray): MyVendList? {
        if (packet.size < 8) return null
        val stride = ProtocolCodec.vendItemStride
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        val len = input.readU16()
        if (len != packet.size || len < 8) return null
        val aid = input.readU32()
        val remaining = len - 8
        if (remaining % stride != 0) return null
        val count = remaining / stride
        val items = ArrayList<VendItem>(count)
        for (i in 0 until count) {
            val price = input.readI32()
            // The own-shop list carries the index before the amount.
            val idx = input.readU16()
            val amount = input.readU16()
            val type = input.readU8()
            val itemId = input.readU16()
            val ident = input.readU8() != 0
            val broken = input.readU8() != 0
            val refine = input.readU8()
            val cards = IntArray(4) { input.readU16() }
            if (stride >= VEND_ITEM_STRIDE) input.skip(25)
            items += VendItem(price, amount, idx, type, itemId, ident, broken, refine, cards)
        }
        return MyVendList(aid, items)
    }

    /**
     * zeny is left null by the short variant and filled in by parseDeleteFromMcStore2.
     */
    data class McStoreSold(val index: Int, val amount: Int, val zeny: Long? = null)

    /**
     * Reads index then amount; Kotlin evaluates constructor arguments left to right, so the reads
     * follow wire order.
     */
    fun parseDeleteFromMcStore(packet: ByteArray): McStoreSold? {
        if (packet.size < 6) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        return McStoreSold(input.readU16(), input.readU16())
    }

    /**
     * index at offset 2 and amount at offset 4; 8 bytes are skipped, and zeny is read as a 32-bit
     * value at offset 14.
     */
    fun parseDeleteFromMcStore2(packet: ByteArray): McStoreSold? {
        if (packet.size < 18) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        val index = input.readU16()
        val amount = input.readU16()
        input.skip(8)
        val zeny = input.readU32()
        return McStoreSold(index, amount, zeny)
    }

    /**
     * Builds a 16-bit value from bytes 2 and 3, low byte first; bytes 0x05 and 0x01 give 261.
     */
    fun parseTradeFailedBuyer(packet: ByteArray): Int? {
        if (packet.size < 4) return null
        return (packet[2].toInt() and 0xFF) or ((packet[3].toInt() and 0xFF) shl 8)
    }

    data class SoldItem(val index: Int, val amount: Int, val unitPrice: Int)

    /**
     * Reads index, amount and a signed 32-bit unit price in argument order, which requires 10
     * bytes.
     */
    fun parseItemDeleteBuying(packet: ByteArray): SoldItem? {
        if (packet.size < 10) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        return SoldItem(input.readU16(), input.readU16(), input.readI32())
    }

    data class TradeFailedSeller(val result: Int, val itemId: Int)

    /**
     * Reads a 16-bit result at offset 2 and a 16-bit itemId at offset 4, in argument order.
     */
    fun parseTradeFailedSeller(packet: ByteArray): TradeFailedSeller? {
        if (packet.size < 6) return null
        val input = PacketBuffer.wrap(packet)
        input.skip(2)
        return TradeFailedSeller(input.readU16(), input.readU16())
    }
}
