/*
 * Draws a layered violet-and-white lens flare centred at half the width and 38% of the height. The
 * whole effect is painted in onDraw from five public tuning fields. onDraw clamps intensity,
 * lineSpread and bloom, and turns flarePhase into a sine pulse between 0.6 and 1.0. It then paints
 * back to front: elliptical bloom, wider soft glow, a ring of ray wedges, the horizontal flare
 * with an optional vertical shaft, and last the hot core. Assigning the fields does not repaint,
 * so callers must invalidate themselves; reset restores the defaults and invalidates. Paints and
 * paths are reused across frames, and only their shaders are rebuilt each draw.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.TypedValue
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

/** Prominent star-burst lens flare: bright halo, radiating rays, vertical shaft, hot core. */
internal class CardLightFxView(context: Context) : View(context) {
    /**
     * Multiplies nearly every alpha; onDraw clamps it to 0..1.2, so values above 1 can brighten by
     * up to 20% before each channel is clamped to 255.
     */
    var intensity = 0.85f
    /**
     * Scales the horizontal flare width and the ray reach; the 0.05 floor keeps the flare from
     * collapsing to zero width.
     */
    var lineSpread = 1f
    var bloom = 0.85f
    /**
     * Measured in cycles, so 0.25 gives the peak pulse 1.0 and 0.75 gives the low 0.6.
     */
    var flarePhase = 0f
    /**
     * Rotates the rays and both thin flares about the centre; the bloom ellipse, the soft glow and
     * the core are drawn outside that rotation.
     */
    var spinDeg = 0f

    private val bloomPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val softPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val linePath = Path()
    private val rayPath = Path()

    // Relative ray lengths, spaced evenly around the full circle.
    private val rayLens = floatArrayOf(
        1.00f, 0.62f, 0.88f, 0.48f, 0.95f, 0.55f,
        0.78f, 0.42f, 1.00f, 0.58f, 0.90f, 0.50f,
        0.82f, 0.45f, 0.92f, 0.52f, 0.70f, 0.40f,
        0.85f, 0.48f, 0.75f, 0.38f, 0.98f, 0.55f,
    )

    /**
     * Restores the same defaults the fields start with and requests a redraw.
     */
    fun reset() {
        intensity = 0.85f
        lineSpread = 1f
        bloom = 0.85f
        flarePhase = 0f
        spinDeg = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width * 0.5f
        val cy = height * 0.38f
        val boost = intensity.coerceIn(0f, 1.2f)
        val spread = lineSpread.coerceIn(0.05f, 1.2f)
        val bl = bloom.coerceIn(0f, 1.2f)
        val pulse = 0.8f + 0.2f * sin(flarePhase * PI * 2).toFloat()

        // Bloom near zero skips both glow layers entirely.
        if (bl > 0.02f) {
            // With bl 0.85 the factor is 1.045, giving about 230 dp wide and 293 dp tall.
            val rx = dpF(220f) * (0.45f + 0.7f * bl)
            val ry = dpF(280f) * (0.45f + 0.7f * bl)
            canvas.save()
            canvas.translate(cx, cy)
            // Scaling x by rx/ry about the translated centre turns the circle of radius ry into an
            // ellipse; the save/restore pair keeps this transform off later layers.
            canvas.scale(rx / ry, 1f)
            bloomPaint.shader = RadialGradient(
                0f, 0f, ry,
                intArrayOf(
                    Color.argb((50 * boost * bl).toInt().coerceIn(0, 255), 255, 255, 255),
                    Color.argb((130 * boost * bl).toInt().coerceIn(0, 255), 190, 140, 255),
                    Color.argb((65 * boost * bl).toInt().coerceIn(0, 255), 120, 70, 210),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.32f, 0.68f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(0f, 0f, ry, bloomPaint)
            canvas.restore()

            // For a 1000 px tall view with bl 0.85 the radius is 743 px; the first stop at 0.2
            // leaves the inner fifth at full tint.
            val soft = maxOf(width, height) * (0.42f + 0.38f * bl)
            softPaint.shader = RadialGradient(
                cx, cy, soft,
                intArrayOf(
                    Color.argb((55 * boost * bl).toInt().coerceIn(0, 255), 170, 110, 255),
                    Color.argb((20 * boost * bl).toInt().coerceIn(0, 255), 100, 50, 180),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0.2f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(cx, cy, soft, softPaint)
        }

        if (bl > 0.08f) {
            // Ray reach shares the soft glow radius and is trimmed to between 85% and 103% of it
            // by spread.
            val reach = maxOf(width, height) * (0.42f + 0.38f * bl) * (0.85f + 0.15f * spread)
            canvas.save()
            canvas.rotate(spinDeg, cx, cy)
            for (i in rayLens.indices) {
                // The 24 rays sit 15 degrees apart.
                val deg = i * (360f / rayLens.size)
                val len = reach * rayLens[i]
                // Rays longer than 0.85 get a wider wedge and the brighter mid colour.
                val half = if (rayLens[i] > 0.85f) 3.6f else 2.4f
                // Example: boost 0.85, bl 0.85, length 1.0 and pulse 1 give 0.578; drawRayWedge
                // drops anything under 0.03.
                val a = boost * bl * (0.35f + 0.45f * rayLens[i]) * pulse
                drawRayWedge(canvas, cx, cy, deg, len, half, a, rayLens[i] > 0.85f)
            }
            canvas.restore()
        }

        canvas.save()
        canvas.rotate(spinDeg, cx, cy)
        // Half-width is 55% of the view width times spread; half-height grows only 0.6 dp from bl
        // 0 to 1.
        drawThinFlare(canvas, cx, cy, width * 0.55f * spread, dpF(2.4f) + dpF(2f) * bl * 0.3f, boost * pulse)

        if (bl > 0.12f) {
            val vLen = maxOf(height, width) * 0.28f * bl
            drawThinFlareVertical(canvas, cx, cy, dpF(2.2f) + dpF(3.5f) * bl, vLen, boost * bl * 0.5f)
        }
        canvas.restore()

        // Core radius runs from 16.2 dp at bl 0 to 36 dp at bl 1 and is drawn last so it sits
        // above every other layer.
        val coreR = dpF(36f) * (0.45f + 0.55f * bl)
        corePaint.shader = RadialGradient(
            cx, cy, coreR,
            intArrayOf(
                Color.argb((235 * boost * pulse).toInt().coerceIn(0, 255), 255, 255, 255),
                Color.argb((95 * boost).toInt().coerceIn(0, 255), 230, 210, 255),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, coreR, corePaint)
    }

    /** White tip at core -> lavender mid -> transparent outer. */
    private fun drawRayWedge(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        degrees: Float,
        length: Float,
        halfAngleDeg: Float,
        alpha: Float,
        bright: Boolean,
    ) {
        val a = alpha.coerceIn(0f, 1.2f)
        if (a < 0.03f) return
        val rad = Math.toRadians(degrees.toDouble())
        val left = Math.toRadians((degrees - halfAngleDeg).toDouble())
        val right = Math.toRadians((degrees + halfAngleDeg).toDouble())
        // The tip starts 6% out along the ray direction, and the far edge spans plus and minus
        // halfAngleDeg, forming a thin triangle.
        val coreR = length * 0.06f
        rayPath.reset()
        rayPath.moveTo(cx + kotlin.math.cos(rad).toFloat() * coreR, cy + kotlin.math.sin(rad).toFloat() * coreR)
        rayPath.lineTo(cx + kotlin.math.cos(left).toFloat() * length, cy + kotlin.math.sin(left).toFloat() * length)
        rayPath.lineTo(cx + kotlin.math.cos(right).toFloat() * length, cy + kotlin.math.sin(right).toFloat() * length)
        rayPath.close()
        val midR = if (bright) 210 else 175
        val midG = if (bright) 165 else 120
        // The gradient is radial about the flare centre, so colour depends on distance from the
        // centre rather than position along the wedge.
        rayPaint.shader = RadialGradient(
            cx, cy, length,
            intArrayOf(
                Color.argb((190 * a).toInt().coerceIn(0, 255), 255, 255, 255),
                Color.argb((150 * a).toInt().coerceIn(0, 255), midR, midG, 255),
                Color.argb((35 * a).toInt().coerceIn(0, 255), 110, 60, 200),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0.04f, 0.3f, 0.72f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawPath(rayPath, rayPaint)
    }

    /**
     * Paints a diamond twice: a tinted pass stretched vertically for a halo, then a white pass at
     * true size on top.
     */
    private fun drawThinFlare(canvas: Canvas, cx: Float, cy: Float, halfW: Float, halfH: Float, alpha: Float) {
        val e = alpha.coerceIn(0f, 1.2f)
        linePath.reset()
        linePath.moveTo(cx - halfW, cy)
        linePath.lineTo(cx, cy - halfH)
        linePath.lineTo(cx + halfW, cy)
        linePath.lineTo(cx, cy + halfH)
        linePath.close()
        linePaint.shader = LinearGradient(
            cx - halfW, cy, cx + halfW, cy,
            intArrayOf(
                Color.TRANSPARENT,
                Color.argb((120 * e).toInt().coerceIn(0, 255), 180, 120, 255),
                Color.argb((200 * e).toInt().coerceIn(0, 255), 255, 255, 255),
                Color.argb((120 * e).toInt().coerceIn(0, 255), 180, 120, 255),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.22f, 0.5f, 0.78f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.save()
        // Scaling 2.2 about the centre thickens only the halo pass; restore returns the canvas
        // before the white pass.
        canvas.scale(1f, 2.2f, cx, cy)
        canvas.drawPath(linePath, linePaint)
        canvas.restore()
        linePaint.shader = LinearGradient(
            cx - halfW, cy, cx + halfW, cy,
            intArrayOf(
                Color.TRANSPARENT,
                Color.argb((220 * e).toInt().coerceIn(0, 255), 255, 255, 255),
                Color.argb((255 * e).toInt().coerceIn(0, 255), 255, 255, 255),
                Color.argb((220 * e).toInt().coerceIn(0, 255), 255, 255, 255),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.2f, 0.5f, 0.8f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawPath(linePath, linePaint)
    }

    /**
     * Single-pass vertical diamond with its gradient along y, sharing linePath and linePaint with
     * the horizontal flare.
     */
    private fun drawThinFlareVertical(canvas: Canvas, cx: Float, cy: Float, halfW: Float, halfH: Float, alpha: Float) {
        val e = alpha.coerceIn(0f, 1.2f)
        linePath.reset()
        linePath.moveTo(cx, cy - halfH)
        linePath.lineTo(cx + halfW, cy)
        linePath.lineTo(cx, cy + halfH)
        linePath.lineTo(cx - halfW, cy)
        linePath.close()
        linePaint.shader = LinearGradient(
            cx, cy - halfH, cx, cy + halfH,
            intArrayOf(
                Color.TRANSPARENT,
                Color.argb((100 * e).toInt().coerceIn(0, 255), 190, 140, 255),
                Color.argb((160 * e).toInt().coerceIn(0, 255), 255, 255, 255),
                Color.argb((100 * e).toInt().coerceIn(0, 255), 190, 140, 255),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawPath(linePath, linePaint)
    }

    /**
     * Converts dp to pixels with the current display metrics on every call.
     */
    private fun dpF(v: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
}
