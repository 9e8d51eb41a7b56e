/*
 * Shows a modal countdown over the screen that, unless cancelled, calls a completion callback once
 * ten seconds have passed. show() stores the two callbacks, sets the deadline and starts a
 * main-thread tick loop. Each tick redraws the message and a custom progress bar from the time
 * left. finish() hides the panel and runs exactly one of the callbacks. Layout sizes are given in
 * classic pixels and converted by px(), so the whole box scales with the screen.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.data.MsgStringTable

/**
 * Delete countdown: win_msgbox art with multiline text and progress bar.
 */
class Ep5DeleteCountdownPanel(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val msgTable: List<String>,
) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    /**
     * Multiplier applied on top of density so the 280x120 classic box fits the screen; it is set
     * once in init and used by every px() call.
     */
    private val scale: Float
    private val shell: FrameLayout
    private val windowBg: ImageView
    private val message: TextView
    private val progress: DeleteProgressView
    private lateinit var cancelBtn: RoBmpButton

    private var onComplete: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock deadline in milliseconds, set by show(); each tick derives its progress from it
     * rather than counting ticks.
     */
    private var endAtMs = 0L

    init {
        val sw = resources.displayMetrics.widthPixels.toFloat()
        val sh = resources.displayMetrics.heightPixels.toFloat()
        val availW = (sw - 16f * density).coerceAtLeast(1f)
        val availH = (sh - 16f * density).coerceAtLeast(1f)
        // For example, density 3 on a 1080x2340 screen gives 1032/560 ≈ 1.84 by width and 2292/240
        // ≈ 9.55 by height, so the minimum is 1.84, which is clamped to 1.35.
        scale = minOf(
            availW / (MSGBOX_W * density / DENSITY_REF),
            availH / (MSGBOX_H * density / DENSITY_REF),
        ).coerceIn(0.45f, 1.35f)

        visibility = GONE
        isClickable = true
        setBackgroundColor(0x66000000)
        // An empty listener on a clickable view consumes taps, so nothing under the dimmed
        // backdrop reacts while the panel is shown.
        setOnClickListener { }

        shell = FrameLayout(context)
        windowBg = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
        message = TextView(context).apply {
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(13).toFloat().coerceAtLeast(11f))
            typeface = Typeface.SANS_SERIF
            gravity = Gravity.START or Gravity.TOP
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            includeFontPadding = false
            setPadding(px(4), px(2), px(4), px(2))
        }
        // Gets px as a function so the bar's text size follows the same scale as the panel.
        progress = DeleteProgressView(context, ::px)

        val bw = px(MSGBOX_W)
        val bh = px(MSGBOX_H)
        shell.addView(windowBg, LayoutParams(bw, bh))

        val scroll = ScrollView(context).apply {
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(message, FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        shell.addView(scroll, FrameLayout.LayoutParams(px(248), px(48)).apply {
            leftMargin = px(16)
            topMargin = px(20)
        })
        shell.addView(progress, FrameLayout.LayoutParams(px(240), px(15)).apply {
            leftMargin = px(20)
            topMargin = px(58)
        })

        // Uses one bitmap for all three states, so pressing the button does not change its look.
        cancelBtn = RoBmpButton(
            context, textures, scope,
            normalPath = "login_interface/btn_cancel.bmp",
            pressedPath = "login_interface/btn_cancel.bmp",
            disabledPath = "login_interface/btn_cancel.bmp",
            scaleType = ImageView.ScaleType.FIT_XY,
            onClick = { cancel() },
        )
        shell.addView(cancelBtn, FrameLayout.LayoutParams(px(42), px(20)).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            rightMargin = px(4)
            bottomMargin = px(4)
        })

        addView(shell, LayoutParams(bw, bh, Gravity.CENTER))
        loadArt()
    }

    /**
     * At scale 1.35 and density 3, px(13) = 13 × 1.35 × 3 / 1.5 = 35.1, truncated to 35.
     */
    private fun px(classicPx: Int): Int =
        (classicPx * scale * density / DENSITY_REF).toInt()

    fun show(onComplete: () -> Unit, onCancel: () -> Unit) {
        // Removing any pending tick before posting a new one keeps a single tick loop running when
        // show() is called again.
        handler.removeCallbacks(tickRunnable)
        this.onComplete = onComplete
        this.onCancel = onCancel
        endAtMs = System.currentTimeMillis() + COUNTDOWN_MS
        progress.percent = 0
        // Starts the text at 10, matching COUNTDOWN_MS, so the message is correct before the first
        // tick.
        message.text = formatCountdownText(10)
        visibility = VISIBLE
        bringToFront()
        handler.post(tickRunnable)
    }

    fun dismiss() {
        handler.removeCallbacks(tickRunnable)
        visibility = GONE
        onComplete = null
        onCancel = null
    }

    /**
     * Returns true only while visible, so the caller knows the back press was consumed as a
     * cancel.
     */
    fun handleBack(): Boolean {
        if (visibility != VISIBLE) return false
        cancel()
        return true
    }

    private fun cancel() {
        finish(success = false)
    }

    /**
     * Copies the callbacks and clears the fields before invoking, so a callback that calls show()
     * again keeps its new callbacks, and a second finish() invokes nothing.
     */
    private fun finish(success: Boolean) {
        handler.removeCallbacks(tickRunnable)
        visibility = GONE
        val complete = onComplete
        val cancel = onCancel
        onComplete = null
        onCancel = null
        if (success) complete?.invoke() else cancel?.invoke()
    }

    private val tickRunnable = object : Runnable {
        override fun run() {
            // A tick already queued when dismiss() or finish() hid the panel stops here without
            // rescheduling.
            if (visibility != VISIBLE) return
            val now = System.currentTimeMillis()
            val remaining = (endAtMs - now).coerceAtLeast(0L)
            val elapsed = COUNTDOWN_MS - remaining
            // For example, with 4300 ms remaining, elapsed is 5700, so pct is 57 and seconds is
            // (4300+999)/1000 = 5. Rounding up means the text shows 1 until the deadline passes.
            val pct = ((elapsed * 100L) / COUNTDOWN_MS).toInt().coerceIn(0, 100)
            val seconds = ((remaining + 999L) / 1000L).toInt().coerceAtLeast(0)
            message.text = formatCountdownText(seconds)
            progress.percent = pct
            progress.invalidate()
            // The completion callback fires only once remaining reaches 0 and pct is 100;
            // otherwise the next tick is scheduled 30 ms later.
            if (pct >= 100) {
                finish(success = true)
            } else {
                handler.postDelayed(this, TICK_MS)
            }
        }
    }

    /**
     * Takes the template from the message table or the English fallback, strips caret-plus-six-hex
     * colour codes and substitutes the seconds. The first occurrence of the number's digits is
     * then coloured red; if none is found, plain text is returned.
     */
    private fun formatCountdownText(seconds: Int): CharSequence {
        val template = MsgStringTable.get(
            msgTable,
            MSG_DELETE_COUNTDOWN,
            "Character will be deleted after %d seconds. Press Cancel to quit.",
        ).replace(Regex("""\^[0-9a-fA-F]{6}"""), "")
            .replace("%d", seconds.toString())
        val token = seconds.toString()
        val idx = template.indexOf(token)
        if (idx < 0) return template
        return SpannableString(template).apply {
            setSpan(
                ForegroundColorSpan(0xFFFF0000.toInt()),
                idx,
                idx + token.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    /**
     * Tries the login_interface path first, then the bare name, loading on the IO dispatcher. If
     * both return null, the frame stays without a background image.
     */
    private fun loadArt() {
        scope.launch {
            val bg = withContext(Dispatchers.IO) {
                textures.load("login_interface/win_msgbox.bmp")
                    ?: textures.load("win_msgbox.bmp")
            }
            if (bg != null) withContext(Dispatchers.Main) { windowBg.setImageBitmap(bg) }
        }
    }

    /**
     * A flat bar with an outer border, a grey track inset by 1 px and a fill inset by 2 px, with
     * the percentage centred on top.
     */
    private class DeleteProgressView(
        context: Context,
        private val px: (Int) -> Int,
    ) : View(context) {
        var percent: Int = 0
        private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 255, 255)
        }
        private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(140, 140, 140)
        }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(66, 99, 165)
        }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.YELLOW
            textSize = px(10).toFloat().coerceAtLeast(8f)
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            canvas.drawRect(0f, 0f, w, h, border)
            canvas.drawRect(1f, 1f, w - 1f, h - 1f, track)
            // The fill spans the width minus both 2 px insets; for example, at w = 104 and percent
            // 50 it is 50 px.
            val fillW = ((w - 4f) * percent / 100f).coerceAtLeast(0f)
            canvas.drawRect(2f, 2f, 2f + fillW, h - 2f, fill)
            // A baseline at 78% of the height places the centred label roughly in the middle of
            // the bar.
            canvas.drawText("$percent%", w * 0.5f, h * 0.78f, textPaint)
        }
    }

    companion object {
        private const val MSGBOX_W = 280
        private const val MSGBOX_H = 120
        /**
         * The countdown length; show()'s initial "10" text must agree with it.
         */
        private const val COUNTDOWN_MS = 10_000L
        private const val TICK_MS = 30L
        private const val DENSITY_REF = 1.5f
        const val MSG_DELETE_COUNTDOWN = 296
    }
}
