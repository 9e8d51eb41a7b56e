/*
 * Turns a throwable or raw error text into one of a few user-facing messages. userMessage checks,
 * in order, for connection loss, timeout and unreachable host, each by walking the whole cause
 * chain and matching exception types or lowercased phrases. When none match, it shows the deepest
 * non-blank message unless that is raw socket text, and otherwise uses the caller's fallback.
 * sanitize applies the same phrase checks to text that is already a string. The connection-lost
 * wording always comes from MsgStringTable, with msgTable passed through unchanged.
 */
package net.telvetra.client.net

import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import net.telvetra.client.data.MsgStringTable

/**
 * Turns transport/socket failures into short, user-facing messages.
 */
object ConnectionErrors {
    /**
     * Compared against lowercased messages, so it must stay lowercase itself.
     */
    private const val SESSION_CLOSED = "char session is closed"

    const val TIMED_OUT = "The server took too long to respond.\nPlease try again."

    const val UNREACHABLE = "Could not reach the server.\nCheck your network and try again."

    fun connectionLostMessage(msgTable: List<String> = emptyList()): String =
        MsgStringTable.disconnectedFromServer(msgTable)

    /** Friendly message for any throwable, falling back to [fallback] when nothing readable is found. */
    fun userMessage(
        error: Throwable,
        fallback: String = "Something went wrong",
        msgTable: List<String> = emptyList(),
    ): String {
        // Order matters: a chain whose messages mention both a connection reset and a timeout
        // reports connection loss, because that check runs first.
        if (isConnectionLost(error)) return connectionLostMessage(msgTable)
        if (isTimeout(error)) return TIMED_OUT
        if (isUnreachable(error)) return UNREACHABLE

        // Example: IOException("request failed") caused by IOException("Invalid name") yields
        // "Invalid name", the last non-blank message down the chain.
        val detail = deepestMessage(error)?.trim().orEmpty()
        // This filter only sees text that passed the three checks above, for example "recvfrom
        // failed: EBADF", which falls back here instead of being shown.
        if (detail.isNotEmpty() && !isRawSocketNoise(detail)) return detail
        return fallback
    }

    /** Replaces raw socket text or connection-lost text with the connection-lost message. */
    fun sanitize(
        raw: String?,
        fallback: String = MsgStringTable.disconnectedFromServer(),
        msgTable: List<String> = emptyList(),
    ): String {
        val trimmed = raw?.trim().orEmpty()
        // Blank or null text returns fallback, but noisy or lost text returns the msgTable-based
        // message, so the two results can differ.
        if (trimmed.isEmpty()) return fallback
        if (isRawSocketNoise(trimmed) || looksLikeLost(trimmed)) {
            return connectionLostMessage(msgTable)
        }
        return trimmed
    }

    /**
     * Walks from error through each cause; an EOFException at any depth, or any message containing
     * a lost phrase or the closed-session text, counts as lost.
     */
    fun isConnectionLost(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            when (current) {
                is EOFException -> return true
                is SocketException -> if (looksLikeLost(current.message.orEmpty())) return true
                is IOException -> if (looksLikeLost(current.message.orEmpty())) return true
            }
            if (looksLikeLost(current.message.orEmpty())) return true
            if (current.message?.lowercase()?.contains(SESSION_CLOSED) == true) return true
            current = current.cause
        }
        return false
    }

    /**
     * Matches a SocketTimeoutException or a "timed out" or "timeout" phrase at any depth of the
     * cause chain.
     */
    private fun isTimeout(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is SocketTimeoutException) return true
            val msg = current.message.orEmpty().lowercase()
            if (msg.contains("timed out") || msg.contains("timeout")) return true
            current = current.cause
        }
        return false
    }

    /**
     * ConnectException and UnknownHostException count at any depth, as do messages about a failed
     * connect or failed name resolution.
     */
    private fun isUnreachable(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is ConnectException || current is UnknownHostException) return true
            val msg = current.message.orEmpty().lowercase()
            if (msg.contains("failed to connect") ||
                msg.contains("unable to resolve") ||
                msg.contains("no address")
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Overwrites last with each deeper non-blank trimmed message, so the innermost one wins;
     * returns null when no level has text.
     */
    private fun deepestMessage(error: Throwable): String? {
        var current: Throwable? = error
        var last: String? = null
        while (current != null) {
            val msg = current.message?.trim()
            if (!msg.isNullOrEmpty()) last = msg
            current = current.cause
        }
        return last
    }

    /**
     * Matching is on lowercased text, so errno names such as EPIPE or ECONNRESET are caught in any
     * case.
     */
    private fun looksLikeLost(message: String): Boolean {
        val m = message.lowercase()
        return m.contains("broken pipe") ||
            m.contains("connection reset") ||
            m.contains("connection abort") ||
            m.contains("software caused connection abort") ||
            m.contains("network is unreachable") ||
            m.contains("not connected") ||
            m.contains(SESSION_CLOSED) ||
            m.contains("map session closed") ||
            m.contains("epipe") ||
            m.contains("econnreset")
    }

    private fun isRawSocketNoise(message: String): Boolean {
        val m = message.lowercase()
        // Exact equality only: "Connection reset by peer" matches, but longer text that contains
        // it does not.
        if (m == "broken pipe" || m == "connection reset" || m == "connection reset by peer") {
            return true
        }
        if (m.startsWith("recvfrom failed") || m.startsWith("sendto failed")) return true
        // matches() must cover the whole string, so only text starting with errno counts, such as
        // "errno = 104"; the dot does not cross newlines.
        if (Regex("""errno\s*=\s*\d+.*""").matches(m)) return true
        return false
    }
}
