package net.telvetra.client.net

/** A slide of the local character to a cell (knock-back, high jump) that the map view has yet to play. */
data class PendingFastMove(
    val toX: Int,
    val toY: Int,
    val speedMs: Int,
)
