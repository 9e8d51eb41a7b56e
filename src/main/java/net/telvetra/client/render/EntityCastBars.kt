/*
 * Draws cast-progress bar bitmaps (border, grey track, green fill) and caches each one by its
 * clamped fill width, so each width is drawn once; clearCache recycles and drops them all, and
 * bitmapForProgress maps a 0..1 fraction onto a width.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap

/**
 * Cast-progress bar bitmaps, cached per fill width.
 */
object EntityCastBars {
    /** Bar size in pixels. */
    const val HEIGHT = 6
    const val WIDTH = 60

    val TOP_OFFSET_PX = 118f

    /**
     * With the current constants this is 118 - 6 = 112.
     */
    val risePx: Float
        get() = TOP_OFFSET_PX - HEIGHT

    private val cache = ConcurrentHashMap<Int, Bitmap>()

    private val paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    }

    /** Bar with [fill] pixels (0..58) of progress painted inside the border. */
    fun bitmap(fill: Int): Bitmap {
        val width = fill.coerceIn(0, WIDTH - 2)
        val cached = cache[width]
        // A cached bitmap that was recycled is redrawn and replaces the entry.
        if (cached != null && !cached.isRecycled) {
            return cached
        }
        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        paint.color = Color.parseColor("#10189c")
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), paint)
        paint.color = Color.parseColor("#424242")
        canvas.drawRect(1f, 1f, 59f, 5f, paint)
        if (width > 0) {
            paint.color = Color.parseColor("#00FF00")
            // The fill spans x = 1 to width + 1, so a full fill of 58 ends at 59, flush with the
            // track.
            canvas.drawRect(1f, 1f, (width + 1).toFloat(), 5f, paint)
        }
        cache[width] = bmp
        return bmp
    }

    /**
     * For example, progress 0.5 gives 58 * 0.5 = 29 filled pixels.
     */
    fun bitmapForProgress(progress: Float): Bitmap =
        bitmap((58 * progress.coerceIn(0f, 1f)).toInt())

    fun clearCache() {
        for (bmp in cache.values) {
            if (!bmp.isRecycled) {
                bmp.recycle()
            }
        }
        cache.clear()
    }
}
