package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import net.telvetra.client.net.ChatPackets

/**
 * Keeps one rendered dialog bubble bitmap per actor GID. Each [enqueue] call replaces
 * any prior bubble for that actor; bubbles live for 5 seconds.
 */
class EntityDialogController {

    private data class Entry(val text: String, val bitmap: Bitmap, val expireAtMs: Long)

    private val byGid = ConcurrentHashMap<Long, Entry>()

    /**
     * Replaces any existing dialog bubble for [gid] with a freshly-rendered one containing
     * [rawMsg]. `: |NN` tokens are collapsed to `: ` and emotions are stripped before
     * rendering. No-op if [gid] == 0 or the cleaned message is empty.
     */
    fun enqueue(gid: Long, rawMsg: String, nowMs: Long = System.currentTimeMillis()) {
        if (gid == 0L) return
        /**
         * `: |NN` tokens are collapsed before stripEmotion runs, so stripEmotion sees the
         * collapsed form.
         */
        val cleaned = ChatPackets.stripEmotion(EMOTION_TOKEN_REGEX.replace(rawMsg, ": ")).trim()
        if (cleaned.isEmpty()) return
        val bitmap = render(cleaned) ?: return
        val prior = byGid[gid]
        /**
         * render always returns a new bitmap, so the old one is recycled here before it is
         * replaced. The identity check keeps the bitmap about to be stored from being recycled.
         */
        if (prior != null && !prior.bitmap.isRecycled && prior.bitmap != bitmap) prior.bitmap.recycle()
        byGid[gid] = Entry(cleaned, bitmap, nowMs + LIFE_MS)
    }

    /** Recycles and clears all live bubble bitmaps. */
    fun clear() {
        byGid.values.forEach { if (!it.bitmap.isRecycled) it.bitmap.recycle() }
        byGid.clear()
    }

    /**
     * Projects the current world position for each bubbled GID via [worldPos] and returns
     * a list of billboards ready to be drawn for the current frame. Expired or recycled
     * entries are pruned. Returns an empty list if there are no bubbles.
     *
     * [headRisePx] returns the head rise for a GID; `null` or a value not above 1 falls
     * back to [FALLBACK_HEAD_RISE_PX].
     */
    fun update(
        nowMs: Long,
        worldPos: (Long) -> FloatArray?,
        headRisePx: (Long) -> Float? = { null },
    ): List<Billboard> {
        if (byGid.isEmpty()) return emptyList()
        val out = ArrayList<Billboard>(byGid.size)
        val expired = ArrayList<Pair<Long, Entry>>(2)
        for ((gid, entry) in byGid) {
            // Expiry is checked first. An entry with no world position is skipped but kept, so it
            // can show again until it expires.
            if (nowMs >= entry.expireAtMs) { expired.add(gid to entry); continue }
            val xyz = worldPos(gid) ?: continue
            // A bitmap recycled elsewhere cannot be drawn, so its entry is pruned like an expired
            // one.
            if (entry.bitmap.isRecycled) { expired.add(gid to entry); continue }
            // With no usable head rise, risePx is 110 + 40 = 150.
            val rise = headRisePx(gid)?.takeIf { it > 1f } ?: FALLBACK_HEAD_RISE_PX
            out.add(
                Billboard(
                    id = CompanionLayout.companionId(gid, 4),
                    x = xyz[0],
                    y = xyz[1],
                    z = xyz[2],
                    bitmap = entry.bitmap,
                    risePx = rise + OVER_HEAD_PAD_PX,
                ),
            )
        }
        // Removal runs after the loop. Only entries found expired or recycled during this pass are
        // removed and recycled.
        for ((gid, entry) in expired) {
            if (byGid.remove(gid, entry) && !entry.bitmap.isRecycled) entry.bitmap.recycle()
        }
        return out
    }

    data class Billboard(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val bitmap: Bitmap,
        val risePx: Float,
    )

    private fun render(text: String): Bitmap? {
        val fontPx = OverlayText.FONT_PX
        // Scale the bubble is rasterised at.
        val scale = 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.SANS_SERIF
            textSize = fontPx
            isFakeBoldText = true
            isFilterBitmap = true
        }
        /**
         * 250 logical px × 2 gives a wrap width of 500 px.
         */
        val srcMaxWidth = MAX_WIDTH_LOGICAL_PX * scale
        val lines = wrap(text, paint, srcMaxWidth)
        if (lines.isEmpty()) return null

        var width = 0f
        for (l in lines) width = max(width, paint.measureText(l))

        val lineHeight = fontPx + LINE_GAP * scale
        val padX = 7f * scale
        val padY = 4f * scale
        /**
         * With padX 14 and padY 8, the bitmap is the widest line + 28 wide and 16 + lineHeight ×
         * lines tall. It is never smaller than 40×32.
         */
        val bmpW = (width + padX * 2f).toInt().coerceAtLeast(40)
        val bmpH = (padY * 2f + lineHeight * lines.size).toInt().coerceAtLeast(32)

        val bmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xC0000000.toInt()
            style = Paint.Style.FILL
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#525252")
            style = Paint.Style.STROKE
            strokeWidth = 1f * scale
        }
        val radius = 3f * scale
        /**
         * The inset is half the 2 px stroke width, so the outline is not clipped at the bitmap
         * edge.
         */
        val inset = 0.5f * scale
        val rect = RectF(inset, inset, bmpW - inset, bmpH - inset)
        canvas.drawRoundRect(rect, radius, radius, fill)
        canvas.drawRoundRect(rect, radius, radius, stroke)

        /**
         * Five black copies offset by 2 px form an outline, and the white text is drawn over them.
         */
        for (i in lines.indices) {
            val lineBaseline = padY + fontPx + i * lineHeight
            paint.color = Color.BLACK
            val o = 1f * scale
            canvas.drawText(lines[i], padX + o, lineBaseline + o, paint)
            canvas.drawText(lines[i], padX - o, lineBaseline, paint)
            canvas.drawText(lines[i], padX + o, lineBaseline, paint)
            canvas.drawText(lines[i], padX, lineBaseline - o, paint)
            canvas.drawText(lines[i], padX, lineBaseline + o, paint)
            paint.color = Color.WHITE
            canvas.drawText(lines[i], padX, lineBaseline, paint)
        }
        return bmp
    }

    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        val out = ArrayList<String>()
        var rem = text
        while (rem.isNotEmpty()) {
            var take = rem.length
            // The cut shrinks until the prefix fits or one character is left. A line always takes
            // at least one character, so the loop ends even if one glyph is wider than maxWidth.
            while (take > 1 && paint.measureText(rem.substring(0, take)) > maxWidth) take--
            if (take != rem.length) {
                // The break moves back to the last space before the cut, and the space stays at
                // the end of the line. A space at index 0 is ignored, which keeps the hard cut.
                val sp = rem.lastIndexOf(' ', take - 1)
                if (sp > 0) take = sp + 1
            }
            out.add(rem.substring(0, take))
            rem = rem.substring(take)
        }
        return out
    }

    companion object {
        // Lifetime of a dialog bubble.
        private const val LIFE_MS = 5000L

        // Padding added on top of the head rise.
        const val OVER_HEAD_PAD_PX = 40f

        // Head rise used when the provider gives none (or a value not above 1).
        const val FALLBACK_HEAD_RISE_PX = 110f

        // Text wrap width before scaling.
        private const val MAX_WIDTH_LOGICAL_PX = 250f
        private const val LINE_GAP = 5f
        private val EMOTION_TOKEN_REGEX = Regex(": \\|\\d{2}")
    }
}
