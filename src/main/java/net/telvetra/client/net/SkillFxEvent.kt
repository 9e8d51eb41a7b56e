package net.telvetra.client.net

/**
 * One skill-related network event with the details the animation layer
 * needs to pick hit FX, attack motion and projectile.
 */
data class SkillFxEvent(
    val kind: Kind,
    val skillId: Int,
    val srcId: Long,
    val targetId: Long,
    /** Damage dealt; zero when not carried. */
    val damage: Int = 0,
    val x: Int = 0,
    val y: Int = 0,
    val delayTime: Int = 0,
    val property: Int = 0,
    /** Hit count; defaults to a single hit. */
    val count: Int = 1,
    val attackMT: Int = 0,
) {
    /**
     * Each kind fills only the fields its event carries. The rest keep their defaults: 0, or 1 for
     * count.
     */
    enum class Kind { ACK, BEFORE_HIT, HIT, SUCCESS, GROUND }
}
