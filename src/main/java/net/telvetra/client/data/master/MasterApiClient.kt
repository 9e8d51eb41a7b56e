package net.telvetra.client.data.master

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvetra.client.Config
import net.telvetra.client.data.RemoteDataStore
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the master server: the tenant's config document (services, endpoints, branding, UI options) and
 * the play-allowed answer for its subscription.
 *
 * - `GET {master}/v1/tenants/{slug}/config`: 200 with the config JSON ([MasterServerConfig.parse]); a blocked
 *   tenant answers 403/410 with `{"reason": "suspended" | "expired" | …}`, an unknown one 404 (`not_found`).
 * - `GET {master}/v1/tenants/{slug}/play`: `{"allowed": bool, "reason": "…"}`.
 *
 * The last good config is kept in preferences and used when the master can't be reached. The master base URL
 * is [Config.MASTER_BASE_URL] unless the `master_base_url` setting of the `telvetra_master` preferences names
 * another one.
 */
class MasterApiClient(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Outcome of a master request. */
    sealed class Result {
        data class Ok(val config: MasterServerConfig, val fromCache: Boolean) : Result()

        /** The master answered that this tenant may not be served (`suspended`, `expired`, `not_found`, …). */
        data class Unavailable(val reason: String) : Result()

        /** The master could not be asked or gave no usable answer. */
        data class Failed(val message: String) : Result()
    }

    private fun baseUrl(): String = RemoteDataStore.rewriteLocalhostForEmulator(
        prefs.getString(KEY_BASE_URL, null)?.trim().orEmpty().ifEmpty { Config.MASTER_BASE_URL },
    ).trimEnd('/')

    private fun tenantUrl(leaf: String) = "${baseUrl()}/v1/tenants/${Config.TENANT_SLUG}/$leaf"

    /** Fetches the config document and makes it [active]; falls back to the cached one when unreachable. */
    suspend fun fetchAndActivate(): Result = withContext(Dispatchers.IO) {
        val response = try {
            get(tenantUrl("config"))
        } catch (e: IOException) {
            Log.w(TAG, "master unreachable: $e")
            return@withContext cachedOr(Result.Failed(e.toString()))
        }
        when (response.code) {
            200 -> try {
                val cfg = MasterServerConfig.parse(response.body)
                prefs.edit().putString(KEY_CACHE, response.body).apply()
                active = cfg
                blockReason = null
                Result.Ok(cfg, fromCache = false)
            } catch (e: Exception) {
                Log.w(TAG, "bad master config: $e")
                cachedOr(Result.Failed("bad config: ${e.message}"))
            }
            404 -> block("not_found")
            403, 410 -> block(reasonOf(response.body) ?: "unavailable")
            else -> cachedOr(Result.Failed("HTTP ${response.code}"))
        }
    }

    /** Asks the master whether this tenant may play now; the answer is kept for [isPlayAllowed]. */
    suspend fun ensurePlayAllowed(): Result = withContext(Dispatchers.IO) {
        val response = try {
            get(tenantUrl("play"))
        } catch (e: IOException) {
            Log.w(TAG, "play check failed: $e")
            return@withContext Result.Failed(e.toString())
        }
        val body = runCatching { JSONObject(response.body) }.getOrNull()
        if (response.code != 200 || body == null) {
            playAllowed = false
            return@withContext block(reasonOf(response.body) ?: if (response.code == 404) "not_found" else "unavailable")
        }
        if (!body.optBoolean("allowed", false)) {
            playAllowed = false
            return@withContext block(body.optString("reason").ifEmpty { "unavailable" })
        }
        playAllowed = true
        blockReason = null
        val cfg = active ?: return@withContext fetchAndActivate()
        Result.Ok(cfg, fromCache = false)
    }

    private fun block(reason: String): Result.Unavailable {
        blockReason = reason
        return Result.Unavailable(reason)
    }

    private fun cachedOr(failure: Result.Failed): Result {
        val cached = prefs.getString(KEY_CACHE, null)?.let { runCatching { MasterServerConfig.parse(it) }.getOrNull() }
            ?: return failure
        active = cached
        return Result.Ok(cached, fromCache = true)
    }

    private fun reasonOf(body: String): String? =
        runCatching { JSONObject(body).optString("reason") }.getOrNull()?.takeIf { it.isNotBlank() }

    private class Response(val code: Int, val body: String)

    private fun get(url: String): Response {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = Config.CONNECT_TIMEOUT_MS
            conn.readTimeout = Config.READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "TelveTra-Android")
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            return Response(code, body)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val TAG = "MasterApi"
        private const val PREFS = "telvetra_master"
        private const val KEY_BASE_URL = "master_base_url"
        private const val KEY_CACHE = "config_cache"

        /** The config in force: the last one fetched, or the cached one when the master was unreachable. */
        @JvmField
        @Volatile
        var active: MasterServerConfig? = null

        /** Reason the master gave for refusing this tenant, if it did. */
        @JvmField
        @Volatile
        var blockReason: String? = null

        @Volatile
        private var playAllowed: Boolean = false

        fun getActive(): MasterServerConfig? = active

        fun getBlockReason(): String? = blockReason

        /** Whether the master's last play-allowed answer allowed play (false until it has). */
        fun isPlayAllowed(): Boolean = playAllowed
    }
}
