/*
 * Groups a connection list, a message and optional extras into one immutable value with generated
 * equals and copy.
 */
package net.telvetra.client.ui

import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.data.master.MasterServerConfig

/**
 * Only connections and emptyMessage must be passed; the other fields default to null or false.
 */
data class ServiceSelectLoadResult(
    val connections: List<ClientInfoParser.Connection>,
    val emptyMessage: String,
    val masterConfig: MasterServerConfig? = null,
    val unavailableReason: String? = null,
    val fromCache: Boolean = false,
)
