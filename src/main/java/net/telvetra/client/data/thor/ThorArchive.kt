package net.telvetra.client.data.thor

import android.util.Log
import net.telvetra.client.data.grf.GrfArchive
import net.telvetra.client.world.RoReader
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.InflaterInputStream

/**
 * A THOR patch file, read from disk.
 *
 * Layout (little-endian): magic `"ASSF (C) 2007 Aeomin DEV"`, a merge-into-GRF byte, the file
 * count (u32), the mode (i16) and the target GRF name (u8 length + bytes). In single-file mode
 * (0x21) one padding byte and one entry header (compressed size, size, u8 path length, path)
 * follow, with the data right after. In multiple-file mode (0x30) the table's compressed size and
 * absolute offset follow; the zlib table holds per entry the path (u8 length + bytes) and a flags
 * byte, then, unless bit 0 marks a removal, the data offset, compressed size and size. Contents
 * are zlib-compressed.
 *
 * Only the table is kept in memory; [readContent] reopens the file, so nothing needs closing.
 */
class ThorArchive private constructor(
    private val file: File,
    /** True when the patch was made to be merged into the client's GRF. */
    val mergeIntoGrf: Boolean,
    /** The patch's entries in table order (the internal `data.integrity` file left out). */
    val entries: List<Entry>,
) {
    /** One file in the patch: written, or removed when [isRemoved]. */
    class Entry internal constructor(
        /** Path as stored in the patch, with Windows separators, e.g. `data\sprite\a.spr`. */
        val relativePath: String,
        /** True when the patch deletes this file instead of writing it. */
        val isRemoved: Boolean,
        internal val offset: Long,
        internal val compressedSize: Int,
        internal val size: Int,
    )

    /**
     * Inflated content of [entry].
     *
     * @throws IOException when the entry is a removal or its data is truncated or corrupt.
     */
    fun readContent(entry: Entry): ByteArray {
        if (entry.isRemoved) throw IOException("removed entry has no content: ${entry.relativePath}")
        if (entry.compressedSize < 0 || entry.size < 0) throw IOException("bad sizes for ${entry.relativePath}")
        if (entry.compressedSize == 0 && entry.size == 0) return ByteArray(0)
        val packed = ByteArray(entry.compressedSize)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(entry.offset)
            raf.readFully(packed)
        }
        return GrfArchive.inflate(packed, entry.size)
    }

    companion object {
        private const val TAG = "ThorArchive"
        private const val MAGIC = "ASSF (C) 2007 Aeomin DEV"
        private const val MODE_SINGLE = 0x21
        private const val MODE_MULTIPLE = 0x30
        private const val INTEGRITY_FILE = "data.integrity"

        /**
         * Reads the header and file table of [file].
         *
         * @throws IOException when the file is not a THOR patch or its table is damaged.
         */
        fun open(file: File): ThorArchive {
            RandomAccessFile(file, "r").use { raf ->
                // Magic, flag, count, mode, name length and a name of at most 255 bytes, then the
                // table descriptor or a single-file entry header (path again at most 255 bytes).
                val headLen = minOf(raf.length(), (MAGIC.length + 8 + 255 + 10 + 255).toLong()).toInt()
                val head = ByteArray(headLen)
                raf.readFully(head)
                val hb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
                try {
                    if (headLen < MAGIC.length || String(head, 0, MAGIC.length, Charsets.ISO_8859_1) != MAGIC) {
                        throw IOException("not a THOR patch: ${file.name}")
                    }
                    hb.position(MAGIC.length)
                    val merge = hb.get().toInt() == 1
                    val count = hb.int
                    val mode = hb.short.toInt()
                    val targetNameLength = hb.get().toInt() and 0xFF
                    hb.position(hb.position() + targetNameLength) // target GRF name, unused
                    val entries = when (mode) {
                        MODE_SINGLE -> {
                            hb.get() // padding
                            val compressedSize = hb.int
                            val size = hb.int
                            val path = readPath(hb)
                            listOf(Entry(path, false, hb.position().toLong(), compressedSize, size))
                        }
                        MODE_MULTIPLE -> {
                            val tableSize = hb.int
                            val tableOffset = hb.int.toLong() and 0xFFFFFFFFL
                            if (tableSize < 0 || tableOffset + tableSize > raf.length()) {
                                throw IOException("bad THOR table bounds: ${file.name}")
                            }
                            val packed = ByteArray(tableSize)
                            raf.seek(tableOffset)
                            raf.readFully(packed)
                            readTable(InflaterInputStream(packed.inputStream()).use { it.readBytes() })
                        }
                        else -> throw IOException("unknown THOR mode 0x${Integer.toHexString(mode)}: ${file.name}")
                    }
                    Log.i(TAG, "opened ${file.name}: merge=$merge ${entries.size} entries (header count $count)")
                    return ThorArchive(file, merge, entries.filter { !it.relativePath.equals(INTEGRITY_FILE, ignoreCase = true) })
                } catch (e: BufferUnderflowException) {
                    throw IOException("truncated THOR header: ${file.name}", e)
                }
            }
        }

        /** True when [bytes] start with the GRF magic (`"Master of Magic"`). */
        fun looksLikeGrf(bytes: ByteArray): Boolean {
            val magic = GrfArchive.MAGIC
            if (bytes.size < magic.length) return false
            return magic.indices.all { bytes[it] == magic[it].code.toByte() }
        }

        private fun readTable(table: ByteArray): List<Entry> {
            val tb = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN)
            val out = ArrayList<Entry>()
            try {
                while (tb.hasRemaining()) {
                    val path = readPath(tb)
                    val removed = tb.get().toInt() and 1 == 1
                    if (removed) {
                        out += Entry(path, true, 0L, 0, 0)
                        continue
                    }
                    val offset = tb.int.toLong() and 0xFFFFFFFFL
                    val compressedSize = tb.int
                    val size = tb.int
                    out += Entry(path, false, offset, compressedSize, size)
                }
            } catch (e: BufferUnderflowException) {
                throw IOException("truncated THOR file table", e)
            }
            return out
        }

        private fun readPath(buf: ByteBuffer): String {
            val bytes = ByteArray(buf.get().toInt() and 0xFF)
            buf.get(bytes)
            return String(bytes, RoReader.CP949)
        }
    }
}
