/*
 * Fills a hexagon whose six vertex distances from the center come from the stats lambda, re-read
 * on every draw.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Hexagonal stat chart; [stats] is read on each draw. */
class StatHexagonView(
    context: Context,
    private val stats: () -> IntArray,
) : View(context) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#7b94ce")
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        val vals = stats()
        // Fewer than six values draws nothing.
        if (vals.size < 6) return
        val cx = width / 2f
        val cy = height / 2f
        // Each stat step is a tenth of the half-height, so stat 9 gives radius (9+1)*unit =
        // height/2.
        val unit = height / 2f / 10f
        val order = intArrayOf(3, 4, 1, 0, 2, 5)
        val path = Path()
        for (i in 0 until 6) {
            val v = vals[order[i]]
            val r = (v + 1) * unit
            // Vertex 0 points straight down because screen y grows downward, and each next vertex
            // turns 60 degrees clockwise.
            val angle = Math.toRadians(i * 60.0 + 90.0)
            val x = cx + (r * Math.cos(angle)).toFloat()
            val y = cy + (r * Math.sin(angle)).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        canvas.drawPath(path, fill)
    }
}
