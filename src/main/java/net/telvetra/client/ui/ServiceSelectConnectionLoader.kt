/*
 * Fetches the master configuration and turns its proxy entries into connections for the Select
 * Service list, together with the message to show when the list is empty. A fresh or cached config
 * first has its data and patch base URLs pushed to the data store and patcher on the main thread.
 * Its connections are then mapped and logged. An unavailable service gets its reason mapped to a
 * message and no connections. A failed fetch falls back to the last active config if one exists;
 * otherwise a message is chosen from the global block reason.
 */
package net.telvetra.client.ui

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.data.master.MasterServerConfig
import net.telvetra.client.data.thor.ThorPatcher

/**
 * Loads proxy rows from the master API for the `Select Service` modal. In its
 * [ServiceSelectLoadResult], connections are empty whenever unavailableReason is set, and
 * masterConfig is null unless a config was fetched or taken from MasterApiClient.active.
 */
internal object ServiceSelectConnectionLoader {
    private const val TAG = "ServiceSelect"

    suspend fun load(
        masterApi: MasterApiClient,
        dataStore: RemoteDataStore,
        patcher: ThorPatcher?,
    ): ServiceSelectLoadResult {
        when (val result = masterApi.fetchAndActivate()) {
            is MasterApiClient.Result.Ok -> {
                val cfg = result.config
                // Endpoints are applied before the result is built, so by the time load returns
                // the data store and patcher already point at this config's URLs.
                applyTenantEndpoints(cfg, dataStore, patcher)
                val connections =
                    cfg.connections.map { it.toClientInfoConnection(cfg.endpoints.registrationWeb) }
                logConnections(connections, result.fromCache)
                return ServiceSelectLoadResult(
                    connections = connections,
                    emptyMessage =
                        if (connections.isEmpty()) {
                            "No proxies in master config"
                        } else {
                            "No servers available"
                        },
                    masterConfig = cfg,
                    fromCache = result.fromCache,
                )
            }
            is MasterApiClient.Result.Unavailable -> {
                // Known reasons get fixed wording, and any other reason is shown as given. A
                // reason "paused" reads "Service unavailable (paused)".
                val emptyMessage =
                    when (result.reason) {
                        "suspended" -> "Service suspended"
                        "expired" -> "Subscription expired"
                        "not_found" -> "Server not registered"
                        else -> "Service unavailable (${result.reason})"
                    }
                // masterConfig and fromCache are left at their defaults here.
                return ServiceSelectLoadResult(
                    connections = emptyList(),
                    emptyMessage = emptyMessage,
                    unavailableReason = result.reason,
                )
            }
            is MasterApiClient.Result.Failed -> {
                // A failed fetch falls back to the last active config, reported with fromCache
                // true whatever its origin.
                val cached = MasterApiClient.active
                if (cached != null) {
                    applyTenantEndpoints(cached, dataStore, patcher)
                    val connections =
                        cached.connections.map { it.toClientInfoConnection(cached.endpoints.registrationWeb) }
                    logConnections(connections, usedCache = true)
                    return ServiceSelectLoadResult(
                        connections = connections,
                        emptyMessage =
                            if (connections.isEmpty()) {
                                "No proxies in master config"
                            } else {
                                "No servers available"
                            },
                        masterConfig = cached,
                        fromCache = true,
                    )
                }
                // With no config at all, MasterApiClient.blockReason only picks the message. The
                // result's own unavailableReason stays null.
                return ServiceSelectLoadResult(
                    connections = emptyList(),
                    emptyMessage =
                        when (val blockReason = MasterApiClient.blockReason) {
                            "expired" -> "Subscription expired"
                            "suspended" -> "Service suspended"
                            // A null block reason gives the unreachable message.
                            null -> "Cannot reach master server"
                            else -> "Service unavailable ($blockReason)"
                        },
                )
            }
        }
    }

    /**
     * Logs a warning for an empty list. Otherwise it logs one info line naming each connection as
     * label@address:port, separated by commas. usedCache only changes the source wording.
     */
    private fun logConnections(
        connections: List<ClientInfoParser.Connection>,
        usedCache: Boolean,
    ) {
        val source = if (usedCache) "master cache" else "master API"
        if (connections.isEmpty()) {
            Log.w(TAG, "no connections from $source")
            return
        }
        val summary =
            connections.joinToString {
                "${it.plainLabel}@${it.address}:${it.port}"
            }
        Log.i(TAG, "loaded ${connections.size} service(s) from $source: $summary")
    }

    private suspend fun applyTenantEndpoints(
        cfg: MasterServerConfig,
        dataStore: RemoteDataStore,
        patcher: ThorPatcher?,
    ) {
        // Both setters run on the main dispatcher. A null or blank URL is skipped and leaves the
        // current base URL in place, and a null patcher skips the patch URL.
        withContext(Dispatchers.Main) {
            cfg.endpoints.dataBaseUrl?.trim()?.takeIf { it.isNotEmpty() }?.let(dataStore::setBaseUrl)
            cfg.endpoints.patchBaseUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { patcher?.setBaseUrl(it) }
        }
    }
}
