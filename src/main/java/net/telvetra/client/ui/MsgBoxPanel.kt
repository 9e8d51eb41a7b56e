package net.telvetra.client.ui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope

/**
 * Modal message box overlay: small titled window with a message body and
 * right-aligned OK / Cancel buttons on a gray footer. Sized in classic px
 * scaled by 1.35.
 */
class MsgBoxPanel(context: Context, textures: UiTextureLoader, scope: CoroutineScope) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    /**
     * Converts classic px to device px by scaling by 1.35 and by the ratio of screen density to
     * 1.5, truncating. For example, WIN_W 280 at density 3.0 gives 280 × 1.35 × 3.0 / 1.5 = 756
     * px, and at density 1.5 it gives 378.
     */
    private fun px(classic: Float) = (classic * SCALE * density / DENSITY_REF).toInt()
    private fun dp(v: Int) = RoWindowChrome.css(context, v)

    private val message: TextView
    private val okBtn: TextView
    private val cancelBtn: TextView
    private val titleChrome: RoWindowChrome.TitleBar
    private val footer: LinearLayout
    private val panel: LinearLayout

    /**
     * Handlers are replaced on every show call. Neither is cleared on dismiss, so the previous
     * handlers stay set while the box is hidden.
     */
    var onOk: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    init {
        message = TextView(context).apply {
            setTextColor(0xFF000000.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(15).toFloat())
            typeface = Typeface.SANS_SERIF
            gravity = Gravity.TOP or Gravity.START
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            includeFontPadding = false
        }

        // The visibility change comes before the handler runs, so whatever state the handler
        // leaves the visibility in is what remains.
        okBtn = RoWindowChrome.button(context, "OK") {
            this.visibility = GONE
            onOk?.invoke()
        }
        cancelBtn = RoWindowChrome.button(context, "Cancel") {
            this.visibility = GONE
            onCancel?.invoke()
        }

        // The title bar close has no button of its own, so it reuses onCancel when one was
        // supplied and falls back to onOk otherwise.
        titleChrome = RoWindowChrome.titleBar(context, "Message", widthDp = 1, onClose = {
            this.visibility = GONE
            // close acts like cancel when a cancel handler exists, else ok
            if (onCancel != null) onCancel?.invoke() else onOk?.invoke()
        })

        footer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(10))
            setBackgroundColor(0xFFF0F0F0.toInt())
            // This 8 margin separates OK from Cancel, and show removes it when Cancel is hidden.
            addView(okBtn, LinearLayout.LayoutParams(px(BTN_W), px(BTN_H)).apply { marginEnd = dp(8) })
            addView(cancelBtn, LinearLayout.LayoutParams(px(BTN_W), px(BTN_H)))
        }

        // Any press inside the window makes it request focus before its children see the event.
        // The event is still passed on, so buttons keep working.
        val box = object : LinearLayout(context) {
            override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
                if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                    requestFocus()
                }
                return super.dispatchTouchEvent(ev)
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            background = RoWindowChrome.panelBackground(dp(1))
            elevation = dp(8).toFloat()
            addView(titleChrome.root)
            addView(message, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(MSG_MARGIN_H), dp(MSG_MARGIN_TOP), dp(MSG_MARGIN_H), dp(MSG_MARGIN_BOTTOM))
            })
            addView(footer)
        }
        panel = box

        // Starts hidden until show is called. Being clickable with a no-op listener lets the
        // dimmed full-size backdrop consume taps, so they neither reach views underneath nor
        // dismiss the box.
        visibility = View.GONE
        isClickable = true
        setBackgroundColor(0x66000000)
        setOnClickListener { /* swallow */ }

        addView(box, FrameLayout.LayoutParams(px(WIN_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        RoWindowChrome.attachFocusOpacity(box)
        // Runs after the title bar was added to box, so it replaces whatever layout params it had
        // with the full window width.
        titleChrome.root.layoutParams = LinearLayout.LayoutParams(px(WIN_W), RoWindowChrome.css(context, 30))
        message.minHeight = px(MSG_MIN_H)
    }

    /**
     * okOnly only hides the Cancel button. If onCancel is also passed, the title bar close still
     * calls it instead of onOk.
     */
    fun show(text: String, onOk: () -> Unit, onCancel: (() -> Unit)? = null, okOnly: Boolean = false) {
        message.text = text
        this.onOk = onOk
        this.onCancel = onCancel
        cancelBtn.visibility = if (okOnly) GONE else VISIBLE
        // drop the gap after OK when it is the only button
        okBtn.layoutParams = (okBtn.layoutParams as LinearLayout.LayoutParams).apply {
            marginEnd = if (okOnly) 0 else dp(8)
        }
        visibility = View.VISIBLE
        // Raises the overlay above its siblings in the parent so the backdrop covers them.
        bringToFront()
        panel.requestFocus()
    }

    /**
     * Hides without calling either handler.
     */
    fun dismiss() {
        visibility = View.GONE
    }

    companion object {
        private const val SCALE = 1.35f
        /**
         * At density 1.5 the density ratio is 1, so px() reduces to the classic value times SCALE.
         */
        private const val DENSITY_REF = 1.5f
        private const val WIN_W = 280f           // classic px
        private const val MSG_MIN_H = 48f        // classic px
        private const val MSG_MARGIN_H = 20
        private const val MSG_MARGIN_TOP = 20
        private const val MSG_MARGIN_BOTTOM = 10
        private const val BTN_W = 72f
        private const val BTN_H = 28f
    }
}
