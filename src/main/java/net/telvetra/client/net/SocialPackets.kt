/*
 * Turns trade, friend, party, guild, equipment-view and client-config actions into fixed-size
 * outgoing byte arrays, and turns incoming packets into small data classes. Each builder allocates
 * a buffer of the exact packet size, writes a u16 opcode, then writes the fields in order. Each
 * parser checks a minimum length, returning null (or an empty list) when the packet is short, then
 * skips the 2-byte opcode and reads fields in order. Some layouts vary: party builders branch on
 * ProtocolCodec.is20041215(), view-equip and config builders return null when a ProtocolCodec flag
 * is off, and the "2" parsers read longer variants with extra fields. The guild helpers try the
 * full GuildPackets parse first and, only if that fails, write the guild id into the shared
 * SocialSession.
 */
package net.telvetra.client.net

/** Builds and parses trade, friend, party and guild packets. */
object SocialPackets {

    // -- Trade --

    fun buildTradeReq(aid: Long): ByteArray {
        // Size 6 is the 2-byte opcode plus the 4-byte account id; this opcode is a literal rather
        // than one taken from ProtocolCodec.
        val buf = PacketBuffer.allocate(6)
        buf.writeU16(0x00E4)
        buf.writeU32(aid)
        return buf.asByteArray()
    }

    /** Trade request: the requester's name and, when sent, their base level. */
    data class TradeRequest(val name: String, val baseLevel: Int = 0)
    /** Legacy 26-byte request carrying only a 24-byte name. */
    fun parseTradeRequest(pkt: ByteArray): TradeRequest? {
        /**
         * 26 is the 2-byte header plus the 24-byte name, so a shorter packet yields null instead
         * of a partial read; baseLevel keeps its default of 0.
         */
        if (pkt.size < 26) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        return TradeRequest(buf.readFixedString(24))
    }

    /** Name, an ignored u32, then the base level as u16. */
    fun parseTradeRequest2(pkt: ByteArray): TradeRequest? {
        // 32 is 2 header + 24 name + 4 skipped + 2 level bytes.
        if (pkt.size < 32) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val name = buf.readFixedString(24)
        // The u32 is read only to move the cursor onto the level field.
        buf.readU32()
        return TradeRequest(name, buf.readU16())
    }

    fun buildTradeAck(result: Int): ByteArray {
        val buf = PacketBuffer.allocate(3)
        buf.writeU16(0x00E6)
        // Only the low 8 bits are sent, so a result of 257 goes out as 1.
        buf.writeU8(result and 0xFF)
        return buf.asByteArray()
    }

    data class TradeAck(val result: Int, val baseLevel: Int = 0)
    /** Reads the result byte after the header. */
    fun parseTradeAck(pkt: ByteArray): TradeAck? {
        /**
         * Only the result is read here; baseLevel stays at its default of 0.
         */
        if (pkt.size < 3) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        return TradeAck(buf.readU8())
    }

    fun parseTradeAck2(pkt: ByteArray): TradeAck? {
        // 9 is 2 header + 1 result + 4 skipped + 2 level bytes.
        if (pkt.size < 9) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val result = buf.readU8()
        buf.readU32()
        return TradeAck(result, buf.readU16())
    }

    // -- Friends --

    fun buildAddFriend(name: String): ByteArray {
        // 26 is the opcode from ProtocolCodec plus a fixed 24-byte name field.
        val buf = PacketBuffer.allocate(26)
        buf.writeU16(ProtocolCodec.czAddFriendsId)
        buf.writeFixedString(name, 24)
        return buf.asByteArray()
    }

    fun buildDeleteFriend(aid: Long, gid: Long): ByteArray {
        // 10 is the opcode plus two u32 values: account id, then character id.
        val buf = PacketBuffer.allocate(10)
        buf.writeU16(0x0203)
        buf.writeU32(aid)
        buf.writeU32(gid)
        return buf.asByteArray()
    }

    fun buildAckAddFriend(aid: Long, gid: Long, accept: Boolean): ByteArray {
        val buf = PacketBuffer.allocate(14)
        buf.writeU16(0x0208)
        buf.writeU32(aid)
        buf.writeU32(gid)
        // Accept is written as a signed 4-byte 1 or 0, making 2 + 4 + 4 + 4 = 14 bytes.
        buf.writeI32(if (accept) 1 else 0)
        return buf.asByteArray()
    }

    /**
     * Party invite. Packet format depends on the protocol date:
     *   - >= 2004-12-15: 6 bytes, body contains AID uint32.
     *   - older: 26 bytes, body contains a 24-byte target name.
     */
    fun buildPartyInvite(name: String, aid: Long = 0): ByteArray {
        // aid is used only in the first branch and name only in the second, so callers must supply
        // whichever one the active protocol branch reads; aid defaults to 0.
        return if (ProtocolCodec.is20041215()) {
            val buf = PacketBuffer.allocate(6)
            buf.writeU16(ProtocolCodec.czPartyInviteId)
            buf.writeU32(aid)
            buf.asByteArray()
        } else {
            val buf = PacketBuffer.allocate(26)
            buf.writeU16(ProtocolCodec.czPartyInviteId)
            buf.writeFixedString(name, 24)
            buf.asByteArray()
        }
    }

    /**
     * Party invite answer:
     *   - new (>= 2004-12-15): 10 bytes, group_id(u32) + answer(i32) with 0=reject, 1=accept.
     *   - old: 7 bytes, group_id(u32) + answer(u8).
     */
    fun buildPartyInviteAck(grid: Long, accept: Boolean): ByteArray {
        // Both branches share the ProtocolCodec opcode and group id; only the answer width differs
        // (4 bytes vs 1), giving 10 vs 7 bytes.
        return if (ProtocolCodec.is20041215()) {
            val buf = PacketBuffer.allocate(10)
            buf.writeU16(ProtocolCodec.czPartyInviteAckId)
            buf.writeU32(grid)
            buf.writeI32(if (accept) 1 else 0)
            buf.asByteArray()
        } else {
            val buf = PacketBuffer.allocate(7)
            buf.writeU16(ProtocolCodec.czPartyInviteAckId)
            buf.writeU32(grid)
            buf.writeU8(if (accept) 1 else 0)
            buf.asByteArray()
        }
    }

    // -- Guild --

    fun buildGuildInvite(targetAid: Long, myAid: Long, myGid: Long): ByteArray {
        // 14 is the opcode plus three u32 values in this order: target account, own account, own
        // character id.
        val buf = PacketBuffer.allocate(14)
        buf.writeU16(0x0168)
        buf.writeU32(targetAid)
        buf.writeU32(myAid)
        buf.writeU32(myGid)
        return buf.asByteArray()
    }

    fun buildGuildInviteAck(guildId: Long, accept: Boolean): ByteArray {
        val buf = PacketBuffer.allocate(10)
        buf.writeU16(0x016B)
        buf.writeU32(guildId)
        // The answer goes through writeU32 with a Long 1 or 0, unlike the party ack, which uses
        // writeI32.
        buf.writeU32(if (accept) 1L else 0L)
        return buf.asByteArray()
    }

    fun buildGuildAlliance(targetAid: Long, myAid: Long, myGid: Long): ByteArray {
        // Same 14-byte layout as buildGuildInvite; only the opcode differs.
        val buf = PacketBuffer.allocate(14)
        buf.writeU16(0x0170)
        buf.writeU32(targetAid)
        buf.writeU32(myAid)
        buf.writeU32(myGid)
        return buf.asByteArray()
    }

    fun buildGuildAntagonist(targetAid: Long): ByteArray {
        // 6 bytes: opcode plus the target account id.
        val buf = PacketBuffer.allocate(6)
        buf.writeU16(0x0180)
        buf.writeU32(targetAid)
        return buf.asByteArray()
    }

    fun buildViewEquip(aid: Long): ByteArray? {
        // Returns null instead of a packet when the codec flag is off, so callers must handle null
        // and not send anything.
        if (!ProtocolCodec.supportsViewEquip) return null
        return PacketBuffer.allocate(6).apply {
            writeU16(0x02D6)
            writeU32(aid)
        }.asByteArray()
    }

    fun buildConfig(type: Int, value: Int): ByteArray? {
        // Gated the same way on supportsClientConfig; the body is two signed ints, type then
        // value, for 10 bytes in total.
        if (!ProtocolCodec.supportsClientConfig) return null
        return PacketBuffer.allocate(10).apply {
            writeU16(0x02D8)
            writeI32(type)
            writeI32(value)
        }.asByteArray()
    }

    /**
     * A value for buildConfig's type argument.
     */
    const val CONFIG_SHOW_EQUIP = 0

    fun parsePartyInviteReq(pkt: ByteArray): PartyInviteReq? {
        // 30 is 2 + 4 group id + 24 name; here the id comes before the name, the reverse of the
        // invite-answer layouts.
        if (pkt.size < 30) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val grid = buf.readU32()
        val name = buf.readFixedString(24)
        return PartyInviteReq(grid, name)
    }

    data class PartyInviteReq(val grid: Long, val groupName: String)

    fun parsePartyInviteAnswer(pkt: ByteArray): PartyInviteAnswer? {
        /**
         * 27 is 2 + 24 name + 1 answer byte.
         */
        if (pkt.size < 27) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val name = buf.readFixedString(24)
        val answer = buf.readU8()
        return PartyInviteAnswer(name, answer)
    }

    fun parsePartyInviteAnswer2(pkt: ByteArray): PartyInviteAnswer? {
        // 30 is 2 + 24 name + 4 answer; converting the u32 with toInt turns values above
        // Int.MAX_VALUE negative.
        if (pkt.size < 30) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        return PartyInviteAnswer(buf.readFixedString(24), buf.readU32().toInt())
    }

    data class PartyInviteAnswer(val characterName: String, val answer: Int)

    fun parseGuildInvite(pkt: ByteArray): GuildInviteReq? {
        /**
         * Same 30-byte layout as parsePartyInviteReq: id first, then the 24-byte name.
         */
        if (pkt.size < 30) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val gid = buf.readU32()
        val gname = buf.readFixedString(24)
        return GuildInviteReq(gid, gname)
    }

    data class GuildInviteReq(val guildId: Long, val guildName: String)

    fun parseGuildInviteAck(pkt: ByteArray): GuildInviteAck? {
        /**
         * Only one answer byte follows the header.
         */
        if (pkt.size < 3) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        return GuildInviteAck(buf.readU8())
    }

    data class GuildInviteAck(val answer: Int)

    /** Reads the result byte after the header. */
    fun parseFriendResult(pkt: ByteArray): FriendResult? {
        /**
         * name keeps its default "" because this packet carries no name.
         */
        if (pkt.size < 3) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val result = buf.readU8()
        return FriendResult(result)
    }

    data class FriendResult(val result: Int, val name: String = "")

    /**
     * Friend list parsing. Entries are 32 bytes: AID(4), GID(4), name(24).
     * If none are found, falls back to 8-byte AID/GID entries without names.
     */
    fun parseFriendList(pkt: ByteArray): List<FriendEntry> {
        if (pkt.size < 4) return emptyList()
        /**
         * Reads bytes 2–3 as a little-endian u16 length; for example, bytes 0x24, 0x00 give 36.
         */
        val declaredSize = (pkt[2].toInt() and 0xFF) or ((pkt[3].toInt() and 0xFF) shl 8)
        /**
         * The declared size is used only when it lies between 4 and the real array length;
         * otherwise parsing runs to the end of the array, so an oversized length never indexes
         * past the buffer.
         */
        val end = if (declaredSize in 4..pkt.size) declaredSize else pkt.size
        val structured = mutableListOf<FriendEntry>()
        var pos = 4
        /**
         * Each pass consumes one 32-byte record, and a tail shorter than 32 bytes is ignored; for
         * example, end = 68 gives records at offsets 4 and 36.
         */
        while (pos + 32 <= end) {
            // Each byte is masked with 0xFF before shifting, so a negative byte does not
            // sign-extend into the little-endian id.
            val aid = (pkt[pos].toLong() and 0xFF) or
                ((pkt[pos + 1].toLong() and 0xFF) shl 8) or
                ((pkt[pos + 2].toLong() and 0xFF) shl 16) or
                ((pkt[pos + 3].toLong() and 0xFF) shl 24)
            val gid = (pkt[pos + 4].toLong() and 0xFF) or
                ((pkt[pos + 5].toLong() and 0xFF) shl 8) or
                ((pkt[pos + 6].toLong() and 0xFF) shl 16) or
                ((pkt[pos + 7].toLong() and 0xFF) shl 24)
            val nameBytes = pkt.copyOfRange(pos + 8, pos + 32)
            // If the decoded name is blank, the raw 24 bytes are reread as Latin-1 before
            // sanitizing.
            val nameCandidate = RoString.decode(nameBytes).trim()
            val displayName = ChatPackets.sanitizeNick(
                nameCandidate.ifBlank { String(nameBytes, PacketBuffer.LATIN1) }
            ).trim()
            // A record with both ids 0 and no name is dropped as padding; one with ids but no name
            // becomes "#" + gid, so gid 1500 shows as "#1500".
            if (aid != 0L || gid != 0L || displayName.isNotEmpty()) {
                structured.add(FriendEntry(aid, gid, displayName.ifEmpty { "#$gid" }))
            }
            pos += 32
        }
        /**
         * Any accepted 32-byte record wins; the 8-byte fallback runs only when none were accepted.
         */
        if (structured.isNotEmpty()) return structured

        val entries = mutableListOf<FriendEntry>()
        val payloadLen = end - 4
        /**
         * The fallback runs only when the payload is a multiple of 8 but not of 32: a 24-byte
         * payload gives three entries, while a 64-byte or empty payload returns an empty list.
         */
        if (payloadLen % 8 == 0 && payloadLen % 32 != 0) {
            pos = 4
            while (pos + 8 <= end) {
                val aid = (pkt[pos].toLong() and 0xFF) or
                    ((pkt[pos + 1].toLong() and 0xFF) shl 8) or
                    ((pkt[pos + 2].toLong() and 0xFF) shl 16) or
                    ((pkt[pos + 3].toLong() and 0xFF) shl 24)
                val gid = (pkt[pos + 4].toLong() and 0xFF) or
                    ((pkt[pos + 5].toLong() and 0xFF) shl 8) or
                    ((pkt[pos + 6].toLong() and 0xFF) shl 16) or
                    ((pkt[pos + 7].toLong() and 0xFF) shl 24)
                // Same rule as above for skipping all-zero ids; names here are always the "#gid"
                // placeholder.
                if (aid != 0L || gid != 0L) entries.add(FriendEntry(aid, gid, "#$gid"))
                pos += 8
            }
        }
        return entries
    }

    /**
     * Returns names in parse order, including "#gid" placeholders.
     */
    fun parseFriendListNames(pkt: ByteArray): List<String> =
        parseFriendList(pkt).map { it.name }

    data class FriendEntry(val aid: Long, val gid: Long, val name: String)

    /** Parses an add-friend request: AID(u32), GID(u32), name(24). Returns null if the name is empty. */
    fun parseReqAddFriends(pkt: ByteArray): FriendEntry? {
        /**
         * 34 is 2 + 4 aid + 4 gid + 24 name.
         */
        if (pkt.size < 34) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val aid = buf.readU32()
        val gid = buf.readU32()
        val name = ChatPackets.sanitizeNick(buf.readFixedString(24)).trim()
        /**
         * If the sanitized name is empty, the whole request is dropped even when the ids are
         * nonzero.
         */
        return if (name.isEmpty()) null else FriendEntry(aid, gid, name)
    }

    /** Parses the add-friend result: result(u16), AID(u32), GID(u32), name(24). */
    fun parseAddFriendsList(pkt: ByteArray): AddFriendAck? {
        // 36 is 2 + 2 result + 4 aid + 4 gid + 24 name.
        if (pkt.size < 36) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val result = buf.readU16()
        val aid = buf.readU32()
        val gid = buf.readU32()
        val name = ChatPackets.sanitizeNick(buf.readFixedString(24)).trim()
        // The ack is returned even when result is nonzero or the name is empty; the entry property
        // decides whether it is usable.
        return AddFriendAck(result, aid, gid, name)
    }

    data class AddFriendAck(
        val result: Int,
        val aid: Long = 0,
        val gid: Long = 0,
        val name: String = "",
    ) {
        /**
         * Recomputed on each access; an entry is produced only when result is 0 and the name is
         * non-empty.
         */
        val entry: FriendEntry?
            get() = if (result == 0 && name.isNotEmpty()) FriendEntry(aid, gid, name) else null
    }

    fun parseFriendsState(pkt: ByteArray): Pair<Long, Long>? {
        // Returns the two u32 values in packet order as the Pair's first and second.
        if (pkt.size < 10) return null
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        return Pair(buf.readU32(), buf.readU32())
    }

    // -- Guild info helpers --

    fun applyGuildBasic(pkt: ByteArray, social: SocialSession) {
        // On a successful detailed parse, applyBelong updates the session and the method returns
        // without running the fallback.
        GuildPackets.parseBelong(pkt)?.let {
            GuildPackets.applyBelong(it, social)
            return
        }
        // Fallback: read only the guild id.
        if (pkt.size < 6) return
        // The fallback needs 6 bytes; a shorter packet leaves the session unchanged.
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val guildId = buf.readU32()
        // An id of 0 clears the guild via clearGuild; any other id marks membership.
        if (guildId == 0L) {
            social.clearGuild()
        } else {
            social.hasGuild = true
            social.myGuildId = guildId
            // guildRight is raised to 1 only while it is still 0, so an existing rank is kept.
            if (social.guildRight == 0) social.guildRight = 1
        }
    }

    /**
     * Falls back to reading only the guild id when the detailed guild info can't be parsed.
     */
    fun applyGuildInfo2(pkt: ByteArray, social: SocialSession, myName: String) {
        // On success, applyInfo receives myName and the method returns before the fallback.
        GuildPackets.parseInfo(pkt)?.let { parsed ->
            GuildPackets.applyInfo(parsed, social, myName)
            return
        }
        if (pkt.size < 6) return
        val buf = PacketBuffer.wrap(pkt)
        buf.skip(2)
        val guildId = buf.readU32()
        // Unlike applyGuildBasic, an id of 0 here does not call clearGuild; it only sets hasGuild
        // to false and myGuildId to 0, leaving other guild fields as they were.
        social.hasGuild = guildId != 0L
        social.myGuildId = guildId
        // Gives the same default rank as applyGuildBasic, and only when a guild is present.
        if (social.hasGuild && social.guildRight == 0) social.guildRight = 1
    }

}
