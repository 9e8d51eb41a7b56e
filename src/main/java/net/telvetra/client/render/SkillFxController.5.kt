package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import net.telvetra.client.net.SkillFxEvent
import net.telvetra.client.net.SkillPackets
import net.telvetra.client.sprite.SkillEffectRepository

class SkillFxController {
        private val quadHorns = ConcurrentLinkedQueue<SkillQuadHornFx.Horn>()
        @Volatile private var iceHornBmp: Bitmap? = null
        @Volatile private var stoneHornBmp: Bitmap? = null
        private val billboards = ConcurrentLinkedQueue<SpriteFx>()
        private val projectiles = ConcurrentLinkedQueue<Projectile>()
        private val idGen = AtomicLong()
        @Volatile private var alphaCenter: Bitmap? = null
        @Volatile private var alphaDown: Bitmap? = null
        @Volatile private var alpha1: Bitmap? = null
        @Volatile private var magicRedTex: Bitmap? = null
        @Volatile private var ringTex: Bitmap? = null
        @Volatile private var ringBlue: Bitmap? = null
        @Volatile private var ringWhite: Bitmap? = null
        @Volatile private var ringYellow: Bitmap? = null
        @Volatile private var ringPurple: Bitmap? = null
        @Volatile private var ringBlack: Bitmap? = null
        @Volatile private var guardkTex: Bitmap? = null
        @Volatile private var magicGreen: Bitmap? = null
        @Volatile private var isLocalPlayer: ((Long) -> Boolean)? = null
        @Volatile private var resolveWorldPos: ((Long) -> FloatArray?)? = null
        @Volatile private var quakeAmp: Float = 0f
        @Volatile private var quakeUntilMs: Long = 0L
        @Volatile private var quakeDurationMs: Long = 0L
        /**
         * Keyed by caster id, so a caster holds at most one pending entry, and a newer cast
         * replaces the older one.
         */
        private val pendingGround = ConcurrentHashMap<Long, PendingGround>()
        private val pendingOnCaster = ConcurrentHashMap<Long, PendingOnCaster>()
        private val fxBillboardOut = ArrayList<CombatFxController.Billboard>()

        /**
         * Each kind tries its bitmaps in order and returns null when none are loaded. The when is
         * exhaustive, so a new Kind needs a branch here.
         */
        fun cylinderBitmap(kind: SkillCylinderFx.Kind): Bitmap? =
                when (kind) {
                        SkillCylinderFx.Kind.FURY,
                        SkillCylinderFx.Kind.CHAIN_COMBO_RING -> ringYellow ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.BASH -> alphaDown ?: alphaCenter ?: ringTex
                        SkillCylinderFx.Kind.MAGNUM -> ringTex ?: alphaCenter ?: alphaDown
                        SkillCylinderFx.Kind.BEGIN_SPELL,
                        SkillCylinderFx.Kind.BEGIN_SPELL_EARTH -> ringYellow ?: ringWhite ?: ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.BEGIN_SPELL_FIRE -> ringTex ?: ringYellow ?: alphaCenter
                        SkillCylinderFx.Kind.BEGIN_SPELL_POISON -> ringPurple ?: alphaDown ?: alphaCenter
                        SkillCylinderFx.Kind.BEGIN_SPELL_WATER -> ringBlue ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.BEGIN_SPELL_WIND,
                        SkillCylinderFx.Kind.BEGIN_SPELL_HOLY -> ringWhite ?: ringBlue ?: ringTex
                        SkillCylinderFx.Kind.COLDBOLT_LAND -> ringBlue ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.SAFETY_WALL -> alphaDown ?: alphaCenter
                        SkillCylinderFx.Kind.HEAL,
                        SkillCylinderFx.Kind.HEAL_HIT -> ringWhite ?: ringBlue ?: ringTex
                        SkillCylinderFx.Kind.ITEM_HEAL -> alphaDown ?: ringWhite ?: alphaCenter
                        SkillCylinderFx.Kind.READY_PORTAL,
                        SkillCylinderFx.Kind.PORTAL,
                        SkillCylinderFx.Kind.TELEPORT -> ringBlue ?: ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.ABSORB_RING -> ringBlue ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.SANCTUARY -> magicGreen ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.MAGNUS -> ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.GUARD -> guardkTex ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.FIRE_PILLAR -> magicRedTex ?: ringTex ?: alphaCenter ?: alphaDown
                        SkillCylinderFx.Kind.DEFENDER -> ringBlack ?: ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.REFLECT_SHIELD -> ringYellow ?: ringWhite ?: ringTex
                        SkillCylinderFx.Kind.ASURA_RING -> ringWhite ?: ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.GRANDCROSS,
                        SkillCylinderFx.Kind.GRANDCROSS_ARC -> ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.PROPERTY_GROUND_RED ->
                                ringTex ?: alphaCenter
                        SkillCylinderFx.Kind.PROPERTY_GROUND_BLUE -> ringBlue ?: ringTex
                        SkillCylinderFx.Kind.PROPERTY_GROUND_YELLOW -> ringYellow ?: ringWhite ?: ringTex
                }

        /** Active quad horn pulses; expired ones are dropped from the queue. */
        fun quadHornPulses(nowMs: Long): List<SkillQuadHornFx.Horn> {
                val out = ArrayList<SkillQuadHornFx.Horn>(quadHorns.size)
                val it = quadHorns.iterator()
                while (it.hasNext()) {
                        val p = it.next()
                        // A horn is dropped on the tick its duration is reached.
                        if (nowMs - p.startMs >= p.durationMs) {
                                it.remove()
                                continue
                        }
                        out.add(p)
                }
                return out
        }

        fun iceHornBitmap(): Bitmap? = iceHornBmp ?: ringBlue ?: ringWhite

        fun stoneHornBitmap(): Bitmap? = stoneHornBmp ?: alphaCenter ?: ringTex

        /** Remove quad horns stamped for [unitKey]. */
        fun removeQuadHornsForUnit(unitKey: Long) {
                // Key 0 marks horns with no owning unit. Matching it would remove all of them.
                if (unitKey == 0L) return
                val it = quadHorns.iterator()
                while (it.hasNext()) {
                        if (it.next().unitKey == unitKey) it.remove()
                }
        }

        /** Remove quad horns at a map cell that belong to a unit or last longer than a minute. */
        fun removeQuadHornsAtCell(cellX: Int, cellY: Int) {
                val it = quadHorns.iterator()
                while (it.hasNext()) {
                        val h = it.next()
                        // Only horns at this cell that have an owner or outlast a minute are
                        // removed. Short unowned horns at the cell keep playing.
                        if (h.mapCellX == cellX && h.mapCellY == cellY &&
                                        (h.unitKey != 0L || h.durationMs > 60_000L)
                        ) {
                                it.remove()
                        }
                }
        }

        fun spawnIceWallHorns(
                x: Float,
                y: Float,
                z: Float,
                unitKey: Long,
                cellX: Int = -1,
                cellY: Int = -1,
        ) {
                play("effect/wizard_icewall.wav")
                quadHorns.addAll(
                        SkillQuadHornFx.spawnPreset(
                                SkillQuadHornFx.Preset.ICEWALL,
                                x,
                                y,
                                z,
                                idGen::decrementAndGet,
                                unitKey = unitKey,
                                mapCellX = cellX,
                                mapCellY = cellY,
                        ),
                )
        }

        fun portalAlphaBitmap(): Bitmap? = alpha1 ?: ringBlue ?: ringTex

        fun updateBillboards(nowMs: Long): List<CombatFxController.Billboard> {
                // These run before the queues are read, so anything they enqueue for this time is
                // included in this frame's output.
                flushDeferredSkillFx(nowMs)
                tickVenomDustUnits(nowMs)
                tickDemonstrationUnits(nowMs)
                tickFuryLightning(nowMs)
                // The same list instance is cleared and refilled on every call, so a caller must
                // finish with the returned list before calling again.
                val out = fxBillboardOut
                out.clear()
                out.ensureCapacity(billboards.size + projectiles.size)
                val it = billboards.iterator()
                while (it.hasNext()) {
                        val fx = it.next()
                        val age = nowMs - fx.startMs
                        // A future start time keeps the billboard queued but hides it until its
                        // start.
                        if (age < 0) continue
                        if (age >= fx.durationMs) {
                                it.remove()
                                continue
                        }
                        // t lies in [0, 1) here because expired entries were already removed.
                        val t = age.toFloat() / fx.durationMs
                        // When the resolver returns a position, the billboard follows that unit
                        // each frame. Otherwise it uses its stored coordinates.
                        val base = resolveWorldPos?.invoke(fx.aid) ?: fallbackPos(fx.x, fx.y, fx.z)
                        val frameList = fx.frames
                        val bmp = if (frameList != null && frameList.isNotEmpty()) {
                                // Frames cycle by elapsed time, so frameDelayMs must be nonzero.
                                // For example, age 250 with delay 100 and 3 frames shows frame 2.
                                val displayFrame = ((age / fx.frameDelayMs) % frameList.size).toInt()
                                frameList[displayFrame]
                        } else fx.bitmap
                        val ttlFade =
                                when {
                                        // Alpha ramps 0 to 1 over the first quarter and 1 to 0
                                        // over the last quarter. For example, t=0.1 and t=0.9 both
                                        // give 0.4.
                                        fx.fadeEnds ->
                                                when {
                                                        t < 0.25f -> t / 0.25f
                                                        t > 0.75f -> (1f - t) / 0.25f
                                                        else -> 1f
                                                }
                                        fx.fade -> (1f - t) * 0.95f
                                        else -> 1f
                                }
                        // Sparkle is suspended while a fadeEnds ramp is running, so the two do not
                        // multiply together.
                        val sparkAlpha =
                                if (!fx.sparkle ||
                                                (fx.fadeEnds && (t < 0.25f || t > 0.75f))
                                ) {
                                        1f
                                } else {
                                        // The phase is t * 1100 * sparkNumber degrees converted to
                                        // radians, and the cosine is mapped into 0..1. With
                                        // sparkNumber 1 that gives about three flickers over the
                                        // life, starting fully opaque.
                                        val u =
                                                (t * 100f * 11f * fx.sparkNumber *
                                                        PI.toFloat() / 180f)
                                        ((cos(u.toDouble()).toFloat() + 1f) / 2f)
                                }
                        val alpha = (ttlFade * sparkAlpha * fx.alphaMax).coerceIn(0f, 1f)
                        val half =
                                when {
                                        // NaN in scaleEnd means no size interpolation.
                                        !fx.scaleEnd.isNaN() ->
                                                fx.scale + (fx.scaleEnd - fx.scale) * t
                                        // The size grows from 0.85x to just under 1.2x over the
                                        // life.
                                        fx.scalePulse -> fx.scale * (0.85f + 0.35f * t)
                                        else -> fx.scale
                                }
                        // Without an explicit end height, the height grows in step with the width.
                        val halfY =
                                when {
                                        // A NaN height is passed through unchanged.
                                        fx.scaleY.isNaN() -> Float.NaN
                                        !fx.scaleEnd.isNaN() -> {
                                                val endY =
                                                        if (fx.scaleYEnd.isNaN()) {
                                                                // The end height keeps the start aspect ratio. For
                                                                // example, scaleY 2, scale 1 and scaleEnd 3 give
                                                                // endY 6. The clamp avoids dividing by zero.
                                                                fx.scaleY * (fx.scaleEnd / fx.scale.coerceAtLeast(0.001f))
                                                        } else {
                                                                fx.scaleYEnd
                                                        }
                                                fx.scaleY + (endY - fx.scaleY) * t
                                        }
                                        fx.scalePulse -> fx.scaleY * (0.85f + 0.35f * t)
                                        else -> fx.scaleY
                                }
                        // Offsets grow from 1x to (1 + radialExtra)x, pushing the sprite outward
                        // from its base.
                        val drift =
                                (1f + fx.radialExtra * t)
                        out.add(
                                CombatFxController.Billboard(
                                        fx.id,
                                        base[0] + fx.offX * drift,
                                        base[1],
                                        base[2] + fx.offZ * drift,
                                        bmp,
                                        fx.risePx + fx.riseExtra * t,
                                        alpha,
                                        halfSize = half,
                                        drawOrder = fx.drawOrder,
                                        additive = fx.additive,
                                        halfSizeY = halfY,
                                        tintR = fx.tintR,
                                        tintG = fx.tintG,
                                        tintB = fx.tintB,
                                )
                        )
                }
                // Projectiles are appended after the billboards, into the same list.
                updateProjectiles(nowMs, out)
                return out
        }

        fun quakeOffset(nowMs: Long): Float {
                // An expired quake resets its amplitude, so later calls stay at zero until a new
                // quake is scheduled.
                if (nowMs >= quakeUntilMs || quakeAmp <= 0f) {
                        quakeAmp = 0f
                        return 0f
                }
                // The duration is clamped so a zero duration cannot divide by zero.
                val total = quakeDurationMs.coerceAtLeast(1L)
                val remaining = quakeUntilMs - nowMs
                // A quake whose end lies further ahead than its duration has not started yet.
                if (remaining > total) return 0f
                val envelope = remaining.toFloat() / total
                // The amplitude decays linearly to zero. sin at 0.045 rad/ms gives a period of
                // about 140 ms. For example, amp 4 at half the remaining time peaks at 2.
                return quakeAmp * envelope * sin(nowMs * 0.045).toFloat()
        }

        private fun handleAck(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
                val casterId = event.srcId
                // A target id of 0 means no target, so effects land on the caster.
                val targetId = event.targetId.takeIf { it != 0L } ?: casterId

                // A numeric begin-cast effect takes precedence over the named one.
                if (entry.beginCast != 0) {
                        spamBeginCast(entry.beginCast, casterId)
                } else {
                        val namedBeginCast = entry.namedBeginCast
                        if (!namedBeginCast.isNullOrBlank()) {
                                spamNamed(namedBeginCast, casterId, event.targetId)
                        }
                }

                val magnumQuake =
                        entry.onCaster == 17 || entry.namedEffect == "quake_magnum"
                if (magnumQuake) {
                        spamMagnum(casterId)
                } else if (event.delayTime <= 0 && event.skillId == 214 && entry.onCasterIds.isNotEmpty()) {
                        spamOnCasterIds(entry.onCasterIds, casterId, event)
                        if (entry.onCasterQuake) scheduleQuake(0L)
                } else if (event.delayTime > 0 && entry.onCasterIds.isNotEmpty() && !magnumQuake) {
                        // With a delay, caster effects are parked until the deferred flush instead
                        // of playing now.
                        pendingOnCaster[casterId] =
                                PendingOnCaster(entry.onCasterIds, entry.onCasterQuake)
                } else if (event.delayTime <= 0) {
                        if ((!SkillPackets.usesAttackAction(event.skillId) ||
                                        event.skillId == 231 ||
                                        event.skillId == 446) &&
                                        event.skillId != 54
                        ) {
                                if (entry.effectIds.isNotEmpty()) {
                                        entry.effectIds.forEach { effectId ->
                                                val mapped = remapEffectId(event.skillId, effectId, casterId)
                                                spamEffectTable(mapped, targetId, event)
                                        }
                                } else {
                                        val namedEffect = entry.namedEffect
                                        if (!namedEffect.isNullOrBlank()) {
                                                spamNamed(namedEffect, casterId, event.targetId)
                                        }
                                }
                                if (entry.effectQuake) scheduleQuake(0L)
                                if (entry.onCasterIds.isNotEmpty()) {
                                        // Held effects are parked. Only a non-local caster gets a
                                        // flush scheduled from here.
                                        if (SkillPackets.usesCastImpactHold(event.skillId)) {
                                                pendingOnCaster[casterId] =
                                                        PendingOnCaster(entry.onCasterIds, entry.onCasterQuake)
                                                if (isLocalPlayer?.invoke(casterId) != true) {
                                                        scheduleCastImpactFlush(casterId)
                                                }
                                        } else {
                                                spamOnCasterIdsDeduped(entry.onCasterIds, casterId, event)
                                                if (entry.onCasterQuake) scheduleQuake(0L)
                                        }
                                } else if (entry.onCasterQuake) {
                                        scheduleQuake(0L)
                                }
                                entry.successOnCasterIds.forEach { spamEffectTable(it, casterId, event) }
                        }
                }

                if (entry.groundEffect != 0 && !usesNotifyGroundSkill(event.skillId)) {
                        // Cell (0,0) is treated as having no ground position.
                        if (event.x != 0 || event.y != 0) {
                                if (event.delayTime <= 0) {
                                        spamGroundEffect(entry.groundEffect, event.x, event.y)
                                } else {
                                        // A delayed ground effect replaces any pending one for the
                                        // same caster.
                                        pendingGround[casterId] =
                                                PendingGround(entry.groundEffect, event.x, event.y)
                                }
                        } else if (event.delayTime <= 0) {
                                // With no ground position, the ground effect plays on the target
                                // instead.
                                spamEffectTable(entry.groundEffect, targetId, event)
                        }
                } else {
                        val namedGround = entry.namedGround
                        if (!namedGround.isNullOrBlank() && (event.x != 0 || event.y != 0)) {
                                spamNamed(namedGround, casterId, event.targetId)
                        }
                }

                when {
                        // Success effects go to a distinct target. Self-success plays only for
                        // skills that acknowledge on self.
                        event.targetId != 0L && event.targetId != casterId ->
                                spamSuccessEffects(entry, event.targetId)
                        successOnSelfAck(event.skillId) -> spamSuccessEffects(entry, casterId)
                }
        }
}
