package net.telvetra.client.render

import android.graphics.Bitmap

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.sprite.EffectTableRepository
import net.telvetra.client.ui.TgaBitmap

class SkillFxController(
    private val dataStore: RemoteDataStore,
    private val sounds: WavSoundPlayer?,
) {
    /**
     * Ids start at -1 and every effect takes decrementAndGet(), so effect ids are negative, begin
     * at -2 and never repeat within one controller.
     */
    private val idGen = AtomicLong(-1L)

    private val cylinders =
        ConcurrentLinkedQueue<SkillCylinderFx.Pulse>()

    private val billboards =
        ConcurrentLinkedQueue<SpriteFx>()

    @Volatile private var particle6Bmp: Bitmap? = null
    @Volatile private var acCenter2: Bitmap? = null
    @Volatile private var slowBmp: Bitmap? = null
    @Volatile private var agiUpBmp: Bitmap? = null
    @Volatile private var alphaCenter: Bitmap? = null
    @Volatile private var pokBmp: Bitmap? = null
    @Volatile private var blessingPokBmp: Bitmap? = null
    /** Blessing animation frames; empty when no frames are loaded. */
    private val blessingFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var blessingFrameDelayMs = 0L
    /** Single-image fallback for blessing when no frames are loaded. */
    @Volatile private var blessingBmp: Bitmap? = null
    @Volatile private var blessingFootPadPx = 0f

    /** Tarot card textures, keyed by their "texture/..." path. */
    private val tarotBmps = ConcurrentHashMap<String, Bitmap>()

    /** Returns the world position of an actor, or null if unknown. */
    @Volatile var resolveWorldPos: ((Long) -> FloatArray?)? = null

    /** Returns the facing direction of an actor. */
    @Volatile var resolveFacingDir: ((Long) -> Int)? = null

    /** Returns the world position of a map cell, or null if unknown. */
    @Volatile var resolveCellPos: ((Int, Int) -> FloatArray?)? = null

    private fun spawnCylinder(aid: Long, kind: SkillCylinderFx.Kind) {
        val pos = resolveWorldPos?.invoke(aid) ?: return
        // Only the guard cylinder is rotated to match the actor's facing.
        val guardAngleYRad = if (kind == SkillCylinderFx.Kind.GUARD)
            // An unknown facing falls back to direction 0. Other kinds get NaN.
            SkillCylinderFx.guardAngleYRad(resolveFacingDir?.invoke(aid) ?: 0)
        else Float.NaN
        cylinders.add(SkillCylinderFx.Pulse(idGen.decrementAndGet(), pos[0], pos[1], pos[2],
            System.currentTimeMillis(), kind, aid = aid, guardAngleYRad = guardAngleYRad))
    }

    private fun spamAnchoredCylinder(effectId: Int, aid: Long, cellX: Int, cellY: Int) {
        val entry = EffectTableRepository.entry(effectId) ?: return
        // The sound plays before the position lookup, so it is heard even when no position can be
        // resolved.
        EffectTableRepository.resolveWav(entry)?.let(::play)
        // A valid cell wins over the actor's position.
        val pos = (if (cellX >= 0 && cellY >= 0) resolveCellPos?.invoke(cellX, cellY)
                   else resolveWorldPos?.invoke(aid)) ?: return
        // The pulse carries aid 0 rather than the caster, so it stays at the resolved point
        // instead of following the actor.
        cylinders.add(SkillCylinderFx.Pulse(idGen.decrementAndGet(), pos[0], pos[1], pos[2],
            System.currentTimeMillis(), SkillCylinderFx.Kind.TELEPORT, aid = 0L))
    }

    private fun spamHealParticles(aid: Long, offensive: Boolean, item: Boolean = false) {
        val bmp = pokBmp ?: alphaCenter ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        // Item wins over offensive. A plain heal gives 15 + 7 = 22 particles, offensive 10 + 0,
        // and item 6 + 6.
        val count = if (item) 6 else if (offensive) 10 else 15
        val duration = if (!item && !offensive) 1300L else 1000L
        val spread = if (offensive) 1.2f else 1.5f
        for (i in 0 until count) {
            // With spread 1.5 the offset spans ±(1.5 × 5 × 0.35) = ±2.625; with 1.2 it spans ±2.1.
            val dx = (Random.nextFloat() - 0.5f) * 2f * spread * 5f * 0.35f
            val dz = (Random.nextFloat() - 0.5f) * 2f * spread * 5f * 0.35f
            billboards.add(SpriteFx(idGen.decrementAndGet(), aid, bmp, pos[0], pos[1], pos[2],
                now + 400L + i * 10L, duration, Random.nextFloat() * 8f + 4f,
                Random.nextFloat() * 35f + 55f, Random.nextFloat() * 0.12f + 0.22f,
                true, dx, dz))
        }
        // Second, slower wave of particles (none for offensive heals).
        val extra = if (item) 6 else if (offensive) 0 else 7
        if (extra <= 0) return
        for (i in 0 until extra) {
            val dx = (Random.nextFloat() - 0.5f) * 2f * 5f * 0.3f
            val dz = (Random.nextFloat() - 0.5f) * 2f * 5f * 0.3f
            billboards.add(SpriteFx(idGen.decrementAndGet(), aid, bmp, pos[0], pos[1], pos[2],
                now + 200L + i * 50L, 1100L, Random.nextFloat() * 12f + 2f,
                Random.nextFloat() * 25f + 45f, Random.nextFloat() * 0.12f + 0.22f,
                true, dx, dz))
        }
    }

    private fun spamIncAgi(aid: Long) {
        val ring = acCenter2 ?: alphaCenter
        val label = agiUpBmp
        val now = System.currentTimeMillis()
        val pos = resolveWorldPos?.invoke(aid) ?: return
        if (ring != null) {
            val scale = effectSizeToScale(2.5f, ring.width)
            val scaleY = effectSizeToScale(45f, ring.height)
            // Rising streaks.
            for (i in 0 until 7) {
                val dx = (Random.nextFloat() - 0.5f) * 1.5f
                val dz = (Random.nextFloat() - 0.5f) * 1.0f
                val id = idGen.decrementAndGet()
                // Streaks climb from posz 1 to posz 6, 40 ms apart, so the seventh starts at 240
                // ms.
                val rise = poszToRisePx(1f)
                val riseDelta = poszToRisePx(6f) - poszToRisePx(1f)
                billboards.add(SpriteFx(id, aid, ring, pos[0], pos[1], pos[2],
                    now + i * 40L, 1000L, rise, riseDelta, scale, true, dx, dz,
                    onGround = false, zOrder = -2, scaleY = scaleY))
            }
        }
        // The label still shows when no ring bitmap is loaded. Its position is resolved again
        // inside spamAgiLabel.
        if (label != null) {
            spamAgiLabel(aid, label, 0.4f, 3.0f)
        }
    }

    private fun spamDecAgi(aid: Long) {
        val ring = acCenter2 ?: alphaCenter
        val label = slowBmp
        val now = System.currentTimeMillis()
        val pos = resolveWorldPos?.invoke(aid) ?: return
        if (ring != null) {
            val scale = effectSizeToScale(2.5f, ring.width)
            val scaleY = effectSizeToScale(45f, ring.height)
            // Falling streaks.
            for (i in 0 until 20) {
                val dx = (Random.nextFloat() - 0.5f) * 1.5f
                val dz = (Random.nextFloat() - 0.5f) * 1.0f
                val id = idGen.decrementAndGet()
                // The reverse of the agi-up streaks: 20 streaks drop from posz 6 to posz 1, 20 ms
                // apart.
                val rise = poszToRisePx(6f)
                val riseDelta = poszToRisePx(1f) - poszToRisePx(6f)
                billboards.add(SpriteFx(id, aid, ring, pos[0], pos[1], pos[2],
                    now + i * 20L, 1000L, rise, riseDelta, scale, true, dx, dz,
                    onGround = false, zOrder = -2, scaleY = scaleY))
            }
        }
        if (label != null) {
            spamAgiLabel(aid, label, 2.8f, 0.4f)
        }
    }

    private fun spamAgiLabel(aid: Long, bmp: Bitmap, poszStart: Float, poszEnd: Float) {
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val rise = poszToRisePx(poszStart)
        val riseEnd = poszToRisePx(poszEnd)
        val id = idGen.decrementAndGet()
        val now = System.currentTimeMillis()
        val scale = effectSizeToScale(100f, bmp.width)
        val scaleY = effectSizeToScale(45f, bmp.height)
        // The delta is end minus start, so the label rises for 0.4 → 3.0 and falls for 2.8 → 0.4.
        billboards.add(SpriteFx(id, aid, bmp, pos[0], pos[1], pos[2], now, 1000L,
            rise, riseEnd - rise, scale, false,
            spin = false, fadeOut = true, onGround = false, holdFrac = 1f,
            zOrder = 5, scaleY = scaleY))
    }

    private fun spamTarotCard(aid: Long, file: String) {
        if (file.isBlank()) return
        val path = if (file.startsWith("texture/")) file else "texture/$file"
        // Only successful loads are cached, so a missing texture is fetched again on every call.
        val bmp = tarotBmps[path] ?: (loadTga(path)?.also { tarotBmps[path] = it } ?: return)
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val scale = effectSizeToScale(100f, bmp.width)
        // The card shrinks from 100 to 70 effect units over its 3000 ms.
        val endScale = effectSizeToScale(70f, bmp.width)
        val id = idGen.decrementAndGet()
        val now = System.currentTimeMillis()
        val rise = poszToRisePx(4f)
        billboards.add(SpriteFx(id, aid, bmp, pos[0], pos[1], pos[2], now, 3000L,
            rise, 0f, scale, false,
            spin = false, fadeOut = true, onGround = false, holdFrac = 1f,
            zOrder = 10, endScale = endScale))
    }

    /** Scale that draws a texture of [pixelDim] pixels at [size] effect units. */
    private fun effectSizeToScale(size: Float, pixelDim: Int): Float =
        size / (pixelDim.coerceAtLeast(1) * 1.5f)

    private fun spamBlessing(aid: Long) {
        val frames = blessingFrames.get()!!
        // Prefers the first animation frame and uses the single image only when no frames are
        // loaded.
        val main = frames.firstOrNull() ?: blessingBmp
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        if (main != null) {
            // This places the sprite half its height up, minus the foot padding, plus 120 px.
            val rise = main.height * 0.5f - blessingFootPadPx + 120f
            val id = idGen.decrementAndGet()
            billboards.add(SpriteFx(id, aid, main, pos[0], pos[1], pos[2], now, 1500L,
                rise, 0f, 1f,
                frames = frames.takeIf { it.isNotEmpty() },
                frameDelayMs = blessingFrameDelayMs.coerceAtLeast(30L),
                spin = false, onGround = false))
        }
        // Without a spark bitmap the method ends here, so the blessing pok overlay also needs a
        // spark bitmap.
        val spark = particle6Bmp ?: pokBmp ?: return
        // A 32 px spark gives 10.67 / 32 ≈ 0.33, clamped to between 0.12 and 1.5.
        val sparkScale = (10.666667f / spark.width).coerceIn(0.12f, 1.5f)

        fun spawnSparkBatch(delayMs: Long, spreadX: Float, spreadZ: Float, twinkle: Boolean) {
            for (i in 0 until 6) {
                val dx = (Random.nextFloat() - 0.5f) * 2f * spreadX * 5f
                val dz = (Random.nextFloat() - 0.5f) * 2f * spreadZ * 5f
                // Sparks start between posz 3.5 and 7.5 and end between 0.5 and 1.5, so they fall.
                val startPosz = (Random.nextFloat() - 0.5f) * 2f * 2f + 5.5f
                val endPosz = (Random.nextFloat() - 0.5f) * 2f * 0.5f + 1f
                val rise = poszToRisePx(startPosz)
                val riseEnd = poszToRisePx(endPosz)
                billboards.add(SpriteFx(idGen.decrementAndGet(), aid, spark, pos[0], pos[1], pos[2],
                    now + delayMs, 1200L, rise, riseEnd - rise, sparkScale, true, dx, dz,
                    spin = false, fadeOut = true, onGround = false,
                    twinkle = twinkle, twinkleMode = if (twinkle) 2 else 1))
            }
        }

        spawnSparkBatch(300L, 1.2f, 1.0f, true)
        spawnSparkBatch(400L, 1.4f, 1.1f, false)
        val pok = blessingPokBmp ?: return
        // 140 / 150 ≈ 0.93 already lies inside the clamp range.
        val pokScale = (140 / 150f).coerceIn(0.2f, 3f)
        billboards.add(SpriteFx(idGen.decrementAndGet(), aid, pok, pos[0], pos[1], pos[2],
            now, 2500L, 2f, 0f, pokScale, true,
            spin = false, fadeOut = true, onGround = false, holdFrac = 0.3f))
    }

    private fun spawnSprite(aid: Long, bmp: Bitmap, risePx: Float, scale: Float,
                            durationMs: Long = 700L, additive: Boolean = false) {
        val pos = resolveWorldPos?.invoke(aid) ?: return
        billboards.add(SpriteFx(idGen.decrementAndGet(), aid, bmp, pos[0], pos[1], pos[2],
            System.currentTimeMillis(), durationMs, risePx, 18f, scale, additive))
    }

    private fun play(path: String) {
        sounds?.play(path)
    }

    private fun loadTga(rel: String): Bitmap? {
        // Returns null when the data store cannot provide the file.
        val file = dataStore.ensureFile(rel) ?: return null
        return TgaBitmap.decode(file, true)
    }
}
