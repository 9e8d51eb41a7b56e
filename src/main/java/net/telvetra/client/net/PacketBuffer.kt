/*
 * Wraps one ByteBuffer fixed to little-endian order, so a single object both builds and parses
 * protocol fields. Reads and writes share one position and advance it. Instances come from
 * allocate (for building) or wrap/of (over existing bytes). Contents are copied out with array,
 * snapshot or asByteArray, which differ in how many bytes they return.
 */
package net.telvetra.client.net

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Little-endian packet builder/reader for the RO protocol.
 */
class PacketBuffer private constructor(private val buffer: ByteBuffer) {

    companion object {
        /**
         * ISO-8859-1 maps each byte 0–255 to exactly one char, so fixed strings keep their byte
         * length.
         */
        val LATIN1: Charset = Charset.forName("ISO-8859-1")

        fun allocate(size: Int): PacketBuffer =
            PacketBuffer(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN))

        /**
         * The default length covers every byte from offset to the end of data.
         */
        fun wrap(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): PacketBuffer =
            PacketBuffer(ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN))

        fun of(data: ByteArray): PacketBuffer = wrap(data)
    }

    val position: Int get() = buffer.position()
    val remaining: Int get() = buffer.remaining()
    fun getCapacity(): Int = buffer.capacity()
    fun rewind(): PacketBuffer {
        buffer.rewind()
        return this
    }

    fun skip(n: Int): PacketBuffer {
        buffer.position(buffer.position() + n)
        return this
    }

    /**
     * Masking turns a signed byte such as -1 into 255; readU16 and readU32 do the same for 0xFFFF
     * and 0xFFFFFFFF.
     */
    fun readU8(): Int = buffer.get().toInt() and 0xFF

    fun readU16(): Int = buffer.short.toInt() and 0xFFFF

    fun readI16(): Int = buffer.short.toInt()

    fun readU32(): Long = buffer.int.toLong() and 0xFFFF_FFFFL

    fun readI32(): Int = buffer.int

    fun readI64(): Long = buffer.long

    fun readBytes(len: Int): ByteArray {
        val out = ByteArray(len)
        buffer.get(out)
        return out
    }

    /**
     * Always consumes len bytes but keeps only those before the first zero, e.g. 'A','B',0,'C'
     * gives "AB".
     */
    fun readFixedString(len: Int, charset: Charset = LATIN1): String {
        val raw = readBytes(len)
        var end = raw.indexOf(0)
        if (end < 0) end = raw.size
        return String(raw, 0, end, charset)
    }

    fun writeU8(value: Int): PacketBuffer = apply { buffer.put((value and 0xFF).toByte()) }

    fun writeU16(value: Int): PacketBuffer = apply { buffer.putShort((value and 0xFFFF).toShort()) }

    fun writeI16(value: Int): PacketBuffer = apply { buffer.putShort(value.toShort()) }

    fun writeI32(value: Int): PacketBuffer = apply { buffer.putInt(value) }

    fun writeU32(value: Long): PacketBuffer = apply { buffer.putInt(value.toInt()) }

    fun writeI64(value: Long): PacketBuffer = apply { buffer.putLong(value) }

    fun writeBytes(data: ByteArray): PacketBuffer = apply { buffer.put(data) }

    /**
     * Writes exactly len bytes: longer values are cut to len, and shorter ones are padded with
     * zeros.
     */
    fun writeFixedString(value: String, len: Int, charset: Charset = LATIN1): PacketBuffer {
        val raw = value.toByteArray(charset)
        val padded = ByteArray(len)
        System.arraycopy(raw, 0, padded, 0, minOf(raw.size, len))
        buffer.put(padded)
        return this
    }

    /**
     * Copies the bytes from index 0 up to the current position through a duplicate, so the
     * buffer's own position is left unchanged.
     */
    fun array(): ByteArray {
        val out = ByteArray(buffer.position())
        val dup = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        dup.flip()
        dup.get(out)
        return out
    }

    fun snapshot(): ByteArray {
        val out = ByteArray(buffer.limit())
        val dup = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        dup.clear()
        dup.get(out)
        return out
    }

    /**
     * Returns the backing array itself at full capacity, not a copy, so later writes show through
     * it.
     */
    fun asByteArray(): ByteArray = buffer.array()
}
