/*
 * Turns branding colour strings into ARGB ints, derives a two-colour title gradient by blending an
 * accent toward white and toward black, and downloads a branding image over HTTP into a Bitmap.
 * The object holds no state apart from its log tag. titleGradient is the only method that calls
 * another member, the private blend. Every failure path returns null rather than throwing.
 */
package net.telvetra.client.data.master

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client‑side colour / download helpers for branding.
 */
object BrandingHelper {
    private const val TAG = "Branding"

    /** "#1f6feb" etc → ARGB int, or null if blank/invalid. */
    fun parseColor(hex: String?): Int? {
        // Null and whitespace-only input both become an empty string here, so both reach the null
        // return below.
        val s = hex?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Color.parseColor throws on names or hex it cannot read; runCatching turns that into
        // null.
        return runCatching { Color.parseColor(s) }.getOrNull()
    }

    /**
     * Lighten/darken a colour for a 2‑stop gradient from the branding accent.
     * Returns [startArgb, endArgb].
     */
    fun titleGradient(accent: Int): IntArray {
        // Example: accent pure blue (0,0,255) gives lighter (89,89,255) and darker (0,0,216),
        // since 255×0.35 truncates to 89 and 255×0.85 to 216.
        val lighter = blend(accent, Color.WHITE, 0.35f)
        val darker = blend(accent, Color.BLACK, 0.15f)
        return intArrayOf(lighter, darker)
    }

    /** Fetch a bitmap from [url]. Returns null on blank URL, HTTP error, decode failure. */
    fun downloadBitmap(url: String?, maxBytes: Int = 4 * 1024 * 1024): Bitmap? {
        val u = url?.trim().orEmpty()
        // The literal text "null" is treated as a missing URL.
        if (u.isEmpty() || u == "null") return null
        // Only http and https schemes get past this point; anything else returns null before a
        // connection is opened.
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return null
        return try {
            val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "image/*")
            }
            // Reading responseCode sends the request; only 2xx codes go on to read the body.
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return null
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            conn.disconnect()
            // The limit is checked against the fully read body, so it decides whether decoding
            // happens, not how much is downloaded.
            if (bytes.size > maxBytes) {
                Log.w(TAG, "branding image too large ${bytes.size} url=$u")
                return null
            }
            // decodeByteArray yields null when the bytes are not a decodable image, and that null
            // is returned as is.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (t: Throwable) {
            Log.w(TAG, "branding download failed: ${t.message}")
            null
        }
    }

    /**
     * Blends each RGB channel linearly, c×(1−t) + toward×t, with t clamped to 0..1; the input
     * alpha is dropped and Color.rgb returns an opaque colour.
     */
    private fun blend(c: Int, toward: Int, amount: Float): Int {
        val t = amount.coerceIn(0f, 1f)
        val r = (Color.red(c) * (1 - t) + Color.red(toward) * t).toInt().coerceIn(0, 255)
        val g = (Color.green(c) * (1 - t) + Color.green(toward) * t).toInt().coerceIn(0, 255)
        val b = (Color.blue(c) * (1 - t) + Color.blue(toward) * t).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }
}
