package net.telvetra.client.net

/** Decoders for the ground-item packets. */
object ItemPackets {

    /** A ground item currently visible on the current map. */
    data class GroundEntry(
        val itaId: Long,
        val itemId: Int,
        val identified: Boolean,
        val x: Int,
        val y: Int,
        val subX: Int,
        val subY: Int,
        val count: Int,
        /** True when this came from a "fall" packet. */
        val falling: Boolean,
    )

    /** Decode a ground-item entry. Layout (17 bytes):
     *   0–1  packet id
     *   2–5  ITA_ID (uint32)
     *   6–7  itemId (uint16)
     *   8    identified (uint8)
     *   9–10 x (short)
     *   11–12 y (short)
     *   13–14 amount (short)
     *   15   subX (uint8)
     *   16   subY (uint8) */
    fun parseEntry(packet: ByteArray): GroundEntry? {
        /**
         * 17 bytes is the whole fixed layout, so every read below stays in bounds. A shorter
         * packet yields null rather than a partial entry.
         */
        if (packet.size < 17) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val itaId = buf.readU32()
        val item = buf.readU16()
        val identified = buf.readU8() != 0
        val x = buf.readI16()
        val y = buf.readI16()
        val amount = buf.readI16()
        val subX = buf.readU8()
        val subY = buf.readU8()
        /**
         * x, y and amount are read as signed shorts, so raw values of 0x8000 and up come out
         * negative.
         */
        return GroundEntry(itaId, item, identified, x, y, subX, subY, amount, falling = false)
    }

    /** Decode a falling ground-item entry — same as [parseEntry] but fields in a different order. */
    fun parseFallEntry(packet: ByteArray): GroundEntry? {
        if (packet.size < 17) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val itaId = buf.readU32()
        val item = buf.readU16()
        val identified = buf.readU8() != 0
        val x = buf.readI16()
        val y = buf.readI16()
        // In this layout subX and subY come before amount. Reusing parseEntry's read order would
        // put sub-cell bytes into amount.
        val subX = buf.readU8()
        val subY = buf.readU8()
        val amount = buf.readI16()
        return GroundEntry(itaId, item, identified, x, y, subX, subY, amount, falling = true)
    }

    /** Decode the falling ground-item entry variant with an extra 2-byte field after itemId. */
    fun parseFallEntry2(packet: ByteArray): GroundEntry? {
        // 19 bytes is the 17-byte fall layout plus the 2-byte field after itemId.
        if (packet.size < 19) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val itaId = buf.readU32()
        val item = buf.readU16()
        // This read only advances past the extra 2 bytes, and its value is dropped.
        buf.readU16() // unused field
        val identified = buf.readU8() != 0
        val x = buf.readI16()
        val y = buf.readI16()
        val subX = buf.readU8()
        val subY = buf.readU8()
        val amount = buf.readI16()
        return GroundEntry(itaId, item, identified, x, y, subX, subY, amount, falling = true)
    }

    /** Decode a ground-item disappear packet — returns the ITA_ID to remove. */
    fun parseDisappear(packet: ByteArray): Long? {
        // 6 bytes holds the 2-byte packet id plus the 4-byte ITA_ID.
        if (packet.size < 6) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        return buf.readU32()
    }

    data class PickupAck(
        val index: Int,
        val count: Int,
        val itemId: Int,
        val identified: Boolean,
        val result: Int,
        val type: Int = 0,
        val location: Long = 0,
        val damaged: Boolean = false,
        val refine: Int = 0,
    )

    /**
     * Decode an item-acquire ACK. Layouts:
     *   common:  0–1 packet, 2–3 index, 4–5 count, 6–7 itemId,
     *            8 identified, 9 damaged, 10 refine, 11–18 (8 bytes) skipped.
     *   0x0990 / 0x0a0c / 0x0a37: location = 4-byte int at offset 19, type at 23, result at 24.
     *   all other variants:       location = 2-byte short at offset 19, type at 21, result at 22.
     */
    fun parsePickupAck(packet: ByteArray): PickupAck? {
        /**
         * 23 bytes covers the short layout: 19 fixed bytes, a 2-byte location, then type at 21 and
         * result at 22.
         */
        if (packet.size < 23) return null
        val buf = PacketBuffer.wrap(packet)
        val opcode = buf.readU16()
        val index = buf.readU16()
        val count = buf.readU16()
        val itemId = buf.readU16()
        val identified = buf.readU8() != 0
        val damaged = buf.readU8() != 0
        val refine = buf.readU8()
        /**
         * Bytes 11–18 are skipped and none of them reach PickupAck.
         */
        buf.skip(8)
        val location: Long
        val isExtended = opcode == 0x0990 || opcode == 0x0a0c || opcode == 0x0a37
        if (isExtended) {
            // The 4-byte location moves type and result to offsets 23 and 24, so these opcodes
            // need 25 bytes.
            if (packet.size < 25) return null
            location = buf.readU32()
        } else {
            location = buf.readU16().toLong()
        }
        val type = buf.readU8()
        val ackResult = buf.readU8()
        return PickupAck(
            index = index,
            count = count,
            itemId = itemId,
            identified = identified,
            result = ackResult,
            type = type,
            location = location,
            damaged = damaged,
            refine = refine,
        )
    }
}
