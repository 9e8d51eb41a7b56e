package net.telvetra.client.sprite

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A Ragnarok `.spr` sprite: palette-indexed frames, followed by RGBA frames, plus a palette.
 *
 * Decoding (format version from the header, `major * 10 + minor`):
 *  - indexed frames are RLE-compressed from version 2.1 (`version >= 21`): a non-zero byte is a
 *    literal palette index and `0` introduces a run (`0`, count → `count` × palette-0).
 *  - RGBA frames (counted in the header for `version > 11`) are raw 4 bytes per pixel and come
 *    after the indexed frames.
 *  - the palette is the trailing 256 × 4 bytes at EOF (for `version > 10`), used for the
 *    indexed frames; index 0 is transparent.
 */
class SprFile(
    val frames: List<Frame>,
    val palette: IntArray,
    /** Frames `[0, indexedCount)` are palette-indexed; the rest are literal RGBA. */
    val indexedCount: Int = frames.size,
) {

  fun frameCount(): Int = frames.size

  /** A decoded frame: palette-indexed bytes, or direct literal RGBA. */
  sealed class Frame {
    abstract val width: Int
    abstract val height: Int

    /** One palette index per pixel, row-major; index 0 = transparent. */
    data class Indexed(override val width: Int, override val height: Int, val indices: ByteArray) :
        Frame()

    /** Literal pixels, 4 bytes per pixel (ABGR) as stored in the file. */
    data class Rgba(override val width: Int, override val height: Int, val abgr: ByteArray) : Frame()
  }

  /**
   * Returns a copy using the palette stored in the last 256 × 4 bytes of [file] (e.g. a standalone
   * `.pal`). No-op if [file] is null, not a file, or shorter than 1024 bytes. Index 0 is forced
   * transparent.
   */
  fun withPalette(file: File?): SprFile {
    // The length is checked before reading, so a short or missing file keeps the current palette.
    if (file == null || !file.isFile || file.length() < 256 * 4) return this
    val data = file.readBytes()
    return SprFile(frames, readPalette(data, data.size - 256 * 4), indexedCount)
  }

  companion object {

    fun load(file: File): SprFile = load(file.readBytes())

    fun load(bytes: ByteArray): SprFile {
      val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      // Each get() advances the buffer, so these two checks consume the 2-byte magic before the
      // version bytes are read.
      require(buf.get().toInt().toChar() == 'S' && buf.get().toInt().toChar() == 'P') {
        "not an SPR file"
      }
      // The minor version byte comes before the major one in the header.
      val minor = buf.get().toInt() and 0xff
      val major = buf.get().toInt() and 0xff
      // For example, minor 1 and major 2 give 21, which turns on RLE for indexed frames.
      val version = major * 10 + minor // 2.1 → 21, 1.1 → 11
      val indexedCount = buf.short.toInt() and 0xffff
      // Files at version 1.1 or lower have no RGBA count field, so the next short is already the
      // first frame's width.
      val rgbaCount = if (version > 11) buf.short.toInt() and 0xffff else 0

      val frames = ArrayList<Frame>(indexedCount + rgbaCount)
      repeat(indexedCount) {
        val w = buf.short.toInt() and 0xffff
        val h = buf.short.toInt() and 0xffff
        val indices: ByteArray =
            if (version >= 21) {
              // A u16 length comes before each compressed frame. The decoded result is always w ×
              // h bytes, whatever that length is.
              val compressed = ByteArray(buf.short.toInt() and 0xffff)
              buf.get(compressed)
              decodeRle(compressed, w * h)
            } else {
              ByteArray(w * h).also { buf.get(it) }
            }
        frames += Frame.Indexed(w, h, indices)
      }
      repeat(rgbaCount) {
        val w = buf.short.toInt() and 0xffff
        val h = buf.short.toInt() and 0xffff
        frames += Frame.Rgba(w, h, ByteArray(w * h * 4).also { buf.get(it) })
      }

      // The trailing 256 × 4 bytes are the palette for the indexed frames — present for v > 1.0.
      // Otherwise the palette is all zeros, so indexed frames decode as transparent.
      val palette =
          if (version > 10) {
            // The palette is taken from the end of the whole input, not from the buffer position,
            // so it does not depend on how many frame bytes were read.
            val paletteOffset = bytes.size - 1024
            require(paletteOffset >= 0) { "SPR missing palette" }
            readPalette(bytes, paletteOffset)
          } else IntArray(256)
      return SprFile(frames, palette, indexedCount)
    }

    /**
     * Reads 256 entries of 4 bytes from [offset] in [bytes] (0 for a standalone `.pal`) into
     * `0xAARRGGBB` ints: bytes 0, 1, 2 are red, green, blue; the fourth byte is ignored. Every
     * entry is opaque except index 0, which is transparent.
     */
    fun readPalette(bytes: ByteArray, offset: Int = 0): IntArray {
      // [offset] must leave a full 1024 bytes. For example, a 1030-byte array allows offsets 0 to
      // 6.
      require(offset >= 0 && bytes.size - offset >= 256 * 4) { "palette needs 1024 bytes" }
      val palette = IntArray(256)
      for (i in palette.indices) {
        val p = offset + i * 4
        val r = bytes[p].toInt() and 0xff
        val g = bytes[p + 1].toInt() and 0xff
        val b = bytes[p + 2].toInt() and 0xff
        val a = if (i == 0) 0 else 0xff
        // For example, entry 5 with bytes 0x10, 0x20, 0x30 becomes 0xFF102030.
        palette[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
      }
      return palette
    }

    // SPR indexed-frame RLE (v2.1): a non-zero byte is a literal palette index; a `0` byte
    // introduces a run — `0`, n → n × palette-0. Stops once [expected] pixels are filled.
    fun decodeRle(encoded: ByteArray, expected: Int): ByteArray {
      val out = ByteArray(expected)
      var o = 0
      var i = 0
      // Either limit ends decoding. Encoded bytes beyond [expected] pixels are ignored, and
      // unfilled pixels stay 0.
      while (i < encoded.size && o < expected) {
        val c = encoded[i++].toInt() and 0xff
        if (c != 0) {
          out[o++] = c.toByte()
        } else {
          // A final 0 with no count byte after it adds no pixels.
          if (i >= encoded.size) break // trailing empty run
          val repeat = encoded[i++].toInt() and 0xff
          // A run is clamped to the output. For example, o = 8, count 5 and expected 10 give o =
          // 10.
          val end = minOf(o + repeat, expected)
          // out is already zero-filled (index 0), so the run is just advancing the write head.
          o = end
        }
      }
      return out
    }
  }
}
