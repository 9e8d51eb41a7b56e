package net.telvetra.client.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.ConcurrentHashMap
import net.telvetra.client.ui.TgaBitmap

/**
 * In-memory cache of decoded guild emblems. Emblems arrive as zlib-compressed
 * image data; we decompress, decode the image (platform decoder first, TGA as
 * fallback), key near-magenta pixels to transparent, and store the resulting
 * [Bitmap] keyed by guild id.
 *
 * The UI requests an emblem opportunistically via [needsRequest] / [markRequested].
 */
object GuildEmblemStore {

    data class Entry(val version: Int, val bitmap: Bitmap)

    private val byGuild = ConcurrentHashMap<Long, Entry>()

    /** Guild ids with an emblem request currently in flight (avoids dup requests). */
    private val inflight = ConcurrentHashMap.newKeySet<Long>()

    /** Cached emblem bitmap for [guildId], or null if none. */
    fun get(guildId: Long): Bitmap? =
        if (guildId == 0L) null else byGuild[guildId]?.bitmap?.takeIf { !it.isRecycled }

    /** Cached emblem version for [guildId], or -1 if none. */
    fun version(guildId: Long): Int = byGuild[guildId]?.version ?: -1

    /** True iff an emblem request should be sent for [guildId] given server [emblemVer]. */
    fun needsRequest(guildId: Long, emblemVer: Int): Boolean {
        if (guildId == 0L || inflight.contains(guildId)) return false
        val have = byGuild[guildId] ?: return true
        // A recycled bitmap counts as missing, so it is fetched again even at the same version.
        return have.version < emblemVer || have.bitmap.isRecycled
    }

    /** Mark [guildId] as having a request in flight. */
    fun markRequested(guildId: Long) {
        if (guildId != 0L) inflight.add(guildId)
    }

    /**
     * Decode [compressed] (zlib image data) and cache it for [guildId] at [emblemVer].
     * Returns the resulting keyed [Bitmap], or null if [compressed] is empty / undecodable;
     * in that case any previous entry is kept.
     */
    fun put(guildId: Long, emblemVer: Int, compressed: ByteArray): Bitmap? {
        // Cleared before any early return, so an empty or undecodable reply still lets
        // needsRequest ask again later.
        inflight.remove(guildId)
        if (guildId == 0L || compressed.isEmpty()) return null
        val tga = inflate(compressed) ?: return null
        val raw = decodeImage(tga) ?: return null
        val keyed = keyMagenta(raw) ?: return null
        val old = byGuild[guildId]?.bitmap
        // Recycles the replaced bitmap, so a Bitmap obtained earlier from get becomes unusable;
        // the identity check keeps the new one intact.
        if (old != null && old !== keyed && !old.isRecycled) old.recycle()
        byGuild[guildId] = Entry(emblemVer, keyed)
        return keyed
    }

    fun clear() {
        // Every cached bitmap is recycled, so callers must drop references from get.
        for (e in byGuild.values) if (!e.bitmap.isRecycled) e.bitmap.recycle()
        byGuild.clear()
        inflight.clear()
    }

    /** Bounded zlib inflate (thin wrapper over [GuildEmblemCodec.zlibDecompress]). */
    private fun inflate(src: ByteArray): ByteArray? =
        GuildEmblemCodec.zlibDecompress(src, 1800)

    /** Decodes with the platform decoder, falling back to the TGA decoder. */
    private fun decodeImage(bytes: ByteArray): Bitmap? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: TgaBitmap.decode(bytes, false)

    /**
     * Pixel-level color key: any near-magenta pixel (R > 250, G < 10, B > 250) becomes transparent.
     */
    private fun keyMagenta(src: Bitmap): Bitmap? {
        val w = src.width
        val h = src.height
        // If the copy fails, the decoded bitmap is returned unkeyed, with magenta left opaque.
        val out = src.copy(Bitmap.Config.ARGB_8888, /* isMutable = */ true) ?: return src
        // Only the mutable copy is kept, so the decoded source is freed here.
        if (src !== out && !src.isRecycled) src.recycle()
        val px = IntArray(w * h)
        out.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            val c = px[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            // Zero clears alpha as well as color, giving a fully transparent pixel.
            if (r > 250 && g < 10 && b > 250) px[i] = 0x00000000
        }
        out.setPixels(px, 0, w, 0, 0, w, h)
        return out
    }
}
