package net.telvetra.client.model

/**
 * Session metadata: account identity, login ids and the available char servers.
 */
data class SessionInfo(
    val accountId: Long,
    val loginId1: Int,
    val loginId2: Long,
    val sex: Int,
    val charServers: List<CharServerInfo>,
)
