/*
 * Encodes client-to-server NPC dialog packets and decodes server-to-client ones into
 * NpcDialogEvent values, and holds the opcode constants for both directions. Each builder sizes a
 * PacketBuffer to exactly the fields it writes and returns that buffer's array. Each parser first
 * checks a minimum length and returns null when the packet is too short. It then skips the header
 * and reads the NPC id or the image fields. Strings use the RoReader.CP949 charset both when
 * encoding and when decoding.
 */
package net.telvetra.client.net

import net.telvetra.client.world.RoReader

object NpcDialogPackets {
    const val CONTACT_TYPE_NPC = 1
    const val MENU_CANCEL = 255

    const val ZC_SAY_DIALOG = 0x00b4
    const val ZC_WAIT_DIALOG = 0x00b5
    const val ZC_CLOSE_DIALOG = 0x00b6
    const val ZC_MENU_LIST = 0x00b7
    const val ZC_SHOW_IMAGE = 0x0145
    const val ZC_CLOSE_SCRIPT = 0x08D6
    const val ZC_OPEN_EDITDLG = 0x0142
    const val ZC_SHOW_IMAGE2 = 0x01b3
    const val ZC_OPEN_EDITDLGSTR = 0x01d4

    const val CZ_CONTACTNPC = 0x0090
    const val CZ_REQ_NEXT_SCRIPT = 0x00b9
    const val CZ_CHOOSE_MENU = 0x00b8
    const val CZ_CLOSE_DIALOG = 0x0146
    const val CZ_INPUT_EDITDLG = 0x0143
    const val CZ_INPUT_EDITDLGSTR = 0x01d5

    /**
     * Seven bytes: a 2-byte opcode, a 4-byte NPC id and a 1-byte type; the type is masked to its
     * low byte, so 257 would be sent as 1.
     */
    fun buildContactNpc(npcId: Long, type: Int = CONTACT_TYPE_NPC): ByteArray {
        val b = PacketBuffer.allocate(7)
        b.writeU16(CZ_CONTACTNPC)
        b.writeU32(npcId)
        b.writeU8(type and 0xff)
        return b.array()
    }

    fun buildNext(npcId: Long): ByteArray {
        val b = PacketBuffer.allocate(6)
        b.writeU16(CZ_REQ_NEXT_SCRIPT)
        b.writeU32(npcId)
        return b.array()
    }

    fun buildClose(npcId: Long): ByteArray {
        val b = PacketBuffer.allocate(6)
        b.writeU16(CZ_CLOSE_DIALOG)
        b.writeU32(npcId)
        return b.array()
    }

    /**
     * The index is masked to its low byte in the same way, so only values 0 to 255 reach the
     * server unchanged.
     */
    fun buildChooseMenu(npcId: Long, index: Int): ByteArray {
        val b = PacketBuffer.allocate(7)
        b.writeU16(CZ_CHOOSE_MENU)
        b.writeU32(npcId)
        b.writeU8(index and 0xff)
        return b.array()
    }

    /**
     * Ten bytes: the opcode, the NPC id, then the value as a signed 32-bit field, so negative
     * numbers are written without clamping.
     */
    fun buildInputNumber(npcId: Long, value: Int): ByteArray {
        val b = PacketBuffer.allocate(10)
        b.writeU16(CZ_INPUT_EDITDLG)
        b.writeU32(npcId)
        b.writeI32(value)
        return b.array()
    }

    fun buildInputText(npcId: Long, text: String): ByteArray {
        val body = encodeChatBody(text)
        // The 8 header bytes are the opcode, the length field itself and the NPC id; for example,
        // "abc" with null termination gives a 4-byte body and a packetSize of 12.
        val packetSize = 8 + body.size
        val b = PacketBuffer.allocate(packetSize)
        b.writeU16(CZ_INPUT_EDITDLGSTR)
        b.writeU16(packetSize)
        b.writeU32(npcId)
        b.writeBytes(body)
        return b.array()
    }

    fun parseSay(packet: ByteArray): NpcDialogEvent.Say? {
        // The first 4 bytes are skipped before the NPC id, so 8 is the smallest accepted size; the
        // message is everything after the id, up to the first zero byte.
        if (packet.size < 8) return null
        val r = PacketBuffer.wrap(packet)
        r.skip(4)
        val npcId = r.readU32()
        val msg = readRemainingCString(r)
        return NpcDialogEvent.Say(npcId, msg)
    }

    fun parseWaitNext(packet: ByteArray): NpcDialogEvent.WaitNext? {
        // A 2-byte opcode plus a 4-byte NPC id gives the 6-byte minimum; the other single-id
        // parsers below read this same layout.
        if (packet.size < 6) return null
        val r = PacketBuffer.wrap(packet)
        r.skip(2)
        return NpcDialogEvent.WaitNext(r.readU32())
    }

    fun parseWaitClose(packet: ByteArray): NpcDialogEvent.WaitClose? {
        if (packet.size < 6) return null
        val r = PacketBuffer.wrap(packet)
        r.skip(2)
        return NpcDialogEvent.WaitClose(r.readU32())
    }

    fun parseMenu(packet: ByteArray): NpcDialogEvent.Menu? {
        if (packet.size < 8) return null
        val r = PacketBuffer.wrap(packet)
        r.skip(4)
        val npcId = r.readU32()
        val text = readRemainingCString(r)
        // Options are separated by colons and blank entries are dropped; for example, "Buy:
        // Sell::" yields ["Buy", "Sell"], and a text made only of colons makes the method return
        // null.
        val options = text.split(':').map { it.trim() }.filter { it.isNotEmpty() }
        if (options.isEmpty()) return null
        return NpcDialogEvent.Menu(npcId, options)
    }

    fun parseInputNumber(packet: ByteArray): NpcDialogEvent.InputNumber? {
        if (packet.size < 6) return null
        val r = PacketBuffer.wrap(packet)
        r.skip(2)
        return NpcDialogEvent.InputNumber(r.readU32())
    }

    fun parseInputText(packet: ByteArray): NpcDialogEvent.InputText? {
        if (packet.size < 6) return null
        val r = PacketBuffer.wrap(packet)
        r.skip(2)
        return NpcDialogEvent.InputText(r.readU32())
    }

    fun parseCutin(packet: ByteArray): NpcDialogEvent.Cutin? {
        if (packet.size < 5) return null
        val r = PacketBuffer.wrap(packet)
        val opcode = r.readU16()
        // Image name field is 16 or 64 bytes; unknown opcodes are guessed from the packet size.
        val strLen = when (opcode) {
            ZC_SHOW_IMAGE -> 16
            ZC_SHOW_IMAGE2 -> 64
            else -> when {
                // For an unknown opcode, 67 bytes (2 opcode + 64 name + 1 type) selects the long
                // field, and 19 bytes (2 + 16 + 1) selects the short one.
                packet.size >= 67 -> 64
                packet.size >= 19 -> 16
                else -> return null
            }
        }
        // This makes sure the name and the type byte both fit after the opcode, even when a known
        // opcode arrives in a short packet.
        if (r.remaining < strLen + 1) return null
        val image = r.readFixedString(strLen).trim()
        val type = r.readU8()
        return NpcDialogEvent.Cutin(image, type)
    }

    fun parseCloseScript(packet: ByteArray): NpcDialogEvent.CloseScript? {
        if (packet.size < 6) return null
        val r = PacketBuffer.wrap(packet)
        r.skip(2)
        return NpcDialogEvent.CloseScript(r.readU32())
    }

    /**
     * When ProtocolCodec.chatBodyNullTerminated is set, one zero byte is appended, which also adds
     * one byte to the size computed in buildInputText.
     */
    private fun encodeChatBody(text: String): ByteArray {
        val bytes = text.toByteArray(RoReader.CP949)
        return if (ProtocolCodec.chatBodyNullTerminated) bytes + 0 else bytes
    }

    /**
     * Consumes every remaining byte and decodes up to the first zero byte, or all of them when
     * there is none; an exhausted buffer gives an empty string.
     */
    private fun readRemainingCString(buf: PacketBuffer): String {
        if (buf.remaining <= 0) return ""
        val rest = buf.readBytes(buf.remaining)
        val nullAt = rest.indexOf(0)
        return if (nullAt >= 0) {
            String(rest, 0, nullAt, RoReader.CP949)
        } else {
            String(rest, RoReader.CP949)
        }
    }
}
