/*
 * Shows a full-screen prompt that asks for one line of text. A dimmed backdrop fills the parent,
 * and a centered panel holds a title bar, a prompt, a single-line field and an OK/cancel footer.
 * The overlay starts hidden. show() stores two callbacks and resets the field's hint, length
 * limit, input type and text, then reveals the overlay and focuses the field. The OK button, IME
 * Done, backdrop tap, title close, cancel button and handleBack all end in submit() or cancel().
 * Both clear the callbacks through dismiss() before invoking the saved one, so each show() fires
 * at most one callback.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Modal text input with OK and cancel buttons. Submit passes the trimmed typed text.
 * Title: "Record a message".
 */
internal class TalkBoxInputOverlay(context: Context) : FrameLayout(context) {

    private val dim: View
    private val panel: LinearLayout
    private val prompt: TextView
    private val field: EditText
    private val okBtn: TextView
    private val cancelBtn: TextView
    private val titleChrome: RoWindowChrome.TitleBar
    private val footer: LinearLayout

    /**
     * Only show() sets these and dismiss() clears them; while they are null, submit() and cancel()
     * just hide the overlay and call nothing.
     */
    private var onSubmit: ((String) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    init {
        dim = View(context).apply {
            setBackgroundColor(0x66000000)
            // The backdrop sits behind the panel, so a tap anywhere outside the panel cancels.
            setOnClickListener { cancel() }
        }
        prompt = TextView(context).apply {
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(15).toFloat())
            setTypeface(Typeface.SANS_SERIF)
            gravity = Gravity.START or Gravity.TOP
            textAlignment = TEXT_ALIGNMENT_VIEW_START
            includeFontPadding = false
        }
        field = EditText(context).apply {
            setSingleLine()
            setTextColor(Color.BLACK)
            setHintTextColor(0xFF444444.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(13).toFloat())
            setTypeface(Typeface.SANS_SERIF)
            includeFontPadding = false
            background = RoWindowChrome.fieldBackground(context)
            setPadding(css(8), css(6), css(8), css(6))
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_DONE
            // This is only the initial cap; show() replaces the whole filter array every time,
            // using its own maxChars.
            filters = arrayOf(InputFilter.LengthFilter(MAX_CHARS))
            // Only the Done action submits and is consumed; other editor actions return false so
            // the framework handles them.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit()
                    true
                } else {
                    false
                }
            }
        }
        okBtn = RoWindowChrome.button(context, "OK") { submit() }
        cancelBtn = RoWindowChrome.button(context, "cancel") { cancel() }
        titleChrome = RoWindowChrome.titleBar(
            context = context,
            title = "Record a message",
            widthDp = PANEL_W,
            showHelp = false,
            onClose = { cancel() },
        )
        footer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(css(10), css(8), css(10), css(10))
            setBackgroundColor(0xFFF0F0F0.toInt())
            addView(okBtn, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)).apply {
                marginEnd = css(8)
            })
            addView(cancelBtn, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)))
        }
        panel = object : LinearLayout(context) {
            // On every ACTION_DOWN inside the panel, the panel asks for focus before passing the
            // event on to its children.
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
                return super.dispatchTouchEvent(ev)
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            // A clickable panel consumes taps on its blank areas, so they do not fall through to
            // the backdrop and cancel.
            isClickable = true
            background = RoWindowChrome.panelBackground(css(1))
            elevation = css(12).toFloat()
            addView(titleChrome.root)
            addView(prompt, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(css(14), css(12), css(14), css(8))
            })
            addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(css(14), 0, css(14), css(10))
            })
            addView(footer)
        }
        visibility = GONE
        // Being clickable stops touches on the visible overlay from reaching views beneath it.
        isClickable = true
        // The backdrop is added first, so the panel draws above it and gets touches first.
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(panel, LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        panel.alpha = 1f
        // The title bar is given a fixed PANEL_W width and a height of 30 through
        // RoWindowChrome.css, replacing the params it had when added to the panel.
        titleChrome.root.layoutParams = LinearLayout.LayoutParams(
            css(PANEL_W),
            RoWindowChrome.css(context, 30),
        )
    }

    private fun css(dp: Int): Int = RoWindowChrome.css(context, dp)

    fun show(
        title: String,
        message: String,
        onSubmit: (String) -> Unit,
        onCancel: () -> Unit,
        hint: String? = null,
        maxChars: Int = MAX_CHARS,
        password: Boolean = false,
    ) {
        this.onSubmit = onSubmit
        this.onCancel = onCancel
        titleChrome.title.text = title
        prompt.text = message
        field.hint = hint.orEmpty()
        // A maxChars below 1 becomes 1; for example, 0 yields a one-character limit.
        field.filters = arrayOf(InputFilter.LengthFilter(maxChars.coerceAtLeast(1)))
        field.inputType = if (password) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT
        }
        // This clears text left over from an earlier show; dismiss() does not clear it.
        field.setText("")
        visibility = VISIBLE
        // bringToFront makes the overlay draw above siblings that were added to the parent after
        // it.
        bringToFront()
        panel.alpha = 1f
        field.requestFocus()
    }

    /**
     * It cancels, and so fires onCancel, only while the overlay is visible; false tells the caller
     * the back press was not consumed.
     */
    fun handleBack(): Boolean {
        if (visibility == VISIBLE) {
            cancel()
            return true
        }
        return false
    }

    /**
     * This hides the overlay without invoking either callback.
     */
    fun dismiss() {
        visibility = GONE
        onSubmit = null
        onCancel = null
    }

    private fun submit() {
        // The callback is saved before dismiss() nulls it and is invoked after hiding, so a
        // callback that calls show() again keeps its new callbacks.
        val cb = onSubmit
        // The text is trimmed, so "  hi " is passed as "hi"; an empty field submits "".
        val text = field.text?.toString().orEmpty().trim()
        dismiss()
        cb?.invoke(text)
    }

    private fun cancel() {
        val cb = onCancel
        dismiss()
        cb?.invoke()
    }

    /**
     * These sizes are in units passed to css(); MAX_CHARS is the default input length.
     */
    companion object {
        private const val PANEL_W = 280
        private const val BTN_W = 72
        private const val BTN_H = 28
        private const val MAX_CHARS = 38
    }
}
