package net.telvetra.client.net

/**
 * Parse server stat-window packets (ZC_STATUS, ZC_COUPLESTATUS, ZC_STATUS_CHANGE,
 * ZC_STATUS_CHANGE_ACK) and build outgoing CZ_STATUS_CHANGE.
 *
 * Each packet parser is pure: takes a [ByteArray] (sized as the spec says) and
 * returns a light data class. The caller applies the result to the actor / UI
 * model. Splitting parse from apply keeps this file testable on its own.
 */
object CharStatusPackets {

    // ---- IDs we care about for the Status Window ----
    const val ZC_STATUS = 0x00BD
    const val ZC_COUPLESTATUS = 0x0141
    const val ZC_STATUS_CHANGE = 0x00BE
    const val ZC_STATUS_CHANGE_ACK = 0x00BC
    const val CZ_STATUS_CHANGE = 0x00BB

    // Stat type ids.
    const val SP_STATUSPOINT = 0x0009
    const val SP_STR = 0x000D
    const val SP_AGI = 0x000E
    const val SP_VIT = 0x000F
    const val SP_INT = 0x0010
    const val SP_DEX = 0x0011
    const val SP_LUK = 0x0012
    const val SP_USTR = 0x0020
    const val SP_UAGI = 0x0021
    const val SP_UVIT = 0x0022
    const val SP_UINT = 0x0023
    const val SP_UDEX = 0x0024
    const val SP_ULUK = 0x0025
    const val SP_ATTPOWER = 0x0029
    const val SP_REFININGPOWER = 0x002A
    const val SP_MAX_MATTPOWER = 0x002B
    const val SP_MIN_MATTPOWER = 0x002C
    const val SP_ITEMDEFPOWER = 0x002D
    const val SP_PLUSDEFPOWER = 0x002E
    const val SP_MDEFPOWER = 0x002F
    const val SP_PLUSMDEFPOWER = 0x0030
    const val SP_HITSUCCESSVALUE = 0x0031
    const val SP_AVOIDSUCCESSVALUE = 0x0032
    const val SP_PLUSAVOIDSUCCESSVALUE = 0x0033
    const val SP_CRITICALSUCCESSVALUE = 0x0034

    /** One full ZC_STATUS body. */
    data class Sheet(
        val statusPoint: Int = 0,
        // Base stats.
        val str: Int = 1, val agi: Int = 1, val vit: Int = 1,
        val intStat: Int = 1, val dex: Int = 1, val luk: Int = 1,
        // Bonus chunks (negative or positive).
        val strBonus: Int = 0, val agiBonus: Int = 0, val vitBonus: Int = 0,
        val intBonus: Int = 0, val dexBonus: Int = 0, val lukBonus: Int = 0,
        // Cost to raise each stat by 1.
        val strNeed: Int = 2, val agiNeed: Int = 2, val vitNeed: Int = 2,
        val intNeed: Int = 2, val dexNeed: Int = 2, val lukNeed: Int = 2,
        // Derived secondary stats.
        val atk: Int = 0, val atk2: Int = 0,
        val matkMin: Int = 0, val matkMax: Int = 0,
        val def: Int = 0, val def2: Int = 0, val mdef: Int = 0, val mdef2: Int = 0,
        val hit: Int = 0, val flee: Int = 0, val flee2: Int = 0, val critical: Int = 0,
        val aspdAmotion: Int = 0
    )

    /** Convert wire AMotion (lower = faster) → displayable ASPD value. */
    fun displayAspd(amotion: Int): Int = (200 - amotion / 10).coerceAtLeast(0)

    /** Stat points needed to raise a stat at [base] by one: 2, plus 1 for
     *  every full 10 points above 1. */
    fun needToRaise(base: Int): Int = if (base >= 1) 2 + (base - 1) / 10 else 2

    /** Parse a 44-byte ZC_STATUS packet. Body layout after the opcode:
     *    +0  u16 statusPoint
     *    +2  u8  STR + u8 STR_Need + u8 AGI + u8 AGI_Need + u8 VIT + u8 VIT_Need
     *    +8  u8  INT + u8 INT_Need + u8 DEX + u8 DEX_Need + u8 LUK + u8 LUK_Need
     *    +14 i16 Attack / Attack2 / MagicAttack2[max] / MagicAttack / Defense / Defense2
     *    +26 i16 MagicDefense / MagicDefense2 / HIT / Flee / Flee2 / Critical
     *    +38 i16 ASPD(AMotion) / plusASPD(unused)
     *  Returns null when the buffer is too short to be a valid ZC_STATUS. */
    fun parseStatus(packet: ByteArray): Sheet? {
        // 44 bytes is 2 opcode + 2 statusPoint + 12 single-byte stat/need fields + 14 i16 fields
        // (28 bytes). A shorter buffer yields null rather than a partial sheet.
        if (packet.size < 44) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2) // opcode
        val statusPoint = b.readU16()
        // Each stat is immediately followed by its own need byte, so the reads alternate value
        // then cost. Regrouping them would shift every later field.
        val str = b.readU8(); val strNeed = b.readU8()
        val agi = b.readU8(); val agiNeed = b.readU8()
        val vit = b.readU8(); val vitNeed = b.readU8()
        val int = b.readU8(); val intNeed = b.readU8()
        val dex = b.readU8(); val dexNeed = b.readU8()
        val luk = b.readU8(); val lukNeed = b.readU8()
        val atk = b.readI16()
        val atk2 = b.readI16()
        // The wire sends the MATK max before the min. This read order must stay, and the mapping
        // in the returned Sheet swaps them into matkMin and matkMax.
        val matk2Max = b.readI16()
        val matk = b.readI16()
        val defRaw = b.readI16()
        val def2Raw = b.readI16()
        val mdefRaw = b.readI16()
        val mdef2Raw = b.readI16()
        val hit = b.readI16()
        val flee = b.readI16()
        val flee2 = b.readI16()
        val critical = b.readI16()
        val amotion = b.readI16()
        b.readI16() // plusASPD — unused

        // Bonus fields are not in this packet, so they keep their default of 0 until a
        // ZC_COUPLESTATUS for that stat is applied.
        return Sheet(
            statusPoint = statusPoint,
            str = str, agi = agi, vit = vit,
            intStat = int, dex = dex, luk = luk,
            strNeed = strNeed, agiNeed = agiNeed, vitNeed = vitNeed,
            intNeed = intNeed, dexNeed = dexNeed, lukNeed = lukNeed,
            atk = atk, atk2 = atk2,
            matkMin = matk, matkMax = matk2Max,
            def = defRaw, def2 = def2Raw,
            mdef = mdefRaw, mdef2 = mdef2Raw,
            hit = hit, flee = flee, flee2 = flee2, critical = critical,
            aspdAmotion = amotion
        )
    }

    data class CoupleStatus(val type: Int, val base: Int, val bonus: Int)

    /** Parse ZC_COUPLESTATUS (u32 type + i32 base + i32 bonus). */
    fun parseCoupleStatus(packet: ByteArray): CoupleStatus? {
        /**
         * 14 bytes is 2 opcode + 4 type + 4 base + 4 bonus.
         */
        if (packet.size < 14) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        /**
         * A u32 above Int.MAX_VALUE becomes negative here. It then matches no SP_* id, so
         * applyCouple leaves the sheet unchanged.
         */
        val type = b.readU32().toInt()
        val base = b.readI32()
        val bonus = b.readI32()
        return CoupleStatus(type, base, bonus)
    }

    data class StatusNeed(val type: Int, val need: Int)

    /** Parse ZC_STATUS_CHANGE (u16 type + u8 cost). */
    fun parseStatusNeed(packet: ByteArray): StatusNeed? {
        /**
         * 5 bytes is 2 opcode + 2 type + 1 cost. Because the cost is a u8, need is always 0..255.
         */
        if (packet.size < 5) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val type = b.readU16()
        val need = b.readU8()
        return StatusNeed(type, need)
    }

    data class StatusAck(val type: Int, val ok: Boolean, val value: Int)

    /** Parse ZC_STATUS_CHANGE_ACK (u16 type + u8 ok + u8 value). */
    fun parseStatusAck(packet: ByteArray): StatusAck? {
        /**
         * 6 bytes is 2 opcode + 2 type + 1 ok flag + 1 value. Any nonzero flag counts as success.
         */
        if (packet.size < 6) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val type = b.readU16()
        val ok = b.readU8() != 0
        val value = b.readU8()
        return StatusAck(type, ok, value)
    }

    /** Build CZ_STATUS_CHANGE (0x00BB); [amount] is clamped to 0..255. */
    fun buildStatusChange(statusId: Int, amount: Int = 1): ByteArray {
        // 5 bytes holds a 2-byte opcode, a 2-byte stat id and a 1-byte amount.
        val b = PacketBuffer.allocate(5)
        b.writeU16(CZ_STATUS_CHANGE)
        b.writeU16(statusId)
        // The amount field is one byte, so 300 is sent as 255 and -1 as 0.
        b.writeU8(amount.coerceIn(0, 255))
        return b.array()
    }

    /* ------------------------------------------------------------------
     * Apply helpers — apply a parsed [CoupleStatus] / [StatusNeed] /
     * [StatusAck] into a [Sheet]. The apply helpers return a new [Sheet]
     * instead of mutating the old one.
     * ------------------------------------------------------------------ */

    /** Apply a ZC_COUPLESTATUS into [sheet] for the matching SP_* stat id. */
    fun applyCouple(sheet: Sheet, c: CoupleStatus): Sheet = when (c.type) {
        // Base and bonus are replaced together. An unknown type returns the same sheet instance.
        SP_STR -> sheet.copy(str = c.base, strBonus = c.bonus)
        SP_AGI -> sheet.copy(agi = c.base, agiBonus = c.bonus)
        SP_VIT -> sheet.copy(vit = c.base, vitBonus = c.bonus)
        SP_INT -> sheet.copy(intStat = c.base, intBonus = c.bonus)
        SP_DEX -> sheet.copy(dex = c.base, dexBonus = c.bonus)
        SP_LUK -> sheet.copy(luk = c.base, lukBonus = c.bonus)
        else -> sheet
    }

    /** Apply a ZC_STATUS_CHANGE into [sheet]. The U-prefixed ids
     *  (SP_USTR..SP_ULUK) update the matching need slot too. */
    fun applyNeed(sheet: Sheet, n: StatusNeed): Sheet = when (n.type) {
        // The plain and U-prefixed ids write the same need slot, so either form updates the cost
        // shown for that stat.
        SP_STR, SP_USTR -> sheet.copy(strNeed = n.need)
        SP_AGI, SP_UAGI -> sheet.copy(agiNeed = n.need)
        SP_VIT, SP_UVIT -> sheet.copy(vitNeed = n.need)
        SP_INT, SP_UINT -> sheet.copy(intNeed = n.need)
        SP_DEX, SP_UDEX -> sheet.copy(dexNeed = n.need)
        SP_LUK, SP_ULUK -> sheet.copy(lukNeed = n.need)
        else -> sheet
    }

    /** Apply a ZC_STATUS_CHANGE_ACK — on success, [StatusAck.value] is
     *  assigned to the matching stat. On failure, the call is a
     *  no-op (the stat stays at its previous value). */
    fun applyAck(sheet: Sheet, ack: StatusAck): Sheet {
        // A rejected raise leaves the sheet untouched. This includes the stat value, which stays
        // as it was before the request.
        if (!ack.ok) return sheet
        return when (ack.type) {
            // The value came from a u8, so a successful ack can only set a stat within 0..255.
            SP_STR -> sheet.copy(str = ack.value)
            SP_AGI -> sheet.copy(agi = ack.value)
            SP_VIT -> sheet.copy(vit = ack.value)
            SP_INT -> sheet.copy(intStat = ack.value)
            SP_DEX -> sheet.copy(dex = ack.value)
            SP_LUK -> sheet.copy(luk = ack.value)
            else -> sheet
        }
    }

    /* ------------------------------------------------------------------
     * Display formatters — kept pure so the UI layer just calls them.
     * ------------------------------------------------------------------ */

    /** Bonus text: "- N" for negatives, "+N" for positives, empty when v == 0. */
    fun formatBonus(v: Int): String = when {
        // The spacing differs by sign: -3 gives "- 3" while 5 gives "+5".
        v < 0 -> "- ${-v}"
        v > 0 -> "+$v"
        else -> ""
    }

    /** Plain "+ N" / "- N" formatter. */
    fun formatPlus(v: Int): String {
        // Unlike formatBonus, zero is not blank here; 0 gives "+ 0".
        val abs = if (v < 0) -v else v
        return if (v < 0) "- $abs" else "+ $abs"
    }

    /** MATK max display: "~ max" unless [renewal], then formatted via [formatPlus]. */
    fun formatMatkMax(v: Int, renewal: Boolean = false): String =
        if (!renewal) "~ $v" else formatPlus(v)
}
