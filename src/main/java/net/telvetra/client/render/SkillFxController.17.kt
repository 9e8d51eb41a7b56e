package net.telvetra.client.render

import android.graphics.Bitmap
import net.telvetra.client.net.SkillFxEvent

class SkillFxController {
  /** Axis-aligned tile footprint centred on ([x], [z]) at height [y], with half-extent [half]. */
  data class LandProtectorTile(
    val x: Float,
    val y: Float,
    val z: Float,
    val half: Float,
  )

  /** Snapshot of a body bitmap drawn at a world position with a given alpha and draw order. */
  data class BodyGhost(
    val id: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val bitmap: Bitmap,
    val bodyFootPadPx: Float,
    val alpha: Float,
    val drawOrder: Int = -5,
  )

  /**
   * lastSpawnMs is volatile so writes are visible across threads, and as a data-class property it
   * feeds equals and hashCode, so updating it changes the instance's place in hash-based
   * collections.
   */
  private data class DemonstrationUnit(
    val x: Float,
    val y: Float,
    val z: Float,
    @Volatile var lastSpawnMs: Long,
  )

  private data class EnergyCoatSnap(
    val x: Float,
    val y: Float,
    val z: Float,
    val bitmap: Bitmap,
    val footPadPx: Float,
    val startMs: Long,
  )

  private data class CastBar(val startMs: Long, val durationMs: Long)

  companion object {
    /**
     * Empty, so every lookup returns null and no key has a size entry.
     */
    val MAGIC_TARGET_CAST_SIZE: Map<Int, IntArray> = mapOf()
  }

  private data class LandProtectorPulse(val id: Long, val x: Float, val y: Float, val z: Float, val startMs: Long, val ix: Int)

  private data class DeferredSkillFx(val atMs: Long, val kind: Kind, val event: SkillFxEvent) {
    enum class Kind { HIT, SPAM_SKILL }
  }
}
