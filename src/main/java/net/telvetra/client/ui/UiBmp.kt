package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes UI BMP art with its colour key (magenta, optionally black, becomes transparent) and
 * slices decoded art into stretched frames.
 */
object UiBmp {

    private const val TAG = "UiBmp"

    /** Larger images are not UI art; refusing them keeps a corrupt header from allocating. */
    private const val MAX_SIDE = 8192

    /**
     * Decodes [file] (BMP with 1/4/8-bit palette, 16, 24 or 32 bits, uncompressed or RLE8/RLE4;
     * other image formats through the platform decoder) into an ARGB bitmap with magenta keyed
     * out; [keyBlack] also keys near-black pixels.
     * Returns null when the file is missing or not a readable image.
     */
    fun decode(file: File, keyBlack: Boolean = false): Bitmap? {
        if (!file.isFile || file.length() < 26L) return null
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        if (bytes[0] == 'B'.code.toByte() && bytes[1] == 'M'.code.toByte()) {
            // A BMP this decoder rejects is truncated or corrupt; it is not handed on, since the
            // platform decoder would return a partial image.
            val argb = runCatching { decodeBmp(bytes) }.getOrNull() ?: run {
                Log.w(TAG, "bad or unsupported BMP ${file.name}")
                return null
            }
            return keyed(argb.first, argb.second, argb.third, keyBlack)
        }
        // Not a BMP (for example a PNG saved under a .bmp name).
        val other = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
            ?: run {
                Log.w(TAG, "cannot decode ${file.name}")
                return null
            }
        val w = other.width
        val h = other.height
        val px = IntArray(w * h)
        other.getPixels(px, 0, w, 0, 0, w, h)
        return keyed(w, h, px, keyBlack)
    }

    private fun keyed(w: Int, h: Int, argb: IntArray, keyBlack: Boolean): Bitmap {
        for (i in argb.indices) {
            val c = argb[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            if (r >= 250 && b >= 250 && g <= 5) {
                argb[i] = 0
            } else if (keyBlack && r < 12 && g < 12 && b < 12) {
                argb[i] = 0
            }
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setHasAlpha(true)
        out.setPixels(argb, 0, w, 0, 0, w, h)
        return out
    }

    /** Width, height and opaque ARGB pixels, top row first; null when not a supported BMP. */
    private fun decodeBmp(bytes: ByteArray): Triple<Int, Int, IntArray>? {
        if (bytes[0] != 'B'.code.toByte() || bytes[1] != 'M'.code.toByte()) return null
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val dataOffset = bb.getInt(10)
        val headerSize = bb.getInt(14)
        val w: Int
        val rawH: Int
        val bpp: Int
        var compression = 0
        var colorsUsed = 0
        if (headerSize == 12) {
            // OS/2 core header: 16-bit sizes, 3-byte palette entries.
            w = bb.getShort(18).toInt() and 0xFFFF
            rawH = bb.getShort(20).toInt()
            bpp = bb.getShort(24).toInt() and 0xFFFF
        } else {
            if (bytes.size < 14 + 40) return null
            w = bb.getInt(18)
            rawH = bb.getInt(22)
            bpp = bb.getShort(28).toInt() and 0xFFFF
            compression = bb.getInt(30)
            colorsUsed = bb.getInt(46)
        }
        // A negative height means rows are stored top row first.
        val topDown = rawH < 0
        val h = if (topDown) -rawH else rawH
        if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE) return null
        val paletteEntry = if (headerSize == 12) 3 else 4
        val palette = if (bpp <= 8) {
            val n = if (colorsUsed in 1..(1 shl bpp)) colorsUsed else 1 shl bpp
            val start = 14 + headerSize
            IntArray(n) { i ->
                val o = start + i * paletteEntry
                if (o + 2 >= bytes.size) 0xFF000000.toInt()
                else 0xFF000000.toInt() or
                    ((bytes[o + 2].toInt() and 0xFF) shl 16) or
                    ((bytes[o + 1].toInt() and 0xFF) shl 8) or
                    (bytes[o].toInt() and 0xFF)
            }
        } else IntArray(0)
        val out = IntArray(w * h)
        fun put(x: Int, fileRow: Int, c: Int) {
            if (x !in 0 until w || fileRow !in 0 until h) return
            val y = if (topDown) fileRow else h - 1 - fileRow
            out[y * w + x] = c
        }
        fun pal(i: Int): Int = if (i in palette.indices) palette[i] else 0xFF000000.toInt()
        when (compression) {
            0, 3 -> {
                val stride = ((w * bpp + 31) / 32) * 4
                if (dataOffset < 0 || dataOffset.toLong() + stride.toLong() * h > bytes.size) return null
                val masks = if (compression == 3 && headerSize >= 40) {
                    intArrayOf(bb.getInt(54), bb.getInt(58), bb.getInt(62))
                } else null
                for (row in 0 until h) {
                    val base = dataOffset + row * stride
                    for (x in 0 until w) {
                        val c = when (bpp) {
                            1 -> pal((bytes[base + x / 8].toInt() shr (7 - x % 8)) and 1)
                            4 -> pal((bytes[base + x / 2].toInt() shr (if (x % 2 == 0) 4 else 0)) and 0x0F)
                            8 -> pal(bytes[base + x].toInt() and 0xFF)
                            16 -> rgb16(bb.getShort(base + x * 2).toInt() and 0xFFFF, masks)
                            24 -> {
                                val o = base + x * 3
                                0xFF000000.toInt() or ((bytes[o + 2].toInt() and 0xFF) shl 16) or
                                    ((bytes[o + 1].toInt() and 0xFF) shl 8) or (bytes[o].toInt() and 0xFF)
                            }
                            // The alpha byte of 32-bit UI art is unused; the colour key gives
                            // transparency.
                            32 -> 0xFF000000.toInt() or (bb.getInt(base + x * 4) and 0x00FFFFFF)
                            else -> return null
                        }
                        put(x, row, c)
                    }
                }
            }
            1, 2 -> {
                if (bpp != 8 && bpp != 4) return null
                decodeRle(bytes, dataOffset, bpp == 4, h) { x, row, i -> put(x, row, pal(i)) }
            }
            else -> return null
        }
        return Triple(w, h, out)
    }

    private fun rgb16(v: Int, masks: IntArray?): Int {
        if (masks == null || masks[1] == 0x03E0) {
            // 5-5-5
            val r = (v shr 10) and 0x1F
            val g = (v shr 5) and 0x1F
            val b = v and 0x1F
            return 0xFF000000.toInt() or ((r * 255 / 31) shl 16) or ((g * 255 / 31) shl 8) or (b * 255 / 31)
        }
        // 5-6-5
        val r = (v shr 11) and 0x1F
        val g = (v shr 5) and 0x3F
        val b = v and 0x1F
        return 0xFF000000.toInt() or ((r * 255 / 31) shl 16) or ((g * 255 / 63) shl 8) or (b * 255 / 31)
    }

    /** Walks RLE8 / RLE4 data, calling [put] with x, file row and palette index. */
    private fun decodeRle(
        bytes: ByteArray,
        start: Int,
        nibbles: Boolean,
        h: Int,
        put: (Int, Int, Int) -> Unit,
    ) {
        var p = start
        var x = 0
        var row = 0
        fun u(i: Int) = bytes[i].toInt() and 0xFF
        while (p + 1 < bytes.size && row < h) {
            val n = u(p)
            val v = u(p + 1)
            p += 2
            if (n > 0) {
                for (k in 0 until n) {
                    val idx = if (nibbles) (if (k % 2 == 0) v shr 4 else v and 0x0F) else v
                    put(x++, row, idx)
                }
                continue
            }
            when (v) {
                0 -> { x = 0; row++ }
                1 -> return
                2 -> {
                    if (p + 1 >= bytes.size) return
                    x += u(p); row += u(p + 1); p += 2
                }
                else -> {
                    val byteCount = if (nibbles) (v + 1) / 2 else v
                    if (p + byteCount > bytes.size) return
                    for (k in 0 until v) {
                        val idx = if (nibbles) {
                            val b = u(p + k / 2)
                            if (k % 2 == 0) b shr 4 else b and 0x0F
                        } else u(p + k)
                        put(x++, row, idx)
                    }
                    // Absolute runs are padded to a whole 16-bit word.
                    p += byteCount + (byteCount and 1)
                }
            }
        }
    }

    /**
     * Builds a [w] × [h] frame from nine pieces: corners at their own size, edges stretched
     * along their length, [bg] stretched over the centre.
     */
    fun stretchNine(
        lu: Bitmap, mu: Bitmap, ru: Bitmap,
        lm: Bitmap, bg: Bitmap, rm: Bitmap,
        ld: Bitmap, md: Bitmap, rd: Bitmap,
        w: Int, h: Int,
    ): Bitmap {
        val outW = w.coerceAtLeast(1)
        val outH = h.coerceAtLeast(1)
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val leftW = maxOf(lu.width, lm.width, ld.width).coerceAtMost(outW / 2)
        val rightW = maxOf(ru.width, rm.width, rd.width).coerceAtMost(outW - leftW)
        val topH = maxOf(lu.height, mu.height, ru.height).coerceAtMost(outH / 2)
        val bottomH = maxOf(ld.height, md.height, rd.height).coerceAtMost(outH - topH)
        val midR = outW - rightW
        val midB = outH - bottomH
        fun draw(b: Bitmap, l: Int, t: Int, r: Int, btm: Int) {
            if (r > l && btm > t) c.drawBitmap(b, null, Rect(l, t, r, btm), paint)
        }
        draw(bg, leftW, topH, midR, midB)
        draw(mu, leftW, 0, midR, topH)
        draw(md, leftW, midB, midR, outH)
        draw(lm, 0, topH, leftW, midB)
        draw(rm, midR, topH, outW, midB)
        draw(lu, 0, 0, leftW, topH)
        draw(ru, midR, 0, outW, topH)
        draw(ld, 0, midB, leftW, outH)
        draw(rd, midR, midB, outW, outH)
        return out
    }

    /**
     * Scales [src] to [destW] wide and stretches it to [destH] tall by stretching only the band
     * between the top [headerSrcPx] and bottom [footerSrcPx] source rows; header and footer keep
     * their aspect. Returns null for empty sizes or bands that leave no middle.
     */
    fun stretchVertical(src: Bitmap, destW: Int, destH: Int, headerSrcPx: Int, footerSrcPx: Int): Bitmap? {
        if (destW <= 0 || destH <= 0 || src.width <= 0) return null
        val midSrc = src.height - headerSrcPx - footerSrcPx
        if (headerSrcPx < 0 || footerSrcPx < 0 || midSrc <= 0) return null
        val k = destW.toFloat() / src.width
        val headerH = (headerSrcPx * k).toInt().coerceAtMost(destH / 2)
        val footerH = (footerSrcPx * k).toInt().coerceAtMost(destH - headerH)
        val out = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val sw = src.width
        c.drawBitmap(src, Rect(0, 0, sw, headerSrcPx), Rect(0, 0, destW, headerH), paint)
        c.drawBitmap(
            src, Rect(0, headerSrcPx, sw, headerSrcPx + midSrc),
            Rect(0, headerH, destW, destH - footerH), paint,
        )
        c.drawBitmap(src, Rect(0, src.height - footerSrcPx, sw, src.height), Rect(0, destH - footerH, destW, destH), paint)
        return out
    }
}
