/*
 * Sorts warp type codes into sets and combines them per flag.
 */
package net.telvetra.client.data

object NaviWarpTypes {
    val WALK = setOf(200, 201)
    val SERVICE = setOf(202, 203, 204)
    val PLANE = setOf(205)
    val TALK_TO = SERVICE + PLANE

    /**
     * Walk codes are always included; (true, false) yields 200 to 204.
     */
    fun allowed(includeServices: Boolean, includePlane: Boolean): Set<Int> {
        var set = WALK
        if (includeServices) {
            set = set + SERVICE
        }
        return if (includePlane) set + PLANE else set
    }
}
