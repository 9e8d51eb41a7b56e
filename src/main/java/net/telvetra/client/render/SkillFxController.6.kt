package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sin
import net.telvetra.client.net.SkillFxEvent
import net.telvetra.client.sprite.EffectTableRepository
import net.telvetra.client.sprite.SkillEffectRepository

class SkillFxController(
    private val effects: SkillEffectRepository,
    private val combatFx: CombatFxController,
    private val strFx: StrFxController?,
    private val cylinders: ConcurrentLinkedQueue<SkillCylinderFx.Pulse>,
    private val idGen: AtomicLong,
    private val fxBillboardOut: ArrayList<CombatFxController.Billboard>,
    private val CAST_SIZE: Map<Int, IntArray>,
) {

    private val castBars = ConcurrentHashMap<Long, CastBar>()
    private val lockOns = ConcurrentHashMap<Long, LockOn>()
    private val resurrectionRings = ConcurrentHashMap<Long, ResurrectionRing>()
    private val deferredSkillFx = ConcurrentLinkedQueue<DeferredSkillFx>()

    /**
     * These callbacks and bitmaps are null until set; every use checks for null, so nothing is
     * drawn or resolved before then.
     */
    @Volatile private var resolveWorldPos: ((Long) -> FloatArray?)? = null
    @Volatile private var resolveCellPos: ((cellX: Int, cellY: Int) -> FloatArray?)? = null
    @Volatile private var lastLocalGroundSkill: (() -> kotlin.Pair<Int, Int>?)? = null
    @Volatile private var isLocalPlayer: ((Long) -> Boolean)? = null
    @Volatile private var lockOnBmp: Bitmap? = null
    @Volatile private var magicTargetBmp: Bitmap? = null
    @Volatile private var resurrectionRingBmp: Bitmap? = null

    private fun spamSkillParts(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
        val aid = event.srcId
        // A targetId of 0 means no target, so the effect lands on the caster.
        val targetOrSelf = event.targetId.takeIf { it != 0L } ?: aid
        spamOnCasterIdsDeduped(entry.onCasterIds, aid, event)
        if (entry.onCasterQuake) scheduleQuake(0L)
        if (entry.effectIds.isNotEmpty()) {
            for (eid in entry.effectIds) {
                val remapped = remapEffectId(event.skillId, eid, aid)
                spamEffectTable(remapped, targetOrSelf, event)
            }
        } else if (!entry.namedEffect.isNullOrBlank()) {
            spamNamed(entry.namedEffect, aid, event.targetId, event.count)
        }
        if (entry.effectQuake) scheduleQuake(0L)
    }

    private fun handleHitNow(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
        if (entry.hit != 0) {
            spamHit(entry.hit, event.targetId)
            handleNapalmHit(event.skillId)
        } else if (!entry.namedHit.isNullOrBlank()) {
            spamNamed(entry.namedHit, event.srcId, event.targetId)
        }
    }

    private fun handleBeforeHit(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
        val aid = event.srcId
        val targetOrSelf = event.targetId.takeIf { it != 0L } ?: aid
        if (entry.beforeHitOnCaster != 0) spamEffectTable(entry.beforeHitOnCaster, aid, event)
        if (entry.beforeHit != 0) spamEffectTable(entry.beforeHit, targetOrSelf, event)
        else if (!entry.namedBeforeHit.isNullOrBlank()) {
            spamNamed(entry.namedBeforeHit, aid, event.targetId, event.count)
        }
        if (event.skillId == 46) {
            combatFx.spamHitLens(aid)
            play("effect/ef_bash.wav")
        }
        // Plays at least once, even when count is zero.
        if (entry.hitOnCaster != 0) repeat(event.count.coerceAtLeast(1)) {
            spamEffectTable(entry.hitOnCaster, aid, event)
        }
        // With an attack motion pending, the skill parts wait for it unless there is nothing to play.
        val deferMs = event.attackMT.coerceAtLeast(0)
        if (deferMs > 0 &&
            (entry.onCasterIds.isNotEmpty() || entry.effectIds.isNotEmpty() ||
                !entry.namedEffect.isNullOrBlank() || entry.effectQuake || entry.onCasterQuake)
        ) {
            deferredSkillFx += DeferredSkillFx(
                System.currentTimeMillis() + deferMs,
                DeferredSkillFx.Kind.SPAM_SKILL,
                event,
            )
            // The entry is looked up again when the deferral is flushed, not kept from this call.
            return
        }
        spamSkillParts(event, entry)
    }

    private fun flushDeferredSkillFx(nowMs: Long) {
        val iter = deferredSkillFx.iterator()
        while (iter.hasNext()) {
            val fx = iter.next()
            // Entries that are not yet due stay queued; due ones are removed before lookup, so a
            // skill with no entry is dropped.
            if (nowMs < fx.atMs) continue
            iter.remove()
            val entry = effects.entry(fx.event.skillId) ?: continue
            when (fx.kind) {
                // A deferred hit plays only if the event carried damage.
                DeferredSkillFx.Kind.HIT -> if (fx.event.damage > 0) handleHitNow(fx.event, entry)
                DeferredSkillFx.Kind.SPAM_SKILL -> spamSkillParts(fx.event, entry)
            }
        }
    }

    private fun handleGround(event: SkillFxEvent, entry: SkillEffectRepository.Entry) {
        // The ground copy of the event carries no target.
        val groundEvent = event.copy(targetId = 0L)
        if (entry.effectIds.isNotEmpty()) {
            for (eid in entry.effectIds) spamGroundOrAid(eid, event.srcId, event.x, event.y, groundEvent)
        } else if (!entry.namedEffect.isNullOrBlank()) {
            spamNamed(entry.namedEffect, event.srcId, 0L, cellX = event.x, cellY = event.y)
        }
        if (entry.groundEffect != 0) spamGroundOrAid(entry.groundEffect, event.srcId, event.x, event.y, groundEvent)
    }

    private fun spamGroundOrAid(
        effectId: Int,
        aid: Long,
        cellX: Int,
        cellY: Int,
        event: SkillFxEvent,
    ) {
        val entry = EffectTableRepository.entry(effectId) ?: return
        when (entry.kind) {
            EffectTableRepository.Kind.STR -> {
                EffectTableRepository.resolveWav(entry)?.let { play(it) }
                EffectTableRepository.resolveFile(entry)?.let { file ->
                    strFx?.spamAtCell(file, cellX, cellY, groundBinded = false)
                }
            }
            EffectTableRepository.Kind.QUADHORN -> {
                EffectTableRepository.resolveWav(entry)?.let { play(it) }
                spamQuadHornNamed(entry.named, cellX, cellY, aid)
            }
            else -> {
                spamEffectTable(effectId, aid, event)
                // Returns early so applyEntryExtras runs only for STR and QUADHORN entries.
                return
            }
        }
        applyEntryExtras(entry)
    }

    private fun startCastBar(aid: Long, delayMs: Int) {
        // A zero or negative delay starts no cast bar.
        if (delayMs <= 0) return
        castBars[aid] = CastBar(System.currentTimeMillis(), delayMs)
    }

    private fun endCastBar(aid: Long) {
        castBars.remove(aid)
        endBeginSpell(aid)
        endLockOnForCaster(aid)
        flushPendingGround(aid)
        flushPendingOnCaster(aid)
    }

    fun isCasting(aid: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
        val bar = castBars[aid] ?: return false
        // An expired bar gets the same cleanup, in the same order, as endCastBar.
        if (nowMs - bar.startMs >= bar.durationMs) {
            castBars.remove(aid)
            endBeginSpell(aid)
            endLockOnForCaster(aid)
            flushPendingGround(aid)
            flushPendingOnCaster(aid)
            return false
        }
        return true
    }

    fun castBarBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        // The returned list is the shared fxBillboardOut buffer, so the caller must consume it
        // before the next call clears it.
        fxBillboardOut.clear()
        if (castBars.isEmpty()) return fxBillboardOut
        fxBillboardOut.ensureCapacity(castBars.size)
        val iter = castBars.entries.iterator()
        while (iter.hasNext()) {
            val (aid, bar) = iter.next()
            val elapsed = nowMs - bar.startMs
            if (elapsed >= bar.durationMs) {
                iter.remove()
                endBeginSpell(aid)
                endLockOnForCaster(aid)
                flushPendingGround(aid)
                flushPendingOnCaster(aid)
                continue
            }
            // E.g. 300 ms into a 1200 ms cast gives progress 0.25.
            val progress = (elapsed / bar.durationMs.toFloat()).coerceIn(0f, 1f)
            // A caster with no resolvable position is skipped this frame but its bar is kept.
            val wp = resolveWorldPos?.invoke(aid) ?: continue
            fxBillboardOut += CombatFxController.Billboard(
                id = CompanionLayout.companionId(aid, 7),
                x = wp[0],
                y = wp[1],
                z = wp[2],
                bitmap = EntityCastBars.bitmapForProgress(progress),
                zOffsetPx = EntityCastBars.risePx,
                alpha = 1f,
                sizeScale = 1f,
                pixelOffsetY = 10,
                isAlwaysScaled = false,
            )
        }
        return fxBillboardOut
    }

    fun lockOnDecals(nowMs: Long): List<LockOnDecal> {
        if (lockOns.isEmpty()) return emptyList()
        val out = ArrayList<LockOnDecal>(lockOns.size)
        val iter = lockOns.entries.iterator()
        while (iter.hasNext()) {
            val lock = iter.next().value
            val elapsed = nowMs - lock.startMs
            if (elapsed >= lock.durationMs) { iter.remove(); continue }
            val pos = when {
                // Int.MIN_VALUE in cellX marks a lock that follows an entity rather than a cell.
                lock.cellX != Int.MIN_VALUE -> resolveCellPos?.invoke(lock.cellX, lock.cellY)
                else -> resolveWorldPos?.invoke(lock.targetId)
            } ?: continue
            // Magic targets turn slowly at full opacity; lock-ons shrink, blink and turn faster.
            val bmp: android.graphics.Bitmap
            val sizeCells: Float
            val angles: Double
            if (lock.magicTarget) {
                bmp = magicTargetBmp ?: continue
                // The cast size is at least 1 and is scaled by 10 into decal cells.
                sizeCells = lock.sizeCells.coerceAtLeast(1f) * 10f
                angles = (elapsed / 1000.0 * 40.0)
            } else {
                bmp = lockOnBmp ?: continue
                val t = (elapsed / 250f).coerceIn(0f, 1f)
                // Shrinks from 60.75 to 30.375 cells over the first 250 ms, then holds; at 125 ms,
                // t = 0.5 gives 45.5625.
                sizeCells = 60.75f - 30.375f * t
                // Angle is in degrees: plain lock-ons turn 250 degrees per second and magic
                // targets 40.
                angles = elapsed / 4.0
            }
            val alpha = if (lock.magicTarget) 1f else
                (20 - ((elapsed / 20L).toInt() % 20)) / 20f
            val rotationRad = (angles / 180.0 * Math.PI).toFloat()
            out += LockOnDecal(
                id = lock.id,
                x = pos[0],
                y = pos[1],
                z = pos[2],
                sizeCells = sizeCells.coerceAtLeast(0.5f),
                alpha = alpha.coerceIn(0.05f, 1f),
                rotationRad = rotationRad,
                bitmap = bmp,
            )
        }
        return out
    }

    fun resurrectionRingDecals(nowMs: Long): List<ResurrectionRingDecal> {
        if (resurrectionRings.isEmpty()) return emptyList()
        // Without the bitmap nothing is drawn, and expired rings are not pruned either.
        val bmp = resurrectionRingBmp ?: return emptyList()
        val out = ArrayList<ResurrectionRingDecal>(resurrectionRings.size)
        val iter = resurrectionRings.entries.iterator()
        while (iter.hasNext()) {
            val ring = iter.next().value
            val elapsed = nowMs - ring.startMs
            // A ring whose start lies in the future is kept but not drawn yet.
            if (elapsed < 0L) continue
            if (elapsed >= ring.durationMs) { iter.remove(); continue }
            val pos = resolveWorldPos?.invoke(ring.aid) ?: continue
            val t = elapsed.toFloat() / ring.durationMs
            // Fades in over the first 12% of the lifetime and out over the last 28%, capped at
            // 0.95; e.g. t = 0.86 gives 0.14 / 0.28 * 0.95 = 0.475.
            val alpha = when {
                t < 0.12f -> (t / 0.12f).coerceIn(0f, 1f)
                t > 0.72f -> ((1f - t) / 0.28f).coerceIn(0f, 1f)
                else -> 1f
            } * 0.95f
            // Size swings by 8% on a 360 ms sine period, so the ring stays between 12.88 and 15.12
            // cells.
            val pulse = 1f + 0.08f * sin(elapsed / 180.0 * Math.PI).toFloat()
            val sizeCells = 14f * pulse
            if (alpha < 0.02f || sizeCells < 0.05f) continue
            out += ResurrectionRingDecal(
                id = ring.id,
                x = pos[0],
                y = pos[1],
                z = pos[2],
                sizeCells = sizeCells,
                alpha = alpha,
                bitmap = bmp,
            )
        }
        return out
    }

    private fun spawnResurrectionRing(aid: Long) {
        if (aid == 0L) return
        // Only one ring per caster: a new one replaces any ring still showing for this aid.
        val stale = resurrectionRings.entries.iterator()
        while (stale.hasNext()) {
            if (stale.next().value.aid == aid) stale.remove()
        }
        val id = idGen.decrementAndGet()
        resurrectionRings[id] = ResurrectionRing(
            id = id,
            aid = aid,
            startMs = System.currentTimeMillis(),
        )
    }

    private fun startLockOn(targetId: Long, casterId: Long, delayMs: Int) {
        // A new lock-on replaces earlier plain lock-ons on the same target; ground magic targets
        // stay.
        val iter = lockOns.entries.iterator()
        while (iter.hasNext()) {
            val e = iter.next().value
            if (e.targetId == targetId && !e.magicTarget) iter.remove()
        }
        val id = idGen.decrementAndGet()
        lockOns[id] = LockOn(
            id = id,
            targetId = targetId,
            casterId = casterId,
            startMs = System.currentTimeMillis(),
            durationMs = delayMs.coerceAtLeast(1),
        )
    }

    private fun startGroundMagicTarget(
        skillId: Int,
        cellX: Int,
        cellY: Int,
        casterId: Long,
        delayMs: Int,
    ) {
        // A ground magic target clears every lock-on the caster owns, plain or magic.
        endLockOnForCaster(casterId)
        val id = idGen.decrementAndGet()
        lockOns[id] = LockOn(
            id = id,
            targetId = 0L,
            casterId = casterId,
            startMs = System.currentTimeMillis(),
            durationMs = delayMs.coerceAtLeast(1),
            cellX = cellX,
            cellY = cellY,
            sizeCells = castSizeCells(skillId, casterId),
            magicTarget = true,
        )
    }

    private fun castSizeCells(skillId: Int, casterId: Long): Float {
        val table = CAST_SIZE[skillId] ?: return 1f
        if (table.isEmpty()) return 1f
        val local = isLocalPlayer
            // Only the local player's pending ground skill gives a level; other casters always use
            // the first entry.
            if (local != null && local(casterId)) {
                val pending = lastLocalGroundSkill?.invoke()
                if (pending != null && pending.first == skillId && pending.second > 0) {
                    // The pending level is 1-based and clamped to the table, e.g. level 5 with a
                    // 3-entry table reads table[2].
                    return table[(pending.second - 1).coerceIn(0, table.lastIndex)].toFloat()
                }
            }
        return table[0].toFloat()
    }

    private fun endLockOnForCaster(casterId: Long) {
        val iter = lockOns.entries.iterator()
        while (iter.hasNext()) {
            if (iter.next().value.casterId == casterId) iter.remove()
        }
    }

    private fun spamBeginSpell(
        aid: Long,
        delayMs: Int = 1_000,
        property: Int = 0,
        skillId: Int = 0,
    ) {
        val kind = SkillCylinderFx.beginSpellKindForSkill(skillId, property)
        // With no resolvable position, neither the pulse nor the sound is produced.
        val pos = resolveWorldPos?.invoke(aid) ?: return
        // Keeps a single begin-spell cylinder per caster.
        endBeginSpell(aid)
        cylinders += SkillCylinderFx.Pulse(
            id = idGen.decrementAndGet(),
            x = pos[0],
            y = pos[1],
            z = pos[2],
            startMs = System.currentTimeMillis(),
            kind = kind,
            durationMs = delayMs.coerceAtLeast(1),
            attachedAid = aid,
        )
        play("effect/ef_beginspell.wav")
    }
}
