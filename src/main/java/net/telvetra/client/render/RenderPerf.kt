package net.telvetra.client.render

/**
 * Live render-perf knobs.
 */
object RenderPerf {
    @Volatile
    var msaaSamples: Int = 0

    @Volatile
    var fpsOverlayEnabled: Boolean = false

    /** Effects quality level. */
    enum class EffectMode { FULL, MIN, OFF }

    @Volatile
    var effectMode: EffectMode = EffectMode.FULL

    /** Warp sprite copies per warp spawn for the current [effectMode]. */
    fun warpDuplicate(): Int = when (effectMode) {
        // OFF still spawns one warp sprite, while warp particles and aura passes drop to 0.
        EffectMode.FULL -> 4
        EffectMode.MIN -> 2
        EffectMode.OFF -> 1
    }

    /** Warp particle copies per warp spawn for the current [effectMode]. */
    fun warpParticleDuplicate(): Int = when (effectMode) {
        EffectMode.FULL -> 5
        EffectMode.MIN -> 2
        EffectMode.OFF -> 0
    }

    /** Aura pass count for the current [effectMode]. */
    fun auraPassCount(): Int = when (effectMode) {
        EffectMode.FULL -> 2
        EffectMode.MIN -> 1
        EffectMode.OFF -> 0
    }

    /** Soft-Z mode. */
    enum class SoftZMode { FULL, FOOT_ONLY, OFF }

    // Cull radii in cells.
    const val CULL_FAR_CELLS = 52
    const val CULL_MID_CELLS = 40
    const val CULL_NEAR_CELLS = 28
}
