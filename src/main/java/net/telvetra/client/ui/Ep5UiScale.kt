package net.telvetra.client.ui

import android.content.Context
import kotlin.math.roundToInt

/**
 * Converts classic (Episode-5 client) pixels to device pixels. One classic px is
 * [factor] device px; HUD windows use the fixed classic scale of 1.35 at a 1.5 reference
 * density, full-screen overlays fit a classic screen into the display.
 */
class Ep5UiScale private constructor(
    /** Device px per classic px. */
    val factor: Float,
) {

    /** [classic] px scaled and truncated to whole device px. */
    fun px(classic: Int): Int = (classic * factor).toInt()

    /** [classic] px scaled, unrounded. */
    fun pxF(classic: Float): Float = classic * factor

    /** Text size in device px for a classic point size [classic], for `setTextSize(PX, …)`. */
    fun sp(classic: Int): Float = (classic * factor).roundToInt().toFloat()

    companion object {
        private const val HUD_SCALE = 1.35f
        private const val DENSITY_REF = 1.5f
        private const val SCREEN_W = 1024f
        private const val SCREEN_H = 768f

        /** Scale of HUD windows: classic × 1.35 × density / 1.5. */
        fun forHud(context: Context): Ep5UiScale =
            Ep5UiScale(HUD_SCALE * context.resources.displayMetrics.density / DENSITY_REF)

        /**
         * Scale that fits a classic 1024×768 screen into the display, never below the plain
         * density scale.
         */
        fun forFullscreen(context: Context): Ep5UiScale {
            val dm = context.resources.displayMetrics
            val fit = minOf(dm.widthPixels / SCREEN_W, dm.heightPixels / SCREEN_H)
            return Ep5UiScale(fit.coerceAtLeast(dm.density / DENSITY_REF))
        }
    }
}
