package net.telvetra.client.net

import net.telvetra.client.world.RoReader

/** Text fields of game packets: CP949, ending at the first NUL. */
object RoString {
    /** Decodes [bytes] from [start] until [end] or the first NUL before it. */
    fun decode(bytes: ByteArray, start: Int = 0, end: Int = bytes.size): String {
        val from = start.coerceIn(0, bytes.size)
        val to = end.coerceIn(from, bytes.size)
        var stop = from
        while (stop < to && bytes[stop] != 0.toByte()) stop++
        return String(bytes, from, stop - from, RoReader.CP949)
    }

    /** Decodes the fixed-width field of [len] bytes at [offset]. */
    fun decodeFixed(bytes: ByteArray, offset: Int, len: Int): String = decode(bytes, offset, offset + len)
}
