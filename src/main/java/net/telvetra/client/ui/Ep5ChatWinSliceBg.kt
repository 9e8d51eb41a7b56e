/*
 * Draws a chat window background from four bitmaps that are loaded off the main thread. loadTiles
 * loads each texture in turn on the IO dispatcher, then sets all four fields and calls invalidate
 * on Main. onDraw draws nothing until every tile is present. It then scales by view height over
 * the left tile's height and draws three rows through drawSlice.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat window background drawn from four tiles as a three-row stack: a top cap, a vertically
 * stretched middle and a bottom cap. Each row places left, fill and right pieces side by side.
 */
class Ep5ChatWinSliceBg(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
) : View(context) {

    private var left: Bitmap? = null
    private var line: Bitmap? = null
    private var mid: Bitmap? = null
    private var right: Bitmap? = null
    /**
     * Bitmap filtering smooths the tiles when they are scaled up or down.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Reused by every drawSlice call, so onDraw allocates no rects.
     */
    private val src = Rect()
    private val dst = Rect()

    init {
        loadTiles()
    }

    /**
     * Starts a fresh load. The old tiles stay on screen until the new ones are assigned.
     */
    fun reloadArt() {
        loadTiles()
    }

    private fun loadTiles() {
        scope.launch {
            val l = withContext(Dispatchers.IO) { textures.load("basic_interface/chatwin1_left.bmp") }
            val ln = withContext(Dispatchers.IO) { textures.load("basic_interface/chatwin1_line.bmp") }
            val m = withContext(Dispatchers.IO) { textures.load("basic_interface/chatwin1_mid.bmp") }
            val r = withContext(Dispatchers.IO) { textures.load("basic_interface/chatwin1_right.bmp") }
            // The four fields are set together on Main, so onDraw, which runs there, sees a full
            // set.
            withContext<Unit>(Dispatchers.Main) {
                left = l
                line = ln
                mid = m
                right = r
                invalidate()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val L = left ?: return
        val Ln = line ?: return
        val M = mid ?: return
        val R = right ?: return
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return

        // For example, a left tile 30 px tall in a 60 px view gives scale 2, stripT 3, capD 6 and
        // midD 48.
        val H = L.height.coerceAtLeast(1)
        val scale = h.toFloat() / H
        // Caps take at most a third of the source height, which leaves rows for the middle slice.
        val stripT = CAP_SRC_PX.coerceAtMost(H / 3)
        // Clamping to h/2 keeps the top and bottom caps from overlapping.
        val capD = (stripT * scale).toInt().coerceAtLeast(1).coerceAtMost(h / 2)
        val midD = (h - 2 * capD).coerceAtLeast(1)

        val lw = (L.width * scale).toInt().coerceAtLeast(1)
        val rw = (R.width * scale).toInt().coerceAtLeast(1)
        // If the side pieces fill the width, the fill still gets 1 px.
        val midW = (w - lw - rw).coerceAtLeast(1)

        // Top cap
        drawSlice(canvas, L, 0, stripT, lw, capD, 0, 0)
        drawSlice(canvas, Ln, 0, stripT, midW, capD, lw, 0)
        drawSlice(canvas, R, 0, stripT, rw, capD, lw + midW, 0)

        val midSy0 = stripT
        val midSy1 = H - stripT
        // Middle rows
        drawSlice(canvas, L, midSy0, midSy1, lw, midD, 0, capD)
        drawSlice(canvas, M, midSy0, midSy1, midW, midD, lw, capD)
        drawSlice(canvas, R, midSy0, midSy1, rw, midD, lw + midW, capD)

        val botY = capD + midD
        // Bottom cap
        drawSlice(canvas, L, H - stripT, H, lw, capD, 0, botY)
        drawSlice(canvas, Ln, H - stripT, H, midW, capD, lw, botY)
        drawSlice(canvas, R, H - stripT, H, rw, capD, lw + midW, botY)
    }

    /** Draw rows [sy0, sy1) of [bmp] into the rect at ([dx], [dy]) of size [dw] x [dh]. */
    private fun drawSlice(
        canvas: Canvas,
        bmp: Bitmap,
        sy0: Int,
        sy1: Int,
        dw: Int,
        dh: Int,
        dx: Int = 0,
        dy: Int = 0,
    ) {
        if (dw <= 0 || dh <= 0) return
        // The full bitmap width is stretched to dw, and only rows sy0 to sy1 are taken.
        src.set(0, sy0, bmp.width, sy1)
        dst.set(dx, dy, dx + dw, dy + dh)
        canvas.drawBitmap(bmp, src, dst, paint)
    }

    companion object {
        private const val CAP_SRC_PX = 3
    }
}
