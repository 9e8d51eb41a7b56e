package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import java.util.concurrent.atomic.AtomicReference
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.sprite.ActFile
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.SprFile
import net.telvetra.client.ui.TgaBitmap
import net.telvetra.client.ui.UiBmp

// This file shows part of the SkillFxController class. This part loads skill effect bitmaps and
// animation frames from the data store, and tints and reshapes bitmaps for skill visuals.
// Members used here, declared in other parts of the class:
//   val MAGIC_TARGET_CAST_SIZE: Map<Int, IntArray> (companion)
//   private val THUNDER_BALL_BMPS: List<String> (companion)
//   private fun loadTga(rel: String): Bitmap?
//   private fun tintCool(src: Bitmap?): Bitmap?
//   private fun tint(source: Bitmap, matrix: FloatArray): Bitmap?
class SkillFxController(private val dataStore: RemoteDataStore) {

    companion object {
        private const val TAG = "SkillFx"

        private val FROST_SPIKE_BMPS = listOf(
            "texture/effect/freeze_ice.bmp",
            "texture/effect/freeze_iceb.bmp",
            "texture/effect/freeze_icec.bmp"
        )
    }

    // Wizard projectile frames.
    private val thunderBallFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())

    /**
     * Each frame list is swapped as a whole through set, so readers see either the old list or the
     * new one. Until a load succeeds, the delays keep their defaults.
     */
    private val waterBallFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())
    @Volatile private var waterBallFrameDelayMs: Long = 55L

    // Fallback source for the blessing art (tinted) when the 축복 sprite does not resolve.
    @Volatile private var pokBmp: Bitmap? = null
    // First frame of the 축복 effect, or a single-frame / tinted fallback.
    @Volatile private var blessingBmp: Bitmap? = null
    private val blessingFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())
    @Volatile private var blessingFrameDelayMs: Long = 40L
    /** Foot inset matching [renderPathActionStrip] stage padding for this 축복 strip. */
    @Volatile private var blessingFootPadPx = 0f
    // Skill art loaded from SPR + ACT pairs.
    private val sightFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())
    @Volatile private var sightFrameDelayMs: Long = 40L
    private val fireballFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())
    @Volatile private var fireballFrameDelayMs: Long = 40L
    private val spearFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())
    @Volatile private var spearFrameDelayMs: Long = 35L
    @Volatile private var iceArrowBmp: Bitmap? = null
    private val shockwaveFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())
    @Volatile private var shockwaveFrameDelayMs: Long = 45L
    private val arrowFrames: AtomicReference<List<Bitmap>> = AtomicReference(emptyList())
    @Volatile private var arrowFrameDelayMs: Long = 28L

    /**
     * lockon128.tga drawn twice onto one bitmap: as is, and rotated 45° about its centre.
     */
    private fun loadLockOnBitmap(): Bitmap? {
        val f = dataStore.ensureFile("texture/effect/lockon128.tga") ?: return null
        val base = TgaBitmap.decode(f, checkGreen = false) ?: return null
        val w = base.width
        val h = base.height
        // Output keeps the source size, so the corners of the rotated copy that extend past w×h
        // are clipped.
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawBitmap(base, 0f, 0f, null)
        c.save()
        c.rotate(45f, w * 0.5f, h * 0.5f)
        c.drawBitmap(base, 0f, 0f, null)
        c.restore()
        return out
    }

    /**
     * icearrow.tga cropped to its opaque bounds, stretched and rotated by 112.5°.
     */
    private fun loadIceBoltBitmap(): Bitmap? {
        // Reuses iceArrowBmp when it is already loaded, so the TGA is not decoded again.
        val src0 = iceArrowBmp ?: loadTga("texture/effect/icearrow.tga") ?: return null
        // Crop near-opaque bounds so only the bolt itself is transformed.
        val base = cropOpaque(src0) ?: src0
        val m = android.graphics.Matrix().apply {
            // Scale is applied before rotation, so the stretch follows the image axes. A 40×20
            // bolt becomes 70×14 before turning.
            postScale(1.75f, 0.72f)
            postRotate(112.5f)
        }
        return runCatching {
            Bitmap.createBitmap(base, 0, 0, base.width, base.height, m, true)
        }.getOrElse {
            rotateBitmap(base, 112.5f)
        }
    }

    private fun cropOpaque(src: Bitmap, alphaMin: Int = 24): Bitmap? {
        if (src.isRecycled) return null
        val w = src.width
        val h = src.height
        if (w <= 1 || h <= 1) return null
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                // Alpha is the top byte. With the default of 24, faint halo pixels below 24/255
                // are ignored.
                if ((px[row + x] ushr 24) >= alphaMin) {
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }
        // No pixel reached alphaMin, so there is nothing to crop.
        if (maxX < minX || maxY < minY) return null
        val pad = 1
        val left = (minX - pad).coerceAtLeast(0)
        val top = (minY - pad).coerceAtLeast(0)
        // A 1 px margin is kept, clamped to the source. With opaque x = 10..20 in a 64-wide image,
        // left is 9 and the width is 13.
        val cw = (maxX - minX + 1 + pad * 2).coerceAtMost(w - left)
        val ch = (maxY - minY + 1 + pad * 2).coerceAtMost(h - top)
        // A crop this thin is treated as a failure, and the caller falls back to the uncropped
        // bitmap.
        if (cw <= 1 || ch <= 1) return null
        return runCatching { Bitmap.createBitmap(src, left, top, cw, ch) }.getOrNull()
    }

    private fun rotateBitmap(src: Bitmap, degrees: Float): Bitmap? {
        if (src.isRecycled) return null
        val m = android.graphics.Matrix().apply { postRotate(degrees) }
        return runCatching {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }.getOrNull()
    }

    /**
     * freeze_ice / freeze_iceb / freeze_icec, reshaped and tinted; missing or undecodable files are skipped.
     */
    private fun loadFrostSpikeBitmaps(): List<Bitmap> {
        val out = ArrayList<Bitmap>(FROST_SPIKE_BMPS.size)
        for (rel in FROST_SPIKE_BMPS) {
            val f = dataStore.ensureFile(rel) ?: continue
            val raw = UiBmp.decode(f, keyBlack = true) ?: continue
            // Stretch into a tall spike, then tint.
            val stretched = reshapeFrostSpike(raw) ?: raw
            // If reshaping or tinting fails, the previous stage is kept. Every decodable file
            // still yields a frame, in list order.
            val tinted = tintFrostSpikeWhite(stretched) ?: stretched
            out += tinted
        }
        return out
    }

    /** Thunder ball BMP frames, then the waterball SPR+ACT frames. */
    private fun loadWizardProjectileFrames() {
        val thunderFrames = ArrayList<Bitmap>(THUNDER_BALL_BMPS.size)
        for (rel in THUNDER_BALL_BMPS) {
            val b = loadBmp(rel) ?: continue
            thunderFrames += b
        }
        // Replaced on every call, even with an empty list, while waterball frames keep their last
        // good value on failure.
        thunderBallFrames.set(thunderFrames)
        loadSprActFrames("sprite/이펙트/waterball")?.let { (frames, delay) ->
            waterBallFrames.set(frames)
            waterBallFrameDelayMs = delay
        }
    }

    /**
     * Narrows the bitmap and stretches it vertically (0.28 × 1.7).
     */
    private fun reshapeFrostSpike(src: Bitmap): Bitmap? {
        if (src.isRecycled) return null
        // A 100×100 source becomes 28×170.
        val m = android.graphics.Matrix().apply { postScale(0.28f, 1.7f) }
        return runCatching {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }.getOrNull()
    }

    /**
     * Tints the frost spike to a cool white.
     */
    private fun tintFrostSpikeWhite(src: Bitmap?): Bitmap? = src?.let {
        // Each channel mixes all three inputs with offsets of 95–110. Black becomes (95, 100,
        // 110), a cool grey, and the alpha row leaves transparency as is.
        tint(it, floatArrayOf(
            0.35f, 0.45f, 0.45f, 0f, 95f,
            0.35f, 0.45f, 0.45f, 0f, 100f,
            0.35f, 0.45f, 0.5f,  0f, 110f,
            0f,    0f,    0f,    1f, 0f,
        ))
    }

    private fun loadBmp(rel: String, keyBlack: Boolean = false): Bitmap? {
        val file = dataStore.ensureFile(rel) ?: run {
            Log.w(TAG, "missing bmp $rel")
            return null
        }
        return UiBmp.decode(file, keyBlack = keyBlack) ?: run {
            Log.w(TAG, "decode failed $rel")
            null
        }
    }

    /**
     * First frame of a SPR that is larger than one pixel in both directions.
     */
    private fun loadSprFrame(baseRel: String): Bitmap? {
        val rel = "$baseRel.spr"
        val file = dataStore.ensureFile(rel) ?: run {
            dataStore.prefetchFromHttp(rel)
            // This call returns null. A later call can succeed once the file is present.
            return null
        }
        val spr = runCatching { SprFile.load(file) }.getOrNull() ?: return null
        val count = spr.frameCount()
        for (i in 0 until count) {
            val b = AvatarRenderer.frameToBitmap(spr, i) ?: continue
            if (b.width > 1 && b.height > 1) return b
        }
        return null
    }

    /**
     * 축복 SPR+ACT strip; falls back to a single SPR frame, then to a tinted pok bitmap.
     */
    private fun loadBlessingActFrames() {
        val sprRel = "sprite/이펙트/축복.spr"
        val actRel = "sprite/이펙트/축복.act"
        val sprFile = dataStore.ensureFile(sprRel)
        val actFile = dataStore.ensureFile(actRel)
        // Both downloads are requested before the fallback decision, so one pass asks for every
        // missing file.
        if (sprFile == null) dataStore.prefetchFromHttp(sprRel)
        if (actFile == null) dataStore.prefetchFromHttp(actRel)
        if (sprFile == null || actFile == null) {
            // If pokBmp is still null, blessingBmp becomes null.
            blessingBmp = loadSprFrame("sprite/이펙트/축복") ?: tintCool(pokBmp)
            return
        }
        val strip = AvatarRenderer.renderPathActionStrip(sprFile, actFile, 0, 0)
        if (strip != null && strip.frames.isNotEmpty()) {
            blessingFrames.set(strip.frames)
            blessingBmp = strip.frames.first()
            blessingFootPadPx = strip.bodyFootPadPx
            // Overrides the 40 ms default only when the full strip loads.
            blessingFrameDelayMs = 30L
        } else {
            // The fallbacks set only blessingBmp. Frames, foot pad and delay from an earlier
            // successful load stay as they were.
            blessingBmp = loadSprFrame("sprite/이펙트/축복") ?: tintCool(pokBmp)
        }
    }

    private fun loadSightAssets() {
        loadSprActFrames("sprite/이펙트/sight")?.let { (frames, delay) ->
            sightFrames.set(frames)
            sightFrameDelayMs = delay
        }
        // Must run after the sight load. Fireball borrows the sight frames and delay only when no
        // fireball frames were ever loaded, and keeps earlier fireball frames otherwise.
        loadSprActFrames("sprite/이펙트/fireball")?.let { (frames, delay) ->
            fireballFrames.set(frames)
            fireballFrameDelayMs = delay
        } ?: run {
            if (fireballFrames.get().isEmpty()) {
                fireballFrames.set(sightFrames.get())
                fireballFrameDelayMs = sightFrameDelayMs
            }
        }
        loadSprActFrames("sprite/이펙트/창")?.let { (frames, delay) ->
            spearFrames.set(frames)
            spearFrameDelayMs = delay
        }
        loadSprActFrames("sprite/아이템/shockwave")?.let { (frames, delay) ->
            shockwaveFrames.set(frames)
            shockwaveFrameDelayMs = delay
        }
        loadSprActFrames("sprite/npc/skel_archer_arrow")?.let { (frames, delay) ->
            arrowFrames.set(frames)
            arrowFrameDelayMs = delay
        }
    }

    /**
     * Load a SPR+ACT pair into its usable frames and the delay of action 0, frame 0
     * (at least 40 ms; 80 ms when the ACT is missing or unreadable).
     */
    private fun loadSprActFrames(base: String): Pair<List<Bitmap>, Long>? {
        // Returns null when the SPR is missing or unreadable, or when it has no usable frame. A
        // missing SPR also requests its ACT, so both files are fetched together.
        val sprRel = "$base.spr"
        val actRel = "$base.act"
        val sprFile = dataStore.ensureFile(sprRel) ?: run {
            dataStore.prefetchFromHttp(sprRel)
            dataStore.prefetchFromHttp(actRel)
            return null
        }
        if (dataStore.ensureFile(actRel) == null) {
            dataStore.prefetchFromHttp(actRel)
        }
        val spr = runCatching { SprFile.load(sprFile) }.getOrNull() ?: return null
        // Capacity is kept at least 1 so an SPR with zero frames still builds a list before the
        // empty check.
        val frames = ArrayList<Bitmap>(spr.frameCount().coerceAtLeast(1))
        for (i in 0 until spr.frameCount()) {
            val b = AvatarRenderer.frameToBitmap(spr, i) ?: continue
            // Frames of 1 px or less in either direction are dropped, so frame indices may shift.
            if (b.width > 1 && b.height > 1) frames += b
        }
        if (frames.isEmpty()) return null
        // The ACT is looked up again here. If that fails, a file already present under the cache
        // root is used.
        val actFile = dataStore.ensureFile(actRel)
            ?: java.io.File(dataStore.cacheRoot(), actRel).takeIf { it.isFile }
        // Only the delay of action 0, frame 0 is used for the whole strip. A listed 25 ms becomes
        // 40 ms, and a missing ACT gives 80 ms.
        val delay = actFile?.let { f ->
            runCatching { ActFile.load(f) }.getOrNull()?.delayMs(0, 0)?.toLong()?.coerceAtLeast(40L)
        } ?: 80L
        return frames to delay
    }

    private fun tintCyan(src: Bitmap?): Bitmap? = src?.let {
        tint(it, floatArrayOf(
            0.2f, 0.1f, 0.1f, 0f, 0f,
            0.3f, 0.9f, 0.3f, 0f, 20f,
            0.3f, 0.5f, 1.1f, 0f, 40f,
            0f,   0f,   0f,   1f, 0f,
        ))
    }

    private fun tintSteal(src: Bitmap?): Bitmap? = src?.let {
        tint(it, floatArrayOf(
            1.05f, 0.1f, 0.05f, 0f, 15f,
            0.1f, 1.0f, 0.05f, 0f, 10f,
            0.05f, 0.1f, 0.75f, 0f, 0f,
            0f,    0f,   0f,    1f, 0f,
        ))
    }

    private fun tintEnvenom(src: Bitmap?): Bitmap? = src?.let {
        tint(it, floatArrayOf(
            1.0f,  0.1f, 0.1f, 0f, 10f,
            0.15f, 0.75f, 0.15f, 0f, 5f,
            0.2f,  0.2f, 1.0f, 0f, 15f,
            0f,    0f,   0f,   1f, 0f,
        ))
    }

    private fun tintDetoxify(src: Bitmap?): Bitmap? = src?.let {
        tint(it, floatArrayOf(
            0.7f, 0.1f,  0.1f, 0f, 0f,
            0.2f, 1.0f,  0.2f, 0f, 15f,
            0.2f, 0.3f,  1.05f, 0f, 25f,
            0f,   0f,    0f,   1f, 0f,
        ))
    }

}
