/*
 * Builds guild request packets with PacketBuffer and parses guild packets into immutable data
 * classes. Parsers return null or an empty collection when the array is too short. Variable-length
 * packets carry a 16-bit length after the 2-byte id, and each parser checks that length against
 * the array size before reading any entries. applyBelong and applyInfo then copy parsed results
 * into a shared SocialSession. The layout sizes those parsers rely on are declared near the end of
 * the object.
 */
package net.telvetra.client.net

import net.telvetra.client.world.RoReader

/**
 * Guild packet builders, parsers and the types they produce.
 */
object GuildPackets {
    const val MENU_INFO = 0x00
    const val MENU_MEMBERS = 0x01
    const val MENU_POSITIONS = 0x02
    const val MENU_SKILLS = 0x03
    const val MENU_EXPEL = 0x04
    /**
     * A position id of 0 marks the guild master; Member.master compares against this value.
     */
    const val POSITION_MASTER = 0

    const val CZ_REQ_GUILD_MENUINTERFACE = 0x014D
    const val CZ_REQ_GUILD_MENU = 0x014F
    const val CZ_REQ_JOIN_GUILD2 = 0x0916
    const val CZ_REQ_LEAVE_GUILD = 0x0159
    const val CZ_REQ_BAN_GUILD = 0x015B
    const val CZ_REQ_MAKE_GUILD = 0x0165
    const val CZ_REQ_DISORGANIZE_GUILD = 0x015D
    const val CZ_REQ_GUILD_EMBLEM_IMG = 0x0151
    const val CZ_REGISTER_GUILD_EMBLEM_IMG = 0x0153
    const val CZ_GUILD_NOTICE = 0x016E
    const val CZ_GUILD_CHAT = 0x017E
    const val CZ_REQ_CHANGE_MEMBERPOS = 0x0155
    const val CZ_REG_CHANGE_GUILD_POSITIONINFO = 0x0161

    const val ZC_GUILD_INFO2 = 0x01B6
    const val ZC_ACK_GUILD_MENUINTERFACE = 0x014E
    const val ZC_ACK_REQ_CHANGE_MEMBERS = 0x0156
    const val ZC_GUILD_EMBLEM_IMG = 0x0152
    const val ZC_MEMBERMGR_INFO = 0x0154
    const val ZC_POSITION_INFO = 0x0160
    const val ZC_BAN_LIST = 0x0163
    const val ZC_BAN_LIST2 = 0x0164
    const val ZC_GUILD_SKILLINFO = 0x0162
    const val ZC_GUILD_NOTICE = 0x016F
    const val ZC_RESULT_MAKE_GUILD = 0x0167
    const val ZC_GUILD_CHAT = 0x017F
    const val ZC_UPDATE_GDID = 0x016C

    const val ZC_POSITION_ID_NAME_INFO = 0x0166
    const val ZC_NOTIFY_POSITION_TO_GUILDM = 0x01EB
    const val ZC_UPDATE_CHARSTAT2 = 0x01F2

    const val ZC_ACK_CHANGE_GUILD_POSITIONINFO = 0x0174
    const val ZC_ACK_DISORGANIZE_GUILD = 0x015E
    const val ZC_ACK_GUILD_MEMBER_INFO = 0x0176

    const val ZC_ACK_BAN_GUILD = 0x015C
    const val ZC_ACK_BAN_GUILD_SSO = 0x0839
    const val ZC_ACK_LEAVE_GUILD = 0x015A

    const val CREATE_OK = 0
    const val CREATE_ALREADY = 1
    const val CREATE_NAME_EXISTS = 2
    const val CREATE_NEED_ITEM = 3
    const val CREATE_MAP_LOCK = 4

    const val DISBAND_OK = 0
    const val DISBAND_INVALID = 1
    const val DISBAND_HAS_MEMBERS = 2

    const val ITEM_EMPERIUM = 714

    fun buildMenuInterface(): ByteArray =
        PacketBuffer.allocate(2)
            .writeU16(CZ_REQ_GUILD_MENUINTERFACE)
            .asByteArray()

    /**
     * 6 bytes: the 2-byte id followed by the menu type as a 32-bit value.
     */
    fun buildRequestMenu(type: Int): ByteArray =
        PacketBuffer.allocate(6)
            .writeU16(CZ_REQ_GUILD_MENU)
            .writeI32(type)
            .asByteArray()

    /**
     * 30 bytes = id(2) + charId(4) + 24-byte name field; the name is trimmed before it is written.
     */
    fun buildCreate(charId: Long, name: String): ByteArray =
        PacketBuffer.allocate(30)
            .writeU16(CZ_REQ_MAKE_GUILD)
            .writeU32(charId)
            .writeFixedString(name.trim(), 24)
            .asByteArray()

    /**
     * 26 bytes = id(2) + 24-byte name; the name passes through ChatPackets.sanitizeNick rather
     * than a plain trim.
     */
    fun buildInviteByName(name: String): ByteArray {
        return PacketBuffer.allocate(26)
            .writeU16(CZ_REQ_JOIN_GUILD2)
            .writeFixedString(ChatPackets.sanitizeNick(name), 24)
            .asByteArray()
    }

    /**
     * 54 bytes = id(2) + three 32-bit ids (12) + REASON_LEN(40); buildBan uses the same layout
     * with a different packet id.
     */
    fun buildLeave(guildId: Long, aid: Long, gid: Long, reason: String): ByteArray =
        PacketBuffer.allocate(54)
            .writeU16(CZ_REQ_LEAVE_GUILD)
            .writeU32(guildId)
            .writeU32(aid)
            .writeU32(gid)
            .writeFixedString(reason.trim(), REASON_LEN)
            .asByteArray()

    fun buildBan(guildId: Long, aid: Long, gid: Long, reason: String): ByteArray =
        PacketBuffer.allocate(54)
            .writeU16(CZ_REQ_BAN_GUILD)
            .writeU32(guildId)
            .writeU32(aid)
            .writeU32(gid)
            .writeFixedString(reason.trim(), REASON_LEN)
            .asByteArray()

    /**
     * 42 bytes = id(2) + 40-byte guild name field.
     */
    fun buildDisband(guildName: String): ByteArray {
        return PacketBuffer.allocate(42)
            .writeU16(CZ_REQ_DISORGANIZE_GUILD)
            .writeFixedString(guildName.trim(), 40)
            .asByteArray()
    }

    /**
     * Layout: packet id(2) + packet_len(2) + N × position entry(40), at most [MAX_POSITIONS] entries.
     */
    fun buildChangePositions(ranks: List<Rank>): ByteArray {
        // Ranks past MAX_POSITIONS are dropped without notice; e.g. 25 ranks send 20 entries, so
        // len = 4 + 20 × 40 = 804.
        val count = ranks.size.coerceAtMost(MAX_POSITIONS)
        val len = 4 + count * RANK_CHANGE_BYTES
        val buf = PacketBuffer.allocate(len)
            .writeU16(CZ_REG_CHANGE_GUILD_POSITIONINFO)
            .writeU16(len)
        for (i in 0 until count) {
            val r = ranks[i]
            buf.writeI32(r.positionId)
                .writeI32(r.mode)
                .writeI32(r.ranking)
                .writeI32(r.payRate.coerceIn(0, TAX_MAX))
                .writeFixedString(r.name.trim(), NAME_LEN)
        }
        return buf.asByteArray()
    }

    /**
     * 16 bytes = id(2) + length(2) + aid(4) + gid(4) + position(4); the length field is always the
     * constant 16.
     */
    fun buildChangeMemberPosition(aid: Long, gid: Long, positionId: Int): ByteArray =
        PacketBuffer.allocate(16)
            .writeU16(CZ_REQ_CHANGE_MEMBERPOS)
            .writeU16(16)
            .writeU32(aid)
            .writeU32(gid)
            .writeI32(positionId)
            .asByteArray()

    /**
     * The length field counts the 4 header bytes plus the emblem data; e.g. a 300-byte compressed
     * bitmap gives 304.
     */
    fun buildChangeEmblem(compressedBmp: ByteArray): ByteArray =
        PacketBuffer.allocate(4 + compressedBmp.size)
            .writeU16(CZ_REGISTER_GUILD_EMBLEM_IMG)
            .writeU16(4 + compressedBmp.size)
            .writeBytes(compressedBmp)
            .asByteArray()

    /**
     * 186 bytes = id(2) + guildId(4) + 60-byte subject + 120-byte body, and both texts are
     * trimmed.
     */
    fun buildNotice(guildId: Long, subject: String, body: String): ByteArray =
        PacketBuffer.allocate(186)
            .writeU16(CZ_GUILD_NOTICE)
            .writeU32(guildId)
            .writeFixedString(subject.trim(), NOTICE_SUBJECT_LEN)
            .writeFixedString(body.trim(), NOTICE_BODY_LEN)
            .asByteArray()

    fun buildGuildChat(charName: String, text: String): ByteArray {
        // The sender name is prefixed to the text; e.g. "Ann" and "hi" encode "Ann : hi" as 8
        // bytes, so len is 12, or 13 when a terminating zero is appended.
        val body = encodeChatBody("$charName : $text")
        val len = 4 + body.size
        return PacketBuffer.allocate(len)
            .writeU16(CZ_GUILD_CHAT)
            .writeU16(len)
            .writeBytes(body)
            .array()
    }

    /**
     * Returns the unsigned byte that follows the 2-byte id, or null when there are fewer than 3
     * bytes.
     */
    fun parseCreateAck(packet: ByteArray): Int? =
        when {
            packet.size >= 3 ->
                PacketBuffer.wrap(packet).skip(2).readU8()
            else -> null
        }

    /**
     * Layout: id(2), guild id(4), emblem version(4), rights(4), master flag(1), an ignored 32-bit
     * field, and a 24-byte name, 43 bytes in total.
     */
    fun parseBelong(packet: ByteArray): Belong? {
        if (packet.size < 43) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val gid = buf.readU32()
        val emblem = buf.readI32()
        val right = buf.readI32()
        // Any nonzero flag byte counts as master.
        val master = buf.readU8() != 0
        // This value is read only to advance past it, so the name begins at offset 19.
        buf.readU32()
        val name = buf.readFixedString(24)
        return Belong(gid, emblem, right, master, name)
    }

    fun parseInfo(packet: ByteArray): Info? {
        // After the id come eleven 4-byte numeric fields in a fixed order, then the 24-byte guild
        // name, the 24-byte master name and the 16-byte land name.
        if (packet.size < 114) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val gid = buf.readU32()
        val level = buf.readI32()
        val userNum = buf.readI32()
        val maxUser = buf.readI32()
        val avg = buf.readI32()
        val exp = buf.readU32()
        val maxExp = buf.readU32()
        val point = buf.readI32()
        val honor = buf.readI32()
        val virtue = buf.readI32()
        val emblem = buf.readI32()
        val name = buf.readFixedString(24)
        val master = buf.readFixedString(24)
        val land = buf.readFixedString(16)
        return Info(
            gid, level, userNum, maxUser, avg, exp, maxExp,
            point, honor, virtue, emblem,
            name, master, land,
        )
    }

    fun parseMembers(packet: ByteArray): List<Member>? {
        if (packet.size < 4) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val packetLen = buf.readU16()
        // The declared length must cover at least the header and fit inside the array; any bytes
        // past it are ignored.
        if (packetLen < 4 || packet.size < packetLen) return null
        val out = ArrayList<Member>()
        var offset = 4
        // Only whole 104-byte records are read; e.g. packetLen 320 yields 3 records (4 + 312), and
        // the last 4 bytes are skipped. Records that readMember rejects still advance the offset.
        while (offset + MEMBER_BYTES <= packetLen) {
            val m = readMember(packet, offset)
            if (m != null) out.add(m)
            offset += MEMBER_BYTES
        }
        return out
    }

    fun parseMemberInfo(packet: ByteArray): Member? {
        // A single member record starts right after the 2-byte id; this packet has no length
        // field.
        if (packet.size < 2 + MEMBER_BYTES) return null
        return readMember(packet, 2)
    }

    fun parseSkillInfo(packet: ByteArray): SkillInfo? {
        if (packet.size < 6) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val packetLen = buf.readU16()
        if (packetLen < 6 || packet.size < packetLen) return null
        val skillPoints = buf.readU16()
        val skills = ArrayList<Skill>()
        // Entries are 37 bytes (SKILL_BYTES); an entry with skill id 0 is consumed but not added.
        while (buf.remaining >= SKILL_BYTES) {
            val skillId = buf.readU16()
            val type = buf.readI32()
            val level = buf.readI16()
            val sp = buf.readI16()
            val range = buf.readI16()
            val name = buf.readFixedString(24)
            val canUp = buf.readU8() != 0
            if (skillId != 0) {
                skills.add(Skill(skillId, type, level, sp, range, name, canUp))
            }
        }
        return SkillInfo(skillPoints, skills)
    }

    fun parseNotice(packet: ByteArray): Notice? {
        // Needs 182 bytes: the id, a 60-byte subject and a 120-byte body, both trimmed.
        if (packet.size < 2 + NOTICE_SUBJECT_LEN + NOTICE_BODY_LEN) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val subject = buf.readFixedString(NOTICE_SUBJECT_LEN).trim()
        val body = buf.readFixedString(NOTICE_BODY_LEN).trim()
        return Notice(subject, body)
    }

    fun parseNameReason(packet: ByteArray): NameReason? {
        // Needs 66 bytes; the name is sanitized as a nickname, while the reason is only trimmed.
        if (packet.size < 2 + NAME_LEN + REASON_LEN) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val name = ChatPackets.sanitizeNick(buf.readFixedString(NAME_LEN))
        val reason = buf.readFixedString(REASON_LEN).trim()
        return NameReason(name, reason)
    }

    fun parseDisbandResult(packet: ByteArray): Int? {
        if (packet.size < 6) return null
        // The result is the 32-bit value after the id; the DISBAND_* constants name the known
        // codes.
        return PacketBuffer.wrap(packet).skip(2).readI32()
    }

    fun parsePositionChange(packet: ByteArray): List<Rank> {
        if (packet.size < 4) return emptyList()
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val packetLen = buf.readU16()
        if (packetLen < 4 || packet.size < packetLen) return emptyList()
        val out = ArrayList<Rank>()
        // Each 40-byte entry mirrors what buildChangePositions writes, but pay rates read here are
        // not clamped.
        while (buf.remaining >= RANK_CHANGE_BYTES) {
            val positionId = buf.readI32()
            val mode = buf.readI32()
            val ranking = buf.readI32()
            val payRate = buf.readI32()
            val name = buf.readFixedString(NAME_LEN).trim()
            out.add(Rank(positionId, name, mode, ranking, payRate))
        }
        return out
    }

    fun parsePositionInfo(packet: ByteArray): List<Rank> {
        if (packet.size < 4) return emptyList()
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val packetLen = buf.readU16()
        if (packetLen < 4 || packet.size < packetLen) return emptyList()
        val out = ArrayList<Rank>()
        // 16-byte entries carry no name, so every Rank built here keeps the default empty name.
        while (buf.remaining >= RANK_INFO_BYTES) {
            out.add(
                Rank(
                    positionId = buf.readI32(),
                    mode = buf.readI32(),
                    ranking = buf.readI32(),
                    payRate = buf.readI32(),
                ),
            )
        }
        return out
    }

    fun parseMemberPositions(packet: ByteArray): List<MemberPos> {
        if (packet.size < 4) return emptyList()
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val packetLen = buf.readU16()
        if (packetLen < 4 || packet.size < packetLen) return emptyList()
        val out = ArrayList<MemberPos>()
        // Each 12-byte entry holds account id, character id and position id, in that order.
        while (buf.remaining >= MEMBER_POS_BYTES) {
            out.add(MemberPos(buf.readU32(), buf.readU32(), buf.readI32()))
        }
        return out
    }

    fun parseBanList(packet: ByteArray): List<Expulsion> {
        if (packet.size < 4) return emptyList()
        val packetLen = PacketBuffer.wrap(packet).skip(2).readU16()
        if (packetLen < 4 || packet.size < packetLen) return emptyList()
        // Example: a body of 176 bytes divides by 88, giving two 88-byte entries; a body of 128
        // leaves 40 over 88, so 64-byte entries are used, also two.
        val bodyLen = packetLen - 4
        if (bodyLen == 0) return emptyList()
        // Entries are 64 bytes, or 88 when they also carry an account name. A multiple of eight
        // 88-byte entries also divides by 64, so 88 is tried first.
        val entrySize = if (bodyLen % EXPEL_BYTES_ACC == 0) EXPEL_BYTES_ACC else EXPEL_BYTES
        val buf = PacketBuffer.wrap(packet)
        buf.skip(4)
        val out = ArrayList<Expulsion>()
        // A trailing partial entry is ignored, and entries whose trimmed name is empty are read
        // but dropped.
        while (buf.position + entrySize <= packetLen) {
            val name = buf.readFixedString(NAME_LEN).trim()
            val account: String
            val reason: String
            if (entrySize == EXPEL_BYTES_ACC) {
                account = buf.readFixedString(NAME_LEN).trim()
                reason = buf.readFixedString(REASON_LEN).trim()
            } else {
                account = ""
                reason = buf.readFixedString(REASON_LEN).trim()
            }
            if (name.isNotEmpty()) {
                out.add(Expulsion(name, reason, account))
            }
        }
        return out
    }

    fun parsePositionNames(packet: ByteArray): Map<Int, String> {
        if (packet.size < 4) return emptyMap()
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val packetLen = buf.readU16()
        if (packetLen < 4 || packet.size < packetLen) return emptyMap()
        val out = HashMap<Int, String>()
        // Each entry is a 32-bit position id plus a 24-byte name; a repeated id overwrites the
        // earlier name.
        while (buf.position + 4 + NAME_LEN <= packetLen) {
            val pid = buf.readI32()
            val name = buf.readFixedString(NAME_LEN).trim()
            out[pid] = name
        }
        return out
    }

    fun parseOnlineStatus(packet: ByteArray): OnlineStatus? {
        // 14 bytes = id(2) + aid(4) + gid(4) + state(4); any nonzero state counts as online.
        if (packet.size < 14) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        val aid = buf.readU32()
        val gid = buf.readU32()
        val online = buf.readI32() != 0
        return OnlineStatus(aid, gid, online)
    }

    /**
     * Coordinates are read as signed 16-bit values, so a negative x or y makes Position.remove
     * true.
     */
    fun parseGuildPosition(packet: ByteArray): Position? {
        if (packet.size < 10) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        return Position(
            aid = buf.readU32(),
            x = buf.readI16(),
            y = buf.readI16(),
        )
    }

    /**
     * Skips the id and the length field without checking the length, then reads text up to the
     * first zero byte. The result is null if nothing but blanks remain after stripping emotions.
     */
    fun parseGuildChat(packet: ByteArray): String? {
        if (packet.size < 4) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(4)
        val raw = readRemainingCString(buf)
        return ChatPackets.stripEmotion(raw).takeIf { it.isNotBlank() }
    }

    fun applyBelong(belong: Belong, social: SocialSession) {
        // A guild id of 0 clears the session guild state and applies none of the other fields.
        if (belong.guildId == 0L) {
            social.clearGuild()
            return
        }
        social.hasGuild = true
        social.myGuildId = belong.guildId
        social.guildRight = belong.rights
        social.isGuildMaster = belong.isMaster
        social.guildEmblemVer = belong.emblemVer
        // A blank name leaves the previously stored guild name in place.
        if (belong.guildName.isNotBlank()) social.guildName = belong.guildName
    }

    fun applyInfo(info: Info, social: SocialSession, myName: String) {
        // Unlike applyBelong, a zero guild id only sets hasGuild to false, and every field is
        // overwritten, including a blank name.
        social.hasGuild = info.guildId != 0L
        social.myGuildId = info.guildId
        social.guildName = info.guildName
        social.guildMasterName = info.masterName
        social.guildLevel = info.level
        social.guildUserNum = info.userNum
        social.guildMaxUserNum = info.maxUserNum
        social.guildAvgLevel = info.avgLevel
        social.guildExp = info.exp
        social.guildMaxExp = info.maxExp
        social.guildPoint = info.point
        social.guildHonor = info.honor
        social.guildVirtue = info.virtue
        social.guildLand = info.manageLand
        social.guildEmblemVer = info.emblemVer
        // Master status comes from a case-insensitive name match, and the invite bit is ORed in;
        // e.g. rights 0x10 become 0x11.
        if (myName.isNotBlank() && info.masterName.equals(myName, ignoreCase = true)) {
            social.isGuildMaster = true
            social.guildRight = social.guildRight or RIGHT_INVITE
        }
        // A guild member whose rights are still 0 is given invite rights only.
        if (social.hasGuild && social.guildRight == 0) {
            social.guildRight = RIGHT_INVITE
        }
    }

    /**
     * True for skill ids 10000 through 10029 inclusive.
     */
    fun isGuildSkillId(skillId: Int): Boolean =
        skillId in GD_SKILL_BASE until GD_SKILL_MAX

    /**
     * Record layout: aid(4), gid(4), three ignored 16-bit fields, job(2), level(2),
     * contribution(4), state(4), position(4), 50 skipped bytes, then the 24-byte name, 104 bytes
     * in total.
     */
    private fun readMember(packet: ByteArray, offset: Int): Member? {
        val buf = PacketBuffer.wrap(packet, offset, MEMBER_BYTES)
        val aid = buf.readU32()
        val gid = buf.readU32()
        buf.readU16()
        buf.readU16()
        buf.readU16()
        val job = buf.readU16()
        val level = buf.readU16()
        val contrib = buf.readU32()
        // Only a state of exactly STATE_ONLINE counts as online here, while parseOnlineStatus
        // accepts any nonzero value.
        val online = buf.readI32() == STATE_ONLINE
        val positionId = buf.readI32()
        buf.skip(50)
        val name = ChatPackets.sanitizeNick(buf.readFixedString(24))
        // A record is rejected only when both the account id is 0 and the sanitized name is empty.
        if (aid == 0L && name.isEmpty()) return null
        return Member(
            aid = aid,
            gid = gid,
            name = name,
            job = job,
            level = level,
            positionId = positionId,
            online = online,
            contrib = contrib,
        )
    }

    /**
     * Text is encoded in CP949, and a single zero byte is appended only when
     * ProtocolCodec.chatBodyNullTerminated is set.
     */
    private fun encodeChatBody(text: String): ByteArray {
        val raw = text.toByteArray(RoReader.CP949)
        return if (ProtocolCodec.chatBodyNullTerminated) {
            raw + 0.toByte()
        } else {
            raw
        }
    }

    /**
     * Consumes every remaining byte; without a zero byte, the whole tail becomes the string.
     */
    private fun readRemainingCString(buf: PacketBuffer): String {
        if (buf.remaining <= 0) return ""
        val tail = buf.readBytes(buf.remaining)
        val zero = tail.indexOf(0)
        val len = if (zero < 0) tail.size else zero
        return String(tail, 0, len, RoReader.CP949)
    }

    const val NAME_LEN = 24
    const val MEMBER_POS_BYTES = 4 + 4 + 4
    const val RANK_CHANGE_BYTES = 4 + 4 + 4 + 4 + NAME_LEN
    const val RANK_INFO_BYTES = 4 * 4
    const val RANK_NAME_BYTES = 4 + NAME_LEN
    const val EXPEL_BYTES = NAME_LEN + 40
    const val EXPEL_BYTES_ACC = NAME_LEN * 2 + 40
    const val REASON_LEN = 40
    const val NOTICE_SUBJECT_LEN = 60
    const val NOTICE_BODY_LEN = 120
    const val STATE_ONLINE = 1
    /**
     * 37 bytes: id(2) + type(4) + three 16-bit fields + 24-byte name + 1 flag byte.
     */
    const val SKILL_BYTES = 2 + 4 + 2 * 3 + 24 + 1
    const val GD_SKILL_BASE = 10000
    const val GD_SKILL_MAX = 10000 + 30
    const val MAX_POSITIONS = 20
    const val TAX_MAX = 50
    const val RIGHT_INVITE = 0x0001
    const val RIGHT_EXPEL = 0x10
    const val MEMBER_BYTES = 104

    data class Belong(
        val guildId: Long,
        val emblemVer: Int,
        val rights: Int,
        val isMaster: Boolean,
        val guildName: String,
    )

    data class Info(
        val guildId: Long,
        val level: Int,
        val userNum: Int,
        val maxUserNum: Int,
        val avgLevel: Int,
        val exp: Long,
        val maxExp: Long,
        val point: Int,
        val honor: Int,
        val virtue: Int,
        val emblemVer: Int,
        val guildName: String,
        val masterName: String,
        val manageLand: String,
    )

    /**
     * positionName keeps its empty default because readMember never fills it.
     */
    data class Member(
        val aid: Long,
        val gid: Long,
        val name: String,
        val job: Int = 0,
        val level: Int = 0,
        val positionId: Int = 0,
        val online: Boolean = false,
        val positionName: String = "",
        val contrib: Long = 0,
    ) {
        val master: Boolean get() = positionId == POSITION_MASTER
    }

    data class MemberPos(val aid: Long, val gid: Long, val positionId: Int)

    data class Expulsion(val name: String, val reason: String, val account: String = "")

    data class OnlineStatus(val aid: Long, val gid: Long, val online: Boolean)

    data class Position(val aid: Long, val x: Int, val y: Int) {
        /**
         * A negative coordinate in either axis marks the position for removal.
         */
        val remove: Boolean get() = x < 0 || y < 0
    }

    data class Rank(
        val positionId: Int,
        val name: String = "",
        val mode: Int = 0,
        val ranking: Int = 0,
        val payRate: Int = 0,
    ) {
        /**
         * mode is a bit set: 0x01 allows inviting and 0x10 allows expelling, so mode 0x11 allows
         * both.
         */
        val canInvite: Boolean get() = (mode and RIGHT_INVITE) != 0
        val canExpel: Boolean get() = (mode and RIGHT_EXPEL) != 0
    }

    data class Skill(
        val skillId: Int,
        val type: Int,
        val level: Int,
        val spCost: Int,
        val attackRange: Int,
        val skillName: String,
        val upgradable: Boolean,
    ) {
        /**
         * A skill is usable only when it has at least one level and a nonzero type.
         */
        val usable: Boolean get() = level > 0 && type != 0
    }

    data class SkillInfo(val skillPoints: Int, val skills: List<Skill>)

    data class Notice(val subject: String, val body: String)

    data class NameReason(val name: String, val reason: String)
}
