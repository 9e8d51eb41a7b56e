/*
 * Encodes the one outgoing quest request and decodes incoming quest packets into Quest, Hunt and
 * HuntUpdate values. Each parser wraps the array in a PacketBuffer, skips the u16 type and reads
 * fields strictly in wire order, so moving one read shifts every later field. Packets with a u16
 * length field are rejected when it differs from the array size. Record loops check the bytes left
 * before reading each fixed-size record. Objectives come in two layouts, read by the private
 * struct readers, and displayTitle turns an id into a label through a resolver set from outside.
 */
package net.telvetra.client.net

import net.telvetra.client.world.RoReader

/**
 * Quest / mission packets.
 */
object QuestPackets {
    /**
     * Width of the name field at the end of both objective records; it is decoded as CP949 and
     * then trimmed.
     */
    const val NAME_LEN = 24

    const val ZC_ALL_QUEST_LIST = 0x02B1
    const val ZC_ADD_QUEST = 0x02B3
    const val ZC_DEL_QUEST = 0x02B4
    const val ZC_ALL_QUEST_MISSION = 0x02B2
    const val ZC_UPDATE_MISSION_HUNT = 0x02B5
    const val ZC_ACTIVE_QUEST = 0x02B7

    const val CZ_ACTIVE_QUEST = 0x02B6   // i32 quest_id + u8 active
    const val ZC_ALL_QUEST_LIST3 = 0x09F8
    const val ZC_ADD_QUEST_EX = 0x09F9
    const val ZC_HUNTING_QUEST_INFO = 0x08FE
    const val ZC_UPDATE_MISSION_HUNT_EX = 0x09FA

    const val STATE_INACTIVE = 0
    const val STATE_ACTIVE = 1
    const val STATE_COMPLETE = 2

    // Fixed record sizes in bytes
    const val LIST_INFO_BASE = 15
    const val HUNT_SUB_ADD = 42
    /**
     * 44 = three u32 (12) + four i16 (8) + NAME_LEN (24); HUNT_SUB_ADD has one i16 fewer, giving
     * 42.
     */
    const val MISSION_SUB = 44
    /**
     * 12 = i32 quest id + u32 + two i16, the record layout of both hunt-update packets.
     */
    const val HUNT_INFO_SUB = 12
    const val UPDATE_HUNT = 12
    /**
     * 17 = u16 type 2 + i32 id 4 + u8 active 1 + two u32 8 + i16 count 2.
     */
    const val ADD_HEADER = 17
    const val ADD_EX_LEN = 143
    /**
     * Caps every objective count read off the wire, so a count of 7 yields at most three
     * objectives.
     */
    const val MAX_OBJECTIVES = 3


    // One objective. Shared by ZC_ALL_QUEST_LIST3 (per
    // quest in a list) and ZC_ADD_QUEST_EX (single).
    data class Hunt(
        val huntIdent: Long = 0L,
        val mobType: Long = 0L,
        val mobId: Long = 0L,
        val levelMin: Int = 0,
        val levelMax: Int = 0,
        val huntCount: Int = 0,
        val maxCount: Int = 0,
        val mobName: String = ""
    )

    /** A quest with its objectives. */
    data class Quest(
        val questId: Int,
        val active: Int,
        val startTime: Long = 0L,
        val endTime: Long = 0L,
        val hunts: List<Hunt> = emptyList()
    )

    /**
     * Progress of one objective; parseUpdateHuntEx fills huntIdent and parseHuntInfo fills mobId,
     * leaving the other at 0.
     */
    data class HuntUpdate(
        val questId: Int,
        val huntIdent: Long = 0L,
        val mobId: Long = 0L,
        val huntCount: Int = 0,
        val maxCount: Int = 0
    )

    // ---- parsers ----
    @Volatile
    var titleResolver: ((Int) -> String?)? = null

    /** Display title: the resolver's label when non-blank, else a fallback. */
    fun displayTitle(questId: Int): String =
        titleResolver?.invoke(questId)?.takeIf { it.isNotBlank() } ?: "Quest $questId"

    /**
     * Builds the 7-byte request: u16 opcode, i32 quest id, then 1 or 0 for the flag.
     */
    fun buildActiveQuest(questId: Int, active: Boolean): ByteArray {
        val pb = PacketBuffer.allocate(7)
        pb.writeU16(CZ_ACTIVE_QUEST)
        pb.writeI32(questId)
        pb.writeU8(if (active) 1 else 0)
        return pb.array()
    }

    /** @return questId to remove, or null. */
    fun parseDelQuest(packet: ByteArray): Int? {
        // 6 bytes cover the u16 type plus the i32 quest id; anything shorter yields null.
        if (packet.size < 6) return null
        val buf = PacketBuffer.of(packet)
        buf.readU16()
        return buf.readI32()
    }

    /** @return quest id + active flag, or null. */
    fun parseActiveQuest(packet: ByteArray): Pair<Int, Int>? {
        // 7 = 2 + 4 + 1; the active byte is returned as read, not turned into a Boolean.
        if (packet.size < 7) return null
        val buf = PacketBuffer.of(packet)
        buf.readU16()
        val id = buf.readI32()
        val active = buf.readU8()
        return id to active
    }

    fun parseList3(packet: ByteArray): List<Quest>? {
        // [u16 type][u16 length][i32 count][count x (LIST_INFO_BASE fields + n x MISSION_SUB)]
        if (packet.size < 8) return null
        val buf = PacketBuffer.of(packet)
        buf.readU16()                       // type
        // Trailing or missing bytes make the length differ, so the whole packet is rejected.
        if (buf.readU16() != packet.size) return null // length check
        val count = buf.readI32().coerceAtLeast(0)
        // Capacity is capped by how many 15-byte quest headers could fit; e.g. 100 bytes left
        // allows at most 6, whatever count claims.
        val out = ArrayList<Quest>(minOf(count, buf.remaining / LIST_INFO_BASE))
        for (i in 0 until count) {
            if (buf.remaining < LIST_INFO_BASE) break   // not even the fixed fields
            val questId = buf.readI32()
            val active = buf.readU8()
            // Masking reads the signed value as unsigned; a raw -1 becomes 4294967295.
            val startTime = buf.readI32().toLong() and 0xFFFFFFFFL
            val endTime = buf.readI32().toLong() and 0xFFFFFFFFL
            // Negative counts become 0 and counts above MAX_OBJECTIVES become 3.
            val huntCount = buf.readI16().coerceIn(0, MAX_OBJECTIVES)
            val hunts = ArrayList<Hunt>(huntCount)
            // E.g. two quests where only 30 bytes remain for the second quest's next objective:
            // the result holds just the first quest.
            for (k in 0 until huntCount) {
                // truncated objective: drop this quest and return what parsed so far
                if (buf.remaining < MISSION_SUB) return out
                hunts += readMissionSub(buf)
            }
            out += Quest(questId, active, startTime, endTime, hunts)
        }
        return out
    }

    /** ZC_ADD_QUEST_EX — single quest with objectives. */
    fun parseAddEx(packet: ByteArray): Quest? {
        // [u16 type][i32 id][u8 active][u32 start][u32 end][i16 n][hunts...]
        if (packet.size < ADD_HEADER) return null
        // No length field is checked here; only the 17-byte minimum guards the fixed header.
        val buf = PacketBuffer.of(packet)
        buf.readU16()                       // type
        val questId = buf.readI32()
        val active = buf.readU8()
        val startTime = buf.readI32().toLong() and 0xFFFFFFFFL
        val endTime = buf.readI32().toLong() and 0xFFFFFFFFL
        val huntCount = buf.readI16().coerceIn(0, MAX_OBJECTIVES)
        val hunts = ArrayList<Hunt>(huntCount)
        for (k in 0 until huntCount) {
            // Unlike parseList3, a short objective keeps this quest with the objectives read so
            // far.
            if (buf.remaining < HUNT_SUB_ADD) break   // truncated — keep what parsed
            hunts += readHuntSubAdd(buf)
        }
        return Quest(questId, active, startTime, endTime, hunts)
    }

    /** ZC_UPDATE_MISSION_HUNT_EX — per-objective counters. */
    fun parseUpdateHuntEx(packet: ByteArray): List<HuntUpdate>? {
        if (packet.size < 6) return null
        val buf = PacketBuffer.of(packet)
        buf.readU16()
        if (buf.readU16() != packet.size) return null
        // The count is an i16 here, not the i32 used by parseList3.
        val count = buf.readI16().coerceAtLeast(0)
        val out = ArrayList<HuntUpdate>(count)
        for (i in 0 until count) {
            if (buf.remaining < HUNT_INFO_SUB) break
            val questId = buf.readI32()
            val huntIdent = buf.readU32()
            // On the wire the maximum comes before the current count; the named arguments below
            // route each to its field.
            val maxCount = buf.readI16()
            val huntCount = buf.readI16()
            out += HuntUpdate(questId, huntIdent = huntIdent, huntCount = huntCount, maxCount = maxCount)
        }
        return out
    }

    /** ZC_HUNTING_QUEST_INFO (0x08FE). */
    fun parseHuntInfo(packet: ByteArray): List<HuntUpdate>? {
        // With no count field, records are read until fewer than 12 bytes remain, and any shorter
        // tail is ignored.
        if (packet.size < 4) return null
        val buf = PacketBuffer.of(packet)
        buf.readU16()
        if (buf.readU16() != packet.size) return null
        val out = ArrayList<HuntUpdate>()
        while (buf.remaining >= HUNT_INFO_SUB) {
            val questId = buf.readI32()
            val mobId = buf.readU32()
            val maxCount = buf.readI16()
            val huntCount = buf.readI16()
            // Positional arguments: huntIdent is 0 and the record's u32 goes to mobId.
            out += HuntUpdate(questId, 0L, mobId, huntCount, maxCount)
        }
        return out
    }

    // ---- struct readers ----
    private fun readMissionSub(buf: PacketBuffer): Hunt = Hunt(
        buf.readU32(), buf.readU32(), buf.readU32(),
        buf.readI16(), buf.readI16(), buf.readI16(), buf.readI16(),
        buf.readFixedString(NAME_LEN, RoReader.CP949).trim()
    )

    /**
     * Reads the 42-byte ZC_ADD_QUEST_EX objective, which lacks the fourth i16, so maxCount stays
     * 0.
     */
    private fun readHuntSubAdd(buf: PacketBuffer): Hunt = Hunt(
        buf.readU32(), buf.readU32(), buf.readU32(),
        buf.readI16(), buf.readI16(), buf.readI16(), 0,
        buf.readFixedString(NAME_LEN, RoReader.CP949).trim()
    )
}
