package net.telvetra.client.audio

import kotlin.math.sqrt

import net.telvetra.client.world.MapWorld

/**
 * Plays map ambient sounds ([MapWorld.MapSound]) while the player moves near
 * each emitter.
 */
class MapAmbientController(private val player: WavSoundPlayer) {

    private var attachedMap: String? = null
    private var emitters: List<MapWorld.MapSound> = emptyList()
    private var nextPlayMs = LongArray(0)

    fun attach(world: MapWorld) {
        // Matching on name and list identity keeps cooldowns on re-attach. A new list resets every
        // deadline.
        if (attachedMap == world.mapName && emitters === world.sounds) return
        attachedMap = world.mapName
        emitters = world.sounds
        nextPlayMs = LongArray(emitters.size)
    }

    fun detach() {
        attachedMap = null
        emitters = emptyList()
        nextPlayMs = LongArray(0)
    }

    /**
     * @param px, py, pz player position.
     * @param nowMs current time in milliseconds.
     */
    fun update(px: Float, py: Float, pz: Float, nowMs: Long) {
        if (emitters.isEmpty()) return
        // At most one cycle per file; among in-range emitters pick the nearest.
        val pickIndex = HashMap<String, Int>(8)
        val pickDist = HashMap<String, Float>(8)
        for (i in emitters.indices) {
            // Emitters still inside a cycle are skipped before the distance is computed.
            if (nowMs < nextPlayMs[i]) continue
            val e = emitters[i]
            val dx = e.x - px
            val dy = e.y - py
            val dz = e.z - pz
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            // The audible radius is range plus height. For example, range 50 and height 10 trigger
            // within 60 units.
            val radius = e.range + e.height
            if (dist > radius) continue
            val key = e.file.lowercase()
            val bestDist = pickDist[key]
            if (bestDist == null || dist < bestDist) {
                pickIndex[key] = i
                pickDist[key] = dist
            }
        }
        if (pickIndex.isEmpty()) return

        for ((file, idx) in pickIndex) {
            val e = emitters[idx]
            player.play(e.file, e.volume)
            // Global cycle per file — do not start another emitter's cycle every frame.
            val cycleMs = (e.cycleSec * 1000f).toLong().coerceAtLeast(MIN_CYCLE_MS)
            val cycleEnd = nowMs + cycleMs
            for (i in emitters.indices) {
                if (emitters[i].file.equals(file, ignoreCase = true)) {
                    // Every emitter with the same file, case-insensitive, gets this deadline, so a
                    // second nearby emitter cannot replay it mid-cycle.
                    nextPlayMs[i] = cycleEnd
                }
            }
        }
    }

    companion object {
        private const val MIN_CYCLE_MS = 500L
    }
}
