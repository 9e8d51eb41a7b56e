package net.telvetra.client.sprite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Fits a character paperdoll (an [AvatarRenderer.ActionStrip] frame) into a fixed cell for the character
 * select, creation and equipment windows: feet on a line near the cell bottom, horizontally centred, with
 * an optional ground shadow under the feet.
 */
object PaperdollFit {

    /** Falcon centre, as a share of the body width right of the body centre. */
    private const val FALCON_X = 0.25f
    /** Falcon bottom, as a share of the body height from the body top (the shoulder). */
    private const val FALCON_BOTTOM = 0.45f

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { isAntiAlias = false }

    /**
     * Puts [falcon] on the shoulder of [body]. Returns the composite and its foot pad (pixels below the
     * feet); without a falcon, [body] and [footPad] themselves. A new composite belongs to the caller,
     * who recycles it when it is not [body].
     */
    fun withFalcon(body: Bitmap, footPad: Float, falcon: Bitmap?): Pair<Bitmap, Float> {
        if (falcon == null) return body to footPad
        val cx = body.width / 2f + body.width * FALCON_X
        val top = body.height * FALCON_BOTTOM - falcon.height
        // The composite grows symmetrically so the body stays on its centre column, and upward when the
        // falcon rises above the body; the bottom (and so the foot pad) does not move.
        val halfW = max(body.width / 2f, abs(cx - body.width / 2f) + falcon.width / 2f)
        val w = ceil(halfW * 2f).toInt()
        val extraTop = ceil(max(0f, -top)).toInt()
        val h = body.height + extraTop
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val bodyLeft = (w - body.width) / 2f
        canvas.drawBitmap(body, bodyLeft, extraTop.toFloat(), paint)
        canvas.drawBitmap(falcon, bodyLeft + cx - falcon.width / 2f, extraTop + top, paint)
        return out to footPad
    }

    /**
     * Draws [body] into a new [cellW]×[cellH] bitmap: scaled to fit the cell above a foot line [inset]
     * pixels over the cell bottom, times [scale], centred horizontally, its feet ([footYPx] pixels above
     * the body bitmap's bottom) on that line, with [shadow] (if any) under the feet at [shadowSize] times
     * its own width at the same scale.
     */
    fun toSlot(
        body: Bitmap,
        footYPx: Float,
        cellW: Int,
        cellH: Int,
        inset: Int,
        scale: Float = 1f,
        shadow: Bitmap? = null,
        shadowSize: Float = 1f,
    ): Bitmap {
        val out = Bitmap.createBitmap(max(1, cellW), max(1, cellH), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val footLine = (cellH - inset).toFloat()
        val standing = max(1f, body.height - footYPx)
        val fit = min(cellW.toFloat() / max(1, body.width), footLine / standing)
        val s = max(0.01f, fit * scale)
        val cx = cellW / 2f
        if (shadow != null && shadowSize > 0f) {
            val sw = shadow.width * shadowSize * s
            val sh = shadow.height * shadowSize * s
            canvas.drawBitmap(shadow, null, RectF(cx - sw / 2f, footLine - sh / 2f, cx + sw / 2f, footLine + sh / 2f), paint)
        }
        val dw = body.width * s
        val top = footLine - standing * s
        val dst = RectF(cx - dw / 2f, top, cx + dw / 2f, top + body.height * s)
        canvas.drawBitmap(body, null, dst, paint)
        return out
    }
}
