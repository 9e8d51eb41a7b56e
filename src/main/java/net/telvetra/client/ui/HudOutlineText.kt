package net.telvetra.client.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.TextView

/**
 * TextView that strokes its glyphs in black before filling them, so text stays
 * readable over arbitrary game pixels.
 */
class HudOutlineText(context: Context) : TextView(context) {

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        includeFontPadding = false
    }

    override fun onDraw(canvas: Canvas) {
        val p   = paint
        val fill = currentTextColor
        // Example: text size 20 gives a 2.8 px stroke. Size 40 is capped at 3.2 px, and size 10 is
        // raised to 1.6 px.
        val stroke = (textSize * 0.14f).coerceIn(1.6f, 3.2f)

        // The stroke is drawn first so the fill pass covers its inner half.
        p.style        = Paint.Style.STROKE
        p.strokeWidth  = stroke
        setTextColor(Color.BLACK)
        super.onDraw(canvas)

        p.style       = Paint.Style.FILL
        p.strokeWidth = 0f
        // The fill colour is restored, otherwise the next onDraw would read black as the fill.
        setTextColor(fill)
        super.onDraw(canvas)
    }
}
