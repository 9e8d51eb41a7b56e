package net.telvetra.client.net

import android.util.Log
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import net.telvetra.client.Config

/**
 * One blocking TCP connection to a game server (login, char or map). Packets are written whole
 * and read back with [readFully], which throws [EOFException] when the peer closes and
 * [java.net.SocketTimeoutException] when [readTimeoutMs] passes without data.
 */
class RoConnection(
    private val host: String,
    private val port: Int,
    private val connectTimeoutMs: Int = Config.CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = Config.READ_TIMEOUT_MS,
) {
    @Volatile private var socket: Socket? = null
    @Volatile private var input: InputStream? = null
    @Volatile private var output: OutputStream? = null

    /** True while the socket is open and was not closed by either side as far as we know. */
    val isConnected: Boolean
        get() = socket?.let { it.isConnected && !it.isClosed && !it.isInputShutdown } ?: false

    /** Opens the socket; throws the socket's IOException when the host cannot be reached. */
    fun connect() {
        val s = Socket()
        try {
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(host, port), connectTimeoutMs)
            s.soTimeout = readTimeoutMs
        } catch (e: IOException) {
            runCatching { s.close() }
            throw e
        }
        socket = s
        input = s.getInputStream()
        output = s.getOutputStream()
        Log.d(TAG, "connected to $host:$port")
    }

    /** Sends [data] as one write. */
    fun write(data: ByteArray) {
        val out = output ?: throw IOException("not connected to $host:$port")
        out.write(data)
        out.flush()
    }

    /**
     * Reads exactly [n] bytes. A read timeout before the first byte is rethrown; once part of the
     * bytes are in, up to [PARTIAL_TIMEOUTS] further timeouts are waited out so the stream keeps
     * its place.
     */
    fun readFully(n: Int): ByteArray {
        val inp = input ?: throw IOException("not connected to $host:$port")
        val out = ByteArray(n)
        var off = 0
        var timeouts = 0
        while (off < n) {
            val r = try {
                inp.read(out, off, n - off)
            } catch (e: SocketTimeoutException) {
                if (off == 0 || ++timeouts > PARTIAL_TIMEOUTS) throw e
                continue
            }
            if (r < 0) throw EOFException("connection to $host:$port closed after $off of $n bytes")
            off += r
        }
        return out
    }

    /** Closes the socket; never throws. */
    fun close() {
        val s = socket ?: return
        socket = null
        input = null
        output = null
        try {
            s.close()
        } catch (e: IOException) {
            Log.w(TAG, "close $host:$port: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "RoConnection"
        const val PARTIAL_TIMEOUTS = 3
    }
}
