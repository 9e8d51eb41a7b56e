/*
 * A full-screen overlay stays hidden until show or showOk is called. It then dims and blocks the
 * views beneath it and centres a titled message panel with OK and an optional Cancel button. Each
 * showing stores the caller's two callbacks. OK, Cancel or the title bar's close button dismisses
 * the overlay first and then runs the matching stored callback, so that callback can call show
 * again without its new callbacks being cleared. dismiss on its own clears both callbacks without
 * running either.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Modal message prompt with OK/Cancel buttons shown over a dimmed backdrop.
 */
class InvitePromptOverlay(context: Context) : FrameLayout(context) {

    companion object {
        private const val PANEL_W = 280
        private const val BTN_W = 72
        private const val BTN_H = 28
        private const val MSG_MARGIN_TOP = 20
        private const val MSG_MARGIN_H = 20
        private const val MSG_MARGIN_BOTTOM = 10
    }

    /**
     * Most sizes below pass through this RoWindowChrome.css conversion, including the message text
     * size, which is set in pixels.
     */
    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    // Swallows clicks so they never reach the views underneath.
    private val dim = View(context).apply {
        setBackgroundColor(0x66000000)
        setOnClickListener { }
    }
    private val message = TextView(context).apply {
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(15).toFloat())
        typeface = Typeface.SANS_SERIF
        gravity = Gravity.TOP or Gravity.START
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        includeFontPadding = false
        minHeight = css(48)
    }
    private val okBtn = RoWindowChrome.button(context, "OK") { accept() }
    private val cancelBtn = RoWindowChrome.button(context, "Cancel") { reject() }

    private val titleChrome: RoWindowChrome.TitleBar = RoWindowChrome.titleBar(
        context, "Message", PANEL_W, showMinimize = false, onClose = { reject() },
    )

    private val footer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        setPadding(css(10), css(8), css(10), css(10))
        setBackgroundColor(0xFFF0F0F0.toInt())
        addView(okBtn, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)).apply {
            marginEnd = css(8)
        })
        addView(cancelBtn, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)))
    }

    /**
     * Each touch-down anywhere on the panel, including on its children, asks for focus before the
     * event is dispatched normally.
     */
    private val panel = object : LinearLayout(context) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
            return super.dispatchTouchEvent(ev)
        }
    }.apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        elevation = css(12).toFloat()
        addView(titleChrome.root)
        addView(message, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            setMargins(css(MSG_MARGIN_H), css(MSG_MARGIN_TOP), css(MSG_MARGIN_H), css(MSG_MARGIN_BOTTOM))
        })
        addView(footer)
    }

    private var onAccept: (() -> Unit)? = null
    private var onReject: (() -> Unit)? = null

    /**
     * The overlay starts hidden. Being clickable, it consumes touches that land outside the panel
     * while it is shown.
     */
    init {
        visibility = View.GONE
        isClickable = true
        addView(dim, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(panel, LayoutParams(css(PANEL_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        RoWindowChrome.attachFocusOpacity(panel)
        // The title bar's layout params are replaced after it is added, which fixes its width to
        // the panel width and its height to css 30.
        titleChrome.root.layoutParams = LinearLayout.LayoutParams(css(PANEL_W), RoWindowChrome.css(context, 30))
    }

    fun show(text: String, onAccept: () -> Unit, onReject: () -> Unit) {
        this.onAccept = onAccept
        this.onReject = onReject
        // These lines undo what showOk changes, so the overlay can be reused as a two-button
        // prompt after an OK-only one.
        cancelBtn.visibility = View.VISIBLE
        (okBtn.layoutParams as LinearLayout.LayoutParams).marginEnd = css(8)
        // Assigning the same params object again requests a layout, so the changed margin takes
        // effect.
        okBtn.layoutParams = okBtn.layoutParams
        message.text = text
        visibility = View.VISIBLE
        bringToFront()
        panel.requestFocus()
    }

    /**
     * This must run after show, because show restores Cancel and the margin. With Cancel hidden
     * and no end margin, OK sits flush against the footer's right padding. Both callbacks do
     * nothing.
     */
    fun showOk(text: String) {
        show(text, {}, {})
        cancelBtn.visibility = View.GONE
        (okBtn.layoutParams as LinearLayout.LayoutParams).marginEnd = 0
        okBtn.layoutParams = okBtn.layoutParams
    }

    /**
     * Clearing the callbacks means a later accept or reject with no new show runs nothing.
     */
    fun dismiss() {
        visibility = View.GONE
        onAccept = null
        onReject = null
    }

    private fun accept() {
        // The callback is captured before dismiss sets it to null.
        val cb = onAccept
        dismiss()
        cb?.invoke()
    }

    private fun reject() {
        val cb = onReject
        dismiss()
        cb?.invoke()
    }
}
