/*
 * Builds outgoing chat-room request packets as byte arrays and parses incoming chat-room packets
 * into result codes or small data classes, with no shared state. Each builder allocates a
 * PacketBuffer of the exact size, writes the 16-bit opcode first and then the fields in wire
 * order. Each parser checks a minimum size, wraps the array, skips the header and reads the fields
 * in order. Parsers return null when the packet is too short or a key id or name is empty. Names
 * pass through ChatPackets.sanitizeNick and use a fixed NAME_LEN Latin-1 field; passwords use a
 * fixed PASSWD_LEN field.
 */
package net.telvetra.client.net

import net.telvetra.client.render.OverlayText
import net.telvetra.client.world.RoReader

/**
 * Encode/decode packets for chat-room commands. Pure binary codec.
 */
object ChatRoomPackets {
    const val NAME_LEN = 24
    const val PASSWD_LEN = 8

    // CZ (client → zone)
    const val CZ_REQ_ENTER_ROOM: Int = 0x00D9
    const val CZ_CHANGE_CHATROOM: Int = 0x00DE
    const val CZ_CREATE_CHATROOM: Int = 0x00D5
    const val CZ_REQ_EXPEL_MEMBER: Int = 0x00E2
    const val CZ_REQ_ROLE_CHANGE: Int = 0x00E0
    const val CZ_EXIT_ROOM: Int = 0x00E3

    // ZC (zone → client)
    const val ZC_ROOM_NEWENTRY: Int = 0x00D7
    const val ZC_DESTROY_ROOM: Int = 0x00D8
    const val ZC_ACK_CREATE_CHATROOM: Int = 0x00D6
    const val ZC_ENTER_ROOM: Int = 0x00DB
    const val ZC_REFUSE_ENTER_ROOM: Int = 0x00DA
    const val ZC_MEMBER_NEWENTRY: Int = 0x00DC
    const val ZC_MEMBER_EXIT: Int = 0x00DD
    const val ZC_CHANGE_CHATROOM: Int = 0x00DF
    const val ZC_ROLE_CHANGE: Int = 0x00E1

    // ZC.ACK_CREATE_CHATROOM `result`
    const val CREATE_OK = 0
    const val CREATE_LIMIT = 1
    const val CREATE_EXISTS = 2

    // ZC.REFUSE_ENTER_ROOM `error`
    const val ENTER_FULL = 0
    const val ENTER_BAD_PASS = 1
    const val ENTER_KICKED = 2
    const val ENTER_OK_SILENT = 3

    const val TYPE_PRIVATE = 0
    const val TYPE_PUBLIC = 1
    const val ROLE_OWNER = 0
    const val ROLE_MEMBER = 1

    /** Formats a room title for display. */
    fun formatTitleView(title: String, fallback: String = "Chat"): String =
        OverlayText.formatRoomTitleView(title, fallback)

    // --- outgoing builders -----------------------------------------------

    fun buildCreate(limit: Int, type: Int, password: String, title: String): ByteArray =
        buildCreateOrChange(CZ_CREATE_CHATROOM, limit, type, password, title)

    fun buildChange(limit: Int, type: Int, password: String, title: String): ByteArray =
        buildCreateOrChange(CZ_CHANGE_CHATROOM, limit, type, password, title)

    fun buildCreateOrChange(
        opcode: Int,
        limit: Int,
        type: Int,
        password: String,
        title: String,
    ): ByteArray {
        val titleBytes = encodeCString(title.trim())
        // The packet is opcode 2 + length 2 + limit 2 + type 1 + password 8, then the
        // NUL-terminated title, so the title "Hi" (3 bytes) gives 20, which is also written as the
        // length field.
        val packetLen = 2 + 2 + 2 + 1 + PASSWD_LEN + titleBytes.size
        val b = PacketBuffer.allocate(packetLen)
        b.writeU16(opcode)
        b.writeU16(packetLen)
        // The member limit is clamped to 2..20, so 1 is sent as 2 and 50 is sent as 20.
        b.writeU16(limit.coerceIn(2, 20))
        // Any type other than TYPE_PRIVATE is sent as public, so 7 goes out as 1.
        b.writeU8(if (type == TYPE_PRIVATE) TYPE_PRIVATE else TYPE_PUBLIC)
        b.writeFixedString(password, PASSWD_LEN, PacketBuffer.LATIN1)
        b.writeBytes(titleBytes)
        return b.array()
    }

    /**
     * The packet is a fixed 14 bytes (opcode 2 + room id 4 + password 8) with no length field, and
     * an empty password fills the whole password field.
     */
    fun buildEnter(roomId: Long, password: String = ""): ByteArray {
        val b = PacketBuffer.allocate(2 + 4 + PASSWD_LEN)
        b.writeU16(CZ_REQ_ENTER_ROOM)
        b.writeU32(roomId)
        b.writeFixedString(password, PASSWD_LEN, PacketBuffer.LATIN1)
        return b.array()
    }

    fun buildExit(): ByteArray {
        val b = PacketBuffer.allocate(2)
        b.writeU16(CZ_EXIT_ROOM)
        return b.array()
    }

    fun buildRoleChange(role: Int, name: String): ByteArray {
        val b = PacketBuffer.allocate(2 + 4 + NAME_LEN)
        b.writeU16(CZ_REQ_ROLE_CHANGE)
        // The role is masked to unsigned 32 bits, so a negative role such as -1 is written as
        // 0xFFFFFFFF.
        b.writeU32(role.toLong() and 0xFFFF_FFFFL)
        b.writeFixedString(ChatPackets.sanitizeNick(name), NAME_LEN, PacketBuffer.LATIN1)
        return b.array()
    }

    fun buildExpel(name: String): ByteArray {
        val b = PacketBuffer.allocate(2 + NAME_LEN)
        b.writeU16(CZ_REQ_EXPEL_MEMBER)
        b.writeFixedString(ChatPackets.sanitizeNick(name), NAME_LEN, PacketBuffer.LATIN1)
        return b.array()
    }

    // --- incoming parsers ------------------------------------------------

    fun parseAckCreate(packet: ByteArray): Int? {
        // The packet must hold the opcode plus one result byte; the byte at offset 2 is returned
        // for comparison with the CREATE_* constants.
        if (packet.size < 3) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(2)
        return reader.readU8()
    }

    /**
     * Same layout as the create acknowledgement; the returned byte is compared with the ENTER_*
     * constants.
     */
    fun parseRefuseEnter(packet: ByteArray): Int? {
        if (packet.size < 3) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(2)
        return reader.readU8()
    }

    /** ZC.DESTROY_ROOM — a room closed; its sign goes. */
    data class Destroyed(val roomId: Long)

    fun parseDestroyRoom(packet: ByteArray): Long? {
        /**
         * The packet needs the opcode plus a 4-byte id, and an id of 0 yields null rather than a
         * room.
         */
        if (packet.size < 6) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(2)
        val aid = reader.readU32()
        return if (aid == 0L) null else aid
    }

    /** ZC.ROOM_NEWENTRY broadcast — an advertised room. */
    data class RoomSign(
        val aid: Long,
        val roomId: Long,
        val maxCount: Int,
        val curCount: Int,
        val type: Int,
        val title: String,
    ) {
        val isPrivate: Boolean get() = type == TYPE_PRIVATE
    }

    fun parseRoomSign(packet: ByteArray): RoomSign? {
        // 17 is opcode 2 + length 2 + aid 4 + roomId 4 + max 2 + current 2 + type 1; the title
        // fills the bytes from offset 17 to the end.
        if (packet.size < 17) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(4)
        val aid = reader.readU32()
        val roomId = reader.readU32()
        val maxCount = reader.readU16()
        val curCount = reader.readU16()
        val type = reader.readU8()
        val raw = RoString.decode(packet, 17, packet.size).trim()
        // The title is decoded before this check, and a zero aid or room id rejects the packet; a
        // blank title becomes "Chat".
        if (aid == 0L || roomId == 0L) return null
        return RoomSign(aid, roomId, maxCount, curCount, type, raw.ifBlank { "Chat" })
    }

    /** ZC.ENTER_ROOM — our own room entry. */
    data class Entered(val roomId: Long, val members: List<Member>)

    data class Member(val role: Int, val name: String)

    fun parseEnterRoom(packet: ByteArray): Entered? {
        /**
         * Skipping 4 bytes passes over the opcode and length to reach the room id at offset 4.
         */
        if (packet.size < 8) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(4)
        val roomId = reader.readU32()
        val members = ArrayList<Member>()
        /**
         * Members are read as 28-byte records (role 4 + name 24) while a full record remains, and
         * any shorter trailing bytes are ignored.
         */
        while (reader.remaining >= 4 + NAME_LEN) {
            val role = reader.readU32().toInt()
            val name = ChatPackets.sanitizeNick(reader.readFixedString(NAME_LEN, PacketBuffer.LATIN1))
            // Records whose sanitized name is empty are dropped, so the list can be shorter than
            // the number of records.
            if (name.isNotEmpty()) members += Member(role, name)
        }
        return Entered(roomId, members)
    }

    /** ZC.MEMBER_NEWENTRY — someone joined our room. */
    data class MemberJoin(val curCount: Int, val name: String)

    fun parseMemberJoin(packet: ByteArray): MemberJoin? {
        /**
         * 28 is opcode 2 + current count 2 + name 24.
         */
        if (packet.size < 4 + NAME_LEN) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(2)
        val curCount = reader.readU16()
        val name = ChatPackets.sanitizeNick(reader.readFixedString(NAME_LEN, PacketBuffer.LATIN1))
        if (name.isEmpty()) return null
        return MemberJoin(curCount, name)
    }

    /** ZC.MEMBER_EXIT — someone left our room (kicked flag = was expelled). */
    data class MemberLeave(val curCount: Int, val name: String, val kicked: Boolean)

    fun parseMemberLeave(packet: ByteArray): MemberLeave? {
        /**
         * One byte beyond the join layout carries the expelled flag, and any nonzero value counts
         * as kicked.
         */
        if (packet.size < 4 + NAME_LEN + 1) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(2)
        val curCount = reader.readU16()
        val name = ChatPackets.sanitizeNick(reader.readFixedString(NAME_LEN, PacketBuffer.LATIN1))
        val kicked = reader.readU8()
        if (name.isEmpty()) return null
        return MemberLeave(curCount, name, kicked != 0)
    }

    data class RoleChange(val role: Int, val name: String)

    fun parseRoleChange(packet: ByteArray): RoleChange? {
        /**
         * 30 is opcode 2 + role 4 + name 24.
         */
        if (packet.size < 2 + 4 + NAME_LEN) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(2)
        val role = reader.readU32().toInt()
        val name = ChatPackets.sanitizeNick(reader.readFixedString(NAME_LEN, PacketBuffer.LATIN1))
        if (name.isEmpty()) return null
        return RoleChange(role, name)
    }

    /**
     * The title is encoded in CP949 and given a trailing NUL byte.
     */
    private fun encodeCString(s: String): ByteArray = s.toByteArray(RoReader.CP949) + byteArrayOf(0)
}
