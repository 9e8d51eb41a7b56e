/*
 * Builds and parses the packets for character deletion: reserving a character for deletion,
 * cancelling that, and confirming it with an email or a YYMMDD birthdate. Builders write a 16-bit
 * opcode, the 32-bit character id and any fixed-width string into a buffer sized exactly to that
 * layout. Parsers read replies either from a body whose opcode was already read, or, in the Packet
 * variants, from the whole packet after checking its opcode. Result codes map to messages, where 1
 * means OK.
 */
package net.telvetra.client.net

object CharDeletePackets {

    fun buildReserve(charId: Long): ByteArray {
        // Size is 2 bytes of opcode plus 4 of id; the cancel builder uses the same layout.
        val buf = PacketBuffer.allocate(6)
        buf.writeU16(0x0827)
        buf.writeU32(charId)
        return buf.array()
    }

    fun buildCancel(charId: Long): ByteArray {
        val buf = PacketBuffer.allocate(6)
        buf.writeU16(0x082B)
        buf.writeU32(charId)
        return buf.array()
    }

    fun buildConfirmEmail(
        charId: Long,
        email: String,
        legacyOpcode: Boolean = ProtocolCodec.usesLegacyCharDelete,
    ): ByteArray {
        // The legacy form has a 40-byte email field (2+4+40 = 46 bytes); the other widens it to 50
        // (56 bytes).
        return if (legacyOpcode) {
            val buf = PacketBuffer.allocate(46)
            buf.writeU16(0x0068)
            buf.writeU32(charId)
            buf.writeFixedString(email, 40)
            buf.array()
        } else {
            val buf = PacketBuffer.allocate(56)
            buf.writeU16(0x01FB)
            buf.writeU32(charId)
            buf.writeFixedString(email, 50)
            buf.array()
        }
    }

    fun buildConfirmBirthdate(charId: Long, birthdate: String): ByteArray {
        // Normalizing first lets "1990-05-17" pass as "900517"; input with 5 or 7 digits still
        // fails the check.
        val ymd = normalizeBirthdateYymmdd(birthdate)
        require(ymd.length == 6) { "Enter birthdate as YYMMDD (6 digits)" }
        val buf = PacketBuffer.allocate(12)
        buf.writeU16(0x0829)
        buf.writeU32(charId)
        buf.writeFixedString(ymd, 6)
        return buf.array()
    }

    fun normalizeBirthdateYymmdd(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return when {
            // With eight or more digits only the last six are kept; fewer pass through for the
            // caller's length check.
            digits.length >= 8 -> digits.takeLast(6)
            else -> digits
        }
    }

    data class ReserveAck(val charId: Long, val result: Int, val dateField: Int)

    fun parseReserveAck(body: ByteArray): ReserveAck {
        /**
         * The body starts right after the opcode: u32 id, then the signed result and date field.
         */
        val buf = PacketBuffer.wrap(body)
        return ReserveAck(
            buf.readU32(),
            buf.readI32(),
            buf.readI32(),
        )
    }

    fun parseReserveAckPacket(packet: ByteArray): ReserveAck {
        val buf = PacketBuffer.wrap(packet)
        val opcode = buf.readU16()
        // Reads the opcode itself and rejects any other reply.
        require(opcode == 0x0828) { "expected 0x0828" }
        return ReserveAck(buf.readU32(), buf.readI32(), buf.readI32())
    }

    /** Returns deletion time as unix seconds; a relative date field is added to [nowSeconds]. */
    fun resolveDeleteDate(
        dateField: Int,
        nowSeconds: Long = System.currentTimeMillis() / 1000L,
        relative: Boolean = ProtocolCodec.charDeleteDateIsRelative,
    ): Long =
        if (relative) nowSeconds + dateField.coerceAtLeast(0) else dateField.toLong().coerceAtLeast(0)

    data class CancelAck(val charId: Long, val result: Int)

    fun parseCancelAck(body: ByteArray): CancelAck {
        val buf = PacketBuffer.wrap(body)
        return CancelAck(buf.readU32(), buf.readI32())
    }

    fun parseCancelAckPacket(packet: ByteArray): CancelAck {
        val buf = PacketBuffer.wrap(packet)
        val opcode = buf.readU16()
        require(opcode == 0x082C) { "expected 0x082c" }
        return CancelAck(buf.readU32(), buf.readI32())
    }

    data class ConfirmRefuse(val flag: Int)

    /**
     * Only the first byte is read; any further bytes are ignored.
     */
    fun parseConfirmRefuse(body: ByteArray): ConfirmRefuse =
        ConfirmRefuse(PacketBuffer.wrap(body).readU8())

    data class AcceptAck(val charId: Long, val result: Int)

    fun parseAcceptAck(body: ByteArray): AcceptAck {
        val buf = PacketBuffer.wrap(body)
        return AcceptAck(buf.readU32(), buf.readI32())
    }

    /**
     * Codes 2 to 5 mean different things here than in the cancel and accept tables, so each ack
     * has its own mapper.
     */
    fun reserveResultMessage(result: Int): String = when (result) {
        1 -> "OK"
        0 -> "Could not reserve character for deletion"
        3 -> "A database error occurred"
        4 -> "Leave the guild before deleting this character"
        5 -> "Leave the party before deleting this character"
        else -> "Delete reserve failed (code=$result)"
    }

    fun cancelResultMessage(result: Int): String = when (result) {
        1 -> "OK"
        2 -> "A database error occurred"
        else -> "Could not cancel character deletion (code=$result)"
    }

    fun acceptResultMessage(result: Int): String = when (result) {
        1 -> "OK"
        2 -> "Could not delete this character"
        3 -> "A database error occurred"
        4 -> "Deleting is not yet possible. Please wait until the scheduled time."
        5 -> "Date of birth does not match."
        else -> "Character deletion failed (code=$result)"
    }
}
