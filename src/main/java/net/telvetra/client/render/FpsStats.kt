package net.telvetra.client.render

import android.os.SystemClock

/**
 * Frame-time scoreboard. Aggregates sim and draw costs separately and
 * averages them over roughly one-second windows.
 */
class FpsStats {

    private var framesInWindow = 0
    private var windowStartMs = 0L

    @Volatile var fps: Float = 0f
        private set

    /** Sim duration in ms: the last frame, or the window average once a window closes. */
    @Volatile var simMs: Float = 0f
        private set

    /** Draw duration in ms: the last draw, or the window average once a window closes. */
    @Volatile var drawMs: Float = 0f
        private set

    /** Set by the renderer to expose internal counters. */
    @Volatile var groundBatches: Int = 0
    @Volatile var modelBatches: Int = 0
    @Volatile var modelCulled: Int = 0
    @Volatile var billboardCount: Int = 0

    private var simStartNs = 0L
    private var drawStartNs = 0L

    fun beginSim() { simStartNs = SystemClock.elapsedRealtimeNanos() }

    fun endSim(billboards: Int) {
        billboardCount = billboards
        // This holds the last frame's time until a window closes. Then it is replaced by the
        // window average.
        simMs = (SystemClock.elapsedRealtimeNanos() - simStartNs) / 1_000_000f
        simAccumMs += simMs
        val now = SystemClock.uptimeMillis()
        framesInWindow++
        if (windowStartMs == 0L) windowStartMs = now
        val elapsed = now - windowStartMs
        if (elapsed >= 1000) {
            // For example, 62 frames over 1033 ms gives about 60.0 fps.
            fps = (framesInWindow * 1000f) / kotlin.math.max(1f, elapsed.toFloat())
            simMs = simAccumMs / framesInWindow
            // The summed draw times are divided by the sim frame count, not by how many draws ran.
            drawMs = drawAccumMs / kotlin.math.max(1, framesInWindow)
            framesInWindow = 0
            simAccumMs = 0f
            drawAccumMs = 0f
            windowStartMs = now
        }
    }

    /** Stamp the start of a draw. */
    fun beginDraw() { drawStartNs = SystemClock.elapsedRealtimeNanos() }

    fun endDraw() {
        drawMs = (SystemClock.elapsedRealtimeNanos() - drawStartNs) / 1_000_000f
        // Accumulated until the next window close in endSim, which resets it to zero.
        drawAccumMs += drawMs
    }

    private var simAccumMs = 0f
    private var drawAccumMs = 0f

    /** Pre-formatted one-line summary of the current stats. */
    fun summaryLine(): String {
        val fpsStr = "%.0f".format(fps)
        val simStr = "%.1f".format(simMs)
        val drawStr = "%.1f".format(drawMs)
        return "FPS $fpsStr  sim ${simStr}ms  draw ${drawStr}ms  bb=$billboardCount  gnd=$groundBatches mdl=$modelBatches(-$modelCulled)"
    }
}
