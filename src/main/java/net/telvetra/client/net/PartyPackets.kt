/*
 * Turns party actions into outgoing byte arrays and turns incoming party packets into small data
 * classes. Each build function allocates an exact-size PacketBuffer, writes a CZ_ opcode and then
 * the fields. Each parse function first checks a minimum length and returns null if the packet is
 * shorter. It then skips the two leading bytes without checking them and reads the fields at fixed
 * offsets. The two apply functions take parsed results and update a SocialSession.
 */
package net.telvetra.client.net

import net.telvetra.client.world.RoReader

object PartyPackets {

    const val CZ_MAKE_GROUP = 0x00F9
    const val CZ_REQUEST_CHAT_PARTY = 0x0108
    const val CZ_MAKE_GROUP2 = 0x01E8
    const val CZ_REQ_LEAVE_GROUP = 0x0100
    const val CZ_REQ_EXPEL_GROUP_MEMBER = 0x0103
    const val CZ_GROUPINFO_CHANGE = 0x0102
    const val CZ_GROUPINFO_CHANGE_V2 = 0x07D7
    const val CZ_CHANGE_GROUP_MASTER = 0x07DA
    const val ZC_ACK_MAKE_GROUP = 0x00FA
    const val ZC_GROUP_LIST = 0x00FB
    const val ZC_ADD_MEMBER_TO_GROUP2 = 0x01E9
    const val ZC_DELETE_MEMBER_FROM_GROUP = 0x0105
    const val ZC_NOTIFY_CHAT_PARTY = 0x0109
    const val ZC_GROUPINFO_CHANGE = 0x0101
    const val ZC_REQ_GROUPINFO_CHANGE_V2 = 0x07D8
    const val ZC_NOTIFY_POSITION_TO_GROUPM = 0x0107
    const val ZC_CHANGE_GROUP_MASTER = 0x07FC

    const val MAX_PARTY = 12
    const val NAME_LEN = 24
    const val MAP_LEN = 16
    /**
     * One group-list entry is 4 (aid) + 24 (name) + 16 (map) + 1 (role) + 1 (state) = 46 bytes.
     */
    const val MEMBER_LIST_BYTES = 46
    /**
     * 2 (opcode) + 2 (length) + 24 (party name) = 28 bytes before the first member entry.
     */
    const val GROUP_LIST_HEADER = 28
    /**
     * 2 + 4 (aid) + 4 (role) + 2 (x) + 2 (y) + 1 (state) + 24 + 24 + 16 + 1 + 1 = 81 bytes, the
     * exact layout parseAddMember reads.
     */
    const val ADD_MEMBER_LEN = 81

    const val CREATE_OK = 0
    const val CREATE_NAME_EXISTS = 1
    const val CREATE_ALREADY = 2
    const val CREATE_MAP_LOCK = 3

    const val LEAVE_OK = 0
    const val LEAVE_EXPEL = 1
    const val LEAVE_MAP_LOCK = 2
    const val LEAVE_BREAK_LOCK = 3

    const val EXP_EACH = 0
    const val EXP_SHARE = 1
    const val EXP_DENIED = 2
    const val ITEM_EACH = 0
    const val ITEM_SHARE = 1

    /**
     * Parsers set leader and online only when the raw byte equals these values; any other value
     * gives false.
     */
    const val ROLE_LEADER = 0
    const val STATE_ONLINE = 0

    data class Member(
        val aid: Long,
        val name: String,
        val mapName: String,
        val leader: Boolean,
        val online: Boolean,
        val hp: Long = 0,
        val maxHp: Long = 0,
        val x: Int = 0,
        val y: Int = 0,
    ) {
        /**
         * Cuts at the first '.', then at the first NUL, then trims, so "field01.gat" becomes
         * "field01".
         */
        val displayMap: String
            get() = mapName.substringBefore('.').substringBefore('\u0000').trim()
    }

    data class GroupList(val partyName: String, val members: List<Member>)

    data class AddMember(
        val member: Member,
        val partyName: String,
        val itemPickup: Int,
        val itemShare: Int,
    )

    data class MemberLeave(val aid: Long, val name: String, val result: Int)

    data class Options(val exp: Int, val itemPickup: Int? = null, val itemShare: Int? = null)

    data class LeaderChange(val prevAid: Long, val newAid: Long)

    data class Position(val aid: Long, val x: Int, val y: Int) {
        /**
         * True when either coordinate is negative. parsePosition reads signed 16-bit values, so a
         * value such as -1 can reach here.
         */
        val remove: Boolean
            get() = x < 0 || y < 0
    }

    data class PartyChat(val aid: Long, val msg: String)

    fun buildMakeGroup(name: String): ByteArray {
        /**
         * 2-byte opcode plus a 24-byte name field, 26 bytes in all; the name is trimmed before the
         * fixed-length write.
         */
        val buf = PacketBuffer.allocate(NAME_LEN + 2)
        buf.writeU16(CZ_MAKE_GROUP)
        buf.writeFixedString(name.trim(), NAME_LEN)
        return buf.asByteArray()
    }

    fun buildMakeGroup2(name: String, itemPickup: Int, itemShare: Int): ByteArray {
        // Each option is masked to its low byte, so 257 is sent as 1.
        val buf = PacketBuffer.allocate(NAME_LEN + 4)
        buf.writeU16(CZ_MAKE_GROUP2)
        buf.writeFixedString(name.trim(), NAME_LEN)
        buf.writeU8(itemPickup and 0xFF)
        buf.writeU8(itemShare and 0xFF)
        return buf.asByteArray()
    }

    fun buildLeave(): ByteArray {
        val buf = PacketBuffer.allocate(2)
        buf.writeU16(CZ_REQ_LEAVE_GROUP)
        return buf.asByteArray()
    }

    fun buildExpel(aid: Long, name: String): ByteArray {
        // 2 + 4 + 24 = 30 bytes. The name goes through the same sanitizeNick that parsed member
        // names go through.
        val buf = PacketBuffer.allocate(6 + NAME_LEN)
        buf.writeU16(CZ_REQ_EXPEL_GROUP_MEMBER)
        buf.writeU32(aid)
        buf.writeFixedString(ChatPackets.sanitizeNick(name), NAME_LEN)
        return buf.asByteArray()
    }

    fun buildOptionsExp(exp: Int): ByteArray {
        val buf = PacketBuffer.allocate(6)
        buf.writeU16(CZ_GROUPINFO_CHANGE)
        buf.writeI32(exp)
        return buf.asByteArray()
    }

    fun buildOptions(exp: Int, itemPickup: Int, itemShare: Int): ByteArray {
        val buf = PacketBuffer.allocate(8)
        buf.writeU16(CZ_GROUPINFO_CHANGE_V2)
        buf.writeI32(exp)
        buf.writeU8(itemPickup and 0xFF)
        buf.writeU8(itemShare and 0xFF)
        return buf.asByteArray()
    }

    fun buildChangeLeader(aid: Long): ByteArray {
        val buf = PacketBuffer.allocate(6)
        buf.writeU16(CZ_CHANGE_GROUP_MASTER)
        buf.writeU32(aid)
        return buf.asByteArray()
    }

    fun buildPartyChat(charName: String, text: String): ByteArray {
        // The length counts the 4 header bytes plus the encoded body. For example, a 10-byte body
        // gives 14, which is used both as the buffer size and as the U16 length field.
        val body = "$charName : $text"
        val bodyBytes = encodeChatBody(body)
        val len = 4 + bodyBytes.size
        val buf = PacketBuffer.allocate(len)
        buf.writeU16(CZ_REQUEST_CHAT_PARTY)
        buf.writeU16(len)
        buf.writeBytes(bodyBytes)
        return buf.array()
    }

    fun parseCreateAck(packet: ByteArray): Int? {
        // Needs the 2-byte opcode plus one result byte.
        if (packet.size < 3) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        return buf.readU8()
    }

    fun parseGroupList(packet: ByteArray): GroupList? {
        if (packet.size < GROUP_LIST_HEADER) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val packetLength = buf.readU16()
        // The declared length must cover the header and fit inside the array. Bytes past
        // packetLength are ignored.
        if (packetLength < GROUP_LIST_HEADER || packet.size < packetLength) return null
        val partyName = buf.readFixedString(NAME_LEN)
        val members = mutableListOf<Member>()
        // Reads only whole 46-byte entries, so with packetLength 120 (28 + 2 × 46) it reads two. A
        // trailing partial entry is dropped, and entries whose aid is 0 are skipped.
        while (buf.position + MEMBER_LIST_BYTES <= packetLength) {
            val aid = buf.readU32()
            val name = ChatPackets.sanitizeNick(buf.readFixedString(NAME_LEN))
            val mapName = buf.readFixedString(MAP_LEN).trim()
            val role = buf.readU8()
            val state = buf.readU8()
            if (aid != 0L) {
                members += Member(
                    aid = aid,
                    name = name,
                    mapName = mapName,
                    leader = role == ROLE_LEADER,
                    online = state == STATE_ONLINE,
                )
            }
        }
        return GroupList(partyName, members)
    }

    fun parseAddMember(packet: ByteArray): AddMember? {
        if (packet.size < ADD_MEMBER_LEN) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val aid = buf.readU32()
        // Role is read as four bytes, so the member is leader only if the whole 32-bit value is 0.
        val role = buf.readU32().toInt()
        val x = buf.readI16()
        val y = buf.readI16()
        val state = buf.readU8()
        val partyName = buf.readFixedString(NAME_LEN)
        val name = ChatPackets.sanitizeNick(buf.readFixedString(NAME_LEN))
        val mapName = buf.readFixedString(MAP_LEN).trim()
        val itemPickup = buf.readU8()
        val itemShare = buf.readU8()
        // The aid is checked after every field has been read. A packet of full length with aid 0
        // still yields null.
        if (aid == 0L) return null
        return AddMember(
            member = Member(
                aid = aid,
                name = name,
                mapName = mapName,
                leader = role == ROLE_LEADER,
                online = state == STATE_ONLINE,
                x = x,
                y = y,
            ),
            partyName = partyName,
            itemPickup = itemPickup,
            itemShare = itemShare,
        )
    }

    fun parseMemberLeave(packet: ByteArray): MemberLeave? {
        // 2 (opcode) + 4 (aid) + 24 (name) + 1 (result) = 31 bytes.
        if (packet.size < 7 + NAME_LEN) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val aid = buf.readU32()
        val name = ChatPackets.sanitizeNick(buf.readFixedString(NAME_LEN))
        val result = buf.readU8()
        return MemberLeave(aid, name, result)
    }

    fun parseOptionsExp(packet: ByteArray): Options? {
        if (packet.size < 6) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        // Only exp is set; item fields stay null, which is how callers can tell this reply from
        // the V2 one.
        return Options(exp = buf.readI32())
    }

    fun parseOptionsV2(packet: ByteArray): Options? {
        if (packet.size < 8) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val exp = buf.readI32()
        val itemPickup = buf.readU8()
        val itemShare = buf.readU8()
        // The V2 layout is 2 + 4 + 1 + 1 = 8 bytes, matching the length check.
        return Options(exp = exp, itemPickup = itemPickup, itemShare = itemShare)
    }

    fun parseLeaderChange(packet: ByteArray): LeaderChange? {
        if (packet.size < 10) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        // prevAid is read before newAid, in packet order, from 2 + 4 + 4 = 10 bytes.
        return LeaderChange(prevAid = buf.readU32(), newAid = buf.readU32())
    }

    fun parsePosition(packet: ByteArray): Position? {
        if (packet.size < 10) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val aid = buf.readU32()
        val x = buf.readI16()
        val y = buf.readI16()
        return Position(aid, x, y)
    }

    fun parsePartyChat(packet: ByteArray): PartyChat? {
        if (packet.size < 8) return null
        val buf = PacketBuffer.wrap(packet)
        // Skips the opcode and the 2-byte length field. The length is not used; the message runs
        // to the end of the array.
        buf.skip(4)
        val aid = buf.readU32()
        val msg = readRemainingCString(buf)
        // A message that is empty or only whitespace, including one with a NUL right after the
        // aid, gives null. Otherwise stripEmotion is applied to the text.
        if (msg.isBlank()) return null
        return PartyChat(aid, ChatPackets.stripEmotion(msg))
    }

    fun applyGroupList(list: GroupList, social: SocialSession, myAid: Long) {
        // Passes myAid through so SocialSession can place the local character within the list.
        social.setParty(list.partyName, list.members, myAid)
    }

    fun applyMemberLeave(leave: MemberLeave, social: SocialSession, myAid: Long): Boolean {
        // Our own aid leaving clears the whole party and returns true. Any other aid removes only
        // that member and returns false.
        return if (leave.aid == myAid) {
            social.clearParty()
            true
        } else {
            social.removeMember(leave.aid)
            false
        }
    }

    private fun encodeChatBody(text: String): ByteArray {
        val bytes = text.toByteArray(RoReader.CP949)
        // When ProtocolCodec.chatBodyNullTerminated is set, a trailing zero byte is appended. That
        // byte is then counted in buildPartyChat's length.
        return if (ProtocolCodec.chatBodyNullTerminated) bytes + 0.toByte() else bytes
    }

    private fun readRemainingCString(buf: PacketBuffer): String {
        // Returns an empty string once the cursor is at or past the end.
        if (buf.remaining <= 0) return ""
        val bytes = buf.readBytes(buf.remaining)
        val nul = bytes.indexOf(0)
        // The text is cut at the first NUL; with no NUL, the whole remainder is decoded as CP949.
        val len = if (nul < 0) bytes.size else nul
        return String(bytes, 0, len, RoReader.CP949)
    }
}
