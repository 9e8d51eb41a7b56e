/*
 * Draws small HP bars, with an optional SP row beneath, as bitmaps and caches them by drawn state,
 * so actors whose bars look the same share one bitmap. `bitmap` computes the fill widths and a
 * cache key, and calls `draw` only on a cache miss. `clearCache` recycles every cached bitmap, so
 * callers must not keep returned bitmaps across that call.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap
import net.telvetra.client.model.ActorObjectType

object EntityLifeBars {

    /** Vertical offset of the bars relative to the head top, in logical px. */
    val TOP_OFFSET_PX: Float = -11.666667f

    /**
     * The HP fill occupies rows 1 to 3 of a 5-row bar, and the SP fill occupies rows 5 to 7 of the
     * full 9-row bar; both span the 58-pixel interior.
     */
    const val WIDTH = 60
    const val HP_HEIGHT = 5
    const val FULL_HEIGHT = 9

    /** Player characters (type 0) get the higher draw order. */
    fun drawOrder(objectType: Int): Int =
        if (objectType == 0) EntityLifeBars.DRAW_ORDER_PC else EntityLifeBars.DRAW_ORDER_OTHER
    const val DRAW_ORDER_OTHER = 1
    const val DRAW_ORDER_PC = 2

    /** [TOP_OFFSET_PX] minus the height of the bar bitmap. */
    fun risePx(hasSp: Boolean): Float =
        TOP_OFFSET_PX - (if (hasSp) FULL_HEIGHT else HP_HEIGHT)

    /** True when hp is non-negative and maxHp is positive. */
    fun visible(hp: Long, maxHp: Long): Boolean = hp >= 0 && maxHp > 0

    /**
     * Uses the same rules as `bitmap` and `risePx`: leaving sp or maxSp at -1 means there is no SP
     * row.
     */
    data class Snapshot(
        val objectType: Int,
        val hp: Long,
        val maxHp: Long,
        val sp: Long = -1,
        val maxSp: Long = -1,
    ) {
        val hasSp: Boolean get() = sp >= 0 && maxSp > 0
        val heightPx: Int get() = if (hasSp) FULL_HEIGHT else HP_HEIGHT
        val risePx: Float get() = TOP_OFFSET_PX - heightPx
    }

    /**
     * Shared by all actors, so a returned bitmap must not be modified.
     */
    private val cache = ConcurrentHashMap<Long, Bitmap>()

    private val paint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL } }

    /**
     * Render a life-bar bitmap for the entity, cached by colour kind, sp presence and fill widths.
     */
    fun bitmap(objectType: Int, hp: Long, maxHp: Long, sp: Long = -1, maxSp: Long = -1): Bitmap? {
        if (!visible(hp, maxHp)) return null
        val hasSp = sp >= 0 && maxSp > 0
        // Fill is measured in interior pixels; for example, hp 30 of maxHp 120 gives 0.25 × 58 =
        // 14.5, which truncates to 14 px.
        val hpFillPx = ((hp.toDouble() / maxHp).coerceIn(0.0, 1.0) * (WIDTH - 2)).toInt().coerceIn(0, WIDTH - 2)
        val spFillPx = if (hasSp)
            ((sp.toDouble() / maxSp).coerceIn(0.0, 1.0) * (WIDTH - 2)).toInt().coerceIn(0, WIDTH - 2)
        else 0
        val t = if (ActorObjectType.isMobLike(objectType)) 1L else 0L
        // Type 7 has its own colours, so it needs its own cache slot.
        val boss = if (objectType == 7) 1L else 0L
        // The key holds the type-7 flag in bit 49, the mob-like flag in bit 48, SP presence in bit
        // 47, the HP fill in bits 16 to 21 (at most 58, which fits in 6 bits) and the SP fill in
        // the low bits.
        val cacheKey = (boss shl 49) or (t shl 48) or ((if (hasSp) 1L else 0L) shl 47) or
            ((hpFillPx.toLong() and 0x3F) shl 16) or (spFillPx.toLong() and 0xFFFF)
        // A cached bitmap that has been recycled is redrawn and replaces the old entry.
        cache[cacheKey]?.let { if (!it.isRecycled) return it }
        val bmp = draw(objectType, hpFillPx, hasSp, spFillPx)
        cache[cacheKey] = bmp
        return bmp
    }

    /** Renders straight from a snapshot. */
    fun bitmap(snap: Snapshot): Bitmap? =
        bitmap(snap.objectType, snap.hp, snap.maxHp, snap.sp, snap.maxSp)

    fun clearCache() {
        cache.values.forEach { if (!it.isRecycled) it.recycle() }
        cache.clear()
    }

    private fun draw(objectType: Int, hpFill: Int, hasSp: Boolean, spFill: Int): Bitmap {
        val h = if (hasSp) FULL_HEIGHT else HP_HEIGHT
        val bmp = Bitmap.createBitmap(WIDTH, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        paint.color = Color.parseColor("#10189c")
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), h.toFloat(), paint)
        paint.color = Color.parseColor("#424242")
        canvas.drawRect(1f, 1f, (WIDTH - 1).toFloat(), (h - 1).toFloat(), paint)
        // Colour is chosen from the truncated pixel width, so 30 of 120 HP (14 of 58 px, about
        // 0.241) already gets the low-HP colour.
        paint.color = hpColor(objectType, hpFill.toFloat() / (WIDTH - 2))
        if (hpFill > 0) canvas.drawRect(1f, 1f, (1 + hpFill).toFloat(), (HP_HEIGHT - 1).toFloat(), paint)
        if (hasSp) {
            paint.color = Color.parseColor("#10189c")
            // This separator row covers the HP section's bottom border, joining the two bars.
            canvas.drawRect(0f, (HP_HEIGHT - 1).toFloat(), WIDTH.toFloat(), HP_HEIGHT.toFloat(), paint)
            paint.color = Color.parseColor("#1863de")
            if (spFill > 0) canvas.drawRect(1f, HP_HEIGHT.toFloat(), (1 + spFill).toFloat(), (FULL_HEIGHT - 1).toFloat(), paint)
        }
        return bmp
    }

    private fun hpColor(objectType: Int, hpPer: Float): Int {
        val seg = hpPer < 0.25f
        return when {
            // Type 7 is tested first, so it keeps its own colours even if it is also mob-like.
            objectType == 7 -> if (seg) Color.parseColor("#FFFF00") else Color.parseColor("#FFE7E7")
            ActorObjectType.isMobLike(objectType) -> if (seg) Color.parseColor("#FFFF00") else Color.parseColor("#FF00E7")
            else -> Color.parseColor(if (seg) "#FF0000" else "#10ef21")
        }
    }
}
