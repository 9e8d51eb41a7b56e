package net.telvetra.client.render

import android.graphics.Bitmap
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class SkillFxController {
    /**
     * Concurrent queues allow adding from one thread while another iterates and removes, without
     * locking.
     */
    private val cylinders = ConcurrentLinkedQueue<SkillCylinderFx.Pulse>()
    private val billboards = ConcurrentLinkedQueue<SpriteFx>()
    private val primeChargeBursts = ConcurrentLinkedQueue<PrimeChargeBurst>()
    private val ruwachOrbs = ConcurrentLinkedQueue<SightOrb>()
    private val ruwachHeard = ConcurrentHashMap.newKeySet<Long>()

    /**
     * Each decrementAndGet yields a negative id, starting at -2.
     */
    private val idGen = AtomicLong(-1L)
    private val fxBillboardOut = ArrayList<CombatFxController.Billboard>()

    @Volatile private var alphaCenter: Bitmap? = null
    @Volatile private var pokBmp: Bitmap? = null
    @Volatile private var pok1Bmp: Bitmap? = null
    @Volatile private var particle2Bmp: Bitmap? = null
    @Volatile private var stoneBmp: Bitmap? = null
    @Volatile private var envenomBmp: Bitmap? = null
    @Volatile private var detoxifyBmp: Bitmap? = null
    @Volatile private var stealBmp: Bitmap? = null
    @Volatile private var ringYellow: Bitmap? = null
    @Volatile private var ringBlue: Bitmap? = null

    @Volatile var resolveWorldPos: ((Long) -> FloatArray?)? = null
    /**
     * The whole frame list is swapped as one unit, so a reader never sees it half-filled.
     */
    private val smokeFrames = AtomicReference<List<Bitmap>>(emptyList())
    @Volatile private var smokeFrameDelayMs: Long = 0L

    fun spamEntry(aid: Long, cellX: Int, cellY: Int) {
        ensureLoaded()
        spamAnchoredCylinder(344, aid, cellX, cellY)
    }

    fun spamNotifyEffect(effectId: Int, aid: Long) {
        ensureLoaded()
        spamEffectTable(effectId, aid, null)
    }

    fun spamHptime(aid: Long) {
        ensureLoaded()
        // The sound plays even when no bitmap or position is available and no sprites are added.
        play("_heal_effect.wav")
        val bmp = pok1Bmp ?: pokBmp ?: alphaCenter ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until 10) {
            // The horizontal offsets fall in [-0.6, 0.6).
            val dx = (Random.nextFloat() - 0.5f) * 1.2f
            val dz = (Random.nextFloat() - 0.5f) * 1.2f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bmp = bmp,
                worldX = pos[0], worldY = pos[1], worldZ = pos[2],
                startMs = now + i * 12L, durationMs = 900L,
                risePx = 8f + Random.nextFloat() * 10f,
                sizePx = 40f + Random.nextFloat() * 30f,
                alpha = 0.55f + Random.nextFloat() * 0.35f,
                scaleUp = true, dxPx = dx, dyPx = dz,
            ))
        }
    }

    private fun spawnWorldCylinder(
        x: Float,
        y: Float,
        z: Float,
        kind: SkillCylinderFx.Kind,
        playWav: String?,
    ): Long {
        val id = idGen.decrementAndGet()
        cylinders.add(SkillCylinderFx.Pulse(id, x, y, z, System.currentTimeMillis(), kind))
        if (playWav != null) play(playWav)
        return id
    }

    fun syncRuwach(aids: Set<Long>, nowMs: Long) {
        ensureLoaded()
        val iter = ruwachOrbs.iterator()
        while (iter.hasNext()) {
            val e = iter.next()
            if (e.aid !in aids) {
                // Clearing the heard flag lets the sound play again if this aid comes back in a
                // later sync.
                ruwachHeard.remove(e.aid)
                iter.remove()
            }
        }
        for (aid in aids) {
            if (ruwachOrbs.any { it.aid == aid }) continue
            // An aid with no position yet gets no orb now and is tried again on the next sync.
            val pos = resolveWorldPos?.invoke(aid) ?: continue
            ruwachOrbs.add(SightOrb(idGen.decrementAndGet(), aid, nowMs, pos[0], pos[1], pos[2]))
            // The sound plays once per stretch in which the aid stays in the set.
            if (ruwachHeard.add(aid)) play("effect/ef_ruwach.wav")
        }
    }

    fun ruwachBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        val img = particle2Bmp ?: pok1Bmp
        // fxBillboardOut is one shared list, also used by primeChargeBillboards; the list returned
        // by either method is cleared and refilled on the next call to either, so callers must use
        // it before calling again.
        fxBillboardOut.clear()
        if (img == null) return fxBillboardOut

        fxBillboardOut.ensureCapacity(ruwachOrbs.size * 10)
        for (orb in ruwachOrbs) {
            // If the live lookup fails, the orb is drawn at its spawn coordinates.
            val pos = resolveWorldPos?.invoke(orb.aid) ?: fallbackPos(orb.x, orb.y, orb.z)
            // Clamping at 0 holds the orb at phase 0 while nowMs is earlier than its start.
            val elapsed = (nowMs - orb.startMs).coerceAtLeast(0L)
            // The swirl repeats every 12200 ms. At elapsed 6100, tec = 0.5 and tKey = 50, so
            // swirlBase = 3.5 * 50 * 8 = 1400 degrees, about 24.43 rad.
            val tec = (elapsed % 12200L).toFloat() / 12200f
            val tKey = tec * 100f
            val swirlBase = 3.5f * tKey * 8f * kotlin.math.PI.toFloat() / 180f

            for (i in 0 until 10) {
                val li = i.toFloat()
                // 입자마다 위상을 조금씩 늦춰 원 궤도를 따라 배치
                val swirl = swirlBase - (-0.1f * li + 0.7f) * kotlin.math.PI.toFloat() / 2f
                val cosSw = cos(swirl.toDouble()).toFloat()
                val sinSw = sin(swirl.toDouble()).toFloat()
                val lx = -cosSw * 15f
                val ly = 0f
                val lz = sinSw * 15f
                val pH = 80f + i * 30f
                val wx = pos[0] + lx
                val wy = pos[1] + ly - 10f
                val wz = pos[2] + lz
                val sizeWorld =
                    (pH * 64f / 150f / img.width).coerceIn(0.08f, 2.5f)
                // Alpha climbs 0.07 per particle, from 0.07 for i = 0 to 0.7 for i = 9.
                val alpha = (0.07f * li + 0.07f).coerceIn(0.07f, 1f)
                fxBillboardOut.add(
                    CombatFxController.Billboard(
                        id = orb.id - i,
                        x = wx, y = wy, z = wz,
                        bmp = img,
                        renderOffsetPx = 0f,
                        alpha = alpha,
                        sizeWorld = sizeWorld,
                        zOrder = -3,
                        faceCamera = true,
                    )
                )
            }
        }
        return fxBillboardOut
    }

    fun spamSptime(aid: Long) {
        ensureLoaded()
        play("effect/흡기.wav")
        val bmp = pok1Bmp ?: pokBmp ?: alphaCenter ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until 10) {
            val dx = (Random.nextFloat() - 0.5f) * 1.2f
            val dz = (Random.nextFloat() - 0.5f) * 1.2f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bmp = bmp,
                worldX = pos[0], worldY = pos[1], worldZ = pos[2],
                startMs = now + i * 12L, durationMs = 900L,
                risePx = 8f + Random.nextFloat() * 10f,
                sizePx = 40f + Random.nextFloat() * 30f,
                alpha = 0.55f + Random.nextFloat() * 0.35f,
                scaleUp = true, dxPx = dx, dyPx = dz,
            ))
        }
    }

    private fun spamSteal(aid: Long) {
        val bmp = stealBmp ?: pok1Bmp ?: pokBmp ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        repeat(7) {
            // Offsets here fall in [-1.75, 1.75), which is wider than for the heal and SP sprites.
            val dx = (Random.nextFloat() - 0.5f) * 3.5f
            val dz = (Random.nextFloat() - 0.5f) * 3.5f
            billboards.add(
                SpriteFx(
                    id = idGen.decrementAndGet(),
                    aid = aid,
                    bmp = bmp,
                    worldX = pos[0], worldY = pos[1], worldZ = pos[2],
                    startMs = now,
                    durationMs = 500L,
                    risePx = 12f + Random.nextFloat() * 18f,
                    sizePx = 8f + Random.nextFloat() * 12f,
                    alpha = 0.35f + Random.nextFloat() * 0.45f,
                    scaleUp = true,
                    dxPx = dx, dyPx = dz,
                )
            )
        }
    }

    fun spamPrimeChargeEffect(effectId: Int, aid: Long) {
        ensureLoaded()
        when (effectId) {
            // Each effect id selects a tint. Any other id adds nothing.
            908 -> spamPrimeCharge(aid, 1.0f, 0.95f, 0.2f)
            909 -> spamPrimeCharge(aid, 1.0f, 0.3f, 0.22f)
            910 -> spamPrimeCharge(aid, 0.35f, 0.75f, 1.0f)
            else -> return
        }
    }

    private fun spamPrimeCharge(aid: Long, tintR: Float, tintG: Float, tintB: Float) {
        val now = System.currentTimeMillis()
        // aid 기준 좌표를 resolve. 실패 시 좌표 없이 추가.
        val pos = resolveWorldPos?.invoke(aid)
        primeChargeBursts.add(
            PrimeChargeBurst(
                id = idGen.decrementAndGet(),
                aid = aid,
                startMs = now,
                durationMs = 1800L,
                tintR = tintR,
                tintG = tintG,
                tintB = tintB,
                x = pos?.get(0) ?: 0f,
                y = pos?.get(1) ?: 0f,
                z = pos?.get(2) ?: 0f,
                hasPos = pos != null,
            )
        )
        Log.i("SkillFx", "primeCharge aid=$aid pos=${pos != null} bursts=${primeChargeBursts.size}")
        // No ring sprite is added without a position. The burst above is still queued and can
        // resolve a live position later.
        if (pos == null) return
        val ringBmp = ringYellow ?: alphaCenter ?: ringBlue ?: pok1Bmp ?: return
        billboards.add(
            SpriteFx(
                id = idGen.decrementAndGet(),
                aid = aid,
                bmp = ringBmp,
                worldX = pos[0], worldY = pos[1], worldZ = pos[2],
                startMs = now,
                durationMs = 1800L,
                risePx = 8f,
                sizePx = 10f,
                alpha = 2.2f,
                scaleUp = true,
                orbit = true,
                scaleDown = false,
                scaleDownFinal = 0.95f,
                glowLevel = -4,
                worldPeakPx = 3.4f,
                tintR = 0.55f,
                tintG = 0.95f,
                tintB = 1.0f,
            )
        )
    }

    /**
     * These apply the same tints as effect ids 908, 909 and 910 in the same order.
     */
    private fun spamPrimeCharge2(aid: Long) = spamPrimeCharge(aid, 1.0f, 0.95f, 0.2f)
    private fun spamPrimeCharge3(aid: Long) = spamPrimeCharge(aid, 1.0f, 0.3f, 0.22f)
    private fun spamPrimeCharge4(aid: Long) = spamPrimeCharge(aid, 0.35f, 0.75f, 1.0f)

    fun primeChargeBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        val img = pok1Bmp ?: pokBmp ?: alphaCenter ?: ringYellow
        fxBillboardOut.clear()
        if (img == null) return fxBillboardOut

        val it = primeChargeBursts.iterator()
        // Golden angle π(3 - √5) ≈ 2.39996 rad. With y stepping from 1 to -1 over 36 points, it
        // spreads the points evenly over a sphere.
        val goldenAngle = kotlin.math.PI.toFloat() * (3f - sqrt(5f))
        val radius = 5.75f
        val flatZFactor = 1.05f
        val hemisphereRisePx = poszToRisePx(flatZFactor)
        val hemisphereDepthPx = poszToRisePx(flatZFactor)

        fun hemisphereWeight(t: Float, itemIndex: Int): Float =
            (cos(36f * t + itemIndex * 0.55f) + 1f) * 0.5f * 0.35f + 0.65f

        while (it.hasNext()) {
            val rec = it.next()
            val age = nowMs - rec.startMs
            // A burst whose start lies after nowMs is skipped but kept. Expired bursts are removed
            // only here, so bursts pile up if this method is never called.
            if (age < 0L) continue
            if (age >= rec.durationMs) {
                it.remove()
                continue
            }

            val t = age.toFloat() / rec.durationMs.toFloat()
            val fade = when {
                // With the 1800 ms duration, the alpha fades in over the first 180 ms, stays at 1,
                // and fades out from 1260 ms.
                t < 0.1f -> t / 0.1f
                t > 0.7f -> (1f - t) / 0.3f
                else -> 1f
            }
            // The live position comes first. The stored spawn position is used only if it resolved
            // when the burst was added. Otherwise the burst draws nothing this frame but stays
            // queued.
            val pos = resolveWorldPos?.invoke(rec.aid) ?: if (rec.hasPos) {
                fallbackPos(rec.x, rec.y, rec.z)
            } else {
                null
            } ?: continue

            // The radius grows to 1.55 times at the end, and the points turn 2.2 full turns over
            // the burst's life.
            val expand = 1f + t * 0.55f
            val twist = 2.2f * t * 2f * kotlin.math.PI.toFloat()

            // Capacity grows by 36 points per live burst, because the list already holds earlier
            // bursts' points.
            fxBillboardOut.ensureCapacity(fxBillboardOut.size + 36)
            for (i in 0 until 36) {
                val iNorm = i.toFloat()
                val y = 1f - (iNorm / 35f) * 2f
                val ringRadius = sqrt((1f - y * y).coerceAtLeast(0f))
                val angle = iNorm * goldenAngle + twist
                val xUnit = ringRadius * cos(angle)
                val zUnit = ringRadius * sin(angle)

                val x = xUnit * radius * expand
                val z = zUnit * radius * expand
                val rise = hemisphereRisePx + y * hemisphereDepthPx * expand
                val binaryMask = hemisphereWeight(t, i)
                val blendedFade = (binaryMask * fade).coerceIn(0f, 1f)

                fxBillboardOut.add(
                    CombatFxController.Billboard(
                        id = rec.id - i,
                        x = pos[0] + x,
                        y = pos[1],
                        z = pos[2] + z,
                        bmp = img,
                        renderOffsetPx = rise,
                        alpha = blendedFade,
                        sizeWorld = 0.95f,
                        zOrder = -2,
                        faceCamera = true,
                        tintR = rec.tintR,
                        tintG = rec.tintG,
                        tintB = rec.tintB,
                        additive = true,
                    )
                )
            }
        }
        return fxBillboardOut
    }

    private fun spamEnvenom(aid: Long) {
        val img = envenomBmp ?: pok1Bmp ?: return
        spamPoisonish(aid, img)
    }

    private fun spamDetoxify(aid: Long) {
        val img = detoxifyBmp ?: pok1Bmp ?: return
        spamPoisonish(aid, img)
    }

    private fun spamSmoke(aid: Long) {
        val frames = smokeFrames.get()
        // Nothing is spawned until smoke frames are present.
        val first = frames.firstOrNull() ?: return
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        val delay = smokeFrameDelayMs.coerceAtLeast(40L)
        // The frame delay is at least 40 ms, and the life is frames × delay clamped to 500..1200
        // ms. For example, 8 frames at 100 ms last 800 ms and 20 frames last 1200 ms. A single
        // frame gets 500 ms with no animation.
        val lifeMs = if (frames.size > 1) (delay * frames.size).coerceIn(500L, 1200L) else 500L
        billboards.add(SpriteFx(
            id = idGen.decrementAndGet(), aid = aid, bmp = first,
            worldX = pos[0], worldY = pos[1], worldZ = pos[2],
            startMs = now, durationMs = lifeMs,
            risePx = 24f, sizePx = 12f, alpha = 1.15f,
            animFrames = if (frames.size > 1) frames else null,
            animFrameDelayMs = delay,
            follow = true, scaleDown = false,
        ))
    }

    private fun spamPoisonish(aid: Long, bmp: Bitmap) {
        val pos = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until 10) {
            val dx = (Random.nextFloat() - 0.5f) * 2f
            val dz = (Random.nextFloat() - 0.5f) * 2f
            billboards.add(SpriteFx(
                id = idGen.decrementAndGet(), aid = aid, bmp = bmp,
                worldX = pos[0], worldY = pos[1], worldZ = pos[2],
                startMs = now + i * 8L, durationMs = 1000L,
                risePx = 4f + Random.nextFloat() * 8f,
                sizePx = 35f + Random.nextFloat() * 20f,
                alpha = 0.7f + Random.nextFloat() * 0.35f,
                scaleUp = true, dxPx = dx, dyPx = dz,
            ))
        }
    }

    private fun spamThrowStone(srcId: Long, targetId: Long) {
        val bmp = stoneBmp ?: return
        spawnTravel(
            srcId, targetId, bmp, 200L,
            sizeWorld = 0.55f, arcPx = 0f, spin = false, srcRisePx = 20f, dstRisePx = 20f,
        )
    }
}
