package net.telvetra.client.world

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import kotlin.text.Charsets

/**
 * Thin reader over a little-endian ByteBuffer.
 * Strings are decoded as CP949 — pick whichever EUC-KR-compatible
 * Charset the JVM ships, falling back to UTF-8 only as a last resort.
 */
class RoReader(bytes: ByteArray) {
    private val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    val position: Int get() = buf.position()
    val remaining: Int get() = buf.remaining()

    fun skip(n: Int) { buf.position(buf.position() + n) }
    fun seek(pos: Int) { buf.position(pos) }

    fun u8(): Int = buf.get().toInt() and 0xFF
    fun i16(): Int = buf.short.toInt()
    /**
     * Bytes FF FF give 65535 here but -1 from i16.
     */
    fun u16(): Int = buf.short.toInt() and 0xFFFF
    fun i32(): Int = buf.int
    fun f32(): Float = buf.float

    /** Read [len] bytes as a fixed-width magic string (no NUL handling). */
    fun magic(len: Int): String {
        val sb = StringBuilder(len)
        for (i in 0 until len) sb.append(buf.get().toInt().toChar())
        return sb.toString()
    }

    /** Read [len] bytes and keep those before the first NUL. Bytes are decoded as CP949. */
    fun str(len: Int): String {
        // All len bytes are consumed even when the NUL comes early, so the position skips the
        // whole fixed-width field; fewer than len remaining throws BufferUnderflowException.
        val tmp = ByteArray(len)
        buf.get(tmp)
        var end = 0
        while (end < tmp.size && tmp[end] != 0.toByte()) end++
        return String(tmp, 0, end, CP949)
    }

    fun vec3(): FloatArray = floatArrayOf(f32(), f32(), f32())

    companion object {
        // Uses the first name the JVM supports, since runCatching skips the names forName rejects.
        // UTF-8 applies only if none exists.
        val CP949: Charset =
            sequenceOf("MS949", "x-windows-949", "CP949", "EUC-KR")
                .mapNotNull { runCatching { Charset.forName(it) }.getOrNull() }
                .firstOrNull() ?: Charsets.UTF_8
    }
}
