package net.telvetra.client.net

import java.util.zip.DataFormatException
import java.util.zip.Inflater

/** zlib handling of guild emblems (0x0152 carries the emblem image zlib-compressed). */
object GuildEmblemCodec {
    /**
     * Inflates [src]; returns null when it is not a complete zlib stream or inflates to more than
     * [maxSize] bytes.
     */
    fun zlibDecompress(src: ByteArray, maxSize: Int): ByteArray? {
        val inflater = Inflater()
        return try {
            inflater.setInput(src)
            val out = ByteArray(maxSize + 1)
            var n = 0
            while (!inflater.finished() && n <= maxSize) {
                val r = inflater.inflate(out, n, out.size - n)
                if (r == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
                n += r
            }
            if (!inflater.finished() || n > maxSize) null else out.copyOf(n)
        } catch (e: DataFormatException) {
            null
        } finally {
            inflater.end()
        }
    }
}
