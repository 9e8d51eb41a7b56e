/*
 * A modal amount prompt: a full-screen translucent backdrop holds a white panel with a one-line
 * label, a numeric field and an OK button. show() fills the panel, makes it visible and opens the
 * soft keyboard. submit() checks the entry, caps it at the maximum and passes it to the stored
 * callback. dismiss() runs on a backdrop tap, on handleBack() or after a valid submit, and closes
 * the prompt. All sizes are classic-pixel constants converted by px(), and dragging the label
 * moves the panel by changing its translation.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

/** Amount prompt with a draggable panel and the soft keyboard. */
class Ep5InputBoxOverlay(
    context: Context,
    textures: UiTextureLoader,
    scope: CoroutineScope,
) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    /**
     * Fits the BOX_W×BOX_H box into the screen less 16 density units, then clamps the result. For
     * example, at 1080×2400 with density 3, availW 1032 / (174·3/1.5 = 348) ≈ 2.97 and the height
     * ratio is ≈ 26.7, so the smaller value 2.97 is clamped to 1.35.
     */
    private val scale: Float = run {
        val sw = resources.displayMetrics.widthPixels.toFloat()
        val sh = resources.displayMetrics.heightPixels.toFloat()
        val availW = (sw - 16f * density).coerceAtLeast(1f)
        val availH = (sh - 16f * density).coerceAtLeast(1f)
        val fitScale = minOf(availW / (BOX_W * density / DENSITY_REF), availH / (BOX_H * density / DENSITY_REF))
        fitScale.coerceIn(0.45f, 1.35f)
    }
    /**
     * Truncates toward zero. With scale 1.35 and density 3, px(174) = 174·1.35·2 = 469.8, which
     * becomes 469.
     */
    private fun px(classic: Int): Int = (classic * scale * density / DENSITY_REF).toInt()

    private val shell: FrameLayout
    private val inner: FrameLayout
    private val label: TextView
    private val field: EditText
    private val okBtn: RoBmpButton

    /**
     * Never below 1, because show() coerces it. It is also the upper bound used by submit() and in
     * the error toast.
     */
    private var maxAmount = 1
    /**
     * Cleared by dismiss(), so a closed prompt cannot confirm.
     */
    private var onConfirm: ((Int) -> Unit)? = null

    init {
        visibility = View.GONE
        isClickable = true
        // The clickable backdrop takes taps so they do not reach views underneath. Its click
        // listener, set below, dismisses the prompt.
        setBackgroundColor(0x66000000)

        shell = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = px(5).toFloat()
            }
            setPadding(px(2), px(2), px(2), px(2))
            // Consumes taps on the panel so only the backdrop dismisses.
            isClickable = true
        }

        inner = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = px(5).toFloat()
                setStroke(px(1), Color.parseColor("#c1c6c2"))
            }
            setPadding(px(10), px(5), 0, 0)
        }

        label = TextView(context).apply {
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        field = EditText(context).apply {
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            setSingleLine()
            background = GradientDrawable().apply {
                setColor(0xFFEFEFEF.toInt())
                cornerRadius = px(2).toFloat()
            }
            setPadding(px(4), px(2), px(4), px(2))
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            imeOptions = EditorInfo.IME_ACTION_DONE
            ZenyFormat.polishNumberField(this, false)
            // The keyboard's Done action submits like the OK button. Returning true marks the
            // action as handled.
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
            normalPath = "BTN_OK.BMP",
            hoverPath = "btn_ok_a.bmp",
            pressedPath = "btn_ok_b.bmp",
            fallbackPaths = listOf(
                "btn_ok.bmp",
                "BTN_OK.bmp",
                "basic_interface/btn_ok.bmp",
                "login_interface/btn_ok.bmp",
            ),
            scaleType = ImageView.ScaleType.FIT_XY,
        ) { submit() }

        // The label sits at the top, the field 16 classic pixels below it, and OK at the
        // bottom-end corner of the inner panel.
        inner.addView(label, LayoutParams(px(LABEL_W), px(13)))
        inner.addView(field, LayoutParams(px(FIELD_W), px(FIELD_H)).apply {
            topMargin = px(16)
        })
        inner.addView(okBtn, LayoutParams(px(BTN_W), px(BTN_H)).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            setMargins(0, 0, px(8), px(2))
        })

        shell.addView(inner, LayoutParams(px(INNER_W), px(INNER_H)))
        addView(shell, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            topMargin = px(96)
        })

        enableDrag(label, shell)
        setOnClickListener { dismiss() }
    }

    /**
     * Clamps the initial value into 0..maxAmount, and 0 shows an empty field. For example,
     * show(max = 3, initial = 5) shows "3", and max 0 is treated as 1.
     */
    fun show(name: String, max: Int, initial: Int = 0, onConfirm: (Int) -> Unit) {
        maxAmount = max.coerceAtLeast(1)
        this.onConfirm = onConfirm
        label.text = name
        val start = initial.coerceIn(0, maxAmount)
        if (start == 0) {
            field.setText("")
        } else {
            field.setText(start.toString())
        }
        visibility = View.VISIBLE
        bringToFront()
        // Deferred until the field has been through a layout pass after becoming visible. Then it
        // can take focus and the keyboard request can succeed. A non-zero start is selected so
        // that typing replaces it.
        field.post {
            field.requestFocus()
            if (start == 0) {
                field.setText("")
            } else {
                field.selectAll()
            }
            imm()?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    fun dismiss() {
        hideKeyboard()
        visibility = View.GONE
        onConfirm = null
    }

    /**
     * Returns true only when the prompt was open and is now closed, so the caller knows the back
     * press was used.
     */
    fun handleBack(): Boolean {
        if (visibility != View.VISIBLE) return false
        dismiss()
        return true
    }

    fun reloadSkinArt() {
        okBtn.reload()
    }

    private fun submit() {
        // A blank entry, non-digits, or a value too large for an Int gives null. These cases, plus
        // 0 and negatives, show the toast and leave the prompt open.
        val amount = field.text?.toString()?.trim()?.toIntOrNull()
        if (amount == null || amount < 1) {
            Toast.makeText(context, "Enter 1–$maxAmount", Toast.LENGTH_SHORT).show()
            return
        }
        // Entries above the maximum are capped rather than rejected. With max 50, entering 120
        // confirms 50.
        val capped = amount.coerceAtMost(maxAmount)
        // Kept in a local first, because dismiss() nulls onConfirm before the callback runs.
        val cb = onConfirm
        dismiss()
        cb?.invoke(capped)
    }

    private fun imm(): InputMethodManager? =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    private fun hideKeyboard() {
        imm()?.hideSoftInputFromWindow(field.windowToken, 0)
    }

    /**
     * The touch state lives in the listener's closure and is reset on each ACTION_DOWN. Returning
     * true for DOWN keeps the MOVE events coming. A drag starts only once the squared distance
     * passes the squared slop. With slop 24, a move of (10,20) gives 500 < 576 and is ignored,
     * while (20,20) gives 800 and starts the drag.
     */
    private fun enableDrag(handle: View, target: View) {
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var startX = 0f
        var startY = 0f
        var dragging = false
        handle.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    startX = target.translationX
                    startY = target.translationY
                    dragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    if (!dragging && dx * dx + dy * dy > slop * slop) {
                        dragging = true
                    }
                    if (dragging) {
                        // The offset is added to the translation saved at DOWN, so repeated drags
                        // add up instead of snapping back.
                        target.translationX = startX + dx
                        target.translationY = startY + dy
                    }
                    true
                }
                else -> false
            }
        }
    }

    companion object {
        // Sizes in classic client pixels; converted with px().
        private const val DENSITY_REF = 1.5f
        /**
         * BOX_W and BOX_H are used only to compute the fit scale. The panel itself is laid out
         * from INNER_W, INNER_H and the padding.
         */
        private const val BOX_W = 174
        private const val BOX_H = 44
        private const val INNER_W = 162
        private const val INNER_H = 37
        private const val LABEL_W = 150
        private const val FIELD_W = 103
        private const val FIELD_H = 16
        private const val BTN_W = 42
        private const val BTN_H = 20
    }
}
