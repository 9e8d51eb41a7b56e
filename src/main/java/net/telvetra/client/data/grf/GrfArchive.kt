package net.telvetra.client.data.grf

import android.util.Log
import net.telvetra.client.world.RoReader
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Read-only view of a GRF 0x200 archive on disk.
 *
 * Layout: a 46-byte header (`"Master of Magic"` magic, 14-byte key, file table offset, seed,
 * file count and version, little-endian), a zlib-compressed file table at `46 + offset`, and
 * zlib-compressed entry data. Table names are CP949, usually `data\…` with backslashes.
 *
 * Lookups ignore case and treat `/` and `\` alike. Reads are synchronised on the open file, so one
 * instance may be shared between threads. Blocking I/O: keep it off the main thread.
 */
class GrfArchive private constructor(
    private val raf: RandomAccessFile,
    private val names: List<String>,
    private val byKey: Map<String, Entry>,
) : Closeable {

    private class Entry(
        val name: String,
        val compressedSize: Int,
        val realSize: Int,
        val flags: Int,
        val offset: Long,
    )

    /** Raw table names of the file entries, in table order (directories left out). */
    fun entryNames(): List<String> = names

    /**
     * Inflated bytes of the entry named [key] (case-insensitive, either separator), or null when
     * there is no such entry or it can't be read (encrypted, truncated or corrupt data).
     */
    fun readByKey(key: String): ByteArray? {
        val e = byKey[normalizeKey(key)] ?: return null
        if (e.flags and (FLAG_MIXCRYPT or FLAG_DES) != 0) {
            Log.w(TAG, "encrypted GRF entry not supported: ${e.name}")
            return null
        }
        if (e.realSize == 0) return ByteArray(0)
        return try {
            val packed = ByteArray(e.compressedSize)
            synchronized(raf) {
                raf.seek(HEADER_SIZE + e.offset)
                raf.readFully(packed)
            }
            inflate(packed, e.realSize)
        } catch (t: Exception) {
            Log.w(TAG, "cannot read GRF entry ${e.name}: ${t.message}")
            null
        }
    }

    /** Closes the underlying file. */
    override fun close() {
        synchronized(raf) { raf.close() }
    }

    companion object {
        private const val TAG = "GrfArchive"

        /** First bytes of every GRF file. */
        internal const val MAGIC = "Master of Magic"
        private const val HEADER_SIZE = 46L
        private const val VERSION_200 = 0x200
        private const val FLAG_FILE = 0x01
        private const val FLAG_MIXCRYPT = 0x02
        private const val FLAG_DES = 0x04

        /**
         * Opens [file] and reads its file table.
         *
         * @throws IOException when the file is not a GRF, is not version 0x200, or its table is
         *   damaged.
         */
        fun open(file: File): GrfArchive {
            val raf = RandomAccessFile(file, "r")
            try {
                val header = ByteArray(HEADER_SIZE.toInt())
                raf.readFully(header)
                val magic = String(header, 0, MAGIC.length, Charsets.ISO_8859_1)
                if (magic != MAGIC) throw IOException("not a GRF archive: ${file.name}")
                val hb = ByteBuffer.wrap(header, 30, 16).order(ByteOrder.LITTLE_ENDIAN)
                val tableOffset = hb.int.toLong() and 0xFFFFFFFFL
                val seed = hb.int
                val rawCount = hb.int
                val version = hb.int
                if (version != VERSION_200) {
                    throw IOException("GRF version 0x${Integer.toHexString(version)} not supported: ${file.name}")
                }
                val count = rawCount - seed - 7

                raf.seek(HEADER_SIZE + tableOffset)
                val sizes = ByteArray(8)
                raf.readFully(sizes)
                val sb = ByteBuffer.wrap(sizes).order(ByteOrder.LITTLE_ENDIAN)
                val packedSize = sb.int
                val tableSize = sb.int
                if (packedSize < 0 || tableSize < 0 || raf.filePointer + packedSize > raf.length()) {
                    throw IOException("bad GRF table sizes: ${file.name}")
                }
                val packed = ByteArray(packedSize)
                raf.readFully(packed)
                val table = inflate(packed, tableSize)

                // The header count only sizes the collections; the table itself says how many
                // entries there are.
                val expected = count.coerceIn(16, 1 shl 20)
                val names = ArrayList<String>(expected)
                val byKey = HashMap<String, Entry>(expected * 2)
                val tb = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN)
                while (tb.remaining() > 0) {
                    val start = tb.position()
                    var end = start
                    while (end < table.size && table[end] != 0.toByte()) end++
                    // A name plus its 17 bytes of sizes, flags and offset must fit in the table.
                    if (end + 1 + 17 > table.size) throw IOException("truncated GRF table: ${file.name}")
                    val name = String(table, start, end - start, RoReader.CP949)
                    tb.position(end + 1)
                    val compressedSize = tb.int
                    tb.int // aligned size, only needed for DES-encrypted entries
                    val realSize = tb.int
                    val flags = tb.get().toInt() and 0xFF
                    val offset = tb.int.toLong() and 0xFFFFFFFFL
                    if (flags and FLAG_FILE == 0) continue
                    val entry = Entry(name, compressedSize, realSize, flags, offset)
                    // Among names differing only in case or separators, the first one listed wins.
                    if (byKey.putIfAbsent(normalizeKey(name), entry) == null) names += name
                }
                Log.i(TAG, "opened ${file.name}: ${names.size} files (header count $count)")
                return GrfArchive(raf, names, byKey)
            } catch (t: Throwable) {
                raf.close()
                throw t
            }
        }

        private fun normalizeKey(key: String): String =
            key.replace('/', '\\').trimStart('\\').lowercase(Locale.ROOT)

        /** Inflates zlib [packed] data that must come to exactly [size] bytes; throws [IOException] otherwise. */
        internal fun inflate(packed: ByteArray, size: Int): ByteArray {
            val out = ByteArray(size)
            val inflater = Inflater()
            try {
                inflater.setInput(packed)
                var n = 0
                while (n < size) {
                    val got = inflater.inflate(out, n, size - n)
                    if (got == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) break
                    n += got
                }
                if (n != size) throw IOException("inflated $n of $size bytes")
            } catch (e: DataFormatException) {
                throw IOException("bad zlib data: ${e.message}", e)
            } finally {
                inflater.end()
            }
            return out
        }
    }
}
