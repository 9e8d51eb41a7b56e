package net.telvetra.client.data

/**
 * One guidance row of a Navi route.
 */
data class NaviGuidanceStep(
    val map: String,
    val fromX: Int,
    val fromY: Int,
    val toX: Int,
    val toY: Int,
    val kind: Kind = Kind.WALK,
    val warpId: Long? = null,
    val warpType: Int? = null,
    val linkName: String? = null,
    /** Exit label shown on service (E) rows. */
    val destMap: String? = null,
) {
    enum class Kind { WALK, SERVICE_EXIT }

    /**
     * A WALK step also counts when its warpType is in TALK_TO, though formatStepLine still prints
     * it as a walk row.
     */
    val isService: Boolean
        get() = kind == Kind.SERVICE_EXIT ||
            (warpType != null && warpType in NaviWarpTypes.TALK_TO)
}
