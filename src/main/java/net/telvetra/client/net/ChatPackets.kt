package net.telvetra.client.net

import net.telvetra.client.world.RoReader

/**
 * Chat-related packet builders / parsers.
 */
object ChatPackets {

    // ── Server → Client ──────────────────────────────────────────────────────
    const val ZC_WHISPER_LEGACY    = 0x0097 // legacy whisper receive
    const val ZC_ACK_WHISPER_LEGACY = 0x0098 // legacy whisper ack
    const val ZC_BROADCAST         = 0x009a // server broadcast (4+cstr)
    const val ZC_BROADCAST2        = 0x01c3 // colored broadcast
    const val ZC_NPC_CHAT          = 0x02c1 // NPC chat bubble
    const val ZC_ACK_WHISPER       = 0x09df // whisper ack

    // PC chat (NOTIFY_PLAYERCHAT, ZC_NOTIFY_CHAT)
    const val ZC_NOTIFY_CHAT       = 0x008d // 141  (cstring)
    const val ZC_NOTIFY_PLAYERCHAT = 0x008e // 142  (cstring)
    // Whisper
    const val ZC_WHISPER           = 0x09de // 2526  (whisper receive)
    const val ZC_SETTING_WHISPER_PC = 0x00d1 // server response to CZ_SETTING_WHISPER_PC
    const val ZC_NOTIFY_USER_COUNT = 0x00c2   // reply to CZ_REQ_USER_COUNT

    // ── Client → Server ──────────────────────────────────────────────────────
    const val CZ_REQUEST_CHAT       = 0x00f3  // global chat
    const val CZ_WHISPER           = 0x0096  // single whisper (char-targeted)
    const val CZ_REQ_USER_COUNT    = 0x00c1
    const val CZ_SETTING_WHISPER_PC = 0x00cf
    const val CZ_REMEMBER_WARPPOINT = 0x011d

    // ── Parsed events ────────────────────────────────────────────────────────
    /** `sender` is the char name from the packet's name slot;
     *  `senderGid` is the wire AID (0 when the packet variant has none). */
    data class WhisperIn(val sender: String, val msg: String, val isAdmin: Boolean, val senderGid: Long = 0)
    data class NotifyChat(val gid: Long, val msg: String)
    data class Broadcast(val msg: String, val colorArgb: Int? = null)
    /** ZC_NPC_CHAT — server-driven NPC talk bubble keyed by NPC account id. */
    data class NpcChat(val accountId: Long, val msg: String, val colorArgb: Int)
    data class WhisperPcSetting(val type: Int, val result: Int)

    // ── Build CZ_REQUEST_CHAT (global) ───────────────────────────────────────
    /**
     * Encode a global chat message packet:
     *   `<u16 czChatId> <u16 totalLen> <msg body>`
     * totalLen includes the 4-byte header. The body is `"charName : text"`,
     * NUL-terminated when [ProtocolCodec.chatBodyNullTerminated] is set.
     */
    fun buildSay(charName: String, text: String): ByteArray {
        val msg = "$charName : $text"
        val body = encodeChatBody(msg)
        /**
         * The length counts the 4 header bytes. "Bob : hi" is 8 bytes, so the total is 12, or 13
         * with the NUL.
         */
        val totalLen = 4 + body.size
        val out = PacketBuffer.allocate(totalLen)
        out.writeU16(ProtocolCodec.czChatId)
        out.writeU16(totalLen)
        out.writeBytes(body)
        return out.array()
    }

    // ── Build CZ_WHISPER (0x0096) ────────────────────────────────────────────
    /**
     * Encode an outgoing whisper to the given character name.
     * Wire layout (24-byte receiver + msg body, total = 28 + body.size):
     *   0x0096  u16 len  24B nick (NUL-padded)  msg body
     */
    fun buildWhisper(receiver: String, text: String): ByteArray {
        val body = encodeChatBody(text)
        // This is the 4-byte header plus the fixed 24-byte receiver plus the body. For example, a
        // 5-byte body gives 33.
        val totalLen = 4 + 24 + body.size
        val out = PacketBuffer.allocate(totalLen)
        out.writeU16(CZ_WHISPER)
        out.writeU16(totalLen)
        // receiver fixed 24B NUL-padded; clipped to 23 to leave room for NUL
        val rb = ByteArray(24)
        val src = receiver.toByteArray(PacketBuffer.LATIN1)
        // LATIN1 uses one byte per char, so the 23-byte clip keeps index 23 at zero and the name
        // field stays NUL-terminated.
        System.arraycopy(src, 0, rb, 0, minOf(src.size, 23))
        out.writeBytes(rb)
        out.writeBytes(body)
        return out.array()
    }

    // ── Strip |NN emotion prefix ─────────────────────────────────────────────
    fun stripEmotion(msg: String): String {
        // This removes every "|" followed by two digits anywhere in the text, not only at the
        // start. "|05hi" becomes "hi" and "a|12b" becomes "ab".
        return Regex("\\|\\d{2}").replace(msg, "")
    }

    // ── Wire-color → Android ARGB ────────────────────────────────────────────
    /**
     * Converts a wire color value to opaque ARGB.
     *
     * Mapping: red = wire byte[0], green = wire byte[1], blue = wire byte[2].
     */
    fun wireColorToArgb(wire: Int): Int {
        val a = 0xff
        val r = wire and 0xff
        val g = (wire shr 8) and 0xff
        val b = (wire shr 16) and 0xff
        // Byte 0 becomes red and byte 2 becomes blue, and the top wire byte is dropped. For
        // example, 0x00332211 gives 0xFF112233.
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Encode a chat body string as CP949, appending a NUL when
     * [ProtocolCodec.chatBodyNullTerminated] is set.
     */
    private fun encodeChatBody(s: String): ByteArray {
        val body = s.toByteArray(RoReader.CP949)
        // The NUL adds one byte, which callers include in the length they write.
        return if (ProtocolCodec.chatBodyNullTerminated) body + 0.toByte() else body
    }

    /**
     * Read the remaining bytes of [buf] as a CP949-encoded
     * C-string, stopping at the first `\x00` (or end of buffer).
     * Always leaves [buf]'s position at the end of the buffer.
     */
    private fun readRemainingCString(buf: PacketBuffer): String {
        // This returns without reading when nothing is left after the header, which also covers
        // header-only packets.
        if (buf.remaining <= 0) return ""
        val rest = buf.readBytes(buf.remaining)
        val nul = rest.indexOf(0)
        val end = if (nul < 0) rest.size else nul
        return String(rest, 0, end, RoReader.CP949)
    }

    /**
     * Returns true iff `msg` looks like an echo of OUR OWN outbound say,
     * i.e. starts with `charName + " : "` for the given charName.
     */
    fun isSelfChatEcho(charName: String, msg: String): Boolean {
        val name = charName.trim()
        // Without this check, an empty name would match any message starting with " : ".
        if (name.isEmpty()) return false
        return msg.startsWith("$name : ")
    }

    // ── Parse ZC_NOTIFY_CHAT (0x008d) ────────────────────────────────────────
    /**
     * Layout:
     *   u16 id  | u16 len | u32 AID | cstring msg
     * Returns the AID + message together so callers can map the AID to a name.
     */
    fun parseNotifyChat(packet: ByteArray): NotifyChat? {
        // 8 = 4 header bytes + 4 AID bytes. A packet with no message text gives an empty msg.
        if (packet.size < 8) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(4)
        val gid = buf.readU32()
        val msg = stripEmotion(readRemainingCString(buf))
        return NotifyChat(gid, msg)
    }

    // ── Parse ZC_NOTIFY_PLAYERCHAT (0x008e) ──────────────────────────────────
    /**
     * Layout: `[u16 id][u16 len][cstring msg]` → skip(4) + cstring.
     */
    fun parsePlayerChat(packet: ByteArray): String? {
        if (packet.size < 4) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(4)
        return stripEmotion(readRemainingCString(buf))
    }

    // ── Parse whisper (two variants) ─────────────────────────────────────────
    /**
     * Detects whisper variants:
     *   0x0097 = legacy whisper:
     *     [u16 0x97][u16 len][24B sender nick][optional u32 0/1 flag][cstring msg]
     *   0x09de = whisper with AID:
     *     [u16 0x9de][u16 len][u32 AID][24B senderNick][u8 isAdmin][cstring msg]
     * Unknown ids try the 0x09de layout first, then the legacy one.
     */
    fun parseWhisper(packet: ByteArray): WhisperIn? {
        if (packet.size < 6) return null
        val id = PacketBuffer.wrap(packet, 0, 2).readU16()
        return when (id) {
            ZC_WHISPER_LEGACY -> parseWhisper0097(packet)
            ZC_WHISPER        -> parseWhisper09de(packet)
            else              -> {
                // Try both formats
                parseWhisper09de(packet) ?: parseWhisper0097(packet)
            }
        }
    }

    private fun parseWhisper09de(packet: ByteArray): WhisperIn? {
        // [u16 id][u16 len][u32 AID][24B sender][u8 isAdmin][cstring msg]
        if (packet.size < 2 + 2 + 4 + 24 + 1) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(4)
        val senderGid = buf.readU32()
        val sender = sanitizeNick(buf.readFixedString(24, PacketBuffer.LATIN1))
        // Only exactly 1 means admin. Any other byte, including other nonzero values, gives false.
        val isAdmin = buf.readU8() == 1
        val msg = stripEmotion(readRemainingCString(buf))
        return WhisperIn(sender, msg, isAdmin, senderGid)
    }

    private fun parseWhisper0097(packet: ByteArray): WhisperIn? {
        // [u16 id][u16 len][24B sender][optional u32 flag][cstring msg]
        if (packet.size < 2 + 2 + 24) return null
        val sender = sanitizeNick(
            PacketBuffer.wrap(packet, 4, 24).readFixedString(24, PacketBuffer.LATIN1)
        )
        var isAdmin = false
        // 28 = 4 header bytes + 24 nick bytes.
        var cstrStart = 28
        // The flag is checked only when four bytes follow the nick. Shorter packets read their
        // message from offset 28.
        if (packet.size >= 32) {
            // u32 at 28; only treated as a flag (and skipped) when it is 0 or 1
            val extSize = PacketBuffer.wrap(packet, 28, 4).readI32()
            // Only 0 or 1 counts as the flag. Any other value means these four bytes are already
            // message text, so the message starts at 28 instead.
            if (extSize == 0 || extSize == 1) { isAdmin = extSize == 1; cstrStart = 32 }
        }
        // When cstrStart equals packet.size, this range is empty and the message is "".
        val rest = packet.copyOfRange(cstrStart, packet.size)
        val nul = rest.indexOf(0)
        val end = if (nul < 0) rest.size else nul
        val msg = stripEmotion(String(rest, 0, end, RoReader.CP949))
        return WhisperIn(sender, msg, isAdmin)
    }

    /**
     * Parse a whisper ack — `[u16 id][u8 result]`.
     * This is the server's response to OUR outbound whisper — not a received message.
     * Returns the result byte. Caller can ignore or log.
     */
    fun parseAckWhisper(packet: ByteArray): Int? {
        // There is no length field, so 3 bytes = 2-byte id + 1 result byte.
        if (packet.size < 3) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        return buf.readU8()
    }

    /** Strip ISO control chars and U+FFFD replacement chars from a whisper sender nick. */
    fun sanitizeNick(raw: String): String = buildString(raw.length) {
        for (c in raw) {
            // isISOControl also covers U+0000, so leftover NUL padding from the 24-byte field is
            // removed too.
            if (!c.isISOControl() && c != '\uFFFD') append(c)
        }
    }

    // ── Parse broadcast packets ──────────────────────────────────────────────
    /**
     * 0x009a (ZC_BROADCAST): `[u16 0x9a][u16 len][cstring msg]`.
     * CP949 msg decode + emotion strip.
     */
    fun parseBroadcast(packet: ByteArray): Broadcast? {
        if (packet.size < 4) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(4)
        val msg = stripEmotion(readRemainingCString(buf))
        return Broadcast(msg)
    }

    /**
     * 0x01c3 (ZC_BROADCAST2):
     * `[u16 0x1c3][u16 len][u32 color][8 bytes skipped][cstring msg]`.
     * Total header = 16 bytes.
     */
    fun parseBroadcast2(packet: ByteArray): Broadcast? {
        // 16 = 4 header + 4 color + 8 skipped bytes.
        if (packet.size < 16) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(4)
        // This keeps the low 32 bits of the u32 so wireColorToArgb can mask out the individual
        // bytes.
        val wireColor = buf.readU32().toInt()
        buf.skip(8)
        val msg = stripEmotion(readRemainingCString(buf))
        return Broadcast(msg, wireColorToArgb(wireColor))
    }

    /**
     * 0x02c1 (ZC_NPC_CHAT — NPC chat bubble):
     * `[u16 0x2c1][u16 len][u32 AID][u32 color][cstring msg]` (total 12 bytes + msg).
     * AID identifies which NPC to attach the bubble to; `color` uses the
     * same byte layout as ZC_BROADCAST2. Empty messages yield null.
     */
    fun parseNpcChat(packet: ByteArray): NpcChat? {
        // 12 = 4 header + 4 AID + 4 color bytes.
        if (packet.size < 12) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(4)
        val aid = buf.readU32()
        val wireColor = buf.readU32().toInt()
        val msg = stripEmotion(readRemainingCString(buf))
        // A bubble with no text after emotion stripping is dropped rather than attached to the
        // NPC.
        if (msg.isEmpty()) return null
        return NpcChat(aid, msg, wireColorToArgb(wireColor))
    }

    // ── Build CZ_REQ_USER_COUNT (0x00c1) ─────────────────────────────────────
    /**
     * `[u16 0x00c1]` — request total online player count.
     */
    fun buildUserCountRequest(): ByteArray {
        val out = PacketBuffer.allocate(2)
        out.writeU16(CZ_REQ_USER_COUNT)
        return out.array()
    }

    /** `[u16 0x011d]` — CZ_REMEMBER_WARPPOINT. No payload. */
    fun buildMemo(): ByteArray {
        val out = PacketBuffer.allocate(2)
        out.writeU16(CZ_REMEMBER_WARPPOINT)
        return out.array()
    }

    /**
     * `[u16 0x00cf][24B name (NUL-padded)][u8 flag]` — CZ_SETTING_WHISPER_PC.
     * The name is trimmed and clipped to 23 bytes.
     */
    fun buildWhisperPcSetting(name: String, reject: Boolean): ByteArray {
        val out = PacketBuffer.allocate(2 + 24 + 1)
        out.writeU16(CZ_SETTING_WHISPER_PC)
        val nameField = ByteArray(24)
        // This name is trimmed before encoding, while buildWhisper sends the receiver untrimmed.
        val src = name.trim().toByteArray(PacketBuffer.LATIN1)
        System.arraycopy(src, 0, nameField, 0, minOf(src.size, 23))
        out.writeBytes(nameField)
        // The wire value is the inverse of reject.
        out.writeU8(if (reject) 0 else 1) // 1=Accept, 0=Deny
        return out.array()
    }

    /** Parse ZC_SETTING_WHISPER_PC — reply to CZ_SETTING_WHISPER_PC.
     *  `[u16 0xd1][u8 type][u8 result]`. */
    fun parseWhisperPcSetting(packet: ByteArray): WhisperPcSetting? {
        // 4 bytes = 2-byte id + type byte + result byte.
        if (packet.size < 4) return null
        val buf = PacketBuffer.wrap(packet); buf.skip(2)
        return WhisperPcSetting(type = buf.readU8(), result = buf.readU8())
    }

    // ── Parse 0x00c2 (ZC_NOTIFY_USER_COUNT) ──────────────────────────────────
    /**
     * `[u16 0x00c2][u32 count]`. Count is total online players.
     */
    fun parseUserCount(packet: ByteArray): Long? {
        // 6 bytes = 2-byte id + 4-byte count.
        if (packet.size < 6) return null
        val buf = PacketBuffer.wrap(packet)
        buf.skip(2)
        return buf.readU32()
    }
}
