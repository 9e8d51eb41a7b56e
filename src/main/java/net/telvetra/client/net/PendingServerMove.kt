package net.telvetra.client.net

/** A map move to another server that is held until it can be performed. */
data class PendingServerMove(
    val mapName: String,
    val x: Int,
    val y: Int,
    val ip: String,
    val port: Int,
)
