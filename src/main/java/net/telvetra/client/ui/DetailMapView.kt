/*
 * Draws a fixed-size map preview, reading the map bitmap, gatW/gatH, pathPoints, pathTargetCell,
 * icons and paints from the overlay on every draw. onDraw computes one uniform scale and centring
 * offset, and then passes each path point and marker through cellToScreen with those same values,
 * so they line up with the bitmap. Nothing is cached here, so changes in the overlay appear only
 * when the view is redrawn.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import kotlin.math.floor
import kotlin.math.min
import net.telvetra.client.data.NavigationRepository

/** Custom-drawn map detail view: dark background, bitmap, path polyline, destination and current location markers. */
internal class DetailMapView(context: Context, private val overlay: NavigationOverlay) : View(context) {
            /**
             * Forces a software layer, so all of onDraw is rasterised on the CPU rather than by
             * the hardware renderer.
             */
            init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Both measure specs are ignored: the size is always overlay.css(88) by
                // overlay.css(100), whatever the parent offers.
                setMeasuredDimension(overlay.css(88), overlay.css(100))
            }

            override fun onDraw(canvas: Canvas) {
                canvas.drawColor(0xFF1A1A1A.toInt())
                val bmp = overlay.mapBitmap ?: return
                // Without a bitmap, or with a non-positive GAT extent, only the dark fill remains;
                // this guard also keeps the scale below from dividing by zero.
                if (overlay.gatW <= 0 || overlay.gatH <= 0) return

                // Fit the GAT extent while preserving its aspect ratio; the bitmap's own size is ignored.
                val s = min(width.toFloat() / overlay.gatW, height.toFloat() / overlay.gatH)
                // Example: a 176x200 view with gatW 400 and gatH 200 gives s = min(0.44, 1.0) =
                // 0.44, so dw = 176, dh = 88, ox = 0 and oy = 56, letterboxing the map vertically.
                val dw = overlay.gatW * s
                val dh = overlay.gatH * s
                val ox = (width - dw) / 2f
                val oy = (height - dh) / 2f
                canvas.drawBitmap(bmp, null, RectF(ox, oy, ox + dw, oy + dh), overlay.mapPaint)

                // Navigation path as a polyline through the path cells.
                if (overlay.pathPoints.size >= 2) {
                    // Consecutive points are joined, so n points draw n-1 segments.
                    for (i in 1 until overlay.pathPoints.size) {
                        val (gx, gy) = overlay.pathPoints[i - 1]
                        val (px, py) = cellToScreen(gx, gy, ox, oy, dw, dh)
                        val (px2, py2) = cellToScreen(overlay.pathPoints[i].first, overlay.pathPoints[i].second, ox, oy, dw, dh)
                        canvas.drawLine(px, py, px2, py2, overlay.pathPaint)
                    }
                }

                // Destination: icon bottom-centre anchored at the target cell.
                overlay.pathTargetCell?.let { (tx, ty) ->
                    val (bx, by) = cellToScreen(tx, ty, ox, oy, dw, dh)
                    val icon = overlay.destIcon
                    if (icon != null) {
                        canvas.drawBitmap(icon, bx - icon.width / 2f, by - icon.height, overlay.mapPaint)
                    } else {
                        canvas.drawCircle(bx, by, overlay.css(3).toFloat(), overlay.destDotPaint)
                    }
                }

                // Current location, only when the loaded map is the current map.
                val sameMap = NavigationRepository.normalizeMap(overlay.currentMap()) ==
                    NavigationRepository.normalizeMap(overlay.loadedMap ?: "")
                // A null loadedMap is replaced before normalising, so the comparison never sees
                // null.
                if (sameMap) {
                    val (lx, ly) = overlay.currentPos()
                    // The position is floored to a whole cell, so the marker uses the same grid as
                    // the path: 12.7 becomes 12 and -0.5 becomes -1.
                    val (cx, cy) = cellToScreen(
                        floor(lx.toDouble()).toInt(), floor(ly.toDouble()).toInt(), ox, oy, dw, dh,
                    )
                    // Location icon is centred on the cell.
                    val icon = overlay.locIcon
                    if (icon != null) {
                        canvas.drawBitmap(icon, cx - icon.width / 2f, cy - icon.height / 2f, overlay.mapPaint)
                    } else {
                        canvas.drawCircle(cx, cy, overlay.css(3).toFloat(), overlay.locDotPaint)
                    }
                }
            }

            /**
             * Example: with gatW = gatH = 200, dw = dh = 176, ox = 0 and oy = 12, cell (50, 150)
             * gives fx = 0.25 and fy = 0.25, which maps to point (44, 56).
             */
            private fun cellToScreen(
                gx: Int, gy: Int,
                ox: Float, oy: Float, dw: Float, dh: Float,
            ): Pair<Float, Float> {
                val fx = gx.toFloat() / overlay.gatW
                // GAT y=0 south, screen y=0 north.
                val fy = (overlay.gatH - gy).toFloat() / overlay.gatH
                return ox + fx * dw to oy + fy * dh
            }
        }
