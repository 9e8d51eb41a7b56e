package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.atan2
import net.telvetra.client.world.MapWorld

/**
 * The route markers on the ground of the map view: the arrows along a navigation path and the
 * destination marker, as [NavigationGroundFx.build] lays them out. MapGlView reads [markers] each
 * frame and draws each one with [bitmapFor] through MapRenderer's navigation decals.
 *
 * The arrow and destination bitmaps are drawn in code, so nothing has to be fetched. A ground
 * decal maps the bitmap's x onto cell x and the bitmap's y onto cell y.
 */
class NavigationGroundController {

    /** The map the markers belong to; null until [bindWorld]. */
    @Volatile var world: MapWorld? = null
        private set

    /** The markers to draw, in path order; empty when no route is shown. */
    @Volatile var markers: List<NavigationGroundFx.Marker> = emptyList()

    /** Arrows for direction slots 0..7, then the destination marker at index 8. */
    @Volatile private var bitmaps: Array<Bitmap?> = arrayOfNulls(9)

    /**
     * Binds the markers to [world]. Moving to another map drops the markers of the old one; the
     * first binding keeps them.
     */
    fun bindWorld(world: MapWorld) {
        val old = this.world
        if (old === world) return
        if (old != null) markers = emptyList()
        this.world = world
    }

    /** Draws the marker bitmaps once. */
    fun ensureLoaded() {
        if (bitmaps[8] != null) return
        val out = arrayOfNulls<Bitmap>(9)
        for (dir in 0 until 8) {
            val d = DIR_DELTAS[dir]
            out[dir] = arrowBitmap(atan2(d[1].toFloat(), d[0].toFloat()))
        }
        out[8] = destinationBitmap()
        bitmaps = out
    }

    /** The bitmap for [marker]: its direction's arrow, or the destination marker. */
    fun bitmapFor(marker: NavigationGroundFx.Marker): Bitmap? {
        ensureLoaded()
        return bitmaps[if (marker.isDest) 8 else marker.dir and 7]
    }

    private fun arrowBitmap(angleRad: Float): Bitmap {
        val bmp = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val c = SIZE_PX / 2f
        canvas.rotate(Math.toDegrees(angleRad.toDouble()).toFloat(), c, c)
        // An arrow pointing along +x: a shaft and a head, with a dark rim.
        val path = Path().apply {
            moveTo(c - 22f, c - 7f)
            lineTo(c + 2f, c - 7f)
            lineTo(c + 2f, c - 18f)
            lineTo(c + 26f, c)
            lineTo(c + 2f, c + 18f)
            lineTo(c + 2f, c + 7f)
            lineTo(c - 22f, c + 7f)
            close()
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ARROW_COLOR; style = Paint.Style.FILL }
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = RIM_COLOR; style = Paint.Style.STROKE; strokeWidth = 3f
        }
        canvas.drawPath(path, fill)
        canvas.drawPath(path, rim)
        return bmp
    }

    private fun destinationBitmap(): Bitmap {
        val bmp = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val c = SIZE_PX / 2f
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = DEST_COLOR; style = Paint.Style.STROKE; strokeWidth = 6f
        }
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = DEST_COLOR; style = Paint.Style.FILL }
        canvas.drawCircle(c, c, c - 6f, ring)
        canvas.drawCircle(c, c, 9f, dot)
        return bmp
    }

    companion object {
        private const val SIZE_PX = 64
        private val ARROW_COLOR = Color.argb(230, 255, 214, 64)
        private val RIM_COLOR = Color.argb(200, 60, 40, 0)
        private val DEST_COLOR = Color.argb(235, 255, 96, 64)

        /** Cell step (dx, dy) of each direction slot, the inverse of [NavigationGroundFx.dirFromDelta]. */
        private val DIR_DELTAS = arrayOf(
            intArrayOf(0, 1), intArrayOf(-1, 1), intArrayOf(-1, 0), intArrayOf(-1, -1),
            intArrayOf(0, -1), intArrayOf(1, -1), intArrayOf(1, 0), intArrayOf(1, 1),
        )
    }
}
