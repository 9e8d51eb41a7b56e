/*
 * Parses binary actor packets into small data classes and classifies action types: entry and
 * spawn, movement, direction, state, sprite changes, names, HP, guild emblems and action
 * notifications. Each parser wraps the array in a PacketBuffer and reads fields in sequence, so
 * the order of reads fixes the layout. Each parser returns null when a packet is too short or has
 * the wrong opcode. parseIdleOrSpawn picks the legacy or newer entry layout from global
 * ProtocolCodec flags, and parseSpriteChange reads ProtocolCodec.packetVer, so those must be set
 * before any parsing. Appearance.toActor then turns a parsed entry into a MapActor for rendering.
 */
package net.telvetra.client.net

import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.model.MapActor

/**
 * Actor (player/NPC/mob/pet/homunculus/mercenary/elemental) packet parsing.
 */
object ActorPackets {

    const val LEFT_HAND_DELAY_MS = 350
    const val MULTIHIT_DELAY_MS = 200

    /** Look / feature type field used by sprite change packets. */
    object Look {
        /**
         * Compared against SpriteChange.lookType. Values 9 to 11 have no constant here.
         */
        const val BASE = 0
        const val HAIR = 1
        const val WEAPON = 2
        const val HEAD_BOTTOM = 3
        const val HEAD_TOP = 4
        const val HEAD_MID = 5
        const val HAIR_COLOR = 6
        const val CLOTHES_COLOR = 7
        const val SHIELD = 8
        const val ROBE = 12
    }

    /** Action types carried by the notify-act packets. */
    object ActType {
        /**
         * Values are not declared in numeric order: MULTI_HIT (8) comes after LUCKY (11). The
         * predicates at the end of the object group these codes into attack, critical and
         * multi-hit sets.
         */
        const val DAMAGE = 0
        const val PICKUP = 1
        const val SIT = 2
        const val STAND = 3
        const val ENDURE = 4
        const val MULTI_HIT_ENDURE = 9
        const val CRITICAL = 10
        const val LUCKY = 11
        const val MULTI_HIT = 8
        const val MULTI_HIT_CRITICAL = 13
    }

    /** Stand/sit/die field of actor entry packets. */
    object StandState {
        /**
         * toActor maps these to action codes, and the stand-state byte is read only from 0x0078
         * and 0x09FF packets. Every other entry layout defaults to STANDING.
         */
        const val STANDING = 0
        const val DEAD = 1
        const val SIT = 2
    }

    /**
     * Common appearance fields shared by the standing and walking actor entry packets.
     */
    data class Appearance(
        val objectType: Int,
        val aid: Long,
        val gid: Long,
        val speed: Int,
        val jobId: Int,
        val sex: Int,
        val x: Int,
        val y: Int,
        val dir: Int,
        /** Destination when [walking] is true. */
        val toX: Int? = null,
        val toY: Int? = null,
        val moveStartTick: Long = 0L,
        val name: String = "",
        val walking: Boolean = false,
        /** 0 stand, 1 dead, 2 sit. */
        val standState: Int = 0,
        val hair: Int = 1,
        val hairColor: Int = 0,
        val clothesColor: Int = 0,
        val headBottom: Int = 0,
        val headMid: Int = 0,
        val headTop: Int = 0,
        val robe: Int = 0,
        val headDir: Int = 0,
        val weapon: Int = 0,
        val shield: Int = 0,
        val effectState: Int = 0,
        val bodyState: Int = 0,
        val healthState: Int = 0,
        val guildId: Long = 0L,
        val emblemVer: Int = 0,
        val clevel: Int = 1,
        /** Current HP when the packet carried it. -1 = unknown. */
        val hp: Long = -1,
        val maxHp: Long = -1
    ) {
        /** Convert to a [MapActor] for room rendering. */
        fun toActor(nowMs: Long = System.currentTimeMillis()): MapActor {
            // 1 walking, 2 sitting, 8 dead, 0 standing
            val actState = when {
                // Walking is tested first, so a walking actor whose standState is DEAD still gets
                // action 1, although dying is still set from standState.
                walking -> 1
                standState == StandState.SIT -> 2
                standState == StandState.DEAD -> 8
                else -> 0
            }
            // HP is kept only when maxHp is positive and hp is non-negative, otherwise both become
            // -1. For example, hp=50 with maxHp=0 gives -1/-1, and hp=-1 with maxHp=100 also gives
            // -1/-1. Consumers therefore see HP as either fully known or fully unknown.
            val hpResolved = if (maxHp > 0 && hp >= 0) hp else -1L
            val maxResolved = if (maxHp > 0 && hp >= 0) maxHp else -1L
            // The id prefers aid and falls back to gid when aid is 0. speed and clevel are raised
            // to at least 1, and headDir is clamped to 0..2. The destination and moveStartMs are
            // filled only for walkers, and moveStartMs takes nowMs rather than moveStartTick.
            val base = MapActor(
                id = if (aid != 0L) aid else gid,
                objectType = objectType,
                jobId = jobId,
                name = name,
                sex = sex,
                x = x,
                y = y,
                dir = dir,
                speed = speed.coerceAtLeast(1),
                toX = if (walking) toX else null,
                toY = if (walking) toY else null,
                moveStartMs = if (walking) nowMs else 0L,
                dying = standState == StandState.DEAD,
                action = actState,
                hp = hpResolved,
                maxHp = maxResolved,
                hair = hair,
                hairColor = hairColor,
                clothesColor = clothesColor,
                headBottom = headBottom,
                headMid = headMid,
                headTop = headTop,
                robe = robe,
                headDir = headDir.coerceIn(0, 2),
                shield = shield,
                weapon = weapon,
                effectState = effectState,
                bodyState = bodyState,
                healthState = healthState,
                clevel = clevel.coerceAtLeast(1),
                guildId = guildId,
                emblemVer = emblemVer
            )
            // For walkers, dir is recomputed from the delta to the destination. For example, from
            // (10,10) to (13,10) the delta passed is (3,0). If facingFromDelta returns null, the
            // direction from the packet stays.
            if (walking && toX != null && toY != null) {
                val step = MapEntityStore.facingFromDelta(toX - x, toY - y)
                if (step != null) return base.copy(dir = step)
            }
            return base
        }
    }

    /**
     * Action notification: source, target, action type, timings and damage.
     */
    data class NotifyAct(
        val srcId: Long,
        val targetId: Long,
        val actionType: Int,
        val attackMT: Int = 0,
        val attackedMT: Int = 0,
        val damage: Int = 0,
        val count: Int = 1,
        val leftDamage: Int = 0
    )

    /**
     * Result of parseReqNameAll. The four strings are the consecutive 24-byte fields, and titleId
     * is read only from packets of at least 106 bytes.
     */
    data class ReqNameAll(
        val aid: Long,
        val name: String,
        val partyName: String,
        val guildName: String,
        val guildRank: String,
        /** 0 when absent. */
        val titleId: Int = 0
    )

    /**
     * Built by parseSpriteChange. value and value2 are u16 or u32 on the wire depending on
     * packetVer, and lookType matches the Look constants.
     */
    data class SpriteChange(
        val aid: Long,
        val lookType: Int,
        val value: Int,
        val value2: Int
    )

    /**
     * Built by parseStateChange. effectState comes from a u16 or a u32 depending on packet length.
     */
    data class StateChange(
        val aid: Long,
        val bodyState: Int,
        val healthState: Int,
        val effectState: Int
    )

    /**
     * Produced by unpackMoveData. The coordinates are 10-bit (0..1023) and dir is 4-bit (0..15).
     */
    data class MoveData(
        val x0: Int,
        val y0: Int,
        val x1: Int,
        val y1: Int,
        val dir: Int
    )

    /**
     * Unified actor entry packet.
     * @param walking true for the moving variant.
     */
    fun parseIdleOrSpawn(packet: ByteArray, walking: Boolean = false): Appearance? {
        /**
         * This only rejects tiny arrays. Each layout parser checks its own, larger minimum.
         */
        if (packet.size < 4) return null
        /**
         * The standing path tries 0x0078/0x0079 first, then 0x007C. Each parser returns null on an
         * opcode mismatch, so the elvis chain acts as an opcode dispatch.
         */
        if (ProtocolCodec.is20041215()) {
            return if (walking) {
                parseLegacyUnitWalking(packet)
            } else {
                parseLegacyUnitStanding(packet) ?: parseLegacyUnit2Standing(packet)
            }
        }
        return if (walking) parseWalking(packet) else parseStanding(packet)
    }

    /**
     * Legacy standing unit (0x0078 with state byte, 0x0079 without).
     */
    fun parseLegacyUnitStanding(packet: ByteArray): Appearance? {
        // 53 bytes is the exact fixed length of 0x0079. 0x0078 adds one state byte before clevel,
        // so it needs 54.
        if (packet.size < 53) return null
        val b = PacketBuffer.wrap(packet)
        val packetType = b.readU16()
        if (packetType != 0x0078 && packetType != 0x0079) return null
        val hasState = packetType == 0x0078
        if (hasState && packet.size < 54) return null

        val gid = b.readU32()
        val speed = b.readU16()
        val bodyState = b.readU16()
        val healthState = b.readU16()
        // Unlike the newer layouts, effectState here is a signed 16-bit value.
        val effectState = b.readI16()
        val job = b.readU16()
        val hair = b.readU16()
        val weapon = b.readU16()
        val headBottom = b.readU16()
        val shield = b.readU16()
        val headTop = b.readU16()
        val headMid = b.readU16()
        val hairColor = b.readU16()
        val clothesColor = b.readU16()
        val headDir = b.readU16()
        val guildId = b.readU32()
        val emblemVer = b.readU16()
        b.skip(4)
        b.skip(1)
        val sex = b.readU8()
        // Three packed bytes are decoded by MapClient.unpackPosDir into x, y and dir.
        val pos = MapClient.unpackPosDir(b.readU8(), b.readU8(), b.readU8())
        b.skip(2)
        // Without the state byte (0x0079), the actor is treated as standing (0).
        val state = if (hasState) b.readU8() else 0
        val clevel = b.readU16()

        // legacyAppearance copies gid into both aid and gid and infers the object type from the
        // job id.
        return legacyAppearance(
            gid = gid,
            speed = speed,
            bodyState = bodyState,
            healthState = healthState,
            effectState = effectState,
            jobId = job,
            sex = sex,
            x = pos.x,
            y = pos.y,
            dir = pos.dir,
            standState = state,
            hair = hair,
            hairColor = hairColor,
            clothesColor = clothesColor,
            headBottom = headBottom,
            headMid = headMid,
            headTop = headTop,
            headDir = headDir,
            weapon = weapon,
            shield = shield,
            guildId = guildId,
            emblemVer = emblemVer,
            clevel = clevel
        )
    }

    /**
     * Legacy standing unit without guild data (0x007C).
     */
    fun parseLegacyUnit2Standing(packet: ByteArray): Appearance? {
        // 41 bytes is the exact fixed length of 0x007C. This layout carries no guild, emblem or
        // level, so those keep their defaults (0, 0 and 1).
        if (packet.size < 41) return null
        val b = PacketBuffer.wrap(packet)
        if (b.readU16() != 0x007C) return null

        val gid = b.readU32()
        val speed = b.readU16()
        val bodyState = b.readU16()
        val healthState = b.readU16()
        val effectState = b.readI16()
        val hair = b.readU16()
        val weapon = b.readU16()
        val headBottom = b.readU16()
        // In this layout job sits at offset 22, after hair, weapon and headBottom. In 0x0078 it
        // follows effectState directly.
        val job = b.readU16()
        val shield = b.readU16()
        val headTop = b.readU16()
        val headMid = b.readU16()
        val hairColor = b.readU16()
        val clothesColor = b.readU16()
        val headDir = b.readU16()
        b.skip(1)
        val sex = b.readU8()
        val pos = MapClient.unpackPosDir(b.readU8(), b.readU8(), b.readU8())
        b.skip(2)

        return legacyAppearance(
            gid = gid,
            speed = speed,
            bodyState = bodyState,
            healthState = healthState,
            effectState = effectState,
            jobId = job,
            sex = sex,
            x = pos.x,
            y = pos.y,
            dir = pos.dir,
            hair = hair,
            hairColor = hairColor,
            clothesColor = clothesColor,
            headBottom = headBottom,
            headMid = headMid,
            headTop = headTop,
            headDir = headDir,
            weapon = weapon,
            shield = shield
        )
    }

    /**
     * Legacy walking unit (0x007B).
     */
    fun parseLegacyUnitWalking(packet: ByteArray): Appearance? {
        // 60 bytes is the exact fixed length of 0x007B, ending with the u16 clevel.
        if (packet.size < 60) return null
        val b = PacketBuffer.wrap(packet)
        if (b.readU16() != 0x007B) return null

        val gid = b.readU32()
        val speed = b.readU16()
        val bodyState = b.readU16()
        val healthState = b.readU16()
        val effectState = b.readI16()
        val job = b.readU16()
        val hair = b.readU16()
        val weapon = b.readU16()
        val headBottom = b.readU16()
        // Four bytes between headBottom and shield are consumed and discarded so that the later
        // offsets stay aligned.
        b.readU32()
        val shield = b.readU16()
        val headTop = b.readU16()
        val headMid = b.readU16()
        val hairColor = b.readU16()
        val clothesColor = b.readU16()
        val headDir = b.readU16()
        val guildId = b.readU32()
        val emblemVer = b.readU16()
        b.skip(4)
        b.skip(1)
        val sex = b.readU8()
        // The six bytes hold the start cell, the destination cell and the direction, which become
        // x/y, toX/toY and dir below.
        val moveData = unpackMoveData(b.readBytes(6))
        b.skip(2)
        val clevel = b.readU16()

        // No move tick is taken from this layout. toActor stamps the move start with the local
        // clock.
        return legacyAppearance(
            gid = gid,
            speed = speed,
            bodyState = bodyState,
            healthState = healthState,
            effectState = effectState,
            jobId = job,
            sex = sex,
            x = moveData.x0,
            y = moveData.y0,
            dir = moveData.dir,
            walking = true,
            toX = moveData.x1,
            toY = moveData.y1,
            hair = hair,
            hairColor = hairColor,
            clothesColor = clothesColor,
            headBottom = headBottom,
            headMid = headMid,
            headTop = headTop,
            headDir = headDir,
            weapon = weapon,
            shield = shield,
            guildId = guildId,
            emblemVer = emblemVer,
            clevel = clevel
        )
    }

    /**
     * Builds an Appearance for the legacy layouts, which carry a single id: gid fills both aid and
     * gid, and objectType comes from inferLegacyObjectType. The name stays empty, robe stays 0,
     * and hp/maxHp stay -1, so toActor reports HP as unknown.
     */
    private fun legacyAppearance(
        gid: Long,
        speed: Int,
        bodyState: Int,
        healthState: Int,
        effectState: Int,
        jobId: Int,
        sex: Int,
        x: Int,
        y: Int,
        dir: Int,
        standState: Int = StandState.STANDING,
        walking: Boolean = false,
        toX: Int? = null,
        toY: Int? = null,
        hair: Int = 1,
        hairColor: Int = 0,
        clothesColor: Int = 0,
        headBottom: Int = 0,
        headMid: Int = 0,
        headTop: Int = 0,
        headDir: Int = 0,
        weapon: Int = 0,
        shield: Int = 0,
        guildId: Long = 0L,
        emblemVer: Int = 0,
        clevel: Int = 1
    ): Appearance = Appearance(
        objectType = inferLegacyObjectType(jobId),
        aid = gid,
        gid = gid,
        speed = speed,
        jobId = jobId,
        sex = sex,
        x = x,
        y = y,
        dir = dir,
        toX = toX,
        toY = toY,
        walking = walking,
        standState = standState,
        hair = hair,
        hairColor = hairColor,
        clothesColor = clothesColor,
        headBottom = headBottom,
        headMid = headMid,
        headTop = headTop,
        headDir = headDir,
        weapon = weapon,
        shield = shield,
        effectState = effectState,
        bodyState = bodyState,
        healthState = healthState,
        guildId = guildId,
        emblemVer = emblemVer,
        clevel = clevel
    )

    /** Guesses the object type from the job id for packets that don't carry one. */
    fun inferLegacyObjectType(jobId: Int): Int = when {
        // Job 45 is tested before the monster and human checks and maps to 45 itself. A job id
        // that passes both isMonsterJob and isHumanJob yields 5, because the monster test comes
        // first. Anything else yields 6.
        jobId == 45 -> 45
        ActorObjectType.isMonsterJob(jobId) -> 5
        ActorObjectType.isHumanJob(jobId) -> 0
        else -> 6
    }

    /**
     * Walking actor entry: move data instead of position, followed by level, HP and name.
     */
    fun parseWalking(packet: ByteArray): Appearance? {
        // These minimums cover the fixed part up to the name exactly. With separate u32 weapon and
        // shield fields the fixed part is 90 bytes; with one merged u32 it is 86.
        val minSize = if (ProtocolCodec.actorHasSeparateShield) 90 else 86
        if (packet.size < minSize) return null

        val b = PacketBuffer.wrap(packet)
        b.readU16() // opcode
        // The declared size is discarded. Reads are bounded only by the array length, and the name
        // takes whatever follows the fixed part.
        b.readU16() // packet size
        val objectType = b.readU8()
        val aid = b.readU32()
        val gid = b.readU32()
        val speed = b.readU16()
        val bodyState = b.readU16()
        val healthState = b.readU16()
        // The u32 is converted with toInt, so values of 2^31 and above become negative.
        val effectState = b.readU32().toInt()
        val job = b.readU16()
        val hair = b.readU16()
        val weapon: Int
        val shield: Int
        // Example of the merged form: 0x00050002 gives shield 5 and weapon 2.
        if (ProtocolCodec.actorHasSeparateShield) {
            weapon = b.readU32().toInt()
            shield = b.readU32().toInt()
        } else {
            // Weapon in the low half, shield in the high half
            val merged = b.readU32().toInt()
            shield = (merged ushr 16) and 0xFFFF
            weapon = merged and 0xFFFF
        }
        val headBottom = b.readU16()
        // This four-byte gap between headBottom and headMid exists only in the walking layout.
        // parseStanding reads headMid directly after headBottom.
        b.readU32()
        val headMid = b.readU16()
        val headTop = b.readU16()
        val hairColor = b.readU16()
        val clothesColor = b.readU16()
        val headDir = b.readU16()
        val robe = b.readU16()
        val guildId = b.readU32()
        val emblemVer = b.readU16()
        b.skip(6)
        b.skip(1)
        val sex = b.readU8()
        val moveData = unpackMoveData(b.readBytes(6))
        b.skip(2)
        val clevel = b.readU16()
        b.skip(2)
        // maxHp precedes hp on the wire. Both are signed, so a negative value is later treated by
        // toActor as unknown HP.
        val maxHp = b.readI32().toLong()
        val hp = b.readI32().toLong()
        b.skip(3)

        // The name is the remaining bytes, capped at 24. For example, a 100-byte packet in the
        // 90-byte layout gives a 10-byte name. A packet that ends at the fixed part gives an empty
        // name.
        val name = if (b.remaining > 0) {
            b.readFixedString(b.remaining.coerceAtMost(24))
        } else ""

        // moveStartTick is not set here, so toActor's nowMs is used as the move start.
        return Appearance(
            objectType = objectType,
            aid = aid,
            gid = gid,
            speed = speed,
            jobId = job,
            sex = sex,
            x = moveData.x0,
            y = moveData.y0,
            dir = moveData.dir,
            toX = moveData.x1,
            toY = moveData.y1,
            name = name,
            walking = true,
            hair = hair,
            hairColor = hairColor,
            clothesColor = clothesColor,
            headBottom = headBottom,
            headMid = headMid,
            headTop = headTop,
            robe = robe,
            headDir = headDir,
            weapon = weapon,
            shield = shield,
            effectState = effectState,
            bodyState = bodyState,
            healthState = healthState,
            guildId = guildId,
            emblemVer = emblemVer,
            clevel = clevel,
            hp = hp,
            maxHp = maxHp
        )
    }

    /**
     * Standing actor entry: packed position, optional stand state (0x09FF only),
     * followed by level, HP and name.
     */
    fun parseStanding(packet: ByteArray): Appearance? {
        // The 4-byte difference between the two minimums is the split weapon/shield field. The
        // count covers the fixed fields of a packet without the stand-state byte.
        val minSize = if (ProtocolCodec.actorHasSeparateShield) 83 else 79
        if (packet.size < minSize) return null

        val b = PacketBuffer.wrap(packet)
        // The opcode is kept because only 0x09FF carries the stand-state byte read below.
        val opcode = b.readU16()
        b.readU16() // packet size
        val objectType = b.readU8()
        val aid = b.readU32()
        val gid = b.readU32()
        val speed = b.readU16()
        val bodyState = b.readU16()
        val healthState = b.readU16()
        val effectState = b.readU32().toInt()
        val job = b.readU16()
        val hair = b.readU16()
        val weapon: Int
        val shield: Int
        if (ProtocolCodec.actorHasSeparateShield) {
            weapon = b.readU32().toInt()
            shield = b.readU32().toInt()
        } else {
            // Weapon in the low half, shield in the high half
            val merged = b.readU32().toInt()
            shield = (merged ushr 16) and 0xFFFF
            weapon = merged and 0xFFFF
        }
        val headBottom = b.readU16()
        val headMid = b.readU16()
        val headTop = b.readU16()
        val hairColor = b.readU16()
        val clothesColor = b.readU16()
        val headDir = b.readU16()
        val robe = b.readU16()
        val guildId = b.readU32()
        val emblemVer = b.readU16()
        b.skip(6)
        b.skip(1)
        val sex = b.readU8()
        val pos = MapClient.unpackPosDir(b.readU8(), b.readU8(), b.readU8())
        b.skip(2)
        // Other opcodes leave standState at 0 (STANDING).
        val standState = if (opcode == 0x09FF) b.readU8() else 0
        val clevel = b.readU16()
        b.skip(2)
        val maxHp = b.readI32().toLong()
        val hp = b.readI32().toLong()
        b.skip(3)

        // Same name rule as parseWalking: the remaining bytes, capped at 24, or "" when none
        // remain.
        val name = if (b.remaining > 0) {
            b.readFixedString(b.remaining.coerceAtMost(24))
        } else ""

        return Appearance(
            objectType = objectType,
            aid = aid,
            gid = gid,
            speed = speed,
            jobId = job,
            sex = sex,
            x = pos.x,
            y = pos.y,
            dir = pos.dir,
            name = name,
            walking = false,
            standState = standState,
            hair = hair,
            hairColor = hairColor,
            clothesColor = clothesColor,
            headBottom = headBottom,
            headMid = headMid,
            headTop = headTop,
            robe = robe,
            headDir = headDir,
            weapon = weapon,
            shield = shield,
            effectState = effectState,
            bodyState = bodyState,
            healthState = healthState,
            guildId = guildId,
            emblemVer = emblemVer,
            clevel = clevel,
            hp = hp,
            maxHp = maxHp
        )
    }

    /**
     * Name reply with party, guild and rank (four 24-byte strings), plus an optional title id.
     */
    fun parseReqNameAll(packet: ByteArray): ReqNameAll? {
        // 102 = 2-byte opcode + 4-byte id + four 24-byte strings.
        if (packet.size < 102) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val aid = b.readU32()
        val name = b.readFixedString(24)
        val partyName = b.readFixedString(24)
        val guildName = b.readFixedString(24)
        val guildRank = b.readFixedString(24)
        // The title id is appended only when four more bytes are present; otherwise it is 0.
        val titleId = if (packet.size >= 106) b.readI32() else 0
        return ReqNameAll(aid, name, partyName, guildName, guildRank, titleId)
    }

    /**
     * Single name reply.
     * Layout: `u16` opcode + `u32` id + `char[24]` name.
     */
    fun parseReqNameNpc(packet: ByteArray): Pair<Long, String>? {
        if (packet.size < 2 + 4 + 24) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val aid = b.readU32()
        // The name is trimmed. A zero id or a blank name makes the whole reply null.
        val name = b.readFixedString(24).trim()
        if (aid == 0L || name.isBlank()) return null
        return aid to name
    }

    /**
     * Guild emblem image.
     *
     * Layout (12-byte fixed header + compressed payload):
     * ```
     *  0: u16 opcode
     *  2: u16 packetSize  (12 + compressedLen)
     *  4: u32 guildID
     *  8: i32 emblemVer
     * 12: bytes compressed  (packetSize - 12)
     * ```
     */
    fun parseGuildEmblem(packet: ByteArray): GuildEmblem? {
        if (packet.size < 12) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2) // opcode
        val size = b.readU16()
        // The declared size must cover the 12-byte header and fit in the array. Bytes beyond the
        // declared size are ignored.
        if (size < 12 || packet.size < size) return null
        // A signed read masked to an unsigned 32-bit value, so -1 becomes 4294967295.
        val guildId = b.readI32().toLong() and 0xFFFF_FFFFL
        val emblemVer = b.readI32()
        // The payload is copied out of the packet. For example, size 300 gives 288 compressed
        // bytes, and size 12 gives an empty array.
        val compressed = if (size > 12) packet.copyOfRange(12, size) else ByteArray(0)
        return GuildEmblem(guildId, emblemVer, compressed)
    }

    /**
     * Actor HP: `{aid:u32, u32, u32}` (14 bytes).
     */
    fun parseMonsterHp(packet: ByteArray): Triple<Long, Long, Long>? {
        if (packet.size < 2 + 4 + 4 + 4) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val aid = b.readU32()
        val maxHp = b.readU32()
        val hp = b.readU32()
        // The triple order is (aid, maxHp, hp), with maxHp first.
        return Triple(aid, maxHp, hp)
    }

    /**
     * Returns the same (aid, maxHp, hp) triple under the same 14-byte minimum, so any change to
     * parseMonsterHp affects both.
     */
    fun parseGroupHp(packet: ByteArray): Triple<Long, Long, Long>? {
        // Same wire layout as the monster HP packet.
        return parseMonsterHp(packet)
    }

    /** Actor HP with u16 fields (10 bytes). */
    fun parseGroupHpShort(packet: ByteArray): Triple<Long, Long, Long>? {
        // The u16 fields limit both HP values to 0..65535. The triple order matches
        // parseMonsterHp.
        if (packet.size < 2 + 4 + 2 + 2) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val aid = b.readU32()
        val maxHp = b.readU16().toLong()
        val hp = b.readU16().toLong()
        return Triple(aid, maxHp, hp)
    }

    /** Guild emblem payload, still compressed. */
    data class GuildEmblem(val guildId: Long, val emblemVer: Int, val compressed: ByteArray)

    /**
     * Sprite change: look values are u32 from packet version 20181121 on, u16 before.
     */
    fun parseSpriteChange(packet: ByteArray): SpriteChange? {
        /**
         * The minimums are 2+4+1+4+4 = 15 bytes for u32 values and 2+4+1+2+2 = 11 for u16.
         */
        val large = ProtocolCodec.packetVer >= 20181121
        val minSize = if (large) 15 else 11
        if (packet.size < minSize) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val aid = b.readU32()
        val lookType = b.readU8()
        val value: Int
        val value2: Int
        if (large) {
            // The u32 is narrowed to Int, so values of 2^31 and above wrap, and 0xFFFFFFFF becomes
            // -1.
            value = (b.readU32() and 0xFFFF_FFFFL).toInt()
            value2 = (b.readU32() and 0xFFFF_FFFFL).toInt()
        } else {
            value = b.readU16()
            value2 = b.readU16()
        }
        return SpriteChange(aid, lookType, value, value2)
    }

    /**
     * Unpacks 6 bytes into two 10-bit coordinate pairs (source, destination) and a 4-bit direction.
     */
    fun unpackMoveData(bytes: ByteArray): MoveData {
        // Throws IllegalArgumentException on fewer than six bytes. The callers here always pass
        // readBytes(6).
        require(bytes.size >= 6)
        val b0 = bytes[0].toInt() and 0xFF
        val b1 = bytes[1].toInt() and 0xFF
        val b2 = bytes[2].toInt() and 0xFF
        val b3 = bytes[3].toInt() and 0xFF
        val b4 = bytes[4].toInt() and 0xFF
        val b5 = bytes[5].toInt() and 0xFF
        // Bit layout: x0 is b0 plus the top 2 bits of b1; y0 is the low 6 bits of b1 plus the top
        // 4 of b2; x1 is the low 4 of b2 plus the top 6 of b3; y1 is the low 2 of b3 plus b4. dir
        // is the high nibble of b5, and its low nibble is dropped. For example, bytes 05 40 30
        // give x0 = 21 and y0 = 3.
        return MoveData(
            x0 = (b0 shl 2) or (b1 shr 6),
            y0 = ((b1 and 0x3F) shl 4) or (b2 shr 4),
            x1 = ((b2 and 0x0F) shl 6) or (b3 shr 2),
            y1 = ((b3 and 0x03) shl 8) or b4,
            dir = (b5 shr 4) and 0x0F
        )
    }

    /**
     * Returns (aid, type) from opcode, u32 id and u8 type, 7 bytes in all. The type byte is passed
     * on uninterpreted.
     */
    fun parseVanish(packet: ByteArray): Pair<Long, Int>? {
        if (packet.size < 7) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val aid = b.readU32()
        val type = b.readU8()
        return aid to type
    }

    /**
     * Returns (aid, move data, moveStartTick). 16 = 2 + 4 + 6 move bytes + u32 tick.
     */
    fun parseMove(packet: ByteArray): Triple<Long, MoveData, Long>? {
        if (packet.size < 16) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val aid = b.readU32()
        val data = unpackMoveData(b.readBytes(6))
        val moveStartTick = b.readU32()
        return Triple(aid, data, moveStartTick)
    }

    /**
     * Returns (aid, left, right). left is a u16 clamped to 0..2, and right is the low nibble of
     * the next byte. For example, left 5 becomes 2, and a byte 0x1A gives right 10.
     */
    fun parseChangeDir(packet: ByteArray): Triple<Long, Int, Int>? {
        if (packet.size < 9) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val aid = b.readU32()
        val left = b.readU16().coerceIn(0, 2)
        val right = b.readU8() and 0x0F
        return Triple(aid, left, right)
    }

    /**
     * The layout is chosen by length, not by opcode. Packets of 13 or 14 bytes give a u16
     * effectState, and 15 or more give a u32 narrowed to Int.
     */
    fun parseStateChange(packet: ByteArray): StateChange? {
        if (packet.size < 13) return null
        val b = PacketBuffer.wrap(packet)
        b.skip(2)
        val aid = b.readU32()
        val bodyState = b.readU16()
        val healthState = b.readU16()
        val effectState = if (packet.size >= 15) b.readU32().toInt() else b.readU16()
        return StateChange(aid, bodyState, healthState, effectState)
    }

    /**
     * Action notification in its three layouts: 0x008A (u16 damage), 0x02E1 (i32 damage)
     * and 0x08C8 (i32 damage with an extra byte before the hit count).
     */
    fun parseNotifyAct(packet: ByteArray): NotifyAct? {
        if (packet.size < 7) return null
        val b = PacketBuffer.wrap(packet)
        val opcode = b.readU16()
        val srcId = b.readU32()
        val targetId = b.readU32()
        // Unknown opcodes return null. Each branch checks its own full length before reading the
        // rest.
        return when (opcode) {
            // 29 bytes: after 4 skipped bytes come two i32 timings, u16 damage, u16 count, u8 type
            // and u16 leftDamage.
            0x008A -> {
                if (packet.size < 29) return null
                b.skip(4)
                val attackMt = b.readI32()
                val attackedMt = b.readI32()
                val damage = b.readU16()
                val count = b.readU16()
                val type = b.readU8()
                val damage2 = b.readU16()
                NotifyAct(srcId, targetId, type, attackMt, attackedMt, damage, count, damage2)
            }
            0x02E1 -> {
                // Same order as 0x008A but with i32 damage fields, giving 33 bytes. Negative
                // damage values are clamped to 0.
                if (packet.size < 33) return null
                b.skip(4)
                val attackMt = b.readI32()
                val attackedMt = b.readI32()
                val damage = b.readI32().coerceAtLeast(0)
                val count = b.readU16()
                val type = b.readU8()
                val damage2 = b.readI32().coerceAtLeast(0)
                NotifyAct(srcId, targetId, type, attackMt, attackedMt, damage, count, damage2)
            }
            0x08C8 -> {
                // One extra byte after damage shifts count, type and leftDamage down by one,
                // giving 34 bytes.
                if (packet.size < 34) return null
                b.skip(4)
                val attackMt = b.readI32()
                val attackedMt = b.readI32()
                val damage = b.readI32().coerceAtLeast(0)
                b.skip(1)
                val count = b.readU16()
                val type = b.readU8()
                val damage2 = b.readI32().coerceAtLeast(0)
                NotifyAct(srcId, targetId, type, attackMt, attackedMt, damage, count, damage2)
            }
            else -> null
        }
    }

    /** Action notification with a target position (0x008B). */
    fun parseNotifyActPosition(packet: ByteArray): Triple<NotifyAct, Int, Int>? {
        // 23 bytes: opcode, two ids, 4 skipped bytes, then i16 x, y, damage and count, then the u8
        // action type.
        if (packet.size < 23) return null
        val b = PacketBuffer.wrap(packet)
        if (b.readU16() != 0x008B) return null
        val srcId = b.readU32()
        val targetId = b.readU32()
        b.skip(4)
        val targetX = b.readI16()
        val targetY = b.readI16()
        val damage = b.readI16()
        // Count is raised to at least 1. Damage is signed and is not clamped, unlike the 0x02E1
        // and 0x08C8 layouts. Timings and leftDamage keep their defaults of 0.
        val count = b.readI16().coerceAtLeast(1)
        val actionType = b.readU8()
        return Triple(
            NotifyAct(srcId, targetId, actionType, damage = damage, count = count),
            targetX,
            targetY
        )
    }

    /** Attack-family actions. */
    fun isAttackAct(actionType: Int) = actionType == ActType.DAMAGE || actionType == ActType.ENDURE ||
            actionType == ActType.MULTI_HIT || actionType == ActType.MULTI_HIT_ENDURE ||
            actionType == ActType.CRITICAL || actionType == ActType.MULTI_HIT_CRITICAL

    /**
     * The attack set plus LUCKY (11). PICKUP, SIT and STAND return false.
     */
    fun isDamageDisplayAct(actionType: Int): Boolean = isAttackAct(actionType) || actionType == ActType.LUCKY

    /** `ENDURE` / `MULTI_HIT_ENDURE` never trigger a hurt reaction. */
    fun shouldHurt(actionType: Int, damage: Int, leftDamage: Int = 0): Boolean =
        (damage > 0 || leftDamage > 0) &&
                actionType != ActType.ENDURE && actionType != ActType.MULTI_HIT_ENDURE

    /**
     * MULTI_HIT_CRITICAL (13) is also a multi-hit, so one action can satisfy both this and
     * isMultiHitAct.
     */
    fun isCriticalAct(actionType: Int) =
        actionType == ActType.CRITICAL || actionType == ActType.MULTI_HIT_CRITICAL

    /**
     * MULTI_HIT_ENDURE (9) is a multi-hit that shouldHurt still excludes, so these sets overlap
     * and must be checked independently.
     */
    fun isMultiHitAct(actionType: Int) =
        actionType == ActType.MULTI_HIT || actionType == ActType.MULTI_HIT_ENDURE ||
                actionType == ActType.MULTI_HIT_CRITICAL
}
