package net.telvetra.client.sprite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * SPR+ACT renderer for player, NPC and effect sprites.
 *
 * Composites body, head, headgear, robe, weapon and shield layers, placing head, headgear and robe at the body
 * frame's first attach point, and rasterizes them to transparent bitmaps.
 */
object AvatarRenderer {

    private const val TAG = "AvatarRenderer"

    /** Multi-frame action strip: transparent padded rasters + padding below the body origin in raster px. */
    data class ActionStrip(
        val frames: List<Bitmap>,
        val bodyFootPadPx: Float,
        /** Head-bob frames per body frame — 1 when there is no band. */
        val bandFrames: Int = 1,
        /** Head-bob band speed: ms per bob frame (0 = none). */
        val bandDelayMs: Float = 0f,
    )

    private const val ALPHA_MASK = -0x1000000
    private const val MAX_RASTER_PX = 1024
    /**
     * This is the transparent border added on each side of every raster; it also sets how far the
     * body origin sits from the raster top.
     */
    private const val RASTER_PAD = 2f
    /** Upper bound for the head-bob band length. */
    private const val MAX_BAND_FRAMES = 8

    /**
     * One Paint serves every rasterize call; bitmap filtering is requested while anti-aliasing is
     * turned off.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { isAntiAlias = false }

    private data class Blit(
        val bmp: Bitmap,
        val x: Float,
        val y: Float,
        val mirror: Boolean,
        val scaleX: Float,
        val scaleY: Float,
        /** ARGB tint; opaque white = untinted. */
        val colorArgb: Int = -1,
    )

    private data class Bounds(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
        fun union(o: Bounds) = Bounds(
            minOf(minX, o.minX), minOf(minY, o.minY),
            maxOf(maxX, o.maxX), maxOf(maxY, o.maxY),
        )
    }

    /** All layers in draw order, plus the body sprite's own layers. */
    private data class FrameLayers(val all: List<Blit>, val body: List<Blit>)

    /** Parsed SPR/ACT caches, keyed by path (SPR also by palette). */
    private val sprCache = HashMap<String, SprFile>()
    private val actCache = HashMap<String, ActFile>()

    /**
     * The key is the SPR path plus the palette path, with an empty suffix when there is no
     * palette, so each recolor is parsed and cached separately.
     */
    private fun loadSpr(file: File, palette: File?): SprFile = sprCache.getOrPut(
        "${file.path}|${palette?.path ?: ""}",
    ) { SprFile.load(file).withPalette(palette) }

    private fun loadAct(file: File): ActFile =
        actCache.getOrPut(file.path) { ActFile.load(file) }

    /** Drops parsed SPR/ACT caches. */
    fun clearCaches() {
        sprCache.clear()
        actCache.clear()
    }

    // ---- shadow -----------------------------------------------------------

    /**
     * Renders the generic character shadow (`sprite/shadow.spr` + `sprite/shadow.act` at the data root).
     *
     * @return a transparent-backed bitmap with the shadow frame, or `null` if the files, frame or sprite are missing
     */
    fun renderShadow(dataRoot: File): Bitmap? {
        val spr = File(dataRoot, "sprite/shadow.spr")
        val act = File(dataRoot, "sprite/shadow.act")
        if (!spr.isFile || !act.isFile) return null
        val sprFile = loadSpr(spr, palette = null)
        val actFile = loadAct(act)
        // If there is no standing-south frame, action 0, direction 0, frame 0 is tried instead.
        val frame = actFile.standingSouth() ?: actFile.frame(0, 0, 0) ?: return null
        // Clips with a negative sprNo have no sprite and are skipped.
        val clip = frame.clips.firstOrNull { it.sprNo >= 0 } ?: return null
        val src = frameToBitmap(sprFile, spriteIndex(sprFile, clip)) ?: return null
        // Bake alpha from the clip's global color so the shadow composites over what is behind it.
        val alpha = ((clip.colorArgb ushr 24) and 0xFF).coerceIn(1, 255)
        // getPixels/setPixels require a mutable copy; if the copy fails, the decoded frame is
        // returned without the baked alpha.
        val bmp = src.copy(Bitmap.Config.ARGB_8888, true) ?: return src
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            // Keep the color, replace the alpha of non-transparent pixels.
            if (px[i] ushr 24 != 0) px[i] = (alpha shl 24) or (px[i] and 0x00FFFFFF)
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h)
        return bmp
    }

    // ---- single frames ----------------------------------------------------

    /**
     * Renders the standing pose (action 0, direction 0, frame 0), trimmed to the union of its visible SPR sprites,
     * scaled down to fit [maxSize].
     */
    fun renderStanding(
        dataRoot: File,
        jobId: Int,
        sex: Int,
        hair: Int,
        hairColor: Int = 0,
        clothesColor: Int = 0,
        headBottom: Int = 0,
        headMid: Int = 0,
        headTop: Int = 0,
        robe: Int = 0,
        weapon: Int = 0,
        shield: Int = 0,
        maxSize: Int = 128,
    ): Bitmap? = renderAction(
        dataRoot,
        jobId,
        sex,
        hair,
        hairColor,
        clothesColor,
        headBottom,
        headMid,
        headTop,
        robe,
        weapon,
        shield,
        action = 0,
        direction = 0,
        frame = 0,
        maxSize = maxSize,
    )

    /**
     * Renders one action frame (default: action 0, direction 0, frame 0), trimmed to just the visible SPR sprites.
     */
    fun renderAction(
        dataRoot: File,
        jobId: Int,
        sex: Int,
        hair: Int,
        hairColor: Int = 0,
        clothesColor: Int = 0,
        headBottom: Int = 0,
        headMid: Int = 0,
        headTop: Int = 0,
        robe: Int = 0,
        weapon: Int = 0,
        shield: Int = 0,
        action: Int = 0,
        direction: Int = 0,
        frame: Int = 0,
        maxSize: Int = 128,
    ): Bitmap? {
        val layers = collectLayers(
            dataRoot,
            jobId,
            sex,
            hair,
            hairColor,
            clothesColor,
            headBottom,
            headMid,
            headTop,
            robe,
            weapon,
            shield,
            action,
            direction,
            frame,
            subFrame = 0,
        ) ?: return null
        // Bounds come from this one frame only, so the bitmap is trimmed to just what it draws.
        val bounds = boundsOf(layers.all) ?: return null
        return rasterize(layers.all, bounds, maxSize)
    }

    /**
     * Renders all frames of a body action as same-size padded rasters; [ActionStrip.bodyFootPadPx] is the distance
     * from the body origin to the bitmap bottom.
     */
    fun renderActionStrip(
        dataRoot: File,
        jobId: Int,
        sex: Int,
        hair: Int,
        hairColor: Int = 0,
        clothesColor: Int = 0,
        headBottom: Int = 0,
        headMid: Int = 0,
        headTop: Int = 0,
        robe: Int = 0,
        weapon: Int = 0,
        shield: Int = 0,
        action: Int = 0,
        direction: Int = 0,
        maxSize: Int = 0,
    ): ActionStrip? {
        val actFile = File(dataRoot, JobSprites.bodyActPath(jobId, sex))
        if (!actFile.isFile) return null
        // A count of zero is raised to 1, so frame 0 is still attempted.
        val bodyFrameCount = loadAct(actFile).frameCount(action, direction).coerceAtLeast(1)
        // Stand/sit may add head-bob frames for every body frame.
        val band = headBandFrames(dataRoot, jobId, sex, hair, headBottom, headMid, headTop, action, direction)
        val frameCount = band.frames
        val frames = ArrayList<List<Blit>>(bodyFrameCount * frameCount)
        var global: Bounds? = null
        for (bf in 0 until bodyFrameCount) {
            for (hf in 0 until frameCount) {
                // A frame without layers repeats the previous one.
                val all = collectLayers(
                    dataRoot, jobId, sex, hair, hairColor, clothesColor,
                    headBottom, headMid, headTop, robe, weapon, shield, action, direction,
                    frame = bf, subFrame = hf,
                )?.all ?: frames.lastOrNull() ?: continue
                frames.add(all)
                val b = boundsOf(all)
                if (b != null) global = global?.union(b) ?: b
            }
        }
        // Every frame is rasterized against the one union box, so all rasters share the same size
        // and origin column.
        val trimmed = global?.let { centeredOnOriginX(it) } ?: return null
        val rasters = frames.mapNotNull { rasterize(it, trimmed, maxSize) }
        if (rasters.isEmpty()) return null
        // Padding below the body origin, scaled like the rasters.
        val bodyHeight = (ceil(trimmed.maxY) - floor(trimmed.minY)).toInt() + (2 * RASTER_PAD).toInt()
        // The body origin (y = 0) sits this many px below the raster top; for minY = -80 that is
        // 82, which leaves a foot pad of 94 - 82 = 12.
        val trimmedPadPx = RASTER_PAD - trimmed.minY
        val fullHeightPx = bodyHeight.toFloat()
        // When maxSize shrank the rasters, the pad is scaled by the same height ratio so it stays
        // in raster pixels.
        val footPadPx = (fullHeightPx - trimmedPadPx).coerceAtLeast(0f).let { foot ->
            if (maxSize > 0 && bodyHeight > 0) foot * rasters[0].height / fullHeightPx else foot
        }
        return ActionStrip(rasters, footPadPx, frameCount, band.delayMs)
    }

    /** A head-bob band: its length and frame speed. */
    private data class HeadBand(val frames: Int, val delayMs: Float)

    /**
     * Head-bob band length (1 = no extra band) for a stand/sit action: the largest third of a head or headgear
     * act's frame count, counted only when it is at least two, with the shortest frame delay among those acts.
     */
    private fun headBandFrames(
        dataRoot: File,
        jobId: Int,
        sex: Int,
        hair: Int,
        headBottom: Int,
        headMid: Int,
        headTop: Int,
        action: Int,
        direction: Int,
    ): HeadBand {
        /**
         * Only stand (0) and sit (2) get a head-bob band; every other action renders one head
         * frame per body frame.
         */
        if (action != 0 && action != 2) {
            return HeadBand(1, 0f)
        }
        var frames = 1
        var delayMs = 0f
        val headActs = buildList {
            add(JobSprites.headActPath(hair, sex, jobId))
            if (headBottom > 0) add(JobSprites.accActPath(headBottom, sex))
            if (headMid > 0) add(JobSprites.accActPath(headMid, sex))
            if (headTop > 0) add(JobSprites.accActPath(headTop, sex))
        }
        for (rel in headActs) {
            if (rel == null) continue
            val f = JobSprites.existingFile(dataRoot, rel) ?: continue
            // An act that fails to load is skipped instead of failing the whole strip.
            val act = runCatching { loadAct(f) }.getOrNull() ?: continue
            val count = act.frameCount(action, direction)
            if (count < 3) continue
            // A band only counts when the act has at least six frames: 9 frames give a 3-frame
            // band, while 5 frames give 1 and are skipped.
            val real = count / 3
            if (real < 2) continue
            frames = maxOf(frames, real)
            val d = act.delayMs(action, direction)
            // The first contributing delay replaces the 0 start value; after that the shortest
            // delay wins, so the band runs at the speed of the fastest act.
            delayMs = if (delayMs <= 0f) d else minOf(delayMs, d)
        }
        /**
         * The band length is clamped to MAX_BAND_FRAMES, which limits the strip to bodyFrameCount
         * * 8 rasters.
         */
        return HeadBand(frames.coerceIn(1, MAX_BAND_FRAMES), delayMs)
    }

    /**
     * Symmetric horizontal extent around x = 0, so every frame of a strip keeps the body on the same column.
     */
    private fun centeredOnOriginX(b: Bounds): Bounds {
        // Cap the half-width so the padded raster stays within MAX_RASTER_PX.
        val half = min(max(abs(b.minX), abs(b.maxX)), (MAX_RASTER_PX - 2 * RASTER_PAD) / 2f - 1f)
        // The bounds become symmetric about x = 0, so the body origin lands on the middle column
        // of every raster.
        return Bounds(-half, b.minY, half, b.maxY)
    }

    private fun boundsOf(blits: List<Blit>): Bounds? {
        if (blits.isEmpty()) return null
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        for (b in blits) {
            val w = b.bmp.width * b.scaleX
            val h = b.bmp.height * b.scaleY
            minX = minOf(minX, b.x)
            minY = minOf(minY, b.y)
            maxX = maxOf(maxX, b.x + w)
            maxY = maxOf(maxY, b.y + h)
        }
        return Bounds(minX, minY, maxX, maxY)
    }

    /** Composites [blits] onto one bitmap padded to their union bounds, optionally scaled to [maxSize]. */
    private fun rasterize(blits: List<Blit>, bounds: Bounds, maxSize: Int): Bitmap? {
        // The raster covers the bounds rounded outward plus RASTER_PAD on each side, 4 px per
        // dimension.
        val w = (ceil(bounds.maxX) - floor(bounds.minX)).toInt() + (2 * RASTER_PAD).toInt()
        val h = (ceil(bounds.maxY) - floor(bounds.minY)).toInt() + (2 * RASTER_PAD).toInt()
        // Empty or oversized rasters yield null, and callers drop those frames via mapNotNull.
        if (w <= 0 || h <= 0 || w > MAX_RASTER_PX || h > MAX_RASTER_PX) return null
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val m = Matrix()
        for (b in blits) {
            // The matrix is reused across blits and the post* calls accumulate, so it must be
            // reset for each blit.
            m.reset()
            val itemX = b.x - bounds.minX + RASTER_PAD
            val itemY = b.y - bounds.minY + RASTER_PAD
            if (b.mirror) {
                // Flip X in place: sprite local x=0 must sit at translate+scaleX*w so it does not walk off the raster.
                m.postScale(-b.scaleX, b.scaleY)
                // With scale -sx, local x = 0 maps to the translate point and x = w maps to
                // translate - sx*w. Adding w*sx first keeps the flipped sprite within [itemX,
                // itemX + w*sx].
                m.postTranslate(itemX + b.bmp.width * b.scaleX, itemY)
            } else {
                m.postScale(b.scaleX, b.scaleY)
                m.postTranslate(itemX, itemY)
            }
            // The clip's alpha drives the paint alpha; the RGB part is applied separately as a
            // multiplicative lighting filter.
            paint.alpha = (b.colorArgb ushr 24) and 0xFF
            // Tint via color filter (white = untinted).
            val rgb = b.colorArgb and 0x00FFFFFF
            paint.colorFilter = if (rgb == 0x00FFFFFF) null
            else LightingColorFilter(ALPHA_MASK or rgb, 0)
            canvas.drawBitmap(b.bmp, m, paint)
        }
        // The paint is shared by every call, so its alpha and filter are restored before it is
        // used again.
        paint.alpha = 255
        paint.colorFilter = null

        if (maxSize > 0) {
            // A scale is only chosen when the largest of the width, the height and the top padding
            // above the origin exceeds maxSize. Example: width 200 with maxSize 128 gives s = 0.64
            // on both axes.
            val bodyPadPx = max(1f, RASTER_PAD - bounds.minY)
            val largestPx = max(max(out.width.toFloat(), out.height.toFloat()), bodyPadPx)
            if (largestPx > maxSize) {
                val s = maxSize / largestPx
                val scaled = Bitmap.createScaledBitmap(
                    out,
                    max(1, (out.width * s).toInt()),
                    max(1, (out.height * s).toInt()),
                    false,
                )
                // createScaledBitmap may return the same bitmap when the size is unchanged, so the
                // original is recycled only if a new one was made.
                if (scaled !== out) out.recycle()
                return scaled
            }
        }
        return out
    }

    /**
     * Gathers every visible layer of one frame in draw order, plus the body sprite's own layers.
     * Returns `null` if the body files or frame are missing or nothing was drawn.
     */
    private fun collectLayers(
        dataRoot: File,
        jobId: Int,
        sex: Int,
        hair: Int,
        hairColor: Int,
        clothesColor: Int,
        headBottom: Int,
        headMid: Int,
        headTop: Int,
        robe: Int,
        weapon: Int,
        shield: Int,
        action: Int,
        direction: Int,
        frame: Int,
        subFrame: Int,
    ): FrameLayers? {
        val bodySprFile = File(dataRoot, JobSprites.bodySprPath(jobId, sex))
        val bodyActFile = File(dataRoot, JobSprites.bodyActPath(jobId, sex))
        val headSprFile = File(dataRoot, JobSprites.headSprPath(hair, sex, jobId))
        val headActFile = File(dataRoot, JobSprites.headActPath(hair, sex, jobId))
        if (!bodySprFile.isFile || !bodyActFile.isFile) return null

        val bodyPalette = File(dataRoot, JobSprites.bodyPalettePath(jobId, sex, clothesColor))
            .takeIf { clothesColor > 0 && it.isFile }
        val headPalette = JobSprites.findHairPaletteFile(dataRoot, hair, sex, hairColor, jobId)
        val bodySpr = loadSpr(bodySprFile, bodyPalette)
        val bodyAct = loadAct(bodyActFile)
        // Stand (0) and sit (2) animate the head with doridori bands.
        val useBusinessAnim = action == 0 || action == 2

        val bodyFrame = bodyAct.frame(action, direction, frame) ?: return null
        val headSpr = if (headSprFile.isFile) loadSpr(headSprFile, headPalette) else null
        // The head act's frame count drives the doridori frame below as well as the layer draw.
        val headAct = if (headActFile.isFile) loadAct(headActFile) else null
        // Outside stand/sit, the head uses the same frame index as the body.
        val headDoridori = if (useBusinessAnim && headAct != null) {
            doridoriFrame(headAct, action, direction, frame, subFrame)
        } else {
            frame
        }
        val headFrame = headAct?.frame(action, direction, headDoridori)

        // Head anchor: the body frame's first attach point, or the origin.
        val attach = bodyFrame.attachPoints.firstOrNull() ?: ActFile.AttachPoint(0, 0)
        val all = ArrayList<Blit>()
        val body = ArrayList<Blit>()

        // Shield and robe draw order depends on the direction.
        val shieldFront = direction in 2..5 // shield drawn first, behind the body
        val clothesFront = direction in 3..5 // robe drawn after the headgear

        /** Shield layer in body space. */
        fun addShieldLayer() {
            if (shield <= 0) return
            val sprRel = JobSprites.shieldSprPath(shield, jobId, sex)
            val actRel = JobSprites.shieldActPath(shield, jobId, sex)
            addBodySpaceLayer(dataRoot, action, direction, frame, all, sprRel, actRel)
        }

        if (shieldFront) addShieldLayer()
        // Robe behind the body on the other directions.
        if (!clothesFront) {
            addRobeLayer(robe, jobId, sex, dataRoot, useBusinessAnim, action, direction, frame, subFrame, attach, all)
        }

        addClips(bodySpr, bodyFrame.clips, 0, 0, all, body)

        if (headSpr != null && headFrame != null) {
            val ha = headFrame.attachPoints.firstOrNull() ?: ActFile.AttachPoint(0, 0)
            // The offset makes the head's own attach point coincide with the body's. Example: body
            // (3, -70) and head (0, -5) shift the head by (3, -65).
            addClips(headSpr, headFrame.clips, attach.x - ha.x, attach.y - ha.y, all, null)
        }

        // Headgear bottom, mid, top; the same item in two slots is drawn once.
        if (headBottom > 0) {
            addAttachedLayer(dataRoot, useBusinessAnim, action, direction, frame, subFrame, attach, all,
                sprRel = JobSprites.accSprPath(headBottom, sex), actRel = JobSprites.accActPath(headBottom, sex))
        }
        // Mid is skipped when it equals top or bottom; a mid equal to top is drawn once, in the
        // top slot.
        if (headMid > 0 && headMid != headTop && headBottom != headMid) {
            addAttachedLayer(dataRoot, useBusinessAnim, action, direction, frame, subFrame, attach, all,
                sprRel = JobSprites.accSprPath(headMid, sex), actRel = JobSprites.accActPath(headMid, sex))
        }
        if (headTop > 0 && headTop != headBottom) {
            addAttachedLayer(dataRoot, useBusinessAnim, action, direction, frame, subFrame, attach, all,
                sprRel = JobSprites.accSprPath(headTop, sex), actRel = JobSprites.accActPath(headTop, sex))
        }

        // Robe in front of body and headgear on directions 3..5.
        if (clothesFront) {
            addRobeLayer(robe, jobId, sex, dataRoot, useBusinessAnim, action, direction, frame, subFrame, attach, all)
        }

        // Weapon, then its trail.
        if (weapon > 0) {
            addBodySpaceLayer(dataRoot, action, direction, frame, all,
                   sprRel = JobSprites.weaponSprPath(weapon, jobId, sex),
                   actRel = JobSprites.weaponActPath(weapon, jobId, sex))
            addBodySpaceLayer(dataRoot, action, direction, frame, all,
                   sprRel = JobSprites.weaponTrailSprPath(weapon, jobId, sex),
                   actRel = JobSprites.weaponTrailActPath(weapon, jobId, sex))
        }
        // Other directions draw the shield last.
        if (!shieldFront) addShieldLayer()

        // The body may contribute no blits while other layers do; the result is still returned as
        // long as something drew.
        return if (all.isNotEmpty()) FrameLayers(all, body) else null
    }

    /**
     * Draws an attached overlay (headgear, robe) at the body's head-anchor offset.
     * [applyBob] = false uses the body frame as is instead of the doridori frame.
     */
    private fun addAttachedLayer(
        dataRoot: File,
        useBusinessAnim: Boolean,
        action: Int,
        direction: Int,
        frame: Int,
        subFrame: Int,
        attach: ActFile.AttachPoint,
        all: MutableList<Blit>,
        sprRel: String?,
        actRel: String?,
        applyBob: Boolean = true,
    ) {
        if (sprRel == null || actRel == null) return
        val spr = JobSprites.existingFile(dataRoot, sprRel) ?: return
        val act = JobSprites.existingFile(dataRoot, actRel) ?: return
        val aSpr = loadSpr(spr, palette = null)
        val aAct = loadAct(act)
        // The robe passes applyBob = false and follows the body frame index; headgear follows the
        // doridori frame.
        val f = if (useBusinessAnim && applyBob) doridoriFrame(aAct, action, direction, frame, subFrame) else frame
        val aFrame = aAct.frame(action, direction, f) ?: return
        // Without an attach point the overlay is placed at the body anchor offset from the origin.
        val aa = aFrame.attachPoints.firstOrNull() ?: ActFile.AttachPoint(0, 0)
        val dx = attach.x - aa.x
        val dy = attach.y - aa.y
        for (clip in aFrame.clips) {
            val idx = spriteIndex(aSpr, clip)
            // Clips pointing past the decoded sprite list are skipped.
            if (idx !in aSpr.frames.indices) continue
            val bmp = frameToBitmap(aSpr, idx) ?: continue
            // Clip x/y locate the sprite centre, and the blit stores its top-left corner. Example:
            // a 40 px wide sprite at x = 10 with scale 1 starts at -10.
            val cx = (dx + clip.x).toFloat()
            val cy = (dy + clip.y).toFloat()
            val sw = bmp.width * clip.scaleX
            val sh = bmp.height * clip.scaleY
            all.add(Blit(bmp, cx - sw / 2f, cy - sh / 2f, clip.mirror, clip.scaleX, clip.scaleY, clip.colorArgb))
        }
    }

    /** Robe overlay at the head anchor, without head bobbing. */
    private fun addRobeLayer(
        robe: Int,
        jobId: Int,
        sex: Int,
        dataRoot: File,
        useBusinessAnim: Boolean,
        action: Int,
        direction: Int,
        frame: Int,
        subFrame: Int,
        attach: ActFile.AttachPoint,
        all: MutableList<Blit>,
    ) {
        if (robe <= 0) return
        addAttachedLayer(
            dataRoot, useBusinessAnim, action, direction, frame, subFrame, attach, all,
            sprRel = JobSprites.robeSprPath(robe, jobId, sex),
            actRel = JobSprites.robeActPath(robe, jobId, sex),
            applyBob = false,
        )
    }

    /**
     * Overlay drawn in body space without an attach offset (weapon, trail, shield). Logs missing files,
     * load failures and poses that draw nothing.
     */
    private fun addBodySpaceLayer(
        dataRoot: File,
        action: Int,
        direction: Int,
        frame: Int,
        all: MutableList<Blit>,
        sprRel: String?,
        actRel: String?,
    ) {
        if (sprRel == null || actRel == null) return
        val spr = JobSprites.existingFile(dataRoot, sprRel) ?: run {
            Log.w(TAG, "layer file missing spr=$sprRel act=$actRel")
            return
        }
        val act = JobSprites.existingFile(dataRoot, actRel) ?: run {
            Log.w(TAG, "layer file missing spr=$sprRel act=$actRel")
            return
        }
        // Parse failures are logged and the layer is omitted; the rest of the frame still renders.
        val aSpr = runCatching { loadSpr(spr, palette = null) }.getOrElse {
            Log.e(TAG, "layer spr failed $sprRel", it)
            return
        }
        val aAct = runCatching { loadAct(act) }.getOrElse {
            Log.e(TAG, "layer act failed $actRel", it)
            return
        }
        val aFrame = aAct.frame(action, direction, frame) ?: return
        val before = all.size
        addClips(aSpr, aFrame.clips, 0, 0, all, null)
        // This fires when a frame exists but none of its clips resolved to a sprite.
        if (all.size == before) {
            Log.w(TAG, "layer drew nothing spr=$sprRel action=$action dir=$direction frame=$frame clips=${aFrame.clips.size}")
        }
    }

    /** Adds the clips of [spr] offset by [dx]/[dy] to [all] and, when given, to [body]. */
    private fun addClips(
        spr: SprFile,
        clips: List<ActFile.Clip>,
        dx: Int,
        dy: Int,
        all: MutableList<Blit>,
        body: MutableList<Blit>?,
    ) {
        for (clip in clips) {
            val idx = spriteIndex(spr, clip)
            if (idx !in spr.frames.indices) continue
            val bmp = frameToBitmap(spr, idx) ?: continue
            val cx = (dx + clip.x).toFloat()
            val cy = (dy + clip.y).toFloat()
            val sw = bmp.width * clip.scaleX
            val sh = bmp.height * clip.scaleY
            val blit = Blit(
                bmp = bmp,
                x = cx - sw / 2f,
                y = cy - sh / 2f,
                mirror = clip.mirror,
                scaleX = clip.scaleX,
                scaleY = clip.scaleY,
                colorArgb = clip.colorArgb,
            )
            body?.add(blit)
            all.add(blit)
        }
    }

    /**
     * Head/accessory act frame for body frame [look] and bob step [subFrame]. Acts with fewer than 3 frames
     * cycle through all frames; longer acts are split into three bands, one per [look] (clamped to 0..2).
     */
    private fun doridoriFrame(act: ActFile, action: Int, direction: Int, look: Int, subFrame: Int): Int {
        val n = act.frameCount(action, direction).coerceAtLeast(1)
        // Short acts cycle through every frame with a non-negative modulo, so a negative subFrame
        // still lands in range: n = 2, subFrame = 3 gives 1, subFrame = -1 gives 1.
        if (n < 3) return (subFrame % n + n) % n
        // Longer acts are split into three equal bands and look picks one; any remainder frames
        // past 3 * band are never chosen. Example: n = 9, look = 1, subFrame = 4 gives 3 * 1 + 4 %
        // 3 = 4.
        val band = n / 3
        return (band * look.coerceIn(0, 2) +
            (subFrame % band + band) % band).coerceIn(0, n - 1)
    }

    /**
     * sprType 1 sprites are numbered after all indexed ones. Example: indexedCount 12 and sprNo 3
     * give index 15.
     */
    private fun spriteIndex(spr: SprFile, clip: ActFile.Clip): Int =
        if (clip.sprType == 1) spr.indexedCount + clip.sprNo else clip.sprNo

    /** Decodes one SPR frame (paletted PAL8 or true-color RGBA) to an ARGB bitmap. */
    fun frameToBitmap(spr: SprFile, index: Int): Bitmap? {
        val f = spr.frames.getOrNull(index) ?: return null
        return when (f) {
            is SprFile.Frame.Indexed -> {
                val px = IntArray(f.width * f.height)
                // Palette indices are read as unsigned bytes, 0..255.
                for (i in f.indices.indices) px[i] = spr.palette[f.indices[i].toInt() and 0xFF]
                Bitmap.createBitmap(px, f.width, f.height, Bitmap.Config.ARGB_8888)
            }
            is SprFile.Frame.Rgba -> {
                // Buffers shorter than width * height * 4 bytes are rejected rather than read past
                // their end.
                if (f.width <= 0 || f.height <= 0 || f.abgr.size < f.width * f.height * 4) return null
                val px = IntArray(f.width * f.height)
                // ABGR is bottom-up → flip into a top-down bitmap.
                for (y in 0 until f.height) {
                    // Each source row starts from the bottom; pixels are stored as the bytes a, b, g,
                    // r.
                    var src = (f.height - 1 - y) * f.width * 4
                    var dst = y * f.width
                    for (x in 0 until f.width) {
                        val a = f.abgr[src].toInt() and 0xFF
                        val b = f.abgr[src + 1].toInt() and 0xFF
                        val g = f.abgr[src + 2].toInt() and 0xFF
                        val r = f.abgr[src + 3].toInt() and 0xFF
                        src += 4
                        px[dst++] = (a shl 24) or (r shl 16) or (g shl 8) or b
                    }
                }
                Bitmap.createBitmap(px, f.width, f.height, Bitmap.Config.ARGB_8888)
            }
        }
    }

    // ---- spell / NPC action strips -----------------------------------------

    /**
     * Renders every frame of [action] / [direction] for a standalone path-based SPR+ACT pair (spell effect,
     * monster, etc.) as same-size padded rasters.
     */
    fun renderPathActionStrip(
        sprFile: File,
        actFile: File,
        action: Int = 0,
        direction: Int = 0,
        maxSize: Int = 0,
    ): ActionStrip? {
        if (!sprFile.isFile || !actFile.isFile) return null
        val spr = loadSpr(sprFile, palette = null)
        val act = loadAct(actFile)
        // A count of zero is raised to 1, so a single frame 0 is tried.
        val frameCount = act.frameCount(action, direction).coerceAtLeast(1)
        val frames = ArrayList<List<Blit>>(frameCount)
        var global: Bounds? = null
        repeat(frameCount) { f ->
            val actFrame = act.frame(action, direction, f) ?: return@repeat
            val frameBlits = ArrayList<Blit>()
            for (clip in actFrame.clips) {
                val idx = spriteIndex(spr, clip)
                if (idx !in spr.frames.indices) continue
                val bmp = frameToBitmap(spr, idx) ?: continue
                val sw = bmp.width * clip.scaleX
                val sh = bmp.height * clip.scaleY
                frameBlits.add(
                    Blit(bmp, clip.x - sw / 2f, clip.y - sh / 2f, clip.mirror, clip.scaleX, clip.scaleY, clip.colorArgb)
                )
            }
            if (frameBlits.isNotEmpty()) {
                frames.add(frameBlits)
                boundsOf(frameBlits)?.let { b -> global = global?.union(b) ?: b }
            }
        }
        // Unlike the body and NPC strips, these bounds are not centred on x = 0; the raster is
        // trimmed to the visible extent.
        val trimmed = global ?: return null
        val rasters = frames.mapNotNull { rasterize(it, trimmed, maxSize) }
        if (rasters.isEmpty()) return null
        val fullHeightPx = (ceil(trimmed.maxY) - floor(trimmed.minY)).toInt() + (2 * RASTER_PAD).toInt()
        val trimmedPadPx = RASTER_PAD - trimmed.minY
        var footPadPx = (fullHeightPx.toFloat() - trimmedPadPx).coerceAtLeast(0f)
        if (maxSize > 0 && fullHeightPx > 0) {
            footPadPx = footPadPx * rasters[0].height / fullHeightPx
        }
        return ActionStrip(rasters, footPadPx)
    }

    /**
     * Renders one action by index ([clipIndex]) — for multi-action effects.
     */
    fun renderPathClipStrip(sprFile: File, actFile: File, clipIndex: Int, maxSize: Int = 0): ActionStrip? {
        if (!sprFile.isFile || !actFile.isFile) return null
        val spr = loadSpr(sprFile, palette = null)
        val act = loadAct(actFile)
        // clipIndex selects an action directly, with no direction applied, and all of its frames
        // are used in order.
        val clipAction = act.actions.getOrNull(clipIndex) ?: return null
        if (clipAction.frames.isEmpty()) return null
        val frames = ArrayList<List<Blit>>(clipAction.frames.size)
        var global: Bounds? = null
        for (actFrame in clipAction.frames) {
            val frameBlits = ArrayList<Blit>()
            for (clip in actFrame.clips) {
                val idx = spriteIndex(spr, clip)
                if (idx !in spr.frames.indices) continue
                val bmp = frameToBitmap(spr, idx) ?: continue
                val sw = bmp.width * clip.scaleX
                val sh = bmp.height * clip.scaleY
                frameBlits.add(
                    Blit(bmp, clip.x - sw / 2f, clip.y - sh / 2f, clip.mirror, clip.scaleX, clip.scaleY, clip.colorArgb)
                )
            }
            if (frameBlits.isNotEmpty()) {
                frames.add(frameBlits)
                boundsOf(frameBlits)?.let { b -> global = global?.union(b) ?: b }
            }
        }
        val trimmed = global ?: return null
        val rasters = frames.mapNotNull { rasterize(it, trimmed, maxSize) }
        if (rasters.isEmpty()) return null
        val fullHeightPx = (ceil(trimmed.maxY) - floor(trimmed.minY)).toInt() + (2 * RASTER_PAD).toInt()
        val trimmedPadPx = RASTER_PAD - trimmed.minY
        var footPadPx = (fullHeightPx.toFloat() - trimmedPadPx).coerceAtLeast(0f)
        if (maxSize > 0 && fullHeightPx > 0) {
            footPadPx = footPadPx * rasters[0].height / fullHeightPx
        }
        return ActionStrip(rasters, footPadPx)
    }

    /**
     * Renders one action (default action 0, direction 0) for an SPR+ACT pair given relative to [dataRoot].
     */
    fun renderPathActionStrip(
        dataRoot: File,
        sprRel: String,
        actRel: String,
        action: Int = 0,
        direction: Int = 0,
        maxSize: Int = 0,
    ): ActionStrip? = renderPathActionStrip(File(dataRoot, sprRel), File(dataRoot, actRel), action, direction, maxSize)

    /**
     * Renders every frame of [action] / [direction] for an NPC / monster body from its data index.
     * Returns a padded strip anchored at the sprite's own foot point.
     */
    fun renderNpcActionStrip(
        dataRoot: File,
        jobId: Int,
        action: Int = 0,
        direction: Int = 0,
        maxSize: Int = 0,
    ): ActionStrip? {
        val sprRel = NpcSprites.sprPath(jobId) ?: return null
        val actRel = NpcSprites.actPath(jobId) ?: return null
        val spr = File(dataRoot, sprRel)
        val act = File(dataRoot, actRel)
        if (!spr.isFile || !act.isFile) return null
        val sprFile = loadSpr(spr, palette = null)
        val actFile = loadAct(act)
        val frameCount = actFile.frameCount(action, direction).coerceAtLeast(1)
        val frames = ArrayList<List<Blit>>(frameCount)
        var global: Bounds? = null
        repeat(frameCount) { f ->
            val actFrame = actFile.frame(action, direction, f) ?: return@repeat
            val frameBlits = ArrayList<Blit>()
            for (clip in actFrame.clips) {
                val idx = spriteIndex(sprFile, clip)
                if (idx !in sprFile.frames.indices) continue
                val bmp = frameToBitmap(sprFile, idx) ?: continue
                val sw = bmp.width * clip.scaleX
                val sh = bmp.height * clip.scaleY
                frameBlits.add(
                    Blit(bmp, clip.x - sw / 2f, clip.y - sh / 2f, clip.mirror, clip.scaleX, clip.scaleY, clip.colorArgb)
                )
            }
            if (frameBlits.isNotEmpty()) {
                frames.add(frameBlits)
                boundsOf(frameBlits)?.let { b -> global = global?.union(b) ?: b }
            }
        }
        val rawBounds = global ?: return null
        // These bounds are centred on x = 0 so the NPC's origin keeps the same column in every
        // frame.
        val trimmed = centeredOnOriginX(rawBounds)
        val rasters = frames.mapNotNull { rasterize(it, trimmed, maxSize) }
        if (rasters.isEmpty()) return null
        val fullHeightPx = (ceil(trimmed.maxY) - floor(trimmed.minY)).toInt() + (2 * RASTER_PAD).toInt()
        val trimmedPadPx = RASTER_PAD - trimmed.minY
        var footPadPx = (fullHeightPx.toFloat() - trimmedPadPx).coerceAtLeast(0f)
        if (maxSize > 0 && fullHeightPx > 0) {
            footPadPx = footPadPx * rasters[0].height / fullHeightPx
        }
        return ActionStrip(rasters, footPadPx)
    }

}
