/*
 * Keeps aura effect state for each candidate actor whose clevel is at least 99 and who is not
 * invisible, and returns the list of those actors on each sync. One background daemon thread loads
 * the three textures, and a failed load is retried no sooner than RETRY_MS later. Elapsed wall
 * time becomes whole effect frames of FRAME_MS, about 60 per second, with any remainder carried to
 * the next call. Existing emitters advance by those frames, while new ones are created and
 * returned without advancing. Entries not seen in a sync are dropped.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.ui.TgaBitmap
import net.telvetra.client.ui.UiBmp

/**
 * Level 99 ambient aura (see [Level99AuraFx]): load ring + sparkle textures
 * once and manage per-character emitter state. Safe to call [sync] every frame.
 */
class Level99AuraController(private val dataStore: RemoteDataStore) {
    /**
     * Emitter state for one actor; the position is overwritten on every sync that keeps it.
     */
    class Active(
        val aid: Long,
        var x: Float,
        var y: Float,
        var z: Float,
        val swirl: Array<Level99AuraFx.SwirlBand>,
        val ground: Array<Level99AuraFx.GroundLayer>,
        val bubbles: Array<Level99AuraFx.BubbleColumn>
    )

    data class Candidate(
        val aid: Long,
        val clevel: Int,
        val invisible: Boolean,
        val x: Float,
        val y: Float,
        val z: Float
    )

    @Volatile var ringBlue: Bitmap? = null
        private set

    @Volatile var pikapika2: Bitmap? = null
        private set

    @Volatile var whitelight: Bitmap? = null
        private set
    /**
     * Texture decoding runs on this one thread, so only one load runs at a time.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lvl99-aura").apply { isDaemon = true }
    }
    private val loadStarted = AtomicBoolean(false)
    /**
     * Wall-clock time before which ensureLoaded starts no new load; it is written on the loader
     * thread and read by callers.
     */
    @Volatile private var nextRetryMs = 0L
    private val loaded = HashMap<Long, Active>(8)
    /**
     * The list returned by sync is this same instance, so it is cleared and refilled on the next
     * sync or clear.
     */
    private val activeOut = ArrayList<Active>(8)
    private val removeBuf = ArrayList<Long>(4)
    private var lastTickMs = 0L
    private var frameCarry = 0f

    fun ensureLoaded() {
        if (ringBlue != null && pikapika2 != null && whitelight != null) return
        if (System.currentTimeMillis() < nextRetryMs) return
        // Only the caller that flips the flag queues a load. The flag stays set after a full
        // success, and the null checks above then return first.
        if (!loadStarted.compareAndSet(false, true)) return
        io.execute {
            // Any exception is swallowed here; the null checks below then turn a partial or failed
            // load into a timed retry.
            runCatching {
                if (ringBlue == null) {
                    dataStore.ensureFile(RING_BLUE)?.let { ringBlue = TgaBitmap.decode(it, true) }
                }
                if (pikapika2 == null) {
                    dataStore.ensureFile(PIKAPIKA2)?.let { pikapika2 = UiBmp.decode(it) }
                }
                if (whitelight == null) {
                    dataStore.ensureFile(WHITELIGHT)?.let { whitelight = TgaBitmap.decode(it, true) }
                }
            }
            if (ringBlue == null || pikapika2 == null || whitelight == null) {
                nextRetryMs = System.currentTimeMillis() + RETRY_MS
                loadStarted.set(false)
            }
        }
    }

    /**
     * Update emitters for visible actors that still qualify for aura.
     * Removes entries for characters that left the list or dropped below 99.
     */
    fun sync(candidates: Collection<Candidate>, nowMs: Long = System.currentTimeMillis()): List<Active> {
        ensureLoaded()
        // The first sync after construction or clear gets dt 0. Gaps are clamped to 0..100 ms, so
        // a backwards clock does not rewind effects.
        val dt = if (lastTickMs == 0L) 0f else (nowMs - lastTickMs).coerceIn(0, 100).toFloat()
        lastTickMs = nowMs
        val frameDt = dt / FRAME_MS
        frameCarry += frameDt
        // Small catch-up only: long pauses must not turn into a burst of physics ticks.
        val steps = frameCarry.toInt().coerceIn(0, MAX_FRAMES_PER_SYNC)
        // For example, a 50 ms gap gives 3.0 frames and 3 steps, leaving 0. A 100 ms stall gives 6
        // frames, which is capped to 3 steps, and the carry of 3 is cut to 1.
        frameCarry = (frameCarry - steps).coerceAtMost(1f)

        activeOut.clear()
        for (c in candidates) {
            if (c.clevel < 99 || c.invisible) {
                loaded.remove(c.aid)
                continue
            }
            var a = loaded[c.aid]
            // A new emitter starts at its initial state and is not advanced until the next sync.
            if (a == null) {
                a = Active(
                    c.aid, c.x, c.y, c.z,
                    Level99AuraFx.createSwirlBands(),
                    Level99AuraFx.createGroundLayers(),
                    Level99AuraFx.createBubbleColumns()
                )
                loaded[c.aid] = a
            } else {
                a.x = c.x; a.y = c.y; a.z = c.z
                if (steps > 0) {
                    val dtFrames = steps.toFloat()
                    for (band in a.swirl) Level99AuraFx.advanceSwirlBand(band, dtFrames)
                    for (i in a.ground.indices) Level99AuraFx.advanceGroundLayer(a.ground[i], dtFrames, i)
                    for (col in a.bubbles) Level99AuraFx.advanceBubbleColumn(col, dtFrames)
                }
            }
            activeOut.add(a)
        }
        // Sizes differ only when some loaded aid was not kept in this call, and then each such aid
        // is removed.
        if (loaded.size != activeOut.size) {
            removeBuf.clear()
            for (aid in loaded.keys) {
                var keep = false
                for (a in activeOut) if (a.aid == aid) { keep = true; break }
                if (!keep) removeBuf.add(aid)
            }
            for (aid in removeBuf) loaded.remove(aid)
        }
        return activeOut
    }

    /**
     * Resets emitters and timing but keeps loaded textures and any retry schedule.
     */
    fun clear() {
        loaded.clear()
        activeOut.clear()
        lastTickMs = 0L
        frameCarry = 0f
    }

    companion object {
        private const val RING_BLUE = "texture/effect/ring_blue.tga"
        private const val PIKAPIKA2 = "texture/effect/pikapika2.bmp"
        private const val WHITELIGHT = "texture/effect/whitelight.tga"
        private const val RETRY_MS = 1500L
        private const val FRAME_MS = 16.666666f
        /* Caps catch-up ticks per sync after a stall. */
        private const val MAX_FRAMES_PER_SYNC = 3
    }
}
