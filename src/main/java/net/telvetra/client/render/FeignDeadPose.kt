package net.telvetra.client.render

/**
 * Pure logic for the "feign dead" pose.
 *
 * Tracks whether the player is pretending to be dead and the action code
 * that goes with it: entering feign shows the dead action (8), leaving it
 * goes back to idle (0).
 */
object FeignDeadPose {

    data class State(
        val feigningDead: Boolean = false,
        /** Numeric action code we last sent / received. 8 == DEAD. */
        val action: Int = 0,
    )

    /** Apply the "player chose to feign dead" event. */
    fun playDead(s: State): State = s.copy(feigningDead = true, action = ACTION_DEAD)

    /**
     * Apply the "player came back up" event. The action byte is reset to
     * idle only when it was actually showing as dead — an unrelated action
     * is kept.
     */
    fun clearPlayDead(s: State): State =
        if (!s.feigningDead) s
        else s.copy(feigningDead = false, action = if (s.action == ACTION_DEAD) 0 else s.action)

    /**
     * Reset a real (non-feigned) death back to idle. A feigned death and any
     * non-dead action are left unchanged.
     */
    fun reviveIfDead(s: State): State {
        if (s.feigningDead) return s
        // Only the dead action is reset. Any other action code passes through.
        return if (s.action == ACTION_DEAD) s.copy(action = 0) else s
    }

    /**
     * Clears the feign flag, so a later clearPlayDead leaves the dead action alone until
     * reviveIfDead.
     */
    fun die(s: State): State = s.copy(feigningDead = false, action = ACTION_DEAD)

    /** Action code for the dead pose. */
    private const val ACTION_DEAD = 8
}
