package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Skill projectile and cylinder-pulse effects (arrows, soul strike, fireballs,
 * frost diver spikes, cold bolts), emitted as [CombatFxController.Billboard]s,
 * plus the per-source dedupe of magnum volleys.
 */
class SkillFxController {
    /**
     * Maps an entity id to its world position as [x, y, z]. Spawns that need the caster return
     * early when this is unset or yields null.
     */
    @Volatile private var resolveWorldPos: ((Long) -> FloatArray?)? = null
    // Static fallback textures; null until set.
    @Volatile private var alphaCenter: Bitmap? = null
    @Volatile private var iceArrowBmp: Bitmap? = null
    @Volatile private var iceBoltBmp: Bitmap? = null
    @Volatile private var particle2Bmp: Bitmap? = null
    @Volatile private var pokBmp: Bitmap? = null

    private val projectiles = ConcurrentLinkedQueue<Projectile>()
    private val cylinders = ConcurrentLinkedQueue<SkillCylinderFx.Pulse>()
    /**
     * Ids start at -1 and only count down, so every effect id from here is negative.
     */
    private val idGen = AtomicLong()  // reverse-counting synthetic ids

    // ── Animated frame sets; empty until loaded ──
    // particle1: the Soul Strike beam.
    private val particle1Frames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var particle1FrameDelayMs = 0L
    // Fireball flight frames; the sight frames stand in while they're empty.
    private val fireballFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var fireballFrameDelayMs = 0L
    private val sightFrames = AtomicReference<List<Bitmap>>(emptyList())
    // Arrow flight frames.
    private val arrowFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var arrowFrameDelayMs = 0L
    // Frost Diver spike images.
    private val frostSpikeBmps = AtomicReference<List<Bitmap>>(emptyList())

    /**
     * One arrow per shot, each flying from the source to the target (or to
     * [toWorld]) with its impact point jittered by [endScatter]. Uses the
     * animated [arrowFrames] when loaded, otherwise the static [pokBmp] /
     * [alphaCenter].
     */
    private fun spawnArrowVolley(
        srcId: Long,
        targetId: Long,
        /** How many arrows this cast fired (at least one is spawned). */
        count: Int,
        /** Max XZ jitter of each arrow's impact point. */
        endScatter: Float,
        toWorld: FloatArray? = null,
    ) {
        val frames = arrowFrames.get()
        // With no arrow frames and neither fallback bitmap set, nothing is spawned.
        val bmp = frames.firstOrNull() ?: pokBmp ?: alphaCenter ?: return
        // One arrow per shot; the impact jitter comes from endScatter.
        val shots = count.coerceAtLeast(1)
        repeat(shots) {
            spawnTravel(
                srcId, targetId, bmp, durationMs = 140L,
                scale = 0.6666667f.coerceIn(0.15f, 3.5f),
                arcFactor = 0f, additive = false, rise0 = 20f, rise1 = 20f,
                frames = frames.ifEmpty { null },
                frameDelayMs = arrowFrameDelayMs,
                faceTravel = true, endScatter = endScatter,
                toWorld = toWorld,
            )
        }
    }

    private val magnumDedupe = HashMap<Long, Long>()

    /** Gate for the magnum volley: allow one per source per 350 ms window. */
    private fun shouldSpawnMagnum(srcId: Long): Boolean {
        val now = System.currentTimeMillis()
        // An unseen source reads as 0, so its first call always passes.
        val last = magnumDedupe[srcId] ?: 0L
        // A rejected call does not refresh the stored time, so the window runs from the last
        // accepted volley. For example, calls at 0, 200 and 400 ms accept, reject, then accept.
        if (now - last < 350L) return false
        magnumDedupe[srcId] = now
        return true
    }

    /**
     * Soul Strike: 5 particle1 beams (72° apart around the caster, staggered
     * 36 ms) flying to the target over 450 ms, followed by 5 smaller pok motes.
     */
    private fun spawnSoulStrike(srcId: Long, targetId: Long) {
        val frames = particle1Frames.get()
        val bmp = frames.firstOrNull() ?: particle2Bmp ?: pokBmp ?: return
        val src = resolveWorldPos?.invoke(srcId) ?: return
        // An unresolved target makes the beams converge on the caster's own position.
        val dst = resolveWorldPos?.invoke(targetId) ?: src
        val now = System.currentTimeMillis()
        // For example, a 64-px-wide sprite gives a start scale of 0.67 and an end scale of 3.33. A
        // 16-px sprite clamps to 2.5 and 6.
        val scale = (42.666668f / bmp.width).coerceIn(0.20f, 2.5f)
        val width = (213.33333f / bmp.width).coerceIn(0.4f, 6f)
        // Beams start on a 10-unit ring around the caster; animated frames when loaded.
        repeat(5) { i ->
            val ang = 72f * i * (Math.PI.toFloat() / 180f)
            // For example, beam 1 sits at 72°, offset (3.09, 9.51).
            val a = 10f * cos(ang)
            val b = 10f * sin(ang)
            // Beam 4 gets rise 27 and coreRise 28. They feed retreat and arcWorld below.
            val rise = 15f * (1f + 0.2f * i)
            val coreRise = 20f * (1f + 0.1f * i)
            // Starts run from now to now + 144 ms, so the last beam ends at 594 ms.
            projectiles.add(
                Projectile(
                    id = idGen.decrementAndGet(), bitmap = bmp,
                    x0 = src[0] + a, y0 = src[1], z0 = src[2] + b,
                    x1 = dst[0], y1 = dst[1], z1 = dst[2],
                    rise0 = 36f, rise1 = 14f,
                    startMs = now + i * 36L, durationMs = 450L,
                    scale = scale, scale1 = width, arcFactor = 0f,
                    additive = true, fall = false, alpha = 1f,
                    frames = frames.ifEmpty { null },
                    frameDelayMs = particle1FrameDelayMs,
                    retreat = rise, arcWorld = coreRise,
                ),
            )
        }
        // Follow-up pok motes on a 5-unit ring around the caster.
        pokBmp?.let { pok ->
            repeat(5) { i ->
                val ang = 72f * i * (Math.PI.toFloat() / 180f)
                // The motes start at 280 ms. The last one starts at 424 ms and ends at 784 ms.
                projectiles.add(
                    Projectile(
                        id = idGen.decrementAndGet(), bitmap = pok,
                        x0 = src[0] + 5f * cos(ang), y0 = src[1], z0 = src[2] + 5f * sin(ang),
                        x1 = dst[0], y1 = dst[1], z1 = dst[2],
                        rise0 = 44f, rise1 = 14f,
                        startMs = now + 280L + i * 36L, durationMs = 360L,
                        scale = 0.55f, scale1 = 0.55f, arcFactor = 0f,
                        additive = true, fall = false, alpha = 0.85f,
                        frames = null, frameDelayMs = 80L,
                        retreat = 9f * (1f + 0.15f * i), arcWorld = 14f * (1f + 0.1f * i),
                    ),
                )
            }
        }
    }

    /** 5 fireballs to the target; alpha grows with the index while the start
     *  delay shrinks from 160 ms down to 0. */
    private fun spamFireball(srcId: Long, targetId: Long) {
        // Fireball flight frames when loaded, otherwise the sight frames.
        val flight = fireballFrames.get().ifEmpty { sightFrames.get() }
        val bmp = flight.firstOrNull() ?: pokBmp ?: return
        val dur = 250L
        val now = System.currentTimeMillis()
        repeat(5) { i ->
            val frame = flight.getOrNull(i % flight.size.coerceAtLeast(1)) ?: bmp
            // For example, a 64-px-wide frame gives scale 1.33.
            val scale = (85.333336f / frame.width).coerceIn(0.15f, 3.5f)
            // The start delay is 160 ms for i = 0 and 0 for i = 4, so the most opaque fireball
            // launches first.
            spawnTravel(
                srcId, targetId, frame, dur,
                scale = scale,
                additive = false,
                rise0 = 28f, rise1 = 28f,
                startMs = now + (i * -40L + 160L).coerceAtLeast(0L),
                alpha = (0.2f + 0.2f * i).coerceIn(0.15f, 1.0f),
                frames = flight.ifEmpty { null },
                frameDelayMs = fireballFrameDelayMs,
            )
        }
    }

    /** Frost Diver: 4–14 ice spikes placed along the caster→target line, each
     *  pushed sideways by a random offset, appearing in sequence over 450 ms
     *  and growing in place. */
    private fun spawnFrostDiverTrail(srcId: Long, targetId: Long) {
        // The frostdiverspikes images, otherwise the single ice arrow art.
        val spikes = frostSpikeBmps.get().ifEmpty { listOfNotNull(iceArrowBmp) }
        if (spikes.isEmpty()) return
        val src = resolveWorldPos?.invoke(srcId) ?: return
        val dst = resolveWorldPos?.invoke(targetId) ?: src
        val dx = dst[0] - src[0]
        val dz = dst[2] - src[2]
        // The floor keeps the perpendicular below finite. With the target unresolved, dst equals
        // src, and all 4 spikes stack on the caster with no sideways offset.
        val dist = sqrt(dx * dx + dz * dz).coerceAtLeast(0.01f)
        // One spike per 4.25 units of distance, 4 to 14.
        val count = (dist / 4.25f).toInt().coerceIn(4, 14)
        val now = System.currentTimeMillis()
        // This is the unit vector perpendicular to the caster→target line in XZ.
        val perpX = -dz / dist
        val perpZ = dx / dist
        repeat(count) { i ->
            val tFrac = if (count <= 1) 1f else i.toFloat() / (count - 1)
            val bmp = spikes[i % spikes.size]
            // Sideways offset from the line.
            val scatter = (Random.nextFloat() - 0.5f) * 0.25f * 5f
            // Randomized full size; each spike grows to it from 8%.
            val targetScale = ((0.85f + Random.nextFloat() * 0.40f) * 150f /
                bmp.height.coerceAtLeast(1)).coerceIn(0.25f, 2.2f)
            val spawnScale = targetScale * 0.08f
            val sx = src[0] + dx * tFrac + perpX * scatter
            val sy = src[1] + (dst[1] - src[1]) * tFrac
            val sz = src[2] + dz * tFrac + scatter * perpZ
            // Each spike stays in place (start equals end). Its rise tracks half its drawn height
            // at each end. The last spike starts at 450 ms and ends at 870 ms.
            projectiles.add(
                Projectile(
                    id = idGen.decrementAndGet(), bitmap = bmp,
                    x0 = sx, y0 = sy, z0 = sz,
                    x1 = sx, y1 = sy, z1 = sz,
                    rise0 = spawnScale * bmp.height * 0.5f, rise1 = targetScale * bmp.height * 0.5f,
                    startMs = now + (tFrac * 450L).toLong(), durationMs = 420L,
                    scale = spawnScale, scale1 = targetScale, arcFactor = 0f,
                    additive = true, fall = true, alpha = 1f,
                    frames = null, frameDelayMs = 80L,
                ),
            )
        }
    }

    /**
     * Spawn one flying billboard from the caster to the target.
     * [retreat] pulls the mid-flight position back toward the caster by up to
     * that amount.
     */
    private fun spawnTravel(
        srcId: Long, targetId: Long, bmp: Bitmap,
        durationMs: Long,
        startMs: Long = System.currentTimeMillis(),
        scale: Float = 1.1f, arcFactor: Float = 0f, additive: Boolean = false,
        rise0: Float = 18f, rise1: Float = 10f, alpha: Float = 1f,
        frames: List<Bitmap>? = null, frameDelayMs: Long = 80L,
        retreat: Float = 0f, arcWorld: Float = 0f, faceTravel: Boolean = false,
        fadeEnds: Boolean = false,
        /** Max XZ scatter of the END point around the target; 0 = exact. */
        endScatter: Float = 0f,
        /** Absolute world destination (x,y,z). Null = the target's position. */
        toWorld: FloatArray? = null,
    ) {
        val src = resolveWorldPos?.invoke(srcId) ?: return
        // toWorld overrides the target. An unresolved target makes the flight start and end at the
        // caster.
        val dst = toWorld ?: (resolveWorldPos?.invoke(targetId) ?: src)
        // Each axis is drawn uniformly in [-endScatter, endScatter], so impacts fill a square, not
        // a circle. Y is not jittered.
        val ex = if (endScatter > 0f) (Random.nextFloat() * 2f - 1f) * endScatter else 0f
        val ez = if (endScatter > 0f) (Random.nextFloat() * 2f - 1f) * endScatter else 0f
        projectiles.add(
            Projectile(
                id = idGen.decrementAndGet(),
                bitmap = bmp,
                x0 = src[0], y0 = src[1], z0 = src[2],
                x1 = dst[0] + ex, y1 = dst[1], z1 = dst[2] + ez,
                rise0 = rise0, rise1 = rise1,
                startMs = startMs, durationMs = durationMs,
                scale = scale, scale1 = scale, arcFactor = arcFactor,
                additive = additive, fall = false, alpha = alpha,
                frames = frames, frameDelayMs = frameDelayMs,
                retreat = retreat, arcWorld = arcWorld, faceTravel = faceTravel,
                fadeEnds = fadeEnds,
            ),
        )
    }

    /** Drop a billboard from high above down onto the target entity. */
    private fun spawnFallOnto(
        targetId: Long, bmp: Bitmap, durationMs: Long,
        scale: Float = 1.1f, additive: Boolean = false,
    ) {
        // An unresolved target spawns nothing.
        val dst = resolveWorldPos?.invoke(targetId) ?: return
        // Start point jittered by up to ±0.7 in X and Z; it lands on the target's exact position.
        val ox = (Random.nextFloat() - 0.5f) * 1.4f
        val oz = (Random.nextFloat() - 0.5f) * 1.4f
        projectiles.add(
            Projectile(
                id = idGen.decrementAndGet(),
                bitmap = bmp,
                x0 = dst[0] + ox, y0 = dst[1], z0 = dst[2] + oz,
                x1 = dst[0], y1 = dst[1], z1 = dst[2],
                rise0 = 95f, rise1 = 4f,
                startMs = System.currentTimeMillis(), durationMs = durationMs,
                scale = scale, scale1 = scale, arcFactor = 0f,
                additive = additive, fall = true, alpha = 1f,
                frames = null, frameDelayMs = 80L,
            ),
        )
    }

    /** Cold Bolt: [count] (1–10) ice bolts dropping onto the target, each
     *  landing with a [SkillCylinderFx.Kind.COLDBOLT_LAND] pulse. */
    private fun spawnColdBolts(targetId: Long, count: Int) {
        // The ice bolt sprite when present, otherwise the ice arrow.
        val bmp = iceBoltBmp ?: iceArrowBmp ?: return
        val dst = resolveWorldPos?.invoke(targetId) ?: return
        val n = count.coerceIn(1, 10)
        val scale = 0.53333336f.coerceIn(0.2f, 2.5f)
        val now = System.currentTimeMillis()
        repeat(n) { i ->
            // Each bolt starts 350 ms after the previous one and lands 500 ms later.
            val volleyMs = 500L
            // With 10 bolts, the last starts at 3150 ms and lands at 3650 ms.
            val startMs = now + i * 350L
            val landMs = startMs + volleyMs
            // Start offset from the target: 20–30 on X, 5–15 on Z.
            val ox = (5f + (Random.nextFloat() * 2f - 1f) * 1f) * 5f
            val oz = (2f + (Random.nextFloat() * 2f - 1f) * 1f) * 5f
            projectiles.add(
                Projectile(
                    id = idGen.decrementAndGet(), bitmap = bmp,
                    x0 = dst[0] + ox, y0 = dst[1], z0 = dst[2] + oz,
                    x1 = dst[0], y1 = dst[1], z1 = dst[2],
                    rise0 = 466.66666f, rise1 = 0f,
                    startMs = startMs, durationMs = volleyMs,
                    scale = scale, scale1 = scale, arcFactor = 0f,
                    additive = false, fall = true, alpha = 1f,
                    frames = null, frameDelayMs = 80L,
                    faceTravel = false,
                ),
            )
            // Landing pulse at the bolt's landing time, following the target.
            val li = idGen.decrementAndGet()
            // The position is fixed at spawn, while followEntityId lets the pulse track the target
            // afterwards.
            val x = dst[0]; val y = dst[1]; val z = dst[2]
            cylinders.add(
                SkillCylinderFx.Pulse(
                    id = li, cx = x, minY = y, cz = z,
                    startMs = landMs, kind = SkillCylinderFx.Kind.COLDBOLT_LAND,
                    followEntityId = targetId,
                ),
            )
        }
    }


    private fun updateProjectiles(nowMs: Long, out: MutableList<CombatFxController.Billboard>) {
        // The ConcurrentLinkedQueue iterator is weakly consistent, so spawns added during this
        // pass may or may not appear this frame.
        val it = projectiles.iterator()
        while (it.hasNext()) {
            val p = it.next()
            val t = nowMs - p.startMs
            if (t < 0) continue
            // A projectile is dropped once t reaches its duration, with no billboard that frame.
            // Emitted billboards therefore always have f below 1. Ones not yet started are kept
            // but skipped.
            if (t >= p.durationMs) { it.remove(); continue }
            val f = (t.toFloat() / p.durationMs).coerceIn(0f, 1f)
            // XZ motion: linear; [retreat] pulls the mid-flight position back
            // toward the caster.
            val dxz = p.x1 - p.x0
            val dzz = p.z1 - p.z0
            val dlen = sqrt(dxz * dxz + dzz * dzz)
            var px = p.x0 + dxz * f
            var pz = p.z0 + dzz * f
            if (!p.fall && p.retreat > 0f && dlen > 0.001f) {
                // The pull is 0 at both ends and peaks at mid-flight. For example, a Soul Strike
                // beam with retreat 27 sits 27 units back toward the caster at f = 0.5.
                val pull = p.retreat * sin(f * Math.PI.toFloat())
                px -= dxz / dlen * pull
                pz -= dzz / dlen * pull
            }
            // Vertical: fall = no arc; else an [arcWorld] world-up bulge or a rise arc.
            val arcWorld = if (p.fall) 0f else sin(f * Math.PI.toFloat()) * p.arcWorld
            // The default bulge is 12 plus dlen·arcFactor·8 at mid-flight. It applies only when
            // the projectile neither falls nor has arcWorld.
            val arcY = if (p.fall || p.arcWorld > 0f) 0f
                       else sin(f * Math.PI.toFloat()) * (12f + dlen * p.arcFactor * 8f)
            val h = p.rise0 + (p.rise1 - p.rise0) * f + arcY
            // [frames]: pick the animation frame for the elapsed travel time, looping.
            val bmp = p.frames?.let { fr ->
                if (fr.isEmpty()) p.bitmap
                else fr[((t / p.frameDelayMs).toInt()).mod(fr.size)]
            } ?: p.bitmap
            val scale = p.scale + (p.scale1 - p.scale) * f
            // fall = fade over the last 18%, fadeEnds = fade in and out, otherwise a light fade.
            val fade = when {
                // For example, f = 0.91 gives half opacity.
                p.fall -> if (f > 0.82f) ((1f - f) / 0.18f).coerceIn(0f, 1f) else 1f
                p.fadeEnds -> when {
                    f < 0.25f -> f / 0.25f
                    f > 0.75f -> (1f - f) / 0.25f
                    else -> 1f
                }
                else -> (1f - 0.1f * f).coerceIn(0.15f, 1f)
            }
            // Face travel: heading = start − end.
            var hx = 0f; var hy = 0f; var hz = 0f
            // The heading is fixed for the whole flight and stays zero unless faceTravel is set.
            if (p.faceTravel) { hx = p.x0 - p.x1; hy = p.y0 - p.y1; hz = p.z0 - p.z1 }
            // arcWorld is subtracted from y, so a positive value moves the sprite toward negative
            // y.
            out.add(
                CombatFxController.Billboard(
                    p.id, px, p.y0 + (p.y1 - p.y0) * f - arcWorld, pz, bmp,
                    h, (p.alpha * fade).coerceIn(0f, 1f), scale, -2, p.additive,
                    hx = hx, hy = hy, hz = hz,
                ),
            )
        }
    }
}
