/*
 * Draws a horizontal gauge whose filled length follows a 0–100 percentage, built from three bitmap
 * tiles fetched off the main thread. Construction starts the fetch, and the view redraws once all
 * three tiles are set. Until then onDraw draws nothing, and setPercent only stores the clamped
 * value and requests a redraw.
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
 * Gauge bar made of a left cap, a stretched fill and a right cap, using the
 * `gzeblue_left` / `gzeblue_mid` / `gzeblue_right` tiles (and `gzered_*` for
 * the low-HP fill).
 */
class Ep5SliceBar(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val scale: Ep5UiScale,
    private val lowHp: Boolean = false,
    classicWidth: Int = 85,
    classicHeight: Int = 8,
) : View(context) {

    /**
     * lowHp is fixed at construction, so reloadArt always refetches this same tile set.
     */
    private val prefix = if (lowHp) "gzered" else "gzeblue"
    private var leftCap: Bitmap? = null
    private var mid: Bitmap? = null
    private var rightCap: Bitmap? = null
    private var perc = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val src = Rect()
    private val dst = Rect()

    init {
        minimumWidth = scale.px(classicWidth)
        minimumHeight = scale.px(classicHeight)
        loadTiles()
    }

    fun setPercent(p: Int) {
        perc = p.coerceIn(0, 100)
        invalidate()
    }

    fun reloadArt() = loadTiles()

    private fun loadTiles() {
        // The three loads run one after another on IO, and the fields are assigned together on
        // Main.
        scope.launch {
            val l = withContext(Dispatchers.IO) {
                textures.load("basic_interface/${prefix}_left.bmp")
            }
            val m = withContext(Dispatchers.IO) {
                textures.load("basic_interface/${prefix}_mid.bmp")
            }
            val r = withContext(Dispatchers.IO) {
                textures.load("basic_interface/${prefix}_right.bmp")
            }
            withContext(Dispatchers.Main) {
                leftCap = l
                mid = m
                rightCap = r
                invalidate()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val l = leftCap ?: return
        val m = mid ?: return
        val r = rightCap ?: return
        val h = height
        val w = width
        if (w <= 0 || h <= 0) return

        // The cap keeps its tile's aspect ratio at the view height: a 4×8 tile at h=16 gives capW
        // 8.
        val capW = ((l.width * h).toFloat() / l.height).toInt().coerceAtLeast(1)
        // For example, w=170 and perc=50 give fillW 85.
        val fillW = (w * perc / 100f).toInt().coerceIn(0, w)
        if (fillW <= 0) return

        // If the fill is narrower than one cap, the left cap is squeezed into fillW.
        val leftEnd = capW.coerceAtMost(fillW)
        src.set(0, 0, l.width, l.height)
        dst.set(0, 0, leftEnd, h)
        canvas.drawBitmap(l, src, dst, paint)

        // With capW 8 and fillW 85, the mid tile stretches over 8–77. With fillW 12, midEnd is
        // max(4, 8)=8, so the mid tile is skipped.
        val midEnd = (fillW - capW).coerceAtLeast(leftEnd)
        if (midEnd > leftEnd) {
            src.set(0, 0, m.width, m.height)
            dst.set(leftEnd, 0, midEnd, h)
            canvas.drawBitmap(m, src, dst, paint)
        }

        // With capW 8 and fillW 12, the right cap spans 4–12 and overlaps the left cap.
        if (fillW > capW) {
            val rightStart = (fillW - capW).coerceAtLeast(0)
            src.set(0, 0, r.width, r.height)
            dst.set(rightStart, 0, fillW, h)
            canvas.drawBitmap(r, src, dst, paint)
        }
    }
}
