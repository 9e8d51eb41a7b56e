/*
 * Shows a dimmed, full-screen modal that starts hidden. It centres a bordered white box holding a
 * label, a masked text field and a bitmap OK button, then reports the entered text through
 * callbacks. show stores the label and both callbacks, clears the field, makes the overlay visible
 * and focuses the field. submit and handleBack copy their callback to a local, call dismiss to
 * hide the view and clear both callbacks, and only then invoke that copy. As a result, each show
 * call yields at most one submit or cancel callback.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min

/**
 * Ep5EmailInputOverlay — centered modal entry dialog with a one-line label,
 * a masked single-line input field and an OK button. Sizes are given in
 * classic pixels and scaled to fit the screen via [px].
 */
class Ep5EmailInputOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
) : FrameLayout(context) {

    private val density = resources.displayMetrics.density

    private var onSubmit: ((String) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    private val label: TextView
    private val field: EditText
    private val okBtn: RoBmpButton

    private val shell: FrameLayout
    private val inner: FrameLayout

    /**
     * The box size in pixels (classic size × density / 1.5) is compared with the screen minus a
     * 16dp margin, and the tighter axis wins, clamped to 0.45–1.35. Example: at density 2 on a
     * 1080×1920 screen, width gives 1048/365.3 ≈ 2.87 and height gives 1888/64 = 29.5, so 2.87 is
     * clamped to 1.35.
     */
    private val scale: Float = run {
        val base = DENSITY_REF
        val vw = (resources.displayMetrics.widthPixels.toFloat() - 16f * density).coerceAtLeast(1f)
        val vh = (resources.displayMetrics.heightPixels.toFloat() - 16f * density).coerceAtLeast(1f)
        val sByW = vw / (BOX_W * density / base)
        val sByH = vh / (BOX_H * density / base)
        min(sByW, sByH).coerceIn(0.45f, 1.35f)
    }

    init {
        shell = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = px(5).toFloat()
                setStroke(px(1), Color.parseColor("#c1c6c2"))
            }
            setPadding(px(2), px(2), px(2), px(2))
        }
        inner = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = px(5).toFloat()
                setStroke(px(1), Color.parseColor("#c1c6c2"))
            }
            setPadding(px(10), px(5), px(10), px(5))
        }
        label = TextView(context).apply {
            setTextColor(Color.BLACK)
            // The 9 px floor keeps the text readable when a small scale would shrink it further.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            maxLines = 1
        }

        field = EditText(context).apply {
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            isSingleLine = true
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#efefef"))
                cornerRadius = px(2).toFloat()
            }
            setPadding(px(4), px(3), px(4), px(3))
            // The password variation and the transformation method together mask the typed
            // characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Input beyond MAX_CHARS characters is rejected as it is typed.
            filters = arrayOf(InputFilter.LengthFilter(MAX_CHARS))
            // Returning true for Done consumes the action after submitting, and any other action
            // falls back to default handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit()
                    true
                } else {
                    false
                }
            }
        }

        okBtn = RoBmpButton(
            context = context,
            textures = textures,
            scope = scope,
            normalPath = "login_interface/btn_ok.bmp",
            "login_interface/btn_ok.bmp",
            "login_interface/btn_ok.bmp",
            scaleType = ImageView.ScaleType.FIT_XY,
            onClick = { submit() },
        )

        // The overlay stays hidden until show is called. The empty click listener consumes taps on
        // the dim backdrop so they neither reach views beneath nor cancel the dialog.
        visibility = View.GONE
        isClickable = true
        setBackgroundColor(0x66000000)
        setOnClickListener { /* eat taps */ }

        val overlayW = px(BOX_W)
        val overlayH = px(BOX_H)

        inner.addView(label, LayoutParams(LayoutParams.MATCH_PARENT, px(13)))
        inner.addView(
            field,
            LayoutParams(px(203), px(FIELD_H)).apply { topMargin = px(18) },
        )

        inner.addView(okBtn, LayoutParams(px(42), px(20)).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            bottomMargin = px(2)
        })

        shell.addView(inner, LayoutParams(px(262), px(INNER_H)))
        addView(shell, LayoutParams(overlayW, overlayH, Gravity.CENTER))
    }

    /**
     * The result is truncated toward zero: with scale 1.35 at density 2, px(274) = 493.2 → 493,
     * while at scale 0.45 and density 1, px(1) = 0.3 → 0.
     */
    private fun px(classic: Int): Int = (classic * scale * density / DENSITY_REF).toInt()

    fun show(label: String, onSubmit: (String) -> Unit, onCancel: () -> Unit) {
        this.label.text = label
        // Clearing the field stops the previous entry from appearing in the next prompt.
        field.setText("")
        this.onSubmit = onSubmit
        this.onCancel = onCancel
        visibility = View.VISIBLE
        // This raises the overlay above its siblings so it draws and receives touches on top.
        bringToFront()
        field.requestFocus()
    }

    fun dismiss() {
        visibility = View.GONE
        onSubmit = null
        onCancel = null
    }

    /** Back → cancel. */
    fun handleBack(): Boolean {
        // Returning false while hidden lets the caller handle Back itself.
        if (visibility != View.VISIBLE) return false
        // The callback is captured first because dismiss nulls the field.
        val cb = onCancel
        dismiss()
        cb?.invoke()
        return true
    }

    private fun submit() {
        val cb = onSubmit
        // Surrounding whitespace is removed, and an empty or null field is delivered as an empty
        // string.
        val v = field.text?.toString()?.trim() ?: ""
        dismiss()
        cb?.invoke(v)
    }

    companion object {
        private const val BOX_W = 274
        private const val BOX_H = 48
        private const val FIELD_H = 20
        /**
         * This works out to 40 classic pixels: the field height plus 20.
         */
        private const val INNER_H = FIELD_H + 20
        private const val MAX_CHARS = 40
        private const val DENSITY_REF = 1.5f
    }
}
