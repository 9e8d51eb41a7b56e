package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import net.telvetra.client.sprite.EmotionSpriteCache
import net.telvetra.client.sprite.Emotions

/**
 * Tracks active [net.telvetra.client.sprite.Emotions] bubbles and turns them into billboards
 * over each owner's head.
 *
 * Each entity has at most one live emotion bubble. Calling [enqueue] for the same aid replaces
 * the in-flight one.
 */
class EmotionFxController(private val sprites: EmotionSpriteCache) {

    data class Billboard(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val bitmap: Bitmap,
        val bodyFootPadPx: Float,
        val risePx: Float,
    )

    private data class Entry(
        val type: Int,
        val actionIndex: Int,
        val startMs: Long,
        val durationMs: Long,
    )

    /**
     * A concurrent map, so enqueue can run on another thread while update walks the entries.
     */
    private val byAid = ConcurrentHashMap<Long, Entry>()

    /** Begin a fresh emotion bubble for [aid]. Replaces any in-flight one. No-op for unknown types. */
    fun enqueue(aid: Long, type: Int, nowMs: Long = System.currentTimeMillis()) {
        if (aid == 0L) return
        val idx = Emotions.actionIndex(type) ?: return
        byAid[aid] = Entry(type, idx, nowMs, sprites.durationMs(idx))
    }

    fun clear() = byAid.clear()

    /**
     * Walk all active emotions, evict the finished ones, and return the billboards to draw
     * (call once per frame).
     * [worldPos] resolves the owner's current world position [x, y, z] (null → skip).
     * [headRisePx] resolves the owner's head rise (null/<=1 → the fallback rise).
     */
    fun update(
        nowMs: Long,
        worldPos: (Long) -> FloatArray?,
        headRisePx: (Long) -> Float?,
    ): List<Billboard> {
        if (byAid.isEmpty()) return emptyList()
        val out = ArrayList<Billboard>(byAid.size)
        val expired = ArrayList<Pair<Long, Entry>>(2)
        for ((aid, e) in byAid) {
            val elapsed = nowMs - e.startMs
            if (elapsed >= e.durationMs) { expired += aid to e; continue }
            // A missing or empty strip skips this frame but keeps the entry until its duration
            // ends.
            val strip = sprites.strip(e.actionIndex) ?: continue
            if (strip.frames.isEmpty()) continue
            // The delay is floored at 40 ms so the division is never by zero. Elapsed 250 with
            // delay 50 gives frame 5; past the end, the last frame holds.
            val delay = sprites.delayMs(e.actionIndex).coerceAtLeast(40f)
            val frame = (elapsed / delay.toLong()).toInt().coerceIn(0, strip.frames.lastIndex)
            val bmp = strip.frames[frame]
            if (bmp.isRecycled) { expired += aid to e; continue }
            // A missing position skips drawing only; the entry stays.
            val pos = worldPos(aid) ?: continue
            // Sit the emotion above the owner's head rise, or at a fixed rise when none is known.
            val risePx = headRisePx(aid)?.takeIf { it > 1f }
                ?: 110f
            // Each owner gets one companion id, matching its single entry.
            out += Billboard(
                id = CompanionLayout.companionId(aid, CompanionLayout.KIND_EMOTION),
                x = pos[0], y = pos[1], z = pos[2],
                bitmap = bmp,
                bodyFootPadPx = strip.bodyFootPadPx,
                risePx = risePx,
            )
        }
        // Entries are removed after the walk, not during it.
        for ((a, old) in expired) byAid.remove(a, old)
        return out
    }
}
