/*
 * Renders a fixed 280 by 72 px room-title balloon: a 52 px body, a tail below it, an optional icon
 * and the title. render() draws the body from a three-piece Frame when every piece is usable,
 * otherwise a white rounded rectangle. It then draws the tail in a color sampled from the frame's
 * middle piece, or in white, and finally the icon and text on top. Each call creates a new bitmap
 * and new Paints, and nothing is cached.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.min

/**
 * Composites a left / middle / right frame into one horizontal balloon with a small tail
 * below it. Without a ready frame a plain rounded rectangle is drawn instead.
 */
object EntityRoomBalloon {

    data class Frame(
        val left: Bitmap?,
        val mid: Bitmap?,
        val right: Bitmap?,
    ) {
        /**
         * render checks this before it dereferences the pieces with !!; one missing or recycled
         * piece sends the whole balloon to the fallback chrome.
         */
        val ready: Boolean
            get() =
                left != null && !left.isRecycled &&
                    mid != null && !mid.isRecycled &&
                    right != null && !right.isRecycled
    }

    /** Icon size and gap before the title text. */
    private const val ICON_LOGICAL = 48

    private const val ICON_GAP_LOGICAL = 10

    /**
     * Tail depth below the balloon body, before scaling.
     */
    private const val POINTER_H_LOGICAL = 10

    /**
     * Builds the balloon with the room title, drawing [icon] left of the text when present.
     * [fallback] is handed to [OverlayText.formatRoomTitleView] together with the title.
     */
    fun render(title: String, icon: Bitmap?, frame: Frame?, fallback: String = "Chat"): Bitmap {
        val tp =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.SANS_SERIF
                textSize = OverlayText.FONT_PX
                isFilterBitmap = true
                color = Color.BLACK
            }
        val sc = 2
        val bodyW = 272f
        val balloonH = 52
        val hasI = icon != null && !icon.isRecycled
        val iconSz = if (hasI) ICON_LOGICAL else 0
        val iconGap = if (hasI) ICON_GAP_LOGICAL else 0
        val reserve = iconSz + iconGap
        // The text budget is the 272 px body width minus icon and gap, e.g. 272 - 58 = 214 px with
        // an icon, and never less than 16 px.
        val txtW = (bodyW - reserve).coerceAtLeast(2f * 8f)
        val shown = OverlayText.formatRoomTitleView(title, tp, txtW, fallback)
        // The tail is 20 px deep, so the bitmap is 52 + 20 = 72 px tall.
        val pointerH = (POINTER_H_LOGICAL * 2).coerceAtLeast(1)
        val totalW = 280
        val totalH = balloonH + pointerH
        val bitmap = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val fill =
            if (frame != null && frame.ready) {
                drawFrame(canvas, frame, totalW, balloonH)
                sampleFill(frame.mid!!)
            } else {
                drawFallbackChrome(canvas, totalW, balloonH, sc)
                Color.WHITE
            }
        // The tail is drawn after the body, and its top edge starts 2 px inside the body, so it
        // covers the seam.
        drawPointer(canvas, totalW, balloonH, pointerH, fill, sc)
        var tx = 4f
        if (hasI && iconSz > 0) {
            val ix = tx
            // Centers the 48 px icon vertically, (52 - 48) / 2 = 2 px from the top; the text then
            // starts at 4 + 58 = 62 px.
            val iy = (balloonH - iconSz) * 0.5f
            val dst =
                RectF(
                    ix,
                    iy,
                    ix + iconSz.toFloat(),
                    iy + iconSz.toFloat(),
                )
            canvas.drawBitmap(
                icon!!,
                Rect(0, 0, icon.width, icon.height),
                dst,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            tx += (iconSz + iconGap).toFloat()
        }
        val fm = tp.fontMetrics
        // Ascent is negative and descent positive, so subtracting their mean centers the glyph box
        // on the body's midline.
        val baseline = balloonH * 0.5f - (fm.ascent + fm.descent) * 0.5f
        canvas.drawText(shown, tx, baseline, tp)
        return bitmap
    }

    /**
     * Sides keep their source aspect at the body height; the middle piece is tiled across the rest.
     */
    private fun drawFrame(canvas: Canvas, frame: Frame, totalW: Int, edgeH: Int) {
        val l = frame.left!!
        val m = frame.mid!!
        val r = frame.right!!
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            isAntiAlias = false
            isFilterBitmap = true
        }
        // Side widths keep the source aspect at body height, e.g. a 20 by 40 left piece becomes 26
        // px wide at height 52.
        val lw = (l.width.toFloat() / l.height * edgeH).toInt().coerceAtLeast(1)
        val rw = (r.width.toFloat() / r.height * edgeH).toInt().coerceAtLeast(1)
        val midW = (totalW - lw - rw).coerceAtLeast(1)
        val fh = edgeH.toFloat()
        canvas.drawBitmap(
            l,
            Rect(0, 0, l.width, l.height),
            RectF(0f, 0f, lw.toFloat(), fh),
            paint,
        )
        // Each tile reads at most the source width of the middle piece.
        val drawSrcW = m.width.coerceAtLeast(1)
        var x0 = lw
        var drawn = 0
        while (drawn < midW) {
            // Each tile covers at most m.width destination px, and sw is the source width that
            // maps onto chunk at the height scale. For example, a 16 by 26 middle piece gives
            // chunk 16 and sw 16 / 52 * 26 = 8, so each tile is stretched 2x, as the height is.
            // The loop ends because chunk is at least 1.
            val chunk = min(drawSrcW, midW - drawn)
            val sw = (chunk / fh * m.height).toInt().coerceIn(1, m.width)
            canvas.drawBitmap(
                m,
                Rect(0, 0, sw, m.height),
                RectF(x0.toFloat(), 0f, (x0 + chunk).toFloat(), fh),
                paint,
            )
            x0 += chunk
            drawn += chunk
        }
        canvas.drawBitmap(
            r,
            Rect(0, 0, r.width, r.height),
            RectF((totalW - rw).toFloat(), 0f, totalW.toFloat(), fh),
            paint,
        )
    }

    /**
     * The rectangle is inset by half the stroke width so the stroke stays inside the bitmap; the
     * corner radius is 5 * sc px.
     */
    private fun drawFallbackChrome(canvas: Canvas, w: Int, h: Int, sc: Int) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        val stroke =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFC1C6C2.toInt()
                style = Paint.Style.STROKE
                strokeWidth = sc * 1f
            }
        val r = 5f * sc
        canvas.drawRoundRect(
            RectF(sc * 0.5f, sc * 0.5f, w - sc * 0.5f, h - sc * 0.5f),
            r,
            r,
            fill,
        )
        canvas.drawRoundRect(
            RectF(sc * 0.5f, sc * 0.5f, w - sc * 0.5f, h - sc * 0.5f),
            r,
            r,
            stroke,
        )
    }

    private fun drawPointer(
        canvas: Canvas,
        bodyW: Int,
        bodyH: Int,
        pointerH: Int,
        fill: Int,
        sc: Int,
    ) {
        // A triangle whose 2 * geom wide base lies just above the body bottom and whose tip sits 2
        // * sc px left of center at the bitmap's bottom edge, so the tail leans left.
        val geom = 5.5f * sc
        val cx = bodyW * 0.5f
        val p =
            Path().apply {
                moveTo(cx - geom, bodyH.toFloat() - sc * 1f)
                lineTo(cx + geom, bodyH.toFloat() - sc * 1f)
                lineTo(cx - sc * 2f, (bodyH + pointerH).toFloat())
                close()
            }
        val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill; style = Paint.Style.FILL }
        canvas.drawPath(p, fp)
    }

    private fun sampleFill(mid: Bitmap): Int {
        // Samples the middle piece at half its width and a third of its height; a nearly
        // transparent pixel (alpha below 16) gives white instead, so the tail stays visible.
        val x = (mid.width / 2).coerceIn(0, mid.width - 1)
        val y = (mid.height / 3).coerceIn(0, mid.height - 1)
        val c = mid.getPixel(x, y)
        return if (Color.alpha(c) < 16) Color.WHITE else c
    }
}
