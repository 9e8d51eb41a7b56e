package net.telvetra.client.render

import android.graphics.Paint

/**
 * 2×-supersampled text sizing and room-title formatting for overlays.
 */
object OverlayText {
    /** Logical glyph size for chat and room text. */
    const val FONT_LOGICAL_PX = 13f

    /**
     * [Paint.setTextSize] for offscreen stamps: [FONT_LOGICAL_PX] × [SUPER_SAMPLE].
     */
    val FONT_PX: Float
        get() = FONT_LOGICAL_PX * SUPER_SAMPLE

    /** Supersample factor used for the offscreen text draw before upload. */
    const val SUPER_SAMPLE = 2

    /** Display scale for supersampled text. */
    const val DISPLAY_SCALE = 0.5f

    const val ROOM_PAD = 2
    /** Room icon edge in logical px. */
    const val ROOM_ICON_LOGICAL = 24
    /** Gap between icon and title in logical px. */
    const val ROOM_ICON_GAP = 5

    /** Room balloon size in logical px. */
    const val ROOM_BALLOON_W = 140
    const val ROOM_BALLOON_H = 26

    private const val ROOM_TITLE_SUFFIX = ".."

    /**
     * Room title fitted to [maxWidthPx] as measured by [paint]; a too-long title is cut to the longest
     * prefix that still fits with [ROOM_TITLE_SUFFIX].
     */
    fun formatRoomTitleView(title: String, paint: Paint, maxWidthPx: Float, fallback: String = "Chat"): String {
        // A blank title falls back to fallback, which is then measured and cut like any title.
        val t = title.trim().ifBlank { fallback }
        if (paint.measureText(t) <= maxWidthPx) return t
        val suffixW = paint.measureText(ROOM_TITLE_SUFFIX)
        // When even the suffix does not fit, a single dot is returned.
        if (suffixW >= maxWidthPx) return ROOM_TITLE_SUFFIX.take(1)
        // Binary search for the longest prefix that fits together with the suffix.
        var lo = 0
        var hi = t.length
        while (lo < hi) {
            // Rounding mid up makes lo = mid always advance; rounding down could loop forever once
            // hi = lo + 1.
            val mid = (lo + hi + 1) / 2
            if (paint.measureText(t.take(mid)) + suffixW <= maxWidthPx) {
                lo = mid
            } else {
                hi = mid - 1
            }
        }
        // lo = 0 means not even one character fits beside the suffix.
        return if (lo > 0) t.take(lo) + ROOM_TITLE_SUFFIX else ROOM_TITLE_SUFFIX
    }

    /** Room title cut to 15 characters plus [ROOM_TITLE_SUFFIX]. */
    fun formatRoomTitleView(title: String, fallback: String = "Chat"): String {
        val t = title.trim().ifBlank { fallback }
        return when {
            // Example: a 20-character title becomes its first 15 characters plus "..", 17 in all.
            t.length <= 15 -> t
            else -> t.take(15) + ROOM_TITLE_SUFFIX
        }
    }
}
