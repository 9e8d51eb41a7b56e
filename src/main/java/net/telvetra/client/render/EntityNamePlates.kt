/*
 * Builds the label sprite shown above an actor. bitmap() turns a Display into one or two text
 * lines, an optional emblem and a tint style, then returns a cached bitmap for those inputs or has
 * draw() render a new one. One lazily created Paint is shared by all draws, and its color is set
 * again before each text pass. clearCache() recycles every cached bitmap, so bitmaps returned
 * earlier must not be drawn after it.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import net.telvetra.client.model.ActorObjectType
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * Labels drawn above each actor: the name, plus optional party, guild / rank and guild emblem.
 * Bitmaps are cached by their content and reused across draws.
 *
 * Name-only sprites are stable across frames; party / guild labels rebuild when those strings
 * change.
 */
object EntityNamePlates {

    data class Display(
        val name: String,
        val objectType: Int,
        val partyName: String = "",
        val guildName: String = "",
        val guildRank: String = "",
        val emblem: Bitmap? = null,
    )

    private val FONT_PX = OverlayText.FONT_PX

    /**
     * Keyed by style, both text lines and the emblem, so actors with identical labels share one
     * bitmap; entries are removed only by clearCache.
     */
    private val cache = ConcurrentHashMap<List<Any?>, Bitmap>()

    /** Tint style for an object type: 0 player, 1 mob-like, 2 NPC-like. */
    private fun styleOf(objectType: Int): Int = when {
        ActorObjectType.isMobLike(objectType) -> 1
        ActorObjectType.isNpcLike(objectType) || objectType == 45 -> 2
        else -> 0
    }

    fun bitmap(name: String, objectType: Int): Bitmap? =
        bitmap(
            Display(
                name = name,
                objectType = objectType,
            ),
        )

    fun bitmap(display: Display): Bitmap? {
        // Everything from the first '#' on is dropped, so "Ann#2" is labelled "Ann"; a name that
        // is empty after this gets no label.
        val baseName = display.name.substringBefore('#').trim()
        if (baseName.isEmpty()) return null
        val party = display.partyName.trim()
        val guildRaw = display.guildName.trim()
        val rank = display.guildRank.trim()
        // Guild and rank merge into the second line, e.g. guild "Oak" and rank "Chief" give "Oak
        // [Chief]"; with neither, the label has one line.
        val guild = when {
            guildRaw.isNotEmpty() && rank.isNotEmpty() -> "$guildRaw [$rank]"
            guildRaw.isNotEmpty() -> guildRaw
            rank.isNotEmpty() -> rank
            else -> ""
        }
        val line0 = if (party.isEmpty()) baseName else "$baseName ($party)"
        val line1 = guild
        // A recycled emblem is ignored, so the label is both keyed and drawn as if no emblem were
        // set.
        val device = display.emblem?.takeIf { !it.isRecycled }
        val style = styleOf(display.objectType)
        val key = listOf(style, line0, line1, device)
        val cached = cache[key]
        // A recycled cache entry is not returned; it is redrawn and replaced below.
        if (cached != null && !cached.isRecycled) return cached
        val built = draw(line0, line1, style, device)
        if (built != null) {
            cache[key] = built
        }
        return built
    }

    fun clearCache() {
        for (bmp in cache.values) {
            if (!bmp.isRecycled) bmp.recycle()
        }
        cache.clear()
    }

    private val paint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.SANS_SERIF
            textSize = FONT_PX
            isFakeBoldText = false
            isFilterBitmap = true
        }
    }

    /** Offset of the bitmap top, placed above the life bars. */
    fun risePx(bitmapHeight: Int): Float =
        EntityLifeBars.TOP_OFFSET_PX - BELOW_LIFE_TOP_PX - bitmapHeight

    /**
     * risePx subtracts this gap and the bitmap height from EntityLifeBars.TOP_OFFSET_PX, so a
     * taller two-line label starts higher.
     */
    private const val BELOW_LIFE_TOP_PX = 13f

    private const val EMBLEM = 48

    private fun draw(
        line0: String,
        line1: String,
        style: Int,
        guildDevice: Bitmap?,
    ): Bitmap? {
        val p = paint
        val scale = 2f
        val pad = 5f * scale
        val dropOut = 2f
        // With an emblem, text starts at 48 + 10 = 58 px, past the emblem; without one it starts
        // at the 10 px pad.
        val textLeft = if (guildDevice != null) EMBLEM + pad else pad
        val secondOffset = FONT_PX * 2.2f
        val lines = if (line1.isNotEmpty()) 2 else 1

        val w0 = p.measureText(line0)
        val w1 = if (line1.isNotEmpty()) p.measureText(line1) else 0f
        // E.g. with an emblem and a widest line of 100 px, the width is 100 + 58 + 10 = 168 px;
        // the floor keeps room for the emblem when the text is short.
        val contentW = max(w0, w1) + textLeft + pad
        val w = contentW.toInt().coerceAtLeast(if (guildDevice != null) 16 + EMBLEM else 16)
        // Height grows by 1.2 font sizes per line; with an emblem it is at least 58 px, so the
        // emblem drawn from y 10 to 58 fits.
        val h = (1.2f * FONT_PX * lines + pad + scale * 4f).toInt()
            .coerceAtLeast(if (guildDevice != null) (EMBLEM + pad).toInt() else 20)

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        if (guildDevice != null) {
            val dst = RectF(0f, pad, EMBLEM.toFloat(), EMBLEM + pad)
            canvas.drawBitmap(guildDevice, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }

        drawOutline(dropOut, p, canvas, style, line0, textLeft, pad + FONT_PX)
        if (line1.isNotEmpty()) {
            drawOutline(dropOut, p, canvas, style, line1, textLeft, pad + secondOffset)
        }
        return bmp
    }

    /**
     * Draws the text in black four times, shifted dropOut px left, right, up and down, then once
     * in the style color on top, which gives a dark outline.
     */
    private fun drawOutline(dropOut: Float, p: Paint, canvas: Canvas, style: Int, text: String, x: Float, y: Float) {
        p.color = Color.BLACK
        canvas.drawText(text, x - dropOut, y, p)
        canvas.drawText(text, x + dropOut, y, p)
        canvas.drawText(text, x, y - dropOut, p)
        canvas.drawText(text, x, y + dropOut, p)
        p.color = colorOf(style)
        canvas.drawText(text, x, y, p)
    }

    private fun colorOf(style: Int): Int =
        when (style) {
            1 -> Color.parseColor("#ffc6c6")
            2 -> Color.parseColor("#94bdf7")
            else -> Color.WHITE
        }
}
