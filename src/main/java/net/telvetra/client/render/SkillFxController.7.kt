package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import net.telvetra.client.net.SkillFxEvent
import net.telvetra.client.sprite.EffectTableRepository
import net.telvetra.client.sprite.SkillEffectRepository

/**
 * Manages the skill effect lifecycle:
 *   - Cylinders around casters and at world positions
 *   - Quad horn ground effects by effect name
 *   - Projectiles, sprites and persistent Sight orbs
 */
class SkillFxController(private val combatFx: CombatFxController) {

    // ── State ─────────────────────────────────────────────────────────────────────────────────

    private val cylinders = ConcurrentLinkedQueue<SkillCylinderFx.Pulse>()
    private val quadHorns = ConcurrentLinkedQueue<SkillQuadHornFx.Horn>()
    private val projectiles = ConcurrentLinkedQueue<Projectile>()
    private val idGen = AtomicLong()

    @Volatile private var resolveJobId: ((Long) -> Int)? = null
    @Volatile private var resolveCellPos: ((Int, Int) -> FloatArray?)? = null
    /** World position of an actor, or null when it is not known. */
    @Volatile private var resolveWorldPos: ((Long) -> FloatArray?)? = null

    /** Per-caster effects waiting for the cast to land. */
    private val pendingOnCaster = ConcurrentHashMap<Long, PendingOnCaster>()

    /** Last on-caster spam time per caster, for the 400ms dedupe. */
    private val onCasterDedupe = ConcurrentHashMap<Long, Long>()

    /** Screen quake end time, amplitude and duration. */
    @Volatile private var quakeUntilMs: Long = 0L
    @Volatile private var quakeAmp: Float = 0f
    @Volatile private var quakeDurationMs: Long = 0L

    @Volatile private var alphaCenter: Bitmap? = null
    @Volatile private var endureBmp: Bitmap? = null
    @Volatile private var firstAidBmp: Bitmap? = null
    @Volatile private var pokBmp: Bitmap? = null
    @Volatile private var thunderPangBmp: Bitmap? = null
    @Volatile private var waterOutBmp: Bitmap? = null

    private val thunderBallFrames = AtomicReference<List<Bitmap>>(emptyList())
    private val waterBallFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var waterBallFrameDelayMs: Long = 0L
    private val sightFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var sightFrameDelayMs: Long = 0L

    /** Actors whose Sight orb is kept until the given time, whatever the synced set says. */
    private val forcedSightUntil = ConcurrentHashMap<Long, Long>()
    private val sightOrbs = ConcurrentLinkedQueue<SightOrb>()

    // ── End-cast ─────────────────────────────────────────────────────────────────────────────

    /** Removes the caster's begin-spell cylinders once the cast ends. */
    private fun endBeginSpell(aid: Long) {
        // Only this caster's begin-spell cylinders are removed. Its other cylinders stay.
        val it = cylinders.iterator()
        while (it.hasNext()) {
            val p = it.next()
            if (p.aid == aid && SkillCylinderFx.isBeginSpell(p.kind)) it.remove()
        }
    }

    // ── On-caster SPAM ───────────────────────────────────────────────────────────────────────

    private fun spamOnCaster(effectId: Int, srcId: Long, event: SkillFxEvent?) {
        // Effect id 0 means no effect and spawns nothing.
        if (effectId == 0) return
        when (effectId) {
            17 -> spamMagnum(srcId)
            else -> spamEffectTable(effectId, srcId, event)
        }
    }

    private fun spamOnCasterIds(ids: List<Int>, srcId: Long, event: SkillFxEvent?) {
        for (id in ids) spamOnCaster(id, srcId, event)
    }

    private fun spamOnCasterDeduped(effectId: Int, srcId: Long, event: SkillFxEvent?) {
        if (effectId == 0) return
        spamOnCasterIdsDeduped(listOf(effectId), srcId, event)
    }

    private fun spamOnCasterIdsDeduped(ids: List<Int>, srcId: Long, event: SkillFxEvent?) {
        if (ids.isEmpty()) return
        val now = System.currentTimeMillis()
        val last = onCasterDedupe[srcId]
        // A second request within 400ms of the last one for this caster is dropped. Its pending
        // entry is cleared too, so a later flush cannot replay it.
        if (last != null && now - last < 400L) {
            pendingOnCaster.remove(srcId)
            return
        }
        // The time is recorded before spawning, so nested requests made while spawning count as
        // duplicates.
        onCasterDedupe[srcId] = now
        pendingOnCaster.remove(srcId)
        spamOnCasterIds(ids, srcId, event)
    }

    private fun flushPendingOnCaster(casterId: Long) {
        // remove() hands the pending entry to one caller only. notifyCastImpact and the 450ms
        // timer can both arrive, but whichever comes second finds nothing.
        val pending = pendingOnCaster.remove(casterId) ?: return
        spamOnCasterIdsDeduped(pending.ids, casterId, null)
        if (pending.quake) scheduleQuake(delayMs = 0L)
    }

    /** Releases the effects held back until the caster's cast lands. */
    fun notifyCastImpact(casterId: Long) {
        flushPendingOnCaster(casterId)
    }

    private fun scheduleCastImpactFlush(casterId: Long) {
        // This is the fallback when no impact notice arrives. The held effects show 450ms after
        // scheduling at the latest.
        getDelayedFx().schedule({
            flushPendingOnCaster(casterId)
        }, 450L, TimeUnit.MILLISECONDS)
    }

    /** Skill 271 with effect 328 uses effect 510 when cast by a Champion. */
    private fun remapEffectId(skillId: Int, effectId: Int, srcId: Long): Int =
        if (skillId == 271 && effectId == 328 &&
            isChampionJob(resolveJobId?.invoke(srcId) ?: 0)
        ) {
            510
        } else {
            effectId
        }

    // ── SPAM raw spammers ────────────────────────────────────────────────────────────────────

    private fun spamBeginCast(effectId: Int, aid: Long) {
        spamEffectTable(effectId, aid, null)
    }

    /** Magnum Break (effect 17): cylinder + sound + earthquake. */
    private fun spamMagnum(aid: Long) {
        if (!shouldSpawnMagnum(aid)) return
        spawnCylinder(aid, SkillCylinderFx.Kind.MAGNUM)
        play("effect/ef_magnumbreak.wav")
        scheduleQuake(delayMs = 0L)
    }

    private fun scheduleQuake(delayMs: Long, durationMs: Long = 420L, amp: Float = 0.55f) {
        val now = System.currentTimeMillis()
        quakeAmp = amp
        // Clamped so the quake window is never zero or negative.
        quakeDurationMs = durationMs.coerceAtLeast(1L)
        // A newer quake always replaces the current one, even a stronger or longer one. For
        // example, delay 280 and duration 200 end the quake at now + 480ms.
        quakeUntilMs = now + delayMs + quakeDurationMs
    }

    /** Fire Pillar cylinder at a world position (caller resolves cell → world pos). */
    fun spawnFirePillarCylinder(x: Float, y: Float, z: Float): Long =
        spawnWorldCylinder(x, y, z, SkillCylinderFx.Kind.FIRE_PILLAR, playWav = null)

    // ── SPAMQUADHORN ────────────────────────────────────────────────────────────────────────

    /** Skill-specific ground FX by effect name at a map cell. */
    private fun spamQuadHornNamed(named: String, cellX: Int, cellY: Int, srcAid: Long = 0L) {
        val pos = resolveCellPos?.invoke(cellX, cellY) ?: return
        spamQuadHornAtWorld(named, pos[0], pos[1], pos[2], cellX, cellY, srcAid)
    }

    /** Skill-specific ground FX by effect name at a world position (cells used for Heaven's Drive). */
    private fun spamQuadHornAtWorld(
        named: String, x: Float, y: Float, z: Float,
        cellX: Int = 0, cellY: Int = 0, srcAid: Long = 0L,
    ) {
        when (named) {
            "icewall" -> { }
            "heavendrive" -> {
                // A cell of (0, 0) is taken as "no cell given". The 5x5 grid is then laid out in
                // world units, 5 apart, around the given position.
                if (cellX == 0 && cellY == 0) {
                    for (dx in -2..2) for (dy in -2..2) {
                        // Each preset call can add several horns, so addAll is used.
                        quadHorns.addAll(
                            SkillQuadHornFx.spawnPreset(
                                SkillQuadHornFx.Preset.HEAVENDRIVE_CELL,
                                x + dx * 5f, y, z + dy * 5f,
                                idFactory = { idGen.decrementAndGet() },
                            ),
                        )
                    }
                } else {
                    for (dx in -2..2) for (dy in -2..2) {
                        // Cells with no known world position are skipped, so fewer than 25 presets
                        // can spawn.
                        val p = resolveCellPos?.invoke(cellX + dx, cellY + dy) ?: continue
                        quadHorns.addAll(
                            SkillQuadHornFx.spawnPreset(
                                SkillQuadHornFx.Preset.HEAVENDRIVE_CELL,
                                p[0], p[1], p[2],
                                idFactory = { idGen.decrementAndGet() },
                            ),
                        )
                    }
                }
                scheduleQuake(delayMs = 0L, durationMs = 200L)
            }
            "grimtooth" -> quadHorns.addAll(
                SkillQuadHornFx.spawnPreset(
                    SkillQuadHornFx.Preset.GRIMTOOTH, x, y, z,
                    idFactory = { idGen.decrementAndGet() },
                ),
            )
            "earthspike" -> {
                val t0 = System.currentTimeMillis()
                var beginDelayMs = 0L
                // The spike path from the caster is drawn only when the caster and its position
                // are known. The ground spike and quake then start 280ms later, after the path.
                if (srcAid != 0L) {
                    val caster = resolveWorldPos?.invoke(srcAid)
                    if (caster != null) {
                        quadHorns.addAll(
                            SkillQuadHornFx.spawnEarthSpikePath(
                                caster[0], caster[1], caster[2],
                                x, y, z,
                                idFactory = { idGen.decrementAndGet() },
                                nowMs = t0,
                            ),
                        )
                        beginDelayMs = 280L
                    }
                }
                quadHorns.addAll(
                    SkillQuadHornFx.spawnPreset(
                        SkillQuadHornFx.Preset.EARTHSPIKE, x, y, z,
                        idFactory = { idGen.decrementAndGet() },
                        spawnTime = t0 + beginDelayMs,
                    ),
                )
                scheduleQuake(delayMs = beginDelayMs, durationMs = 200L)
            }
        }
    }

    // ── Sight ────────────────────────────────────────────────────────────────────────────────

    private companion object {
        val SIGHTRASHER_DIRS: List<Pair<Float, Float>> = listOf(
            0f to -1f,
            0.707f to -0.707f, 1f to 0f, 0.707f to 0.707f,
            0f to 1f, -0.707f to 0.707f, -1f to 0f, -0.707f to -0.707f,
        )
    }

    /** Sightrasher burst: four waves, 100ms apart, of animated streaks in every direction. */
    private fun spamSightrasher(aid: Long) {
        val frames = sightFrames.get()
        val frame = frames.firstOrNull() ?: pokBmp ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        val widthMul = (frame.width.coerceAtLeast(1)).toFloat()
        val spacingPx = 20f
        val vRange = 260f
        val vStepPx = 60f
        for ((ux, uy) in SIGHTRASHER_DIRS) {
            // 8 directions times 4 waves gives 32 projectiles. Wave i starts i * 100ms after now.
            for (i in 0 until 4) {
                // Each wave is thinner and shorter. The width reaches the 1px floor from wave 1 on
                // (20 - 60 = -40), and the height goes 260, 200, 140, 80.
                val sx = (spacingPx - vStepPx * i).coerceAtLeast(1f)
                val sy = (vRange - vStepPx * i).coerceAtLeast(1f)
                // For a 64px-wide frame, wave 0 has scaleX = 20 * 64 / 150 / 64 ≈ 0.13 and scaleY
                // = 260 * 64 / 150 / 64 ≈ 1.73.
                val scaleX = (sx * 64f / 150f / widthMul).coerceIn(0.05f, 8f)
                val scaleY = (sy * 64f / 150f / widthMul).coerceIn(0.05f, 8f)
                val tx = pos[0] + ux * 5f
                val tz = pos[2] + uy * 5f
                projectiles.add(
                    Projectile(
                        idGen.decrementAndGet(),
                        frame,
                        pos[0], pos[1], pos[2] + 10f,
                        tx, pos[1], tz + 10f,
                        0f, 0f,
                        now + i * 100L,
                        800L,
                        scaleX, scaleY,
                        0f, true, false, 0.48f,
                        frames.takeIf { it.isNotEmpty() },
                        sightFrameDelayMs,
                    ),
                )
            }
        }
    }

    /** Jupitel Thunder ball travelling from caster to target. */
    private fun spamJupitelBall(srcId: Long, targetId: Long) {
        // When the thunder frames are not loaded, the Sight frames are used. The bitmap falls back
        // further to pokBmp and then alphaCenter.
        val anim = thunderBallFrames.get().ifEmpty { sightFrames.get() }
        val frame = anim.firstOrNull() ?: pokBmp ?: alphaCenter ?: return
        spawnTravel(
            srcId, targetId, frame, 200L,
            ballScale = 1.4f,
            heightPx = 0f, parabolic = true,
            baseScaleXPx = 30f, baseScaleYPx = 30f, alphaScale = 0.66f,
            animFrames = anim.ifEmpty { null },
            animFrameDelayMs = 10L,
        )
    }

    /** Jupitel Thunder hit flash on the target. */
    private fun spamJupitelHit(aid: Long) {
        val bmp = thunderPangBmp ?: pokBmp ?: alphaCenter ?: return
        spawnSprite(aid, bmp, risePx = 28f, scale = 1.5f, durationMs = 300L, additive = true)
    }

    /** Water Ball splash on the target. */
    private fun spamWaterBallSplash(aid: Long) {
        // Falls back to a cool-tinted generic flash when the splash bitmap is missing.
        val bmp = waterOutBmp
            ?: tintCool(pokBmp ?: alphaCenter ?: return)
            ?: return
        spawnSprite(aid, bmp, risePx = 36f, scale = 1.3f, durationMs = 500L, additive = true)
    }

    /** Water Ball travel: 20 water projectiles fired 50ms apart. */
    private fun spamWaterBallTravel(srcId: Long, targetId: Long) {
        val frames = waterBallFrames.get()
        // With no water ball frames loaded, nothing is fired. There is no fallback bitmap here.
        val frame = frames.firstOrNull() ?: return
        val now = System.currentTimeMillis()
        // This evaluates to about 0.333, which is already inside the clamp range.
        val scale = (1f / 3f).coerceIn(0.15f, 2.5f)
        // The last of the 20 projectiles launches 950ms after the first. Size grows from 30 x
        // 41.25 at i = 0 to 125 x 112.5 at i = 19.
        for (i in 0 until 20) {
            val size = 25f * (1f + 0.2f * (i + 1))
            val sizeY = 37.5f * (1f + 0.1f * (i + 1))
            spawnTravel(
                srcId, targetId, frame,
                500L, now + i * 50L, scale,
                0f, false,
                50f, 0f, 1f,
                frames, waterBallFrameDelayMs,
                size, sizeY,
                true, true,
            )
        }
    }

    // ── Generic effect SPAM (EffectTable-driven sites) ───────────────────────────────────────

    /** Endure (11) and First Aid (309) use dedicated sprites; other ids go through the effect table. */
    private fun spamEffect(effectId: Int, aid: Long) {
        when (effectId) {
            // Without the Endure bitmap, neither the sprite nor the sound plays.
            11 -> endureBmp?.let {
                spawnSprite(aid, it, risePx = 28f, scale = 1.15f)
                play("effect/ef_endure.wav")
            }
            309 -> {
                val bmp = firstAidBmp ?: return
                spawnSprite(aid, bmp, risePx = 20f, scale = 1.35f, durationMs = 1000L)
                play("_heal_effect.wav")
            }
            else -> spamEffectTable(effectId, aid, null)
        }
    }

    private fun spamSuccess(effectId: Int, aid: Long) = spamEffectTable(effectId, aid, null)

    private fun spamSuccessEffects(entry: SkillEffectRepository.Entry, aid: Long) {
        for (id in entry.successIds) spamSuccess(id, aid)
    }

    /** Hit effects: id 1 is the hit lens, id 51 only plays its table sound. */
    private fun spamHit(effectId: Int, aid: Long) {
        when (effectId) {
            1 -> {
                combatFx.spamHitLens(aid)
                play("effect/ef_hit2.wav")
            }
            // The sound plays only when the table has entry 51 and its wav resolves. Otherwise the
            // hit is silent.
            51 -> EffectTableRepository.entry(51)?.let { e -> EffectTableRepository.resolveWav(e)?.let { play(it) } }
            else -> spamEffectTable(effectId, aid, null)
        }
    }

    fun handleNapalmHit(skillId: Int) {
        if (skillId == 11) {
            play("effect/ef_napalmbeat.wav")
        }
    }

    /** Keeps one Sight orb per actor in [aids] or with a still-active forced Sight. */
    fun syncSight(aids: Set<Long>, nowMs: Long) {
        ensureLoaded()
        val expired = forcedSightUntil.entries.iterator()
        while (expired.hasNext()) {
            // Expired forced Sight entries are dropped first, so they no longer keep an orb alive
            // below.
            if (nowMs >= expired.next().value) expired.remove()
        }
        val wanted = HashSet(aids)
        wanted.addAll(forcedSightUntil.keys)
        val orbs = sightOrbs.iterator()
        while (orbs.hasNext()) {
            // Orbs for actors no longer wanted are removed before new ones are added.
            if (orbs.next().aid !in wanted) orbs.remove()
        }
        for (aid in wanted) {
            if (sightOrbs.any { it.aid == aid }) continue
            // An actor with no known position gets no orb yet. The next sync tries again.
            val pos = resolveWorldPos?.invoke(aid) ?: continue
            sightOrbs.add(SightOrb(idGen.decrementAndGet(), aid, nowMs, pos[0], pos[1], pos[2]))
            // The sound plays only when an orb is created, not on every sync.
            play("effect/ef_sight.wav")
        }
    }
}
