package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.ui.TgaBitmap

/**
 * Warp-portal visuals: loads the ring_blue.tga / pok1.tga textures on a background
 * thread and tracks the start time of each warp anchor.
 */
class WarpFxController(private val dataStore: RemoteDataStore) {
    @Volatile var ringBlue: Bitmap? = null
        private set
    @Volatile var pok1: Bitmap? = null
        private set

    /** Start time per anchor id. */
    private val startById = HashMap<Long, Long>()

    /**
     * A single daemon thread runs loads one at a time and doesn't keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "warp-fx").apply { isDaemon = true }
    }
    private val loadStarted = AtomicBoolean(false)
    /** Wall-clock time before which a failed load isn't retried. */
    @Volatile private var nextRetryMs: Long = 0L

    /**
     * Starts a background load (ring_blue then pok1) unless one is already running.
     * While [ringBlue] or [pok1] is still missing afterwards, a new load may start after [RETRY_MS].
     */
    fun ensureLoaded() {
        if (ringBlue != null && pok1 != null) return
        if (System.currentTimeMillis() < nextRetryMs) return
        // Only one load runs at once. Later callers return until the flag is reset.
        if (!loadStarted.compareAndSet(false, true)) return
        io.execute {
            // Decode or I/O failures are swallowed so the retry bookkeeping below still runs.
            runCatching {
                if (ringBlue == null) {
                    dataStore.ensureFile(RING_BLUE)?.let { TgaBitmap.decode(it, true) }?.let { ringBlue = it }
                }
                if (pok1 == null) {
                    dataStore.ensureFile(POK1)?.let { TgaBitmap.decode(it, true) }?.let { pok1 = it }
                }
            }
            if (ringBlue == null || pok1 == null) {
                // The deadline is written before the flag is cleared, so a caller that sees the
                // flag free also sees the new deadline.
                nextRetryMs = System.currentTimeMillis() + RETRY_MS
                loadStarted.set(false)
            }
        }
    }

    data class Anchor(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val startMs: Long,
    )

    fun syncStarts(anchors: List<Anchor>, nowMs: Long) {
        val live = HashSet<Long>(anchors.size)
        for (a in anchors) {
            live.add(a.id)
            // The first start seen for an id is kept. Clamping to nowMs keeps elapsed time
            // non-negative.
            startById.putIfAbsent(a.id, a.startMs.coerceAtMost(nowMs))
        }
        val it = startById.keys.iterator()
        /**
         * Anchors missing from this list are dropped, so a returning id starts a fresh animation.
         */
        while (it.hasNext()) if (it.next() !in live) it.remove()
    }

    fun startMs(id: Long, fallback: Long): Long = startById[id] ?: fallback

    fun clear() {
        startById.clear()
    }

    fun release() {
        // This interrupts any load in progress. The executor can't be reused afterwards.
        io.shutdownNow()
        clear()
    }

    companion object {
        const val RING_BLUE = "texture/effect/ring_blue.tga"
        const val POK1 = "texture/effect/pok1.tga"
        private const val RETRY_MS = 1500L
    }
}
