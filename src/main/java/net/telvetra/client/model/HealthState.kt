/*
 * Health state bit flags, with an RGB tint for poisoned units and helpers that test the POISON and
 * BLIND bits.
 */
package net.telvetra.client.model

object HealthState {
    const val POISON = 1
    const val CURSE = 2
    const val SILENCE = 4
    const val BLIND = 16

    /** 毒状態のユニットに適用する色味 (RGB)。 */
    val POISON_TINT = floatArrayOf(0.9f, 0.4f, 0.8f)

    fun hasPoison(state: Int) = state and POISON != 0
    fun hasBlind(state: Int) = state and BLIND != 0
}
