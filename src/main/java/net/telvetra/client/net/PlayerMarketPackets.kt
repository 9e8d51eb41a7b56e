/*
 * Encodes the client's market query and checkout requests into little-endian byte arrays, and
 * decodes the server's listing page and checkout result packets back into data classes. Every
 * packet starts with a two-byte opcode and a two-byte total length. The builders size a ByteBuffer
 * exactly from the field widths, so the returned array is the whole packet. The parsers check the
 * opcode and require the declared length to match the array, then read rows through PacketBuffer.
 * resultLabel turns the per-line codes from parseCheckoutResult into display text.
 */
package net.telvetra.client.net

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Player Market wire codec.
 */
object PlayerMarketPackets {
    /**
     * Each client request opcode is even, and the matching server reply is the next odd value.
     */
    const val CZ_MARKET_QUERY = 0x0BA0        // 2976
    const val CZ_MARKET_CHECKOUT = 0x0BA2     // 2978
    const val ZC_MARKET_LIST = 0x0BA1         // 2977
    const val ZC_MARKET_CHECKOUT_RESULT = 0x0BA3 // 2979

    /** Bytes per ZC listing row. */
    const val LIST_ROW_STRIDE = 137

    /**
     * These fixed widths, added to the numeric fields, make up the 137-byte listing stride.
     */
    private const val MAP_LEN = 16
    private const val TITLE_LEN = 80

    const val TYPE_VENDING = 0
    const val TYPE_BUYING = 1

    const val CAT_ALL = 0
    const val CAT_WEAPON = 1
    const val CAT_ARMOR = 2
    const val CAT_CARD = 3
    const val CAT_CONSUMABLE = 4
    const val CAT_AMMO = 5
    const val CAT_ETC = 6

    const val SORT_NEWEST = 0
    const val SORT_PRICE_ASC = 1
    const val SORT_PRICE_DESC = 2
    const val SORT_NAME = 3

    const val RESULT_OK = 0
    const val RESULT_SHOP = 1
    const val RESULT_PRICE = 2
    const val RESULT_STOCK = 3
    const val RESULT_ZENY = 4
    const val RESULT_WEIGHT = 5
    const val RESULT_SPACE = 6
    const val RESULT_FAILED = 7

    data class Listing(
        val aid: Long,
        val shopUid: Long,
        val index: Int,
        val nameid: Int,
        val amount: Int,
        val price: Long, // 32 bits in wire
        val refine: Int,
        val cards: IntArray,
        val map: String,
        val x: Int,
        val y: Int,
        val shopTitle: String,
    )

    data class MarketList(val type: Int, val page: Int, val total: Int, val rows: List<Listing>)

    data class CheckoutLine(
        val side: Int,
        val aid: Long,
        val shopUid: Long,
        val index: Int,
        val amount: Int,
        val expectedPrice: Long, // 32 bits in wire
        val nameid: Int,
    )

    data class LineResult(val result: Int, val line: Int)
    data class CheckoutResult(
        val zenyDelta: Int,
        val okCount: Int,
        val failCount: Int,
        val results: List<LineResult>,
    )

    /**
     * RESULT_FAILED and any unknown code both fall through to "Failed".
     */
    fun resultLabel(code: Int): String = when (code) {
        RESULT_OK -> "OK"
        RESULT_SHOP -> "Shop closed"
        RESULT_PRICE -> "Price changed"
        RESULT_STOCK -> "Out of stock"
        RESULT_ZENY -> "Not enough Zeny"
        RESULT_WEIGHT -> "Overweight"
        RESULT_SPACE -> "No inventory space"
        else -> "Failed"
    }

    /**
     * Latin-1 maps each character to one byte, so byte counts equal character counts for names and
     * fixed strings.
     */
    private val latin1 = Charset.forName("ISO-8859-1")

    fun buildQuery(
        type: Int,
        page: Int,
        minPrice: Long = 0,
        maxPrice: Long = 0,
        nameid: Int = 0,
        category: Int = CAT_ALL,
        sort: Int = SORT_NEWEST,
        name: String = "",
    ): ByteArray {
        // Characters outside Latin-1 are replaced during encoding, and the 99-byte cap keeps the
        // whole packet at most 121 bytes.
        val nameBytes = name.toByteArray(latin1).take(99).toByteArray()
        // The fixed part is 22 bytes, so the name "abc" gives a 25-byte packet.
        val len = 2 + 2 + 1 + 2 + 4 + 4 + 4 + 1 + 1 + 1 + nameBytes.size
        val buf = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(CZ_MARKET_QUERY.toShort())
        buf.putShort(len.toShort())
        buf.put(type.toByte())
        buf.putShort(page.toShort())
        // Price bounds above the Int range wrap when narrowed to 32 bits.
        buf.putInt(minPrice.toInt())
        buf.putInt(maxPrice.toInt())
        buf.putInt(nameid)
        // An out-of-range category or sort is clamped rather than rejected; for example, sort 9 is
        // sent as SORT_NAME.
        buf.put(category.coerceIn(CAT_ALL, CAT_ETC).toByte())
        buf.put(sort.coerceIn(SORT_NEWEST, SORT_NAME).toByte())
        buf.put(nameBytes.size.toByte())
        buf.put(nameBytes)
        return buf.array()
    }

    fun buildCheckout(lines: List<CheckoutLine>): ByteArray {
        // Throws IllegalArgumentException for an empty list or for more than 32 lines.
        require(lines.size in 1..32)
        // Each line takes 21 bytes after a 6-byte header, so 32 lines give 678 bytes, which still
        // fits the short length field.
        val len = 2 + 2 + 2 + lines.size * (1 + 4 + 4 + 2 + 2 + 4 + 4)
        val buf = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(CZ_MARKET_CHECKOUT.toShort())
        buf.putShort(len.toShort())
        buf.putShort(lines.size.toShort())
        for (l in lines) {
            buf.put(l.side.toByte())
            buf.putInt(l.aid.toInt())
            buf.putInt(l.shopUid.toInt())
            buf.putShort(l.index.toShort())
            buf.putShort(l.amount.toShort())
            buf.putInt(l.expectedPrice.toInt())
            buf.putInt(l.nameid)
        }
        return buf.array()
    }

    fun parseList(packet: ByteArray): MarketList? {
        // The 11 bytes cover the opcode, size, type, page, total and row count.
        if (packet.size < 11) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_MARKET_LIST) return null
        val size = r.readU16()
        // The declared size must equal the array length, so a truncated or padded packet returns
        // null.
        if (size != packet.size || size < 11) return null
        val type = r.readU8()
        val page = r.readU16()
        val total = r.readU16()
        val rowCount = r.readU16()
        val rows = ArrayList<Listing>(rowCount)
        repeat(rowCount) {
            // Once fewer than 137 bytes remain, every later iteration skips as well, so rows can
            // hold fewer entries than rowCount without any error.
            if (r.remaining < LIST_ROW_STRIDE) return@repeat
            val aid = r.readU32()
            val shopUid = r.readU32()
            val index = r.readU16()
            val nameid = r.readU32().toInt()
            val amount = r.readU16()
            val price = r.readU32()
            val refine = r.readU8()
            // Four card ids are always read, whatever their values.
            val cards = IntArray(4) { r.readU32().toInt() }
            val map = r.readFixedString(MAP_LEN, latin1)
            val x = r.readU16()
            val y = r.readU16()
            val shopTitle = r.readFixedString(TITLE_LEN, latin1)
            rows.add(
                Listing(aid, shopUid, index, nameid, amount, price, refine, cards, map, x, y, shopTitle),
            )
        }
        return MarketList(type, page, total, rows)
    }

    fun parseCheckoutResult(packet: ByteArray): CheckoutResult? {
        // The 14 bytes cover the opcode, size, zeny delta, ok and fail counts, and the result
        // count.
        if (packet.size < 14) return null
        val r = PacketBuffer.wrap(packet)
        if (r.readU16() != ZC_MARKET_CHECKOUT_RESULT) return null
        val size = r.readU16()
        if (size != packet.size || size < 14) return null
        // The zeny delta is the only signed field read here, so it can be negative.
        val zeny = r.readI32()
        val ok = r.readU16()
        val fail = r.readU16()
        val count = r.readU16()
        val results = ArrayList<LineResult>(count)
        repeat(count) {
            // Each result is 3 bytes, a code byte then a line number, and an incomplete trailing
            // entry is dropped.
            if (r.remaining < 3) return@repeat
            results.add(LineResult(r.readU8(), r.readU16()))
        }
        return CheckoutResult(zeny, ok, fail, results)
    }
}
