/*
 * Shows a short-lived column of item-obtained lines over the map, with the newest at the bottom.
 * Each show call builds a row and drops the oldest row when the column is full. It then starts an
 * icon load, keeping its Job in iconJobs under the row, and starts a delayed fade whose end
 * removes the row. Every removal (fade end, trimming and release) goes through removeLine, which
 * stops the row's animation and icon job before detaching it, so no load or end action outlives
 * its row.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.model.ItemObtainEvent
import net.telvetra.client.sprite.ItemInfoRepository

/**
 * Item-obtained notices: one line per obtained item (icon, then the message-table line 183
 * filled with the item's name and count) stacked near the top of the screen. Each line fades out
 * after [SHOW_MS]; at most [MAX_LINES] are shown, the oldest leaving first.
 */
class ItemObtainOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val itemInfo: ItemInfoRepository,
    private val scope: CoroutineScope,
    private val msgTable: () -> List<String>,
) : FrameLayout(context) {

    /**
     * Rows are appended, so child 0 is always the oldest line, which is what the trim in show and
     * the loop in release rely on.
     */
    private val stack = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    /**
     * Maps each row to its icon-load Job so removeLine can cancel a load that has not finished;
     * entries are only added in show and only removed in removeLine.
     */
    private val iconJobs = HashMap<View, Job>()

    init {
        // Notices never take touches; the map underneath keeps them.
        isClickable = false
        isFocusable = false
        addView(
            stack,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = css(TOP_MARGIN)
            },
        )
    }

    /** Adds a notice line for [event]. */
    fun show(event: ItemObtainEvent) {
        // Runs before label and resourceName below, which read the item info.
        itemInfo.ensureLoaded()
        // msgTable() is invoked on every show, so a table that becomes available later is used by
        // later notices.
        val fmt = MsgStringTable.get(msgTable(), 183, "%s: %d ea.")
        val text = itemInfo.label(event.itemId, event.identified, event.count, fmt)
        Log.d(TAG, "obtained ${event.itemId} x${event.count}")
        val icon = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val line = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(0xB3000000.toInt())
                cornerRadius = css(3).toFloat()
            }
            setPadding(css(4), css(2), css(8), css(2))
            addView(icon, LinearLayout.LayoutParams(css(24), css(24)).apply { marginEnd = css(4) })
            addView(TextView(context).apply {
                this.text = text
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
                typeface = Typeface.SANS_SERIF
                setShadowLayer(1f, 1f, 1f, Color.BLACK)
                maxLines = 1
            })
        }
        // The trim happens before appending, so the count never passes MAX_LINES: with 4 lines
        // shown, a fifth call removes child 0 and then adds one, leaving 4.
        if (stack.childCount >= MAX_LINES) removeLine(stack.getChildAt(0))
        stack.addView(line, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = css(2)
        })
        // The callback writes into this row's own ImageView, and the Job is kept so the load can
        // be cancelled if the row leaves first.
        iconJobs[line] = textures.bindItemIcon(scope, itemInfo.resourceName(event.itemId, event.identified)) { bmp ->
            icon.setImageBitmap(bmp)
        }
        // Puts the whole overlay above its sibling views in the parent each time a notice arrives.
        bringToFront()
        // Each row stays fully visible for 3000 ms, then fades over 500 ms, and is gone 3.5 s
        // after show; the end action runs only if the fade completes rather than being cancelled.
        line.animate()
            .alpha(0f)
            .setStartDelay(SHOW_MS)
            .setDuration(FADE_MS)
            .withEndAction { removeLine(line) }
            .start()
    }

    /** Removes every notice and stops their icon loads. */
    fun release() {
        // Each removeLine detaches one child, so repeatedly taking child 0 empties the column and
        // the loop ends.
        while (stack.childCount > 0) removeLine(stack.getChildAt(0))
    }

    private fun removeLine(line: View) {
        // Cancelling first stops the fade, so its end action cannot call removeLine again for a
        // row that is already gone.
        line.animate().cancel()
        iconJobs.remove(line)?.cancel()
        stack.removeView(line)
    }

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    companion object {
        private const val TAG = "ItemObtainOverlay"
        private const val MAX_LINES = 4
        private const val SHOW_MS = 3000L
        private const val FADE_MS = 500L
        // Top offset of the column, in the same units that css converts.
        private const val TOP_MARGIN = 48
    }
}
