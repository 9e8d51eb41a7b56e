package net.telvetra.client.model

/**
 * Multiplicative RGBA tint a character gets from its body state, poison and
 * a few status effects. Black zeroes channels; 0.5 halves them.
 */
object StatusTint {
    val FREEZE = floatArrayOf(0.00f, 0.40f, 0.80f)
    val STONE = floatArrayOf(0.10f, 0.10f, 0.10f)
    val STONEWAIT = floatArrayOf(0.30f, 0.30f, 0.30f)
    val ENERGY_COAT = floatArrayOf(0.62f, 0.78f, 1.0f)

    /**
     * Returns `[r, g, b, a]`. Base tint comes from [bodyState]
     * (1 = stone, 2 = freeze, 6 = stone wait), then poison and the optional
     * status flags are multiplied on top.
     */
    fun rgb(
        bodyState: Int,
        healthState: Int,
        energyCoat: Boolean = false,
        quicken: Boolean = false,
        fury: Boolean = false,
        bladeStop: Boolean = false,
        marionette: Boolean = false,
    ): FloatArray {
        val base = when (bodyState) {
            BodyState.STONE -> STONE
            BodyState.FREEZE -> FREEZE
            BodyState.STONEWAIT -> STONEWAIT
            else -> floatArrayOf(1.0f, 1.0f, 1.0f)
        }
        // Copying into locals leaves the shared tint arrays unchanged.
        var r = base[0]
        var g = base[1]
        var b = base[2]
        var alpha = 1.0f
        if (HealthState.hasPoison(healthState)) {
            r *= HealthState.POISON_TINT[0]
            g *= HealthState.POISON_TINT[1]
            b *= HealthState.POISON_TINT[2]
        }
        // Energy coat is suppressed while frozen so the freeze tint stays readable.
        if (energyCoat && bodyState != BodyState.FREEZE) {
            r *= ENERGY_COAT[0]
            g *= ENERGY_COAT[1]
            b *= ENERGY_COAT[2]
        }
        if (quicken) {
            // Quicken forces blue to zero whatever came before, and no later multiplier can bring
            // it back.
            b = 0.0f
        }
        // Fury leans red by pulling green and blue down.
        if (fury) {
            g *= 0.75f
            b *= 0.75f
        }
        if (bladeStop) {
            // Blade stop quarters every channel; with fury on a plain body the result is (0.25,
            // 0.1875, 0.1875).
            r *= 0.25f
            g *= 0.25f
            b *= 0.25f
        }
        if (marionette) {
            g *= 0.34f
            b *= 0.71f
            // Marionette is the only flag that lowers alpha; every other path returns 1.0.
            alpha = 0.5f
        }
        return floatArrayOf(r, g, b, alpha)
    }
}
