/*
 * Decodes effect notifications from raw packet bytes into NotifyEffect values and classifies
 * effect ids. Both parsers skip the two-byte packet id and read the aid and effect id that follow;
 * the third variant also reads a value. fromMiscPacket reuses the first parser, treats its
 * effect-id field as a misc type code and translates that code through mapMiscEffect, keeping the
 * original code in miscType. The is* helpers let callers group ids without repeating the constant
 * lists.
 */
package net.telvetra.client.net

/**
 * Parses special effect packets and maps misc effect types to effect ids.
 */
object EffectPackets {
    /**
     * No parser here compares the packet id against these, so the caller must route each packet to
     * the matching parser.
     */
    const val ZC_NOTIFY_EFFECT = 0x019B
    const val ZC_NOTIFY_EFFECT2 = 0x01F3
    const val ZC_NOTIFY_EFFECT3 = 0x0284

    const val EF_BASH = 16
    const val EF_POTION1 = 204
    const val EF_PRIMECHARGE2 = 908
    const val EF_PRIMECHARGE3 = 909
    const val EF_PRIMECHARGE4 = 910
    const val EF_GUARD = 336
    const val EF_AUTOCOUNTER = 131
    const val EF_REVIVE = 140
    const val EF_EXIT = 7
    const val EF_SPTIME = 332
    const val EF_ANGEL = 371
    const val EF_ANGEL2 = 338
    const val EF_ANGEL3 = 582
    const val EF_JOBLVUP = 158
    const val EF_JOBLVUP2 = 339
    const val EF_REFINEOK = 154
    const val EF_REFINEFAIL = 155
    const val EF_RESURRECTION = 77
    const val EF_POTION2 = 205
    const val EF_POTION3 = 206
    const val EF_POTION4 = 207
    const val EF_POTION5 = 208
    const val EF_POTION6 = 209
    const val EF_POTION7 = 210
    const val EF_POTION8 = 211
    const val EF_SUMMONSLAVE = 215
    const val EF_TELEPORTATION2 = 304
    const val EF_HEAL = 312
    const val EF_HEAL2 = 313
    const val EF_HEAL3 = 320
    const val EF_HEAL4 = 325
    const val EF_HPTIME = 331
    const val EF_ENTRY2 = 344

    /**
     * Misc type codes, read from the effect-id slot by fromMiscPacket; the base-level and
     * job-level variants each map to one shared effect id.
     */
    const val MISC_BASE_LEVEL = 0
    const val MISC_JOB_LEVEL = 1
    const val MISC_REFINE_FAIL = 2
    const val MISC_REFINE_OK = 3
    const val MISC_BASE_LEVEL_SN = 7
    const val MISC_JOB_LEVEL_SN = 8
    const val MISC_BASE_LEVEL_TK = 9

    enum class Source {
        MISC,
        SPECIAL,
    }

    /** An effect notification parsed from an effect packet. */
    data class NotifyEffect(
        val aid: Long,
        val effectId: Int,
        val value: Long = 0L,
        val source: Source = Source.SPECIAL,
        val miscType: Int = -1,
        val cellX: Int = -1,
        val cellY: Int = -1,
    )

    fun parseNotifyEffect(packet: ByteArray): NotifyEffect? {
        /**
         * 10 bytes is the 2-byte id, the 4-byte aid and the 4-byte effect id; shorter input
         * returns null instead of reading past the end.
         */
        if (packet.size < 10) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(2)
        val aid = reader.readU32()
        /**
         * Read as signed, so a raw value at or above 2^31 comes out negative.
         */
        val effectId = reader.readI32()
        return NotifyEffect(aid = aid, effectId = effectId)
    }

    fun parseNotifyEffect3(packet: ByteArray): NotifyEffect? {
        // 14 bytes adds a 4-byte unsigned value after the effect id.
        if (packet.size < 14) return null
        val reader = PacketBuffer.wrap(packet)
        reader.skip(2)
        val aid = reader.readU32()
        val effectId = reader.readI32()
        val value = reader.readU32()
        return NotifyEffect(aid = aid, effectId = effectId, value = value)
    }

    /**
     * Any code not listed returns null, which makes fromMiscPacket drop the packet.
     */
    fun mapMiscEffect(miscType: Int): Int? = when (miscType) {
        MISC_BASE_LEVEL, MISC_BASE_LEVEL_SN, MISC_BASE_LEVEL_TK -> EF_ANGEL
        MISC_JOB_LEVEL, MISC_JOB_LEVEL_SN -> EF_JOBLVUP
        MISC_REFINE_FAIL -> EF_REFINEFAIL
        MISC_REFINE_OK -> EF_REFINEOK
        5 -> 305
        6 -> 306
        else -> null
    }

    fun fromMiscPacket(packet: ByteArray): NotifyEffect? {
        val base = parseNotifyEffect(packet) ?: return null
        // Example: a packet whose effect-id slot holds 8 yields effectId EF_JOBLVUP (158) with
        // miscType 8 and value 0.
        val effectId = mapMiscEffect(base.effectId) ?: return null
        return NotifyEffect(
            aid = base.aid,
            effectId = effectId,
            source = Source.MISC,
            miscType = base.effectId,
        )
    }

    fun isBaseLevelMisc(miscType: Int): Boolean =
        miscType == MISC_BASE_LEVEL ||
            miscType == MISC_BASE_LEVEL_SN ||
            miscType == MISC_BASE_LEVEL_TK

    fun isJobLevelMisc(miscType: Int): Boolean =
        miscType == MISC_JOB_LEVEL || miscType == MISC_JOB_LEVEL_SN

    fun isLevelUpEffect(effectId: Int): Boolean =
        effectId == EF_ANGEL ||
            effectId == EF_ANGEL2 ||
            effectId == EF_ANGEL3 ||
            effectId == EF_JOBLVUP ||
            effectId == EF_JOBLVUP2

    /**
     * EF_EXIT and EF_SPTIME are grouped with the heal ids, so callers handling heal effects also
     * receive those two.
     */
    fun isHealEffect(effectId: Int): Boolean =
        effectId == EF_EXIT ||
            effectId == EF_HEAL ||
            effectId == EF_HEAL2 ||
            effectId == EF_HEAL3 ||
            effectId == EF_HEAL4 ||
            effectId == EF_HPTIME ||
            effectId == EF_SPTIME
}
