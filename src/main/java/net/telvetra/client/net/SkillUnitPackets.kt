package net.telvetra.client.net

/**
 * Pure parsing for the ground-skill-unit packets. Client-side decode only: these packets
 * arrive from the zone server, so there are no client-send definitions here. The `parse…`
 * helpers return null for truncated or garbled input rather than throwing.
 */
object SkillUnitPackets {
    // Unit job values carried by ZC_SKILL_ENTRY5.
    const val UNT_SAFETYWALL = 0x7e
    const val UNT_FIREWALL = 0x7f
    const val UNT_WARPPORTAL = 0x80
    const val UNT_PRE_WARPPORTAL = 0x81
    const val UNT_MAGNUS = 0x84
    const val UNT_PNEUMA = 0x85
    const val UNT_DUMMYSKILL = 0x86
    const val UNT_FIREPILLAR_WAITING = 0x87
    const val UNT_FIREPILLAR_ACTIVE = 0x88
    const val UNT_ICEWALL = 0x8d
    const val UNT_QUAGMIRE = 0x8e
    const val UNT_VENOMDUST = 0x92
    const val UNT_SKIDTRAP = 0x90
    const val UNT_ANKLESNARE = 0x91
    const val UNT_LANDMINE = 0x93
    const val UNT_SHOCKWAVE = 0x94
    const val UNT_SANDMAN = 0x95
    const val UNT_FLASHER = 0x96
    const val UNT_FREEZINGTRAP = 0x97
    const val UNT_BLASTMINE = 0x8f
    const val UNT_CLAYMORETRAP = 0x98
    const val UNT_TALKIEBOX = 0x99
    const val UNT_VOLCANO = 0x9a
    const val UNT_DELUGE = 0x9b
    const val UNT_VIOLENTGALE = 0x9c
    const val UNT_LANDPROTECTOR = 0x9d
    const val UNT_BENEDICTIO = 0x82
    const val UNT_SANCTUARY = 0x83
    const val UNT_MOONLIT = 0xb5
    const val UNT_HERMODE = 0xb9
    const val UNT_RICHMANKIM = 0x9f
    const val UNT_ETERNALCHAOS = 0xa0
    const val UNT_DRUMBATTLEFIELD = 0xa1
    const val UNT_RINGNIBELUNGEN = 0xa2
    const val UNT_ROKISWEIL = 0xa3
    const val UNT_INTOABYSS = 0xa4
    const val UNT_SIEGFRIED = 0xa5
    const val UNT_DISSONANCE = 0xa6
    const val UNT_WHISTLE = 0xa7
    const val UNT_ASSASSINCROSS = 0xa8
    const val UNT_POEMBRAGI = 0xa9
    const val UNT_APPLEIDUN = 0xaa
    const val UNT_UGLYDANCE = 0xab
    const val UNT_HUMMING = 0xac
    const val UNT_DONTFORGETME = 0xad
    const val UNT_FORTUNEKISS = 0xae
    const val UNT_SERVICEFORYOU = 0xaf
    const val UNT_GRAFFITI = 0xb0
    const val UNT_DEMONSTRATION = 0xb1
    const val UNT_LULLABY = 0x9e

    // Packet opcodes; all of them are server -> client.
    /** ZC_SKILL_ENTRY5 */
    const val ZC_SKILL_ENTRY5 = 0x09CA

    /** ZC_SKILL_DISAPPEAR */
    const val ZC_SKILL_DISAPPEAR = 0x0120

    /** ZC_UPDATE_MAPINFO */
    const val ZC_UPDATE_MAPINFO = 0x0192

    /** One ZC_UPDATE_MAPINFO payload: a single map cell update. */
    data class MapCellUpdate(val x: Int, val y: Int, val type: Int)

    /** One parsed ZC_SKILL_ENTRY5 payload. */
    data class SkillUnitEntry(
        val unitId: Long,
        val creatorId: Long,
        val x: Int,
        val y: Int,
        val job: Int,
        val range: Int,
        val visible: Boolean,
        val level: Int,
    )

    /**
     * ZC_SKILL_ENTRY5 (<2>W <2>W <4>L <4>L <2>W <2>W <4>L <1>B <1>B <1>B): opcode, packet
     * length, unit id, creator id, x, y, job, range, visible, level.
     *
     * @return null for a truncated/garbled packet or a length that does not match the packet.
     */
    fun parseEntry(packet: ByteArray): SkillUnitEntry? {
        /**
         * Needs the opcode and the declared length before anything else can be checked.
         */
        if (packet.size < 4) return null
        val buf = PacketBuffer.wrap(packet)
        if (buf.readU16() != ZC_SKILL_ENTRY5) return null
        val length = buf.readU16()
        /**
         * The declared length must equal the buffer size exactly, so packets with trailing bytes
         * are rejected as well as short ones.
         */
        if (length != packet.size) return null
        /**
         * Fixed body is 23 bytes: 2+2 header, 4+4 ids, 2+2 coordinates, 4 job, then three single
         * bytes. This runs after the length match, so a packet whose header claims 23 but is
         * shorter never gets here.
         */
        if (packet.size < 23) return null
        val unitId = buf.readU32()
        val creatorId = buf.readU32()
        /**
         * Coordinates are read as signed 16-bit values.
         */
        val x = buf.readI16(); val y = buf.readI16()
        /**
         * Job is read signed, so a value above 0x7fffffff comes out negative and matches no UNT_
         * constant.
         */
        val job = buf.readI32()
        val range = buf.readU8()
        val visible = buf.readU8() != 0
        val level = buf.readU8()
        return SkillUnitEntry(unitId, creatorId, x, y, job, range, visible, level)
    }

    /**
     * ZC_SKILL_DISAPPEAR (<2>W <4>L) — removes one unit, identified by its unit id.
     *
     * @return the unit id this packet removes, or null for a truncated/garbled packet.
     */
    fun parseDisappear(packet: ByteArray): Long? {
        // 2-byte opcode plus 4-byte unit id. There is no length field, so any trailing bytes are
        // ignored.
        if (packet.size < 6) return null
        val buf = PacketBuffer.wrap(packet)
        if (buf.readU16() != ZC_SKILL_DISAPPEAR) return null
        return buf.readU32()
    }

    /**
     * ZC_UPDATE_MAPINFO (<2>W <2>W <2>W <2>W) — one map cell update.
     *
     * @return the changed cell, or null for a truncated/garbled packet.
     */
    fun parseUpdateMapInfo(packet: ByteArray): MapCellUpdate? {
        // Opcode plus three 16-bit fields. Extra bytes are ignored.
        if (packet.size < 8) return null
        val buf = PacketBuffer.wrap(packet)
        if (buf.readU16() != ZC_UPDATE_MAPINFO) return null
        // Type is read signed too, so 0xFFFF arrives as -1.
        val x = buf.readI16(); val y = buf.readI16(); val type = buf.readI16()
        return MapCellUpdate(x, y, type)
    }

    /** The named ground effect for a unit [job], or null if it has none. */
    fun namedEffectForUnit(job: Int): String? = when (job) {
        // A job may appear here, in effectIdForUnit, or in neither. hasVisual and
        // SkillUnitStore.upsert treat a job found in neither as having nothing to draw.
        UNT_MOONLIT -> "394_ground"
        UNT_HERMODE -> "517_ground"
        UNT_LULLABY -> "278_ground"
        UNT_RICHMANKIM -> "279_ground"
        UNT_ETERNALCHAOS -> "280_ground"
        UNT_DRUMBATTLEFIELD -> "281_ground"
        UNT_RINGNIBELUNGEN -> "282_ground"
        UNT_ROKISWEIL -> "283_ground"
        UNT_INTOABYSS -> "284_ground"
        UNT_SIEGFRIED -> "285_ground"
        UNT_DISSONANCE -> "277_ground"
        UNT_WHISTLE -> "286_ground"
        UNT_ASSASSINCROSS -> "287_ground"
        UNT_POEMBRAGI -> "288_ground"
        UNT_APPLEIDUN -> "289_ground"
        UNT_UGLYDANCE -> "290_ground"
        UNT_HUMMING -> "291_ground"
        UNT_DONTFORGETME -> "292_ground"
        UNT_FORTUNEKISS -> "293_ground"
        UNT_SERVICEFORYOU -> "294_ground"
        UNT_BLASTMINE -> "ef_trap_03_3"
        UNT_SKIDTRAP -> "ef_trap_02"
        UNT_ANKLESNARE -> "ef_trap_01"
        UNT_LANDMINE -> "ef_trap_03"
        UNT_SHOCKWAVE -> "ef_trap_03_6"
        UNT_SANDMAN -> "ef_trap_03_4"
        UNT_FLASHER -> "ef_trap_03_5"
        UNT_FREEZINGTRAP -> "ef_trap_03_2"
        UNT_CLAYMORETRAP -> "ef_trap_04"
        UNT_TALKIEBOX -> "ef_trap_05"
        else -> null
    }

    /** True if [job] should render at all, i.e. some effect id or named effect exists for it. */
    fun hasVisual(job: Int): Boolean = effectIdForUnit(job) != 0 || namedEffectForUnit(job) != null

    /** The numeric effect id for a unit [job], or 0 if it has none. */
    fun effectIdForUnit(job: Int): Int = when (job) {
        UNT_SAFETYWALL -> 315
        UNT_FIREWALL -> 25
        UNT_WARPPORTAL -> 317
        UNT_PRE_WARPPORTAL -> 316
        // Zero is the same value as "no effect", and this job has no named effect, so hasVisual is
        // false and the store drops the unit.
        UNT_BENEDICTIO -> 0
        UNT_SANCTUARY -> 319
        UNT_MAGNUS -> 318
        UNT_PNEUMA -> 141
        UNT_FIREPILLAR_WAITING -> 138
        UNT_FIREPILLAR_ACTIVE -> 96
        UNT_ICEWALL -> 74
        UNT_QUAGMIRE -> 95
        UNT_VENOMDUST -> 171
        UNT_DEMONSTRATION -> 302
        UNT_DELUGE -> 240
        UNT_VIOLENTGALE -> 241
        UNT_VOLCANO -> 239
        UNT_LANDPROTECTOR -> 242
        else -> 0
    }
}
