package net.telvetra.client.render

/**
 * SP gate for the default attack skill.
 */
object DefaultAttackGate {
    /**
     * [spCost] is the skill's SP cost; [currentSp] is the current SP, or `<0` when it is unknown.
     * Returns true when the skill may be used.
     */
    fun shouldUseSkill(spCost: Int, currentSp: Long): Boolean {
        if (spCost <= 0) return true            // zero-cost → always eligible
        if (currentSp < 0L) return true         // SP not yet known → allow
        // SP equal to the cost is enough: cost 10 with 10 SP returns true.
        return currentSp >= spCost.toLong()
    }
}
