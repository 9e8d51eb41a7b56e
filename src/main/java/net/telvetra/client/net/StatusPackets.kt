package net.telvetra.client.net

/**
 * Parsers for packets that drive the HUD's status-effect icon row, plus the
 * overweight tier calculation.
 *
 * Each parser returns null when the packet is too short for the fields it
 * promises or has an unknown id; callers treat that as "ignore".
 */
object StatusPackets {

    /** Status icon indices. */
    object Icon {
        const val AUTOGUARD = 58
        const val BLADESTOP = 85
        const val COMBOATTACK = 89
        const val DEVOTION = 60
        const val ENERGYCOAT = 31
        const val EXPLOSIONSPIRITS = 86
        const val EXTREMITYFIST = 88
        const val FALCON = 28
        const val HERMODE = 190
        const val HIDING = 4
        const val KYRIE = 19
        const val LONGING = 189
        const val NOEQUIPARMOR = 52
        const val NOEQUIPHELM = 53
        const val NOEQUIPSHIELD = 51
        const val NOEQUIPWEAPON = 50
        const val ON_PUSH_CART = 673
        const val ONEHANDQUICKEN = 161
        const val POSTDELAY = 46
        const val RG_CCONFINE_M = 200
        const val RG_CCONFINE_S = 201
        const val RIDING = 27
        const val SPEARQUICKEN = 68
        const val STEELBODY = 87
        const val TAROTCARD = 191
        const val TRICKDEAD = 29
        const val TWOHANDQUICKEN = 2
        // Weight tiers — driven by absolute weight/max weight, so they're
        // synced locally via StatusIconStore.syncOverweight.
        const val WEIGHTOVER50 = 35
        const val WEIGHTOVER90 = 36

        const val MARIONETTE_MASTER = 121
        const val MARIONETTE = 122

        fun isMarionette(index: Int): Boolean =
            index == MARIONETTE_MASTER || index == MARIONETTE

        /** True for the two-hand, spear and one-hand quicken icons. */
        fun isQuicken(index: Int): Boolean =
            index == TWOHANDQUICKEN || index == SPEARQUICKEN || index == ONEHANDQUICKEN
    }

    /** Remaining-time value treated as an infinite duration. */
    const val INFINITE_MS = 9999L

    /**
     * One status-change event for the given account id and icon index, normalised from any of the
     * parsed packet ids.
     */
    data class StatusChange(
        val aid: Long,
        val index: Int,
        val active: Boolean,
        val val1: Int = 0,
        val remainMs: Long = 0L,          // 0 when the packet carries no remaining time
        val totalMs: Long = 0L,           // 0 when the packet carries no total time
    ) {
        /** True when the server reported an infinite / unknown-duration state. */
        val infinite: Boolean
            get() = remainMs == INFINITE_MS || remainMs < 0L
    }

    /** 0x0196 / 0x043f / 0x0983: id, index:u16, aid:u32, state:u8, then optional timing fields. */
    fun parseMsgStateChange(packet: ByteArray): StatusChange? {
        // 9 bytes covers the shared header: id(2) + index(2) + aid(4) + state(1).
        if (packet.size < 9) return null
        val buf = PacketBuffer.wrap(packet)
        val pktId = buf.readU16()
        val idx = buf.readU16()
        val aid = buf.readU32()
        val state = buf.readU8() != 0
        return when (pktId) {
            0x0196 -> StatusChange(aid, idx, state)
            0x043f -> {
                // The timing fields start right after the 9-byte header, at offset 9.
                if (packet.size < 25) return null
                // remain:u32, val1:i32
                val remain = buf.readU32()
                val val1 = buf.readI32()
                StatusChange(aid, idx, state, val1, remain)
            }
            0x0983 -> {
                // For this id the total comes first (offset 9), then remain (13) and val1 (17).
                if (packet.size < 29) return null
                // total:u32, remain:u32, val1:i32
                val total = buf.readU32()
                val remain = buf.readU32()
                val val1 = buf.readI32()
                StatusChange(aid, idx, state, val1, remain, total)
            }
            else -> null
        }
    }

    /** 0x08ff / 0x0984: id, aid:u32, index:u16, remain:u32 (0x0984: total:u32 first), then val1. */
    fun parseEfstSetEnter(packet: ByteArray): StatusChange? {
        // The header here is id(2) + aid(4) + index(2), so the timing fields start at offset 8.
        if (packet.size < 24) return null
        val buf = PacketBuffer.wrap(packet)
        val pktId = buf.readU16()
        val aid = buf.readU32()
        val idx = buf.readU16()
        return when (pktId) {
            0x08ff -> {
                if (packet.size < 24) return null
                val remain = buf.readU32()
                val val1 = buf.readI32()
                // These packets carry only a remaining time, so it also serves as the total, and
                // the state is always active.
                StatusChange(aid, idx, true, val1, remain, remain)
            }
            0x0984 -> {
                if (packet.size < 28) return null
                // For this id the total comes first (offset 8), then remain and val1.
                val total = buf.readU32()
                val remain = buf.readU32()
                val val1 = buf.readI32()
                StatusChange(aid, idx, true, val1, remain, total)
            }
            else -> null
        }
    }

    /**
     * Weight tier from absolute weight:
     *   weight < 50%           → 0 (nothing)
     *   50% ≤ weight < 90%     → 1 (WEIGHTOVER50)
     *   weight ≥ 90%           → 2 (WEIGHTOVER90)
     */
    fun overweightLevel(weight: Int, maxWeight: Int): Int {
        // An empty or negative weight is tier 0 even when the capacity is known.
        if (maxWeight <= 0 || weight <= 0) return 0
        // Long math avoids overflow in the scaled comparisons.
        return when {
            // Both tiers include their threshold, e.g. 900/1000 gives 9000 ≥ 9000 → 2 and 500/1000
            // gives 50000 ≥ 50000 → 1.
            weight.toLong() * 10 >= maxWeight.toLong() * 9 -> 2
            weight.toLong() * 100 >= maxWeight.toLong() * 50 -> 1
            else -> 0
        }
    }
}
