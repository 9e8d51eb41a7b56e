package net.telvetra.client.model

/**
 * Character id and the zone server endpoint (map, ip, port) to connect to.
 */
data class ZoneServerInfo(
    val charId: Long,
    val mapName: String,
    val ip: String,
    val port: Int,
)
