package net.telvetra.client.net

/**
 * Another player's equipment ("equip microscope"): request with [SocialPackets.buildViewEquip]
 * (0x02D6), answered by [ZC_EQUIPWIN_MICROSCOPE] / [ZC_EQUIPWIN_MICROSCOPE_V5].
 *
 * Answer: u16 id, u16 len, char[24] name, u16 job, u16 hair, u16 headBottom, u16 headMid,
 * u16 headTop, u16 robe (not in the 2004 set), u16 hairColor, u16 clothesColor, u8 sex, then
 * equipment records as in the equipment item lists (stride taken from the body length).
 */
object EquipMicroscopePackets {
    const val ZC_EQUIPWIN_MICROSCOPE = 0x02D7
    const val ZC_EQUIPWIN_MICROSCOPE_V5 = 0x0A2D

    data class View(
        val characterName: String,
        val jobId: Int,
        val hair: Int,
        val hairColor: Int,
        val clothesColor: Int,
        val headBottom: Int,
        val headTop: Int,
        val headMid: Int,
        val robe: Int,
        val sex: Int,
        val items: List<InventoryPackets.InvItem>,
    )

    /** Parses the answer; null when it is short or its records do not fit a known stride. */
    fun parseView(packet: ByteArray): View? {
        val hasRobe = !ProtocolCodec.is20041215()
        val header = if (hasRobe) 45 else 43
        if (packet.size < header) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(4)
        val name = b.readFixedString(24)
        val job = b.readU16()
        val hair = b.readU16()
        val bottom = b.readU16()
        val mid = b.readU16()
        val top = b.readU16()
        val robe = if (hasRobe) b.readU16() else 0
        val hairColor = b.readU16()
        val clothesColor = b.readU16()
        val sex = b.readU8()
        // The records are those of an equipment list: reframe them behind a 4-byte list header
        // with no known id, so the list parser picks the stride from the body length.
        val body = packet.copyOfRange(header, packet.size)
        val list = PacketBuffer.allocate(4 + body.size).writeU16(0).writeU16(4 + body.size)
            .writeBytes(body).array()
        val items = InventoryPackets.parseEquipList(list) ?: return null
        return View(name, job, hair, hairColor, clothesColor, bottom, top, mid, robe, sex, items)
    }
}
