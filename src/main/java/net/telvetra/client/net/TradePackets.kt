/*
 * Builds the client's trade request packets and parses the server's trade packets into small value
 * objects. Each builder writes a 16-bit opcode and then any fields into a buffer sized exactly to
 * fit them. Each parser checks a minimum length, skips the two-byte opcode and reads the fields in
 * order, returning null when the packet is too short. parseAddItem asks ProtocolCodec which field
 * layout to use, so that setting must be in place before any parsing.
 */
package net.telvetra.client.net

/**
 * Trade packets.
 *
 * Client→server (we build):
 *   0x0E8  add item         [2-3]index [4-7]amount
 *   0x0EB  conclude
 *   0x0ED  cancel
 *   0x0EF  commit
 */
object TradePackets {

    // --- build ---

    fun buildAddItem(index: Int, amount: Int): ByteArray =
        PacketBuffer.allocate(8).apply {
            writeU16(0x00E8)
            // Masking keeps only the low 16 bits, so an index of 0x10005 is sent as 5.
            writeU16(index and 0xFFFF)
            writeI32(amount)
        }.asByteArray()

    /**
     * These three packets carry no body, so each buffer is just the 2-byte opcode.
     */
    fun buildConclude(): ByteArray = PacketBuffer.allocate(2).apply { writeU16(0x00EB) }.asByteArray()
    fun buildCancel(): ByteArray = PacketBuffer.allocate(2).apply { writeU16(0x00ED) }.asByteArray()
    fun buildCommit(): ByteArray = PacketBuffer.allocate(2).apply { writeU16(0x00EF) }.asByteArray()

    // --- parse opponent add ---

    data class AddAck(val index: Int, val result: Int)
    data class Locked(val who: Int)
    data class Completed(val fail: Int)

    /**
     * Item added to the trade by the opponent.
     *
     * Layout depends on the protocol version:
     *   20041215:  [2-5 amount i32][6-7 itemId u16][8 identified][9 damaged][10 refine][11-18 cards 4×u16]
     *   otherwise: [2-3 itemId u16][4 type][5-8 amount i32][9 identified][10 damaged][11 refine][12-19 cards 4×u16]
     */
    data class OfferItem(
        val itemId: Int, val type: Int, val amount: Int,
        val identified: Boolean, val damaged: Boolean,
        val refine: Int, val cards: IntArray,
    ) {
        // Derived from itemId alone; type and amount are not consulted.
        val isZeny: Boolean get() = itemId == 0
        // Overridden because the data class default would compare the cards IntArray by reference;
        // contentEquals compares the card values instead.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OfferItem) return false
            return itemId == other.itemId && type == other.type && amount == other.amount &&
                identified == other.identified && damaged == other.damaged &&
                refine == other.refine && cards.contentEquals(other.cards)
        }
        // Mixes the fields with factor 31 and hashes cards by content, so two OfferItems that are
        // equal also hash the same.
        override fun hashCode(): Int {
            var r = itemId; r = 31 * r + type; r = 31 * r + amount
            r = 31 * r + identified.hashCode(); r = 31 * r + damaged.hashCode()
            r = 31 * r + refine; r = 31 * r + cards.contentHashCode(); return r
        }
    }

    fun parseAddItem(packet: ByteArray): OfferItem? {
        if (ProtocolCodec.is20041215()) {
            // 19 bytes = 2 opcode + 4 amount + 2 itemId + 3 single bytes + 8 for the cards.
            if (packet.size < 19) return null
            val b = PacketBuffer.wrap(packet); b.skip(2)
            val amount = b.readI32(); val itemId = b.readU16()
            val identified = b.readU8() != 0; val damaged = b.readU8() != 0
            val refine = b.readU8(); val cards = IntArray(4) { b.readU16() }
            // This layout has no type byte, so type is set to 0.
            return OfferItem(
                itemId = itemId,
                type = 0, amount = amount,
                identified = identified, damaged = damaged,
                refine = refine, cards = cards,
            )
        }
        // 20 bytes = 2 opcode + 2 itemId + 1 type + 4 amount + 3 single bytes + 8 for the cards.
        if (packet.size < 20) return null
        val b = PacketBuffer.wrap(packet); b.skip(2)
        val itemId = b.readU16()
        val type = b.readU8()
        val amount = b.readI32()
        val identified = b.readU8() != 0
        val damaged = b.readU8() != 0
        val refine = b.readU8()
        val cards = IntArray(4) { b.readU16() }
        return OfferItem(itemId, type, amount, identified, damaged, refine, cards)
    }

    /** [2-3]index [4]result. */
    fun parseAddAck(packet: ByteArray): AddAck? {
        // 5 bytes = 2 opcode + 2 index + 1 result.
        if (packet.size < 5) return null
        val b = PacketBuffer.wrap(packet); b.skip(2)
        return AddAck(b.readU16(), b.readU8())
    }

    /** [2]who. */
    fun parseLocked(packet: ByteArray): Locked? {
        // 3 bytes = 2 opcode + 1 byte for who.
        if (packet.size < 3) return null
        val b = PacketBuffer.wrap(packet); b.skip(2)
        return Locked(b.readU8())
    }

    /** [2]fail. */
    fun parseCompleted(packet: ByteArray): Completed? {
        // 3 bytes = 2 opcode + 1 byte for fail.
        if (packet.size < 3) return null
        val b = PacketBuffer.wrap(packet); b.skip(2)
        return Completed(b.readU8())
    }
}
