/*
 * Turns TGA bytes into an ARGB_8888 Bitmap in several passes. It checks the header, skips the ID
 * field and color map, then reads raw or run-length-encoded pixels into a BGR(A) buffer. It
 * repacks the rows into ARGB ints, flipping them vertically when needed, then applies color keys
 * and alpha fix-ups. Malformed, truncated or unsupported input returns null instead of a partial
 * image. The File overload wraps the byte overload in runCatching, so read errors and decode
 * exceptions also give null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Decodes 24/32-bit TGA images (uncompressed or RLE) into ARGB bitmaps. */
internal object TgaBitmap {

    fun decode(
        file: File,
        keyMagenta: Boolean = true,
        ignoreStoredAlpha: Boolean = false,
        keyBlack: Boolean = false,
        boostThinAlpha: Boolean = false,
    ): Bitmap? {
        // Eighteen bytes is the fixed TGA header size; anything shorter is rejected before it is
        // read.
        if (!file.isFile || file.length() < 18L) return null
        return runCatching { decode(file.readBytes(), keyMagenta, ignoreStoredAlpha, keyBlack, boostThinAlpha) }
            .getOrNull()
    }

    fun decode(
        bytes: ByteArray,
        keyMagenta: Boolean = true,
        ignoreStoredAlpha: Boolean = false,
        keyBlack: Boolean = false,
        boostThinAlpha: Boolean = false,
    ): Bitmap? {
        if (bytes.size < 18) return null
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val idLen = bb.get().toInt() and 0xFF
        val colorMapType = bb.get().toInt() and 0xFF
        val imageType = bb.get().toInt() and 0xFF
        // The color map first index, then the x and y origins, are read and discarded to keep the
        // buffer position in step with the header layout.
        bb.short // cm first
        val cmLen = bb.short.toInt() and 0xFFFF
        val cmBits = bb.get().toInt() and 0xFF
        bb.short
        bb.short
        val tgaW = bb.short.toInt() and 0xFFFF
        val tgaH = bb.short.toInt() and 0xFFFF
        val bpp = bb.get().toInt() and 0xFF
        val desc = bb.get()
        // When descriptor bit 0x20 is set, rows are stored top to bottom; otherwise the first
        // stored row is the bottom one.
        val topToBottom = (desc.toInt() and 0x20) != 0
        val bypp = bpp / 8
        if (tgaW <= 0 || tgaH <= 0 || (bpp != 24 && bpp != 32)) return null
        // Type 2 is uncompressed true-color and type 10 is its RLE form; every other type is
        // unsupported.
        val rle = when (imageType) {
            2 -> false
            10 -> true
            else -> return null
        }
        if (idLen > 0) {
            if (bb.remaining() < idLen) return null
            bb.position(bb.position() + idLen)
        }
        if (colorMapType != 0 && cmLen > 0) {
            // Color map entries are rounded up to whole bytes; for example, 100 entries of 15 bits
            // skip 100 × 2 = 200 bytes.
            val cmSkip = cmLen * ((cmBits + 7) / 8)
            if (bb.remaining() < cmSkip) return null
            bb.position(bb.position() + cmSkip)
        }
        val pixelCountLong = tgaW.toLong() * tgaH.toLong()
        val expectedBytesLong = pixelCountLong * bypp
        // The product is computed in Long so a huge header cannot overflow before this size check.
        if (expectedBytesLong > Int.MAX_VALUE) return null
        // This caps the pixel count the remaining data could hold. Each RLE packet takes at least
        // 1+bypp bytes and covers at most 128 pixels; for example, 40 bytes at 3 bytes per pixel
        // gives 10 packets, or 1280 pixels. Oversized headers are rejected before any allocation.
        val maxPixelsFromData = if (rle) {
            (bb.remaining().toLong() / (1 + bypp)) * 128L
        } else {
            bb.remaining().toLong() / bypp
        }
        if (pixelCountLong > maxPixelsFromData) return null
        val pixelCount = pixelCountLong.toInt()
        val expectedBytes = expectedBytesLong.toInt()
        val pixels = ByteArray(expectedBytes)
        if (rle) {
            var i = 0
            while (i < pixelCount) {
                if (!bb.hasRemaining()) return null
                val packet = bb.get().toInt() and 0xFF
                // The low 7 bits plus 1 give a run of 1 to 128 pixels. A set high bit repeats one
                // pixel; a clear one means count literal pixels follow.
                val count = (packet and 0x7F) + 1
                if (packet and 0x80 != 0) {
                    if (bb.remaining() < bypp) return null
                    val bgra = ByteArray(bypp)
                    bb.get(bgra)
                    repeat(count) {
                        // A packet that runs past the image end fails the whole decode instead of
                        // being cut short.
                        if (i >= pixelCount) return null
                        System.arraycopy(bgra, 0, pixels, i * bypp, bypp)
                        i++
                    }
                } else {
                    if (bb.remaining() < count * bypp) return null
                    repeat(count) {
                        if (i >= pixelCount) return null
                        bb.get(pixels, i * bypp, bypp)
                        i++
                    }
                }
            }
        } else {
            if (bb.remaining() < pixels.size) return null
            bb.get(pixels)
        }
        val argb = IntArray(pixelCount)
        var p = 0
        for (y in 0 until tgaH) {
            // This maps stored row y to output row dy; in a bottom-up file, stored row 0 becomes
            // output row tgaH-1.
            val dy = if (topToBottom) y else tgaH - 1 - y
            val rowOff = dy * tgaW
            for (x in 0 until tgaW) {
                val b = pixels[p++].toInt() and 0xFF
                val g = pixels[p++].toInt() and 0xFF
                val r = pixels[p++].toInt() and 0xFF
                val a = if (bypp == 4) pixels[p++].toInt() and 0xFF else 0xFF
                val alpha = if (ignoreStoredAlpha) 0xFF else a
                argb[rowOff + x] = (alpha shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        // A keyed pixel becomes 0, which is fully transparent. Magenta, allowing a few levels of
        // tolerance, is checked before near-black.
        for (i in argb.indices) {
            val c = argb[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            if (keyMagenta && r >= 250 && b >= 250 && g <= 5) {
                argb[i] = 0
            } else if (keyBlack && r < 12 && g < 12 && b < 12) {
                argb[i] = 0
            }
        }
        promoteUnusedAlpha(argb)
        if (boostThinAlpha) boostThinAlpha(argb)
        val out = Bitmap.createBitmap(tgaW, tgaH, Bitmap.Config.ARGB_8888)
        // Alpha is marked as present so transparency from keying and stored alpha is honored.
        out.setHasAlpha(true)
        out.setPixels(argb, 0, tgaW, 0, 0, tgaW, tgaH)
        return out
    }

    /** If no pixel carries any alpha, makes every non-black pixel opaque; otherwise the whole image would be transparent. */
    internal fun promoteUnusedAlpha(argb: IntArray) {
        // Pure black, including pixels already keyed to 0, stays transparent.
        if (argb.any { (it ushr 24) and 0xFF > 0 }) return
        for (i in argb.indices) {
            val c = argb[i]
            if (c and 0x00FFFFFF != 0) argb[i] = c or (0xFF shl 24)
        }
    }

    /** Makes partly transparent pixels fully opaque, keeping their RGB. */
    internal fun boostThinAlpha(argb: IntArray) {
        for (i in argb.indices) {
            val c = argb[i]
            val a = (c ushr 24) and 0xFF
            // Alpha values 0 and 255 are skipped; for example, 0x80112233 becomes 0xFF112233.
            if (a !in 1..254) continue
            val b = c and 0x00FFFFFF
            argb[i] = b or (0xFF shl 24)
        }
    }
}
