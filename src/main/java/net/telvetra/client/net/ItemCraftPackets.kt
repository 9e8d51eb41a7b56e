/*
 * Encodes and decodes the fixed-layout packets for item identification, card insertion, arrow
 * making and equipment production. Each parser skips the 2-byte opcode without checking it,
 * returns null when the buffer is too short, and reads the following fields in order through
 * PacketBuffer. Each builder allocates the opcode plus its 16-bit arguments and returns the
 * finished bytes. Variable-length lists carry a 16-bit total length after the opcode, and that
 * length must match the array size. parseIndexList reads plain ID lists, and parseMakingArrowList
 * builds on it.
 */
package net.telvetra.client.net

/**
 * Item identification, card composition, arrow-making, and equipment production packets.
 */
object ItemCraftPackets {
    const val ZC_ITEMIDENTIFY_LIST = 0x0177
    const val CZ_REQ_ITEMIDENTIFY = 0x0178
    const val ZC_ACK_ITEMIDENTIFY = 0x0179
    const val CZ_REQ_ITEMCOMPOSITION_LIST = 0x017A
    const val ZC_ITEMCOMPOSITION_LIST = 0x017B
    const val CZ_REQ_ITEMCOMPOSITION = 0x017C
    const val ZC_ACK_ITEMCOMPOSITION = 0x017D
    const val ZC_MAKINGARROW_LIST = 0x01AD
    const val CZ_REQ_MAKINGARROW = 0x01AE
    const val ZC_MAKABLEITEMLIST = 0x018D
    const val CZ_REQMAKINGITEM = 0x018E
    const val ZC_ACK_REQMAKINGITEM = 0x018F

    /** Item ID used to cancel arrow making. */
    const val CANCEL_ARROW_ID = 0xFFFF

    /** Parses the list of arrow item IDs available for crafting. */
    fun parseMakingArrowList(packet: ByteArray): List<Int>? {
        val indices = parseIndexList(packet) ?: return null
        if (indices.isEmpty()) return indices
        // Filtering runs only when some ID is zero or negative, so a list with no such IDs is
        // returned as the same instance.
        if (indices.any { it <= 0 }) {
            // Keep only positive item IDs.
            return indices.filter { it > 0 }
        }
        return indices
    }

    fun buildMakingArrow(itemId: Int): ByteArray {
        val buf = PacketBuffer.allocate(4)
        buf.writeU16(CZ_REQ_MAKINGARROW)
        // Masking keeps only the low 16 bits, so CANCEL_ARROW_ID passes through as 0xFFFF.
        buf.writeU16(itemId and 0xFFFF)
        return buf.asByteArray()
    }

    data class ProduceEntry(
        val itemId: Int,
        val materials: IntArray = intArrayOf(0, 0, 0),
    ) {
        /**
         * IntArray compares by reference, so equality and hashing use the array contents instead;
         * two entries with equal materials are then equal.
         */
        override fun equals(other: Any?): Boolean =
            other is ProduceEntry && itemId == other.itemId && materials.contentEquals(other.materials)

        override fun hashCode(): Int = 31 * itemId + materials.contentHashCode()
    }

    data class ProduceAck(val itemId: Int, val success: Boolean)

    data class IdentifyAck(val index: Int, val success: Boolean)

    data class CompositionAck(val equipIndex: Int, val cardIndex: Int, val success: Boolean)

    fun parseIndexList(packet: ByteArray): List<Int>? {
        if (packet.size < 4) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val len = buf.readU16()
        /**
         * The declared length must equal the array size, so truncated or padded packets return
         * null.
         */
        if (len != packet.size || len < 4) return null
        /**
         * Each ID takes 2 bytes after the 4-byte header, and an odd trailing byte is ignored; for
         * example, len 9 gives (9-4)/2 = 2 IDs.
         */
        val count = (len - 4) / 2
        return List(count) { buf.readU16() }
    }

    fun parseIdentifyAck(packet: ByteArray): IdentifyAck? {
        if (packet.size < 5) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val index = buf.readU16()
        // A result byte of 0 means success; any other value is a failure.
        val success = buf.readU8() == 0
        return IdentifyAck(index, success)
    }

    fun parseCompositionAck(packet: ByteArray): CompositionAck? {
        // The packet needs the opcode, two 16-bit indices and a 1-byte result, which is 7 bytes.
        if (packet.size < 7) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val equipIndex = buf.readU16()
        val cardIndex = buf.readU16()
        val result = buf.readU8()
        return CompositionAck(equipIndex, cardIndex, result == 0)
    }

    /** Parses the list of makable items and their materials. */
    fun parseMakableItemList(packet: ByteArray): List<ProduceEntry>? {
        if (packet.size < 4) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val len = buf.readU16()
        if (len != packet.size || len < 4) return null
        val body = len - 4
        // Each entry is 8 bytes: an item ID and three material IDs. For example, len 20 gives body
        // 16 and two entries, while len 22 returns null.
        if (body % 8 != 0) return null
        val count = body / 8
        return List(count) {
            val itemId = buf.readU16()
            val m0 = buf.readU16()
            val m1 = buf.readU16()
            val m2 = buf.readU16()
            // Entries with item ID 0 are still read so the cursor stays aligned, then
            // filterNotNull drops them.
            if (itemId > 0) ProduceEntry(itemId, intArrayOf(m0, m1, m2)) else null
        }.filterNotNull()
    }

    fun parseProduceAck(packet: ByteArray): ProduceAck? {
        if (packet.size < 6) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        // The result field comes before the item ID here, and any even value counts as success;
        // for example, 0 or 2 succeed and 1 fails.
        val result = buf.readU16()
        val itemId = buf.readU16()
        return ProduceAck(itemId, result % 2 == 0)
    }

    fun buildIdentify(index: Int): ByteArray {
        val buf = PacketBuffer.allocate(4)
        buf.writeU16(CZ_REQ_ITEMIDENTIFY)
        buf.writeU16(index)
        return buf.asByteArray()
    }

    fun buildIdentifyCancel(): ByteArray {
        val buf = PacketBuffer.allocate(4)
        buf.writeU16(CZ_REQ_ITEMIDENTIFY)
        // This uses the same opcode as buildIdentify, and writing -1 as a signed 16-bit value
        // marks the cancel.
        buf.writeI16(-1)
        return buf.asByteArray()
    }

    fun buildUseCard(cardIndex: Int): ByteArray {
        val buf = PacketBuffer.allocate(4)
        // The card's index is sent under the composition-list request opcode.
        buf.writeU16(CZ_REQ_ITEMCOMPOSITION_LIST)
        buf.writeU16(cardIndex)
        return buf.asByteArray()
    }

    fun buildInsertCard(cardIndex: Int, equipIndex: Int): ByteArray {
        val buf = PacketBuffer.allocate(6)
        buf.writeU16(CZ_REQ_ITEMCOMPOSITION)
        buf.writeU16(cardIndex)
        buf.writeU16(equipIndex)
        return buf.asByteArray()
    }

    fun buildProduceMix(itemId: Int, materials: IntArray = intArrayOf(0, 0, 0)): ByteArray {
        val buf = PacketBuffer.allocate(10)
        buf.writeU16(CZ_REQMAKINGITEM)
        buf.writeU16(itemId and 0xFFFF)
        // getOrElse fills missing materials with 0 and extras beyond three are ignored, so the
        // packet is always 10 bytes.
        buf.writeU16((materials.getOrElse(0) { 0 }) and 0xFFFF)
        buf.writeU16((materials.getOrElse(1) { 0 }) and 0xFFFF)
        buf.writeU16((materials.getOrElse(2) { 0 }) and 0xFFFF)
        return buf.asByteArray()
    }

    /**
     * Parses the legacy 7-byte use-item ack.
     */
    fun parseLegacyUseAck(packet: ByteArray): InventoryPackets.UseAck? {
        if (packet.size < 7) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val index = buf.readU16()
        val amount = buf.readU16()
        // The second 16-bit field is the remaining amount; itemId is not carried and is 0.
        val consumed = buf.readU8() != 0
        return InventoryPackets.UseAck(
            index = index,
            amount = amount,
            aid = 0L,
            itemId = 0,
            success = consumed,
        )
    }
}
