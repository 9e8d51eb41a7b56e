package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import net.telvetra.client.audio.WavSoundPlayer

class SkillFxController(
    private val sounds:         WavSoundPlayer?,
) {
    @Volatile private var resolveWorldPos: ((Long) -> FloatArray?)? = null

    /**
     * Shared scratch list that sightBillboards and frozenBillboards both clear and return. The
     * caller must use the result before calling either again.
     */
    private val fxBillboardOut = ArrayList<CombatFxController.Billboard>()

    private val sightFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())

    private val forcedSightUntil = ConcurrentHashMap<Long, Long>()

    private val cylinders = ConcurrentLinkedQueue<SkillCylinderFx.Pulse>()

    private val LAND_PROTECTOR_BASE_ALPHA_UNCAPPED = 0.8f

    private val LAND_PROTECTOR_MIN_GLOBAL_ALPHA = 0.05f
    private val LAND_PROTECTOR_ALPHA_PERIOD_MS = 1696.4601f

    private val LAND_PROTECTOR_ALPHA_JITTER = 0.05f

    @Volatile private var landProtectorBmp: Bitmap? = null
    private val landProtectors = ConcurrentLinkedQueue<LandProtectorPulse>()
    private val landProtectorIx = AtomicInteger()
    private val ENERGY_COAT_INTERVAL_MS = 80L
    private val ENERGY_COAT_FAST_INTERVAL_MS = 30L

    private val ENERGY_COAT_STALE_MS = 400L

    private val ENERGY_COAT_MAX_FRAMES = 5

    private val ENERGY_COAT_PEAK_ALPHA = 0.4f
    private val energyCoatAids: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    private val energyCoatTrails = ConcurrentHashMap<Long, ArrayDeque<EnergyCoatSnap>>()

    private val energyCoatLastSampleMs = ConcurrentHashMap<Long, Long>()
    private val sightOrbs = ConcurrentLinkedQueue<SightOrb>()

    private val SIGHT_ORB_COUNT = 10
    private val SIGHT_PERIOD_MS = 12200L

    private val SIGHT_ORB_SIZE_PX = 60f

    private val SIGHT_TILE_PX = 150f

    private val SIGHT_POS_SLOPE = 3.5f

    private val SIGHT_POS_START_DEG = -0.1f

    private val SIGHT_POS_END_DEG = 0.9f

    private val FURYSUPER_BURST_COUNT = 5
    private val FURYSUPER_ALPHA = 0.45f
    private val FURYSUPER_BURST_STAGGER_MS = 400L

    private val FURYSUPER_BURST_RANGE = 0.45f

    private val FURYSUPER_CYCLE_MS = 2000L

    private val FURYSUPER_TARGET_PX = 32f
    private val furyAids: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    private val furyLastCycleMs = ConcurrentHashMap<Long, Long>()

    @Volatile private var furySuperBmps: Array<Bitmap?> = Array(FURYSUPER_BURST_COUNT) { null }

    private val frozenShellFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())
    private val frostSpikeBmps: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())
    @Volatile private var freezeGlowBmp: Bitmap? = null
    private val frozenAids = ConcurrentLinkedQueue<Long>()

    private val idGen = AtomicLong()

    @Volatile private var sightFrameDelayMs: Long = 50L
    private val SIGHT_SPAWN_Y        = 20f

    private val billboards = ConcurrentLinkedQueue<SpriteFx>()

    private val cylinderLoopKeys = ConcurrentHashMap<Long, String>()

    private val portalDiscWavIndex = ConcurrentHashMap<Long, Long>()

    @Volatile private var alphaCenter: Bitmap? = null

    /** Grants Sight to a single actor for [durationMs] from now. */
    fun activateSight(aid: Long, durationMs: Long) {
        ensureLoaded()
        val now = System.currentTimeMillis()
        // Stores an absolute expiry time, not the duration.
        forcedSightUntil[aid] = durationMs + now
        syncSight(setOf(aid), now)
    }

    fun sightBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        val frames = sightFrames.get()
        val out = fxBillboardOut
        out.clear()
        if (frames.isEmpty()) return out
        out.ensureCapacity(sightOrbs.size * SIGHT_ORB_COUNT)
        for (w in sightOrbs) {
            // Uses the position stored with the orb when there is no resolver or it returns null.
            val wp = resolveWorldPos?.invoke(w.aid) ?: fallbackPos(w.x, w.y, w.z)
            // Clamped so a start time ahead of nowMs gives zero instead of a negative modulo.
            val elapsed = (nowMs - w.startMs).coerceAtLeast(0L)
            val period = elapsed % SIGHT_PERIOD_MS
            val progress = (period.toFloat() / SIGHT_PERIOD_MS.toFloat()) * 100f
            for (i in 0 until SIGHT_ORB_COUNT) {
                // progress runs from 0 to 100 over 12200 ms, so angDeg reaches 3500 degrees, about
                // 9.7 turns per period.
                val angDeg = SIGHT_POS_SLOPE * progress * 10f
                // Each orb's phase offset drops by 0.1 quarter-turn, so neighbouring orbs trail by
                // 9 degrees around the ring.
                val rot    = SIGHT_POS_START_DEG * i + SIGHT_POS_END_DEG
                val rad    = (angDeg * PI.toFloat() / 180f - rot * PI.toFloat() / 2f)
                val rx     = cos(rad.toDouble()).toFloat() * -15f
                val rz     = sin(rad.toDouble()).toFloat() * 15f
                val ty     = wp[1] - SIGHT_SPAWN_Y
                val subId  = w.id - i
                // mod keeps the index non-negative. Adding i puts each orb on a different frame:
                // at 120 ms with a 50 ms delay, orb 3 shows frame 5 mod frames.size.
                val fi     = (((elapsed / sightFrameDelayMs) + i).toInt()).mod(frames.size)
                val bmp    = frames[fi]
                // Orb i is 60+20i px on a 150 px tile, scaled to bitmap width. For a 64 px frame,
                // orb 0 gets 0.4 and orb 9 gets 1.6.
                val size   = (i * 20 + SIGHT_ORB_SIZE_PX) * 64f / SIGHT_TILE_PX / bmp.width
                var scale_val = size.coerceIn(0.08f, 2.5f)

                // Alpha rises from about 0.48 for orb 0 to about 0.59 for orb 9.
                out += CombatFxController.Billboard(
                    id = subId, x = wp[0] + rx, y = ty, z = wp[2] + rz,
                    bitmap = bmp, offsetY = 0f,
                    alpha = i * 0.011764706f + 0.48235294f,
                    scale = scale_val, layer = -3
                )
            }
        }
        return out
    }

    fun syncFrozen(aids: Set<Long>) {
        ensureLoaded()
        frozenAids.clear()
        frozenAids.addAll(aids)
    }

    fun frozenBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        val out = fxBillboardOut
        out.clear()
        if (frozenAids.isEmpty()) return out
        val shellFrames = frozenShellFrames.get()
        val shellLive   = shellFrames.firstOrNull()
        val fallback    = frostSpikeBmps.get().firstOrNull()
        // Falls back to the first frost spike when there is no shell frame. With neither, nothing
        // is drawn.
        val live = shellLive ?: fallback ?: return out
        val glow = freezeGlowBmp
        out.ensureCapacity(frozenAids.size * 2)

        val hostTargetH = 110f
        // Fits the sprite to 110 px tall. A 220 px frame gives 0.5. coerceAtLeast(1) avoids a
        // divide by zero.
        val fitScale    = (hostTargetH / live.height.coerceAtLeast(1)).coerceIn(0.35f, 2.5f)
        val centerY     = live.height * fitScale * 0.5f

        for (aid in frozenAids) {
            // With no resolved position the actor is skipped, since frozen actors have no stored
            // fallback.
            val wp = resolveWorldPos?.invoke(aid) ?: continue

            // The low 20 bits of aid put the shell ids between -2,000,000 and -3,048,575. The glow
            // takes baseId-1 and the spikes take baseId-2 onward.
            val baseId = (-2_000_000L - (aid and 0xFFFFFL))
            if (glow != null) {
                val glowFitScale = (96f / glow.width.coerceAtLeast(1)).coerceIn(0.2f, 2.0f)
                out += CombatFxController.Billboard(
                    id = baseId - 1L, x = wp[0], y = wp[1], z = wp[2],
                    bitmap = glow, offsetY = 4f,
                    alpha = 0.85f, scale = glowFitScale, layer = -4, noDepth = true
                )
            }

            out += CombatFxController.Billboard(
                id = baseId, x = wp[0], y = wp[1], z = wp[2],
                bitmap = live, offsetY = centerY,
                alpha = 1.0f, scale = fitScale, layer = -1
            )
            val spikes = frostSpikeBmps.get()
            if (spikes.isEmpty()) continue
            // At most three spikes, spaced evenly on a circle of radius 1.4, each 0.08 of fitScale
            // larger: 0.45, 0.53, 0.61.
            val nSpikes = spikes.size.coerceAtMost(3)
            for (si in 0 until nSpikes) {
                val spike = spikes[si]
                val sscale = fitScale * (0.45f + si * 0.08f)

                val angle = (si.toFloat() * 2f * PI.toFloat()) / nSpikes.toFloat()
                val rx = cos(angle.toDouble()).toFloat() * 1.4f
                val rz = sin(angle.toDouble()).toFloat() * 1.4f
                out += CombatFxController.Billboard(
                    id = baseId - 2 - si, x = wp[0] + rx, y = wp[1], z = wp[2] + rz,
                    bitmap = spike, offsetY = spike.height * sscale * 0.5f,
                    alpha = 0.95f, scale = sscale, layer = -2, noDepth = true
                )
            }
        }
        return out
    }

    fun syncEnergyCoat(aids: Set<Long>) {
        ensureLoaded()
        energyCoatAids.clear()
        energyCoatAids.addAll(aids)

        // Drops trails and sample times of actors no longer coated, so both maps only hold current
        // actors.
        val trailIter = energyCoatTrails.entries.iterator()
        while (trailIter.hasNext()) {
            if (trailIter.next().key !in aids) trailIter.remove()
        }
        val sampleIter = energyCoatLastSampleMs.entries.iterator()
        while (sampleIter.hasNext()) {
            if (sampleIter.next().key !in aids) sampleIter.remove()
        }
    }

    fun sampleEnergyCoatBody(
        aid: Long,
        x: Float,
        y: Float,
        z: Float,
        bitmap: Bitmap?,
        footPadPx: Float,
        walking: Boolean,
        nowMs: Long,
        fastMoving: Boolean = false,
    ) {
        if (bitmap == null || bitmap.isRecycled) return
        if (aid !in energyCoatAids) return
        // Standing still adds no snapshots, so the existing trail just fades out.
        if (!walking && !fastMoving) return

        val interval = if (fastMoving) ENERGY_COAT_FAST_INTERVAL_MS else ENERGY_COAT_INTERVAL_MS
        // A missing entry counts as 0, so the first sample passes. Walking samples every 80 ms,
        // fast movement every 30 ms.
        if (nowMs - (energyCoatLastSampleMs[aid] ?: 0L) < interval) return
        energyCoatLastSampleMs[aid] = nowMs
        val q = energyCoatTrails.getOrPut(aid) { ArrayDeque() }

        // ArrayDeque is not thread-safe. Writers and energyCoatGhosts both lock on the deque
        // itself.
        synchronized(q) {
            q.addFirst(EnergyCoatSnap(x, y, z, bitmap, footPadPx, nowMs))
            // The newest snapshot is first. Older ones beyond ENERGY_COAT_MAX_FRAMES are dropped
            // from the tail.
            while (q.size > ENERGY_COAT_MAX_FRAMES) q.removeLast()
        }
    }

    fun energyCoatGhosts(nowMs: Long): List<BodyGhost> {
        if (energyCoatAids.isEmpty()) return emptyList()
        val out = ArrayList<BodyGhost>(energyCoatAids.size * ENERGY_COAT_MAX_FRAMES)
        for (aid in energyCoatAids) {
            val q = energyCoatTrails[aid] ?: continue
            val snaps = synchronized(q) { q.toList() }

            // age is the index in the deque: 0 is the newest, and higher ages draw further back.
            for ((age, s) in snaps.withIndex()) {
                val staleness = nowMs - s.startMs
                if (staleness > ENERGY_COAT_STALE_MS) continue

                // Fade is linear over 400 ms. A 100 ms old snapshot gets 0.4 × 0.75 = 0.3. Past
                // 350 ms alpha reaches 0.05 and the ghost is skipped.
                val linger = 1f - staleness.toFloat() / ENERGY_COAT_STALE_MS
                val alpha = (ENERGY_COAT_PEAK_ALPHA * linger).coerceIn(0f, ENERGY_COAT_PEAK_ALPHA)
                if (alpha <= 0.05f) continue

                // Infix calls bind left to right, so this is (aid and 0xFFFF) shl 4. That leaves
                // 16 id slots per actor, enough for the at most 5 ages.
                val synthId = -3_000_000L - (aid and 0xFFFFL shl 4) - age
                out += BodyGhost(
                    id = synthId, x = s.x, y = s.y, z = s.z,
                    bitmap = s.bitmap, footPadPx = s.footPadPx,
                    alpha = alpha, layer = -5 - age,
                )
            }
        }
        return out
    }

    fun syncFury(aids: Set<Long>) {
        ensureLoaded()
        furyAids.clear()
        furyAids.addAll(aids)
        if (aids.isNotEmpty()) requestFurySuper()

        val iter = furyLastCycleMs.entries.iterator()
        while (iter.hasNext()) {
            if (iter.next().key !in aids) iter.remove()
        }
    }

    private fun tickFuryLightning(nowMs: Long) {
        if (furyAids.isEmpty()) return
        // No fury bitmaps yet: ask for them and skip this tick.
        if (furySuperBmps.all { it == null }) {
            requestFurySuper()
            return
        }
        for (aid in furyAids) {
            // Each actor starts a new cycle at most once per 2000 ms.
            if (nowMs - (furyLastCycleMs[aid] ?: 0L) < FURYSUPER_CYCLE_MS) continue
            furyLastCycleMs[aid] = nowMs
            spamFuryLightningCycle(aid, nowMs)
        }
    }

    private fun spamFuryLightningCycle(aid: Long, nowMs: Long) {
        val wp = resolveWorldPos?.invoke(aid) ?: return
        val startAng = kotlin.random.Random.nextFloat() * 2f * PI.toFloat()
        for (i in 0 until FURYSUPER_BURST_COUNT) {
            val bmp = furySuperBmps[i] ?: continue
            val scale = (FURYSUPER_TARGET_PX / bmp.width.coerceAtLeast(1)).coerceIn(0.04f, 0.55f)

            // Radius falls between 1.75 and 4.0.
            val radius = (0.35f + kotlin.random.Random.nextFloat() * FURYSUPER_BURST_RANGE) * 5f
            // Five bursts spaced 72 degrees apart from a random start angle.
            val ang = startAng + i.toFloat() * (2f * PI.toFloat() / FURYSUPER_BURST_COUNT)
            billboards += SpriteFx(
                idGen.decrementAndGet(),
                aid,
                bmp,
                wp[0],
                wp[1],
                wp[2],
                nowMs + i * FURYSUPER_BURST_STAGGER_MS,
                FURYSUPER_CYCLE_MS,
                kotlin.random.Random.nextFloat() * 28f + 36f,
                0f,
                scale,
                true,
                cos(ang.toDouble()).toFloat() * radius,
                sin(ang.toDouble()).toFloat() * radius,
                0f,
                null,
                0L,
                false,
                true,
                false,
                FURYSUPER_ALPHA,
                false,
                0,
                2,
            )
        }
    }

    fun spawnPortalCylinder(x: Float, y: Float, z: Float, ready: Boolean): Long {
        val kind = if (ready) SkillCylinderFx.Kind.READY_PORTAL else SkillCylinderFx.Kind.PORTAL
        val id = spawnWorldCylinder(x, y, z, kind, null)
        // -1 registers the portal for tickPortalDiscWav. removeCylinder clears the entry.
        portalDiscWavIndex[id] = -1L
        tickPortalDiscWav(id, 0L)
        // Only the not-yet-ready portal plays the spawn sound.
        if (!ready) play("effect/ef_portal.wav")
        return id
    }
    fun spawnSanctuaryCylinder(x: Float, y: Float, z: Float): Long =
        spawnWorldCylinder(x, y, z, SkillCylinderFx.Kind.SANCTUARY, null)

    fun spawnMagnusCylinder(x: Float, y: Float, z: Float): Long =
        spawnWorldCylinder(x, y, z, SkillCylinderFx.Kind.MAGNUS, null)

    fun spawnPropertyGroundCylinder(x: Float, y: Float, z: Float, kind: SkillCylinderFx.Kind): Long =
        spawnWorldCylinder(x, y, z, kind, null)

    fun spawnLandProtector(x: Float, y: Float, z: Float): Long {
        ensureLoaded()
        val id = idGen.decrementAndGet()
        // ix numbers tiles in placement order; its parity picks the pulse phase in landProtectorTiles.
        landProtectors.add(LandProtectorPulse(id, x, y, z, System.currentTimeMillis(), ix = landProtectorIx.incrementAndGet()))
        return id
    }

    fun removeLandProtector(pulseId: Long) {
        val it = landProtectors.iterator()
        while (it.hasNext()) {
            if (it.next().id == pulseId) { it.remove(); return }
        }
    }
    fun landProtectorTiles(nowMs: Long): List<LandProtectorTile> {
        if (landProtectors.isEmpty()) return emptyList()

        val out = ArrayList<LandProtectorTile>(landProtectors.size)
        for (lp in landProtectors) {
            val t = nowMs - lp.startMs
            // Even and odd tiles are half a cycle apart. Phase advances one radian per 1696.46 ms,
            // so a full pulse takes about 10,659 ms.
            val trig = (if (lp.ix % 2 == 0) 3.1415927f else 0f) + t.toFloat() / LAND_PROTECTOR_ALPHA_PERIOD_MS
            // The result swings between 1.875 and 2.125, so it is above 1 by design.
            val uncapped = (LAND_PROTECTOR_BASE_ALPHA_UNCAPPED + LAND_PROTECTOR_ALPHA_JITTER * sin(trig.toDouble()).toFloat()) / 2f * 5f
            out += LandProtectorTile(lp.x, lp.y, lp.z, uncapped.coerceAtLeast(LAND_PROTECTOR_MIN_GLOBAL_ALPHA))
        }
        return out
    }

    fun landProtectorBitmap(): Bitmap? = landProtectorBmp ?: alphaCenter

    fun spawnSafetyWallCylinder(x: Float, y: Float, z: Float): Long =
        spawnWorldCylinder(x, y, z, SkillCylinderFx.Kind.SAFETY_WALL, "effect/ef_glasswall.wav")

    fun removeCylinder(pulseId: Long) {
        // Stops the cylinder's looping sound, if one was registered, before removing its pulse.
        cylinderLoopKeys.remove(pulseId)?.let { sounds?.stopLoop(it) }
        portalDiscWavIndex.remove(pulseId)
        val it = cylinders.iterator()
        while (it.hasNext()) {
            if (it.next().id == pulseId) { it.remove(); break }
        }
    }

    fun removeSafetyWallCylinder(pulseId: Long) = removeCylinder(pulseId)

    fun spamTeleport(aid: Long, cellX: Int = -1, cellY: Int = -1) {
        ensureLoaded()
        // 304 is the teleport effect id.
        spamAnchoredCylinder(304, aid, cellX, cellY)
    }

}
