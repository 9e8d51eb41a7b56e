/*
 * Chooses the one animated lock-on ring billboard drawn over the focused actor, or none. The
 * caller supplies lookups for position, head rise and actor data. The animation restarts whenever
 * focus moves to a new actor.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.model.MapActor
import net.telvetra.client.sprite.CursorSpriteCache

/**
 * Lock-on ring above the focused mob/PC head. Billboard ids come from
 * [CompanionLayout.companionId].
 */
class LockOnFxController(private val sprites: CursorSpriteCache) {
    companion object {
        /** Extra height added above the head rise for the ring. */
        private const val LOCKON_EXTRA_RISE_PX = 14f
    }

    data class Billboard(
        val id: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val bitmap: Bitmap,
        val bodyFootPadPx: Float,
        val risePx: Float
    )

    /**
     * Read once per update, so all checks in that call see the same value. Zero means no focus.
     */
    @Volatile var focusAid: Long = 0L
    @Volatile var localAid: Long = 0L

    private var shownAid = 0L
    private var animStartMs = 0L

    fun clear() {
        focusAid = 0L
        shownAid = 0L
    }

    fun update(
        nowMs: Long,
        worldPos: (Long) -> FloatArray?,
        headRisePx: (Long) -> Float?,
        actor: (Long) -> MapActor?
    ): List<Billboard> {
        val fid = focusAid
        if (fid == 0L || fid == localAid) {
            shownAid = 0L
            return emptyList()
        }
        val a = actor(fid)
        val mob = a != null &&
            ActorObjectType.isAttackableMob(a.objectType, a.jobId)
        val pc = a != null && ActorObjectType.isPcLike(a.objectType)
        val alive = a != null && !a.dying
        if (!alive || (!mob && !pc)) {
            shownAid = 0L
            return emptyList()
        }
        // These returns leave shownAid unchanged, so a target that becomes drawable again keeps
        // its original animation start.
        val strip = sprites.lockOnStrip() ?: return emptyList()
        if (strip.frames.isEmpty()) return emptyList()
        // A new target restarts the strip at frame 0.
        if (fid != shownAid) {
            shownAid = fid
            animStartMs = nowMs
        }
        // Frame delay is clamped to at least 40ms.
        val delay = sprites.lockOnDelayMs().coerceAtLeast(40f)
        val elapsed = nowMs - animStartMs
        // The delay is truncated to whole milliseconds. With a 100 ms delay and 4 frames, 350 ms
        // elapsed gives index 3 and 450 ms wraps to index 0.
        val idx = ((elapsed / delay.toLong()).toInt()).coerceAtLeast(0) % strip.frames.size
        val bmp = strip.frames[idx]
        if (bmp.isRecycled) return emptyList()
        val pos = worldPos(fid) ?: return emptyList()
        // Falls back to a default head rise when none is known.
        val rise = headRisePx(fid)?.takeIf { it > 1f } ?: 110f
        return listOf(
            Billboard(
                id = CompanionLayout.companionId(fid, 10),
                x = pos[0], y = pos[1], z = pos[2],
                bitmap = bmp,
                bodyFootPadPx = strip.bodyFootPadPx,
                risePx = rise + LOCKON_EXTRA_RISE_PX
            )
        )
    }
}
