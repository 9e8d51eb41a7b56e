package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.cos
import kotlin.math.sin
import net.telvetra.client.data.RemoteDataStore

/**
 * Skill visual effects.
 */
class SkillFxController(private val dataStore: RemoteDataStore) {

    companion object {
        private const val TAG = "SkillFx"
    }

    // --- Textures (lazy, background) ---
    @Volatile private var pokBmp: Bitmap? = null
    @Volatile private var alphaCenter: Bitmap? = null
    @Volatile private var alpha1: Bitmap? = null
    @Volatile private var ringBlue: Bitmap? = null
    @Volatile private var blueIvyBmp: Bitmap? = null
    @Volatile private var thunderCenterBmp: Bitmap? = null
    @Volatile private var thunderCenterFallback: Bitmap? = null
    private val thunderCenterLoadStarted = AtomicBoolean(false)
    private val spiritScaleCache = HashMap<Long, Float>()
    @Volatile private var spiritTexWarned = false
    private val spiritBalls = ConcurrentHashMap<Long, SpiritBallState>()
    private val spiritPosWarned: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()

    private val billboards = ConcurrentLinkedQueue<SpriteFx>()
    private val idGen = AtomicLong()
    private val posFallback = FloatArray(3)

    /** Reused [CombatFxController.Billboard] buffer for spirit ball sprites. */
    private val fxBillboardOut = ArrayList<CombatFxController.Billboard>(96)

    /** actor id → world position [x, y, z]; null when unknown. */
    @Volatile private var resolveWorldPos: ((Long) -> FloatArray?)? = null

    // asura1–6 textures (normal and champion variants).
    @Volatile private var asuraBmps = arrayOfNulls<Bitmap>(6)
    @Volatile private var asuraChampBmps = arrayOfNulls<Bitmap>(6)

    // super1–5 textures.
    @Volatile private var furySuperBmps = arrayOfNulls<Bitmap>(5)
    private val furySuperLoadStarted = AtomicBoolean(false)

    // Teihit streak lens texture.
    @Volatile private var lens1Bmp: Bitmap? = null

    /**
     * Daemon threads so pending texture loads never keep the process alive.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool { Thread(it, "SkillFx").apply { isDaemon = true } }

    // Color matrices are 4x5, row-major (R, G, B, A rows; last column is the offset).
    private fun tintWarm(src: Bitmap?): Bitmap? {
        if (src == null) return null
        // The red offset of 20 lifts even black pixels to (20, 0, 0).
        return tint(src, floatArrayOf(
            1.1f, 0.2f, 0.05f, 0f, 20f,
            0.15f, 0.45f, 0.05f, 0f, 0f,
            0.05f, 0.05f, 0.2f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintCool(src: Bitmap?): Bitmap? {
        if (src == null) return null
        return tint(src, floatArrayOf(
            0.35f, 0.2f, 0.15f, 0f, 10f,
            0.2f, 0.55f, 0.35f, 0f, 15f,
            0.4f, 0.5f, 1f, 0f, 30f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintMultiply(src: Bitmap, r: Float, g: Float, b: Float): Bitmap {
        return tint(src, floatArrayOf(
            r, 0f, 0f, 0f, 0f,
            0f, g, 0f, 0f, 0f,
            0f, 0f, b, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintPurple(src: Bitmap?): Bitmap? {
        if (src == null) return null
        return tint(src, floatArrayOf(
            0.55f, 0.2f, 0.55f, 0f, 20f,
            0.15f, 0.2f, 0.35f, 0f, 10f,
            0.55f, 0.25f, 0.75f, 0f, 30f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintDark(src: Bitmap?): Bitmap? {
        if (src == null) return null
        return tint(src, floatArrayOf(
            0.2f, 0.05f, 0.05f, 0f, 0f,
            0.05f, 0.2f, 0.05f, 0f, 0f,
            0.05f, 0.05f, 0.2f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun tintDevotion(src: Bitmap?): Bitmap? {
        if (src == null) return null
        // Keeps mostly blue: a white pixel becomes about (25, 25, 229).
        return tintMultiply(src, 0.1f, 0.1f, 0.9f)
    }

    /**
     * Always allocates a new ARGB_8888 bitmap of the same size and leaves the source unchanged.
     */
    private fun tint(source: Bitmap, matrix: FloatArray): Bitmap {
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.colorFilter = ColorMatrixColorFilter(ColorMatrix(matrix))
        Canvas(out).drawBitmap(source, 0f, 0f, paint)
        return out
    }

    fun setSpiritBalls(aid: Long, num: Int) {
        // Zero or negative counts drop the actor's spheres entirely.
        if (num <= 0) {
            spiritBalls.remove(aid)
            return
        }
        // Capped at 15 spheres. The start time is reset on every update, so the fade starts over.
        spiritBalls[aid] = SpiritBallState(num.coerceAtMost(15), System.currentTimeMillis())
        requestThunderCenter()
    }

    fun spiritBillboards(nowMs: Long): List<CombatFxController.Billboard> {
        // Shared buffer: the returned list is cleared and refilled on the next call, so callers
        // must finish with it first.
        val out = fxBillboardOut
        out.clear()
        if (spiritBalls.isEmpty()) return out
        requestThunderCenter()
        val bmp = thunderCenterBmp ?: thunderCenterFallback ?: run {
            if (!spiritTexWarned) {
                spiritTexWarned = true
                Log.w(TAG, "spiritBalls: no thunder_center texture")
            }
            return out
        }
        // Identity of the texture in use, so scales computed for the fallback are never reused
        // once thunder_center.bmp/.tga replaces it.
        val texKey = System.identityHashCode(bmp).toLong()
        for ((aid, state) in spiritBalls) {
            val wp = resolveWorldPos?.invoke(aid)
            if (wp == null) {
                // add() is true only the first time for an aid, so each actor's missing position
                // is logged once.
                if (spiritPosWarned.add(aid)) {
                    Log.w(TAG, "spiritBalls: no world pos for aid=$aid")
                }
                continue
            }
            val fade = SpiritSphereFx.fadeAlpha(state.startMs, nowMs)
            var index = 0
            // Stable negative billboard ids per actor, one slot per sphere.
            val baseId = -3_100_000L - (aid and 0xFFFFFL) * 40L
            // Each actor owns a block of 40 ids below -3,100,000, and each sphere takes baseId
            // minus its index. For example, aid=5 gives -3,100,200, -3,100,201 and so on. The low
            // 20 bits of aid pick the block.
            SpiritSphereFx.forEachSphere(wp[0], wp[1], wp[2], state.num, nowMs, fade) { x, y, z, size, r, g, b, alpha ->
                // Texture identity in the high bits, sphere size bits in the low bits.
                val key = (texKey shl 32) xor (size.toBits().toLong() and 0xFFFFFFFFL)
                val scale = spiritScaleCache.getOrPut(key) { SpiritSphereFx.billboardScale(size, bmp.width) }
                out.add(CombatFxController.Billboard(
                    baseId - index, x, y, z, bmp, 0f, alpha.coerceIn(0f, 1f), scale, -1, true,
                    0f, 0f, 0f, 0f, r, g, b, true,
                ))
                index++
            }
        }
        return out
    }

    private fun requestThunderCenter() {
        if (thunderCenterBmp != null) return
        if (thunderCenterFallback == null) {
            // Picks the fallback from whichever of these textures is loaded now. If all are null,
            // the next call tries again.
            thunderCenterFallback = alphaCenter ?: ringBlue ?: alpha1
        }
        // Only one background load runs at a time. The finally block clears the flag when the load
        // fails, so the next request retries.
        if (!thunderCenterLoadStarted.compareAndSet(false, true)) return
        io.execute {
            try {
                loadThunderCenterBlocking()
            } finally {
                // Allow a later retry when the load failed.
                if (thunderCenterBmp == null) thunderCenterLoadStarted.set(false)
            }
        }
    }

    private fun loadThunderCenterBlocking() {
        if (thunderCenterBmp != null) return
        val bmp = loadBmp("texture/effect/thunder_center.bmp", keyBlack = true)
            ?: loadTga("texture/effect/thunder_center.tga")
            ?: return
        thunderCenterBmp = bmp
        // Scale entries for the old texture are now stale.
        spiritScaleCache.clear()
    }

    private fun requestFurySuper() {
        if (furySuperBmps.all { it != null }) return
        if (!furySuperLoadStarted.compareAndSet(false, true)) return
        io.execute {
            try {
                loadFurySuperBlocking()
            } finally {
                // Allow a later retry while any texture is still missing.
                if (furySuperBmps.any { it == null }) furySuperLoadStarted.set(false)
            }
        }
    }

    private fun loadFurySuperBlocking() {
        for (i in 1..5) {
            if (furySuperBmps[i - 1] != null) continue
            val relBmp = "texture/effect/super$i.bmp"
            val relTga = "texture/effect/super$i.tga"
            // The .bmp is tried first with black keyed out, then the .tga.
            furySuperBmps[i - 1] = loadBmp(relBmp, keyBlack = true) ?: loadTga(relTga)
            // Both candidate paths are prefetched. requestFurySuper resets its flag while any slot
            // is null, so a later request retries.
            if (furySuperBmps[i - 1] == null) {
                dataStore.prefetchFromHttp(relBmp)
                dataStore.prefetchFromHttp(relTga)
            }
        }
    }

    private fun fallbackPos(x: Float, y: Float, z: Float): FloatArray {
        // Returns the same shared array each time, so callers must copy the values before the next
        // call.
        val pos = posFallback
        pos[0] = x
        pos[1] = y
        pos[2] = z
        return pos
    }

    private fun spamAbsorbSpirits(aid: Long) {
        spawnCylinder(aid, SkillCylinderFx.Kind.ABSORB_RING)
        spamHealParticles(aid, false)
    }

    private fun spamFury(aid: Long) {
        spawnCylinder(aid, SkillCylinderFx.Kind.FURY)
    }

    /** Twelve lens sprites in a ring of radius 6 around the actor. */
    private fun spamTeihitStreak(aid: Long) {
        // Loaded on the calling thread, not on io.
        if (lens1Bmp == null) {
            loadTga("texture/effect/lens1.tga")?.let { lens1Bmp = it }
        }
        val bmp = lens1Bmp ?: alphaCenter ?: return
        val wp = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until 12) {
            // 6.2831855 is 2π. For example, i=3 gives π/2, which places the sprite at (x, z+6).
            val ang = (6.2831855f * (i.toFloat() / 12)).toDouble()
            billboards.add(SpriteFx(
                idGen.decrementAndGet(), aid, bmp,
                wp[0] + cos(ang).toFloat() * 6f, wp[1], wp[2] + sin(ang).toFloat() * 6f,
                now + 100L, 550L, 40f, 0f, 0.8f, true,
                fadeIn = true,
                stretch = 2.2f,
            ))
        }
    }

    private fun spamFingerProjectile(srcId: Long, targetId: Long) {
        val bmp = blueIvyBmp
            ?: loadBmp("texture/effect/blue_ivy.bmp")?.also { blueIvyBmp = it }
            ?: pokBmp
            ?: alphaCenter
            ?: return
        spawnTravel(
            srcId, targetId, bmp, 150L,
            scale = 1.4f,
            arcPx = 0f,
            additive = true,
            srcRisePx = 20f,
            dstRisePx = 20f,
            alpha = 1f,
            keyBlack = true,
        )
    }

    /**
     * Asura ring plus six asura sprites (champion variant uses its own set), each growing
     * for 1200ms and then fading for 400ms, staggered by 100ms.
     */
    private fun spamBeginAsura(aid: Long, champion: Boolean) {
        spawnCylinder(aid, SkillCylinderFx.Kind.ASURA_RING)
        val bmps = if (champion) asuraChampBmps else asuraBmps
        val wp = resolveWorldPos?.invoke(aid) ?: return
        val now = System.currentTimeMillis()
        for (i in 1..6) {
            val idx = i - 1
            if (bmps[idx] == null) {
                // Champion paths read "asura1" + i, e.g. asura13.tga, and normal paths read
                // asura3.tga.
                val rel = "texture/effect/" + (if (champion) "asura1" else "asura") + i + ".tga"
                val loaded = loadTga(rel)
                // Writes into the shared array, so a loaded texture is kept for later casts.
                bmps[idx] = loaded
                if (loaded == null) dataStore.prefetchFromHttp(rel)
            }
            val bmp = bmps[idx] ?: continue
            // Guards the scale divisions below against a zero width.
            val w = bmp.width.coerceAtLeast(1).toFloat()
            // Spreads the six sprites 12 apart, from -30 (idx 0) to 30 (idx 5).
            val offsetX = (idx * 2.4f + -6f) * 5f
            val delay = idx * 100L
            // With a 64px texture: grow 1.67, mid 0.8, end 1.33, each clamped to its range.
            val growScale = (106.666664f / w).coerceIn(0.2f, 6f)
            val midScale = (51.2f / w).coerceIn(0.15f, 6f)
            val endScale = (85.333336f / w).coerceIn(0.15f, 6f)
            billboards.add(SpriteFx(
                idGen.decrementAndGet(), aid, bmp, wp[0], wp[1], wp[2],
                now + delay, 1200L, 93.33333f, 0f, growScale, false, offsetX,
                fadeIn = true,
                faceCamera = false,
                animFrame = -1,
                endScale = midScale,
                tintR = 0.1f,
                tintG = 0.1f,
                tintB = 0.1f,
            ))
            // The second phase starts exactly when the first ends, and it continues from midScale.
            billboards.add(SpriteFx(
                idGen.decrementAndGet(), aid, bmp, wp[0], wp[1], wp[2],
                now + 1200L + delay, 400L, 93.33333f, 0f, midScale, false, offsetX,
                fadeOut = true,
                fadeIn = false,
                faceCamera = false,
                animFrame = -1,
                endScale = endScale,
                tintR = 0.1f,
                tintG = 0.1f,
                tintB = 0.1f,
            ))
        }
    }

    private fun isChampionJob(jobId: Int): Boolean =
        jobId == 4016 || jobId == 4070 || jobId == 4077 || jobId == 4106 || jobId == 4262 || jobId == 4342

    /**
     * Linear scale where posz 7.5 maps to 175px and posz 1 maps to about 23.3px.
     */
    private fun poszToRisePx(posz: Float): Float = posz * 175f / 7.5f

    private fun successOnSelfAck(skillId: Int): Boolean = when (skillId) {
        276, 280, 281, 282, 283, 1008, 1017, 1018, 1019 -> true
        else -> false
    }

    private fun usesNotifyGroundSkill(skillId: Int): Boolean = when (skillId) {
        83, 85, 89, 91, 110, 285, 286, 287, 288 -> true
        else -> false
    }
}
