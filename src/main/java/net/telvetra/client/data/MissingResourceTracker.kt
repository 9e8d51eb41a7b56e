package net.telvetra.client.data

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Session-scoped record of resource paths that failed to load.
 */
object MissingResourceTracker {
  private const val TAG = "MissingResource"
  private const val UI_FOLDER_EN = "userinterface"
  private const val UI_FOLDER_KR = "유저인터페이스"

  /** Host that failed DNS / unreachable for a short window (skip all HTTP). */
  private const val TEMP_SKIP_MS = 2_500L
  @Volatile
  private var skipHost: String? = null
  @Volatile
  private var skipHostUntilMs: Long = 0L
  @Volatile
  private var skipHostReason: String? = null

  data class Entry(
    val reason: String,
    val firstMs: Long = System.currentTimeMillis(),
    val count: Int = 1,
    /** Do not issue HTTP for this path until this time (0 = always try). */
    val skipHttpUntilMs: Long = 0L,
  )

  private val missing = ConcurrentHashMap<String, Entry>()

  fun record(relativePath: String, reason: String) {
    val key = normalizeKey(relativePath)
    if (key.isEmpty()) return
    val skipUntil = skipUntilForReason(reason)
    missing.compute(key) { _, existing ->
      if (existing == null) {
        runCatching { Log.w(TAG, "missing resource: $key ($reason)") }
        Entry(reason, skipHttpUntilMs = skipUntil)
      } else {
        existing.copy(
          count = existing.count + 1,
          skipHttpUntilMs = maxOf(existing.skipHttpUntilMs, skipUntil),
        )
      }
    }
  }

  fun shouldSkipHttp(relativePath: String): Boolean {
    val key = normalizeKey(relativePath)
    val e = missing[key] ?: return false
    if (e.skipHttpUntilMs <= 0L) return false
    return System.currentTimeMillis() < e.skipHttpUntilMs
  }

  fun clearPath(relativePath: String) {
    missing.remove(normalizeKey(relativePath))
  }

  fun clearPathPrefix(relativePrefix: String) {
    val p = normalizeKey(relativePrefix).trimEnd('/') + "/"
    missing.keys.removeIf { it.startsWith(p) || it == p.trimEnd('/') }
  }

  /** After one host-level failure, skip all HTTP to that host for [TEMP_SKIP_MS]. */
  fun recordHostUnreachable(host: String, reason: String) {
    val key = host.trim().lowercase()
    if (key.isEmpty()) return
    skipHost = key
    skipHostReason = reason
    skipHostUntilMs = System.currentTimeMillis() + TEMP_SKIP_MS
    runCatching { Log.w(TAG, "skip HTTP host $key for ${TEMP_SKIP_MS}ms ($reason)") }
  }

  fun shouldSkipHost(host: String?): Boolean {
    val key = host?.trim()?.lowercase() ?: return false
    val skip = skipHost ?: return false
    if (skip != key) return false
    return System.currentTimeMillis() < skipHostUntilMs
  }

  fun hostSkipReason(): String? =
    if (shouldSkipHost(skipHost)) skipHostReason else null

  fun isHostUnreachableReason(reason: String?): Boolean {
    if (reason.isNullOrBlank()) return false
    return reason.contains("UnknownHostException", ignoreCase = true) ||
      reason.contains("No address associated with hostname", ignoreCase = true)
  }

  fun reason(relativePath: String): String? = missing[normalizeKey(relativePath)]?.reason

  fun contains(relativePath: String): Boolean = missing.containsKey(normalizeKey(relativePath))

  fun snapshot(): Map<String, Entry> = HashMap(missing)

  fun size(): Int = missing.size

  fun clear() {
    missing.clear()
    skipHost = null
    skipHostUntilMs = 0L
    skipHostReason = null
  }

  fun clearSkinPaths() {
    missing.keys.removeIf { it.startsWith("skin/") }
  }

  /** Short summary for logs. */
  fun summary(limit: Int = 40): String {
    val lines: List<Pair<String, Entry>> = missing.entries
      .sortedBy { it.key }
      .take(limit)
      .map { (k, v) -> k to v }
    if (lines.isEmpty()) return "(none)"
    return buildString {
      lines.forEach { (path, entry) ->
        appendLine("$path${entry.count}${entry.reason}")
      }
      val more = missing.size - lines.size
      if (more > 0) append("$more more")
    }
  }

  /**
   * Temporary HTTP skip deadline for a failure reason (0 = no skip).
   * "not in local skin" never expires.
   */
  private fun skipUntilForReason(reason: String): Long {
    if (reason.contains("NetworkOnMainThread", ignoreCase = true)) return 0L
    val now = System.currentTimeMillis()
    if (reason.contains("not in local skin", ignoreCase = true)) return Long.MAX_VALUE
    val transient =
      reason.contains("HTTP 404") ||
        reason.contains("HTTP 410") ||
        reason.contains("SocketTimeout", ignoreCase = true) ||
        reason.contains("ConnectException", ignoreCase = true) ||
        reason.contains("UnknownHost", ignoreCase = true) ||
        reason.contains("failed to connect", ignoreCase = true) ||
        reason.startsWith("HTTP ") ||
        reason.startsWith("download failed") ||
        reason.startsWith("missing data file")
    if (!transient) return 0L
    return now + TEMP_SKIP_MS
  }

  private fun normalizeKey(relativePath: String): String {
    val path = relativePath.replace('\\', '/').trimStart(*charArrayOf()).lowercase()
    return if (path.startsWith("texture/$UI_FOLDER_KR/")) {
      "texture/$UI_FOLDER_EN/" + path.removePrefix("texture/$UI_FOLDER_KR/")
    } else {
      path
    }
  }
}
