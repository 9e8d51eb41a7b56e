package net.telvetra.client.net

/**
 * Decoders for `ZC_AUTOSPELLLIST` (packet `0x01cd`) and CZ request encoder for
 * `CZ_SELECTAUTOSPELL` (packet `0x01ce`).
 *
 * Layout read by [parseAutoSpellList]:
 * ```
 *   0: packet id                 (u16)
 *   2: skill_id[7]               (7 × i32 = 28 bytes)
 *   30: END
 * ```
 * Total 30 bytes; only positive entries are kept.
 */
object AutoSpellPackets {
    const val ZC_AUTOSPELLLIST: Int = 0x01cd
    const val CZ_SELECTAUTOSPELL: Int = 0x01ce

    const val SLOT_COUNT: Int = 7

    /**
     * @param packet raw ZC_AUTOSPELLLIST payload, packet id included.
     * @return null when the packet is shorter than 30 bytes.
     */
    fun parseAutoSpellList(packet: ByteArray): AutoSpellList? {
        // The minimum is 2 + 7 × 4 = 30 bytes; bytes past that are ignored.
        if (packet.size < 2 + SLOT_COUNT * 4) return null
        val r = PacketBuffer.wrap(packet)
        r.skip(2) // id
        val skills = buildList(SLOT_COUNT) {
            repeat(SLOT_COUNT) {
                val id = r.readI32()
                // Zero or negative ids count as empty slots and are dropped, so the list holds 0
                // to 7 ids in slot order.
                if (id > 0) add(id)
            }
        }
        return AutoSpellList(skillIds = skills)
    }

    data class AutoSpellList(val skillIds: List<Int>)

    /**
     * Build a 6-byte `CZ_SELECTAUTOSPELL` payload: u16 packet id followed by
     * the i32 skill id.
     */
    fun buildSelectAutoSpell(skillId: Int): ByteArray {
        /**
         * 6 bytes = 2-byte packet id + 4-byte skill id.
         */
        val w = PacketBuffer.allocate(6)
        w.writeU16(CZ_SELECTAUTOSPELL)
        w.writeI32(skillId)
        return w.asByteArray()
    }
}
