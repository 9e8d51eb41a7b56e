package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Classic grey window chrome, built in code: panel, title bar, footer and field backgrounds,
 * text buttons, check boxes, tabs and list rows. Sizes given to the factories are design dp,
 * converted with [css].
 */
object RoWindowChrome {

    private const val TAG = "RoWindowChrome"

    private const val TEXT = 0xFF000000.toInt()
    private const val TEXT_DISABLED = 0xFF9A9A9A.toInt()
    private const val BORDER = 0xFF8C96A0.toInt()
    private const val BORDER_LIGHT = 0xFFC0C8D0.toInt()
    private const val PANEL_FILL = 0xFFFFFFFF.toInt()
    private const val TITLE_TOP = 0xFFE6EEF6.toInt()
    private const val TITLE_BOTTOM = 0xFFC4D2E0.toInt()
    private const val FOOTER_FILL = 0xFFF0F0F0.toInt()
    private const val BUTTON_TOP = 0xFFFFFFFF.toInt()
    private const val BUTTON_BOTTOM = 0xFFDCE2E8.toInt()
    private const val BUTTON_PRESSED = 0xFFE4E8EC.toInt()
    private const val SELECTED_FILL = 0xFFD6E6F6.toInt()
    private const val SELECTED_BORDER = 0xFF4A7AA8.toInt()
    private const val TAB_IDLE = 0xFFE2E6EA.toInt()

    /** Alpha of a window that does not have focus, unless windows are kept opaque. */
    private const val UNFOCUSED_ALPHA = 0.75f

    private var windowsAlwaysOpaque = false
    private val focusPanels = ArrayList<WeakReference<View>>()

    /** Converts design dp [v] to device px, rounded. */
    fun css(context: Context, v: Int): Int =
        (v * context.resources.displayMetrics.density).roundToInt()

    /** Window body: white fill with a grey border of [strokePx]. */
    fun panelBackground(strokePx: Int): Drawable = GradientDrawable().apply {
        setColor(PANEL_FILL)
        setStroke(strokePx.coerceAtLeast(1), BORDER)
        cornerRadius = strokePx.coerceAtLeast(1) * 3f
    }

    /** Light blue-grey vertical gradient of a title bar. */
    fun titleBarBackground(): Drawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(TITLE_TOP, TITLE_BOTTOM))

    /** Flat grey of a window footer. */
    fun footerBackground(): Drawable = GradientDrawable().apply { setColor(FOOTER_FILL) }

    /** White input field with a thin grey border. */
    fun fieldBackground(context: Context): Drawable = GradientDrawable().apply {
        setColor(Color.WHITE)
        setStroke(css(context, 1), BORDER_LIGHT)
        cornerRadius = css(context, 2).toFloat()
    }

    /** Text button face; [pressed] draws the flat, sunken look. */
    fun buttonBackground(context: Context, pressed: Boolean = false): Drawable =
        (if (pressed) GradientDrawable().apply { setColor(BUTTON_PRESSED) }
        else GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(BUTTON_TOP, BUTTON_BOTTOM)))
            .apply {
                setStroke(css(context, 1), BORDER)
                cornerRadius = css(context, 3).toFloat()
            }

    /** Oval socket drawn behind an item icon. */
    fun slotOval(strokePx: Int): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(0x18000000)
        setStroke(strokePx.coerceAtLeast(1), BORDER_LIGHT)
    }

    /** Square frame around an item or equipment slot. */
    fun slotFrame(context: Context): Drawable = GradientDrawable().apply {
        setColor(0xFFF8F8F8.toInt())
        setStroke(css(context, 1), BORDER_LIGHT)
        cornerRadius = css(context, 2).toFloat()
    }

    /** Grey text button of [textSizeDp]; [onClick] runs on tap while the button is enabled. */
    fun button(context: Context, label: String, textSizeDp: Int = 12, onClick: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            setTextColor(TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(context, textSizeDp).toFloat())
            typeface = Typeface.SANS_SERIF
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            background = buttonBackground(context)
            isClickable = true
            setOnClickListener { if (isEnabled) onClick() }
        }

    /** Square button of [sizeDp] showing one [glyph]. */
    fun iconButton(context: Context, glyph: String, sizeDp: Int, onClick: () -> Unit): TextView =
        button(context, glyph, (sizeDp * 0.6f).roundToInt().coerceAtLeast(8), onClick).apply {
            minWidth = css(context, sizeDp)
            minHeight = css(context, sizeDp)
            layoutParams = ViewGroup.LayoutParams(css(context, sizeDp), css(context, sizeDp))
        }

    /** Single-line text field; [password] masks the input. */
    fun textField(context: Context, password: Boolean = false): EditText = EditText(context).apply {
        isSingleLine = true
        setTextColor(TEXT)
        setHintTextColor(TEXT_DISABLED)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(context, 13).toFloat())
        background = fieldBackground(context)
        setPadding(css(context, 6), css(context, 4), css(context, 6), css(context, 4))
        if (password) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // A password input type switches the face to monospace; both fields keep the same face.
        typeface = Typeface.SANS_SERIF
    }

    /** A row with a fixed-width [label] before [field], which takes the remaining width. */
    fun labeledField(context: Context, label: String, field: View): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = label
                setTextColor(TEXT)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(context, 12).toFloat())
                minWidth = css(context, 64)
            })
            addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

    /** Small check box with a [label]; [onChange] runs when the user toggles it. */
    fun checkbox(context: Context, label: String, checked: Boolean, onChange: (Boolean) -> Unit): CheckBox =
        CheckBox(context, label, checked, onChange)

    /**
     * Check box built from a square mark and a label. [root] is the view to add to a layout.
     */
    class CheckBox internal constructor(
        context: Context,
        label: String,
        private var checked: Boolean,
        private val onChange: (Boolean) -> Unit,
    ) {
        private val mark = TextView(context).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(context, 10).toFloat())
            background = fieldBackground(context)
        }

        /** The row holding the mark and the label. */
        val root: View = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            addView(mark, LinearLayout.LayoutParams(css(context, 13), css(context, 13)))
            addView(TextView(context).apply {
                text = label
                setTextColor(TEXT)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, css(context, 12).toFloat())
                setPadding(css(context, 4), 0, 0, 0)
            })
            setOnClickListener { setChecked(!checked) }
        }

        init {
            render()
        }

        /** Sets the state; [notify] false keeps the change callback from running. */
        fun setChecked(checked: Boolean, notify: Boolean = true) {
            if (this.checked == checked) return
            this.checked = checked
            render()
            if (notify) onChange(checked)
        }

        private fun render() {
            mark.text = if (checked) "✓" else ""
        }
    }

    /**
     * Title bar: caption at the start and, at the end, optional help and minimize glyphs and the
     * close box. [widthDp] is the caption's design width; the caller sets the bar's layout
     * params. [onClose] runs when the close box is tapped.
     */
    fun titleBar(
        context: Context,
        title: String,
        widthDp: Int = 0,
        showMinimize: Boolean = true,
        showHelp: Boolean = false,
        showClose: Boolean = true,
        onClose: (() -> Unit)? = null,
    ): TitleBar {
        val caption = TextView(context).apply {
            text = title
            setTextColor(TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(context, 12).toFloat())
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            includeFontPadding = false
            maxLines = 1
            if (widthDp > 1) maxWidth = css(context, widthDp)
        }
        val glyphs = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val box = css(context, 16)
        fun glyph(text: String, onTap: (() -> Unit)?) {
            val lp = LinearLayout.LayoutParams(box, box).apply { marginStart = css(context, 3) }
            glyphs.addView(button(context, text, 10) { onTap?.invoke() }, lp)
        }
        if (showHelp) glyph("?", null)
        if (showMinimize) glyph("_", null)
        if (showClose) glyph("×", onClose)
        val root = FrameLayout(context).apply {
            background = titleBarBackground()
            setPadding(css(context, 8), 0, css(context, 6), 0)
            addView(caption, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START or Gravity.CENTER_VERTICAL,
            ))
            addView(glyphs, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.CENTER_VERTICAL,
            ))
        }
        return TitleBar(root, caption)
    }

    /** A built title bar: [root] goes into the window, [title] is its caption. */
    class TitleBar(val root: FrameLayout, val title: TextView)

    /** Grey footer row padded by [padH] / [padV] design dp; callers set orientation and children. */
    fun footer(context: Context, padH: Int = 8, padV: Int = 6): LinearLayout =
        LinearLayout(context).apply {
            background = footerBackground()
            setPadding(css(context, padH), css(context, padV), css(context, padH), css(context, padV))
        }

    /** Tab for a vertical tab column (inventory). */
    fun verticalTab(context: Context, label: String, onClick: () -> Unit): TextView =
        tab(context, label, onClick).apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, css(context, 9).toFloat()) }

    /** A column [wDp] × [hDp] holding [tabs] stacked with equal heights. */
    fun verticalTabColumn(context: Context, wDp: Int, hDp: Int, tabs: List<TextView>): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(css(context, wDp), css(context, hDp))
            tabs.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)) }
        }

    /** Tab for a horizontal tab row (equipment). */
    fun horizontalTab(context: Context, label: String, onClick: () -> Unit): TextView =
        tab(context, label, onClick).apply {
            setPadding(css(context, 8), css(context, 2), css(context, 8), css(context, 2))
        }

    private fun tab(context: Context, label: String, onClick: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            setTextColor(TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(context, 11).toFloat())
            gravity = Gravity.CENTER
            includeFontPadding = false
            isClickable = true
            background = tabBackground(context, false)
            setOnClickListener { onClick() }
        }

    private fun tabBackground(context: Context, active: Boolean): Drawable = GradientDrawable().apply {
        setColor(if (active) PANEL_FILL else TAB_IDLE)
        setStroke(css(context, 1), if (active) BORDER else BORDER_LIGHT)
    }

    /** Marks the tab at [activeIndex] of [all] as selected and the others as idle. */
    fun applyTabSelection(context: Context, all: List<TextView>, activeIndex: Int) {
        all.forEachIndexed { i, tab ->
            val active = i == activeIndex
            tab.background = tabBackground(context, active)
            tab.typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    /** Enables or disables a [button], greying its label while disabled. */
    fun setButtonEnabled(context: Context, btn: TextView, enabled: Boolean) {
        btn.isEnabled = enabled
        btn.isClickable = enabled
        btn.setTextColor(if (enabled) TEXT else TEXT_DISABLED)
        btn.background = buttonBackground(context, pressed = !enabled)
    }

    /** One row of a selectable list; [selected] highlights it. */
    fun listRow(context: Context, text: String, selected: Boolean, onClick: () -> Unit): TextView =
        TextView(context).apply {
            this.text = text
            setTextColor(TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(context, 12).toFloat())
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            maxLines = 1
            setPadding(css(context, 8), css(context, 5), css(context, 8), css(context, 5))
            if (selected) {
                background = GradientDrawable().apply { setColor(SELECTED_FILL) }
                typeface = Typeface.DEFAULT_BOLD
            }
            isClickable = true
            setOnClickListener { onClick() }
        }

    /** Round page indicator of [sizeDp]; [active] fills it. */
    fun pageDot(context: Context, active: Boolean, sizeDp: Int): View = View(context).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (active) SELECTED_BORDER else BORDER_LIGHT)
        }
        layoutParams = ViewGroup.LayoutParams(css(context, sizeDp), css(context, sizeDp))
    }

    /** Look of a character slot card. */
    enum class CharacterCardState { Empty, Idle, Selected }

    /** Paints [view] as a character card in [state]. */
    fun applyCharacterCard(view: View, context: Context, state: CharacterCardState) {
        view.background = GradientDrawable().apply {
            cornerRadius = css(context, 3).toFloat()
            when (state) {
                CharacterCardState.Empty -> {
                    setColor(0xFFF4F4F4.toInt())
                    setStroke(css(context, 1), BORDER_LIGHT, css(context, 3).toFloat(), css(context, 2).toFloat())
                }
                CharacterCardState.Idle -> {
                    setColor(PANEL_FILL)
                    setStroke(css(context, 1), BORDER)
                }
                CharacterCardState.Selected -> {
                    setColor(SELECTED_FILL)
                    setStroke(css(context, 2), SELECTED_BORDER)
                }
            }
        }
    }

    /**
     * Makes [panel] focusable; it is drawn opaque while it has focus and slightly translucent
     * otherwise, unless [setWindowsAlwaysOpaque] is on.
     */
    fun attachFocusOpacity(panel: View) {
        panel.isFocusable = true
        panel.isFocusableInTouchMode = true
        val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ -> applyFocusAlpha(panel) }
        panel.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
                applyFocusAlpha(v)
            }

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
            }
        })
        if (panel.isAttachedToWindow) panel.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
        synchronized(focusPanels) {
            focusPanels.removeAll { it.get() == null }
            focusPanels.add(WeakReference(panel))
        }
        applyFocusAlpha(panel)
    }

    /** Keeps every window opaque ([opaque] true) or lets unfocused ones fade. */
    fun setWindowsAlwaysOpaque(opaque: Boolean) {
        if (windowsAlwaysOpaque == opaque) return
        windowsAlwaysOpaque = opaque
        Log.d(TAG, "windows always opaque: $opaque")
        val panels = synchronized(focusPanels) { focusPanels.mapNotNull { it.get() } }
        panels.forEach { p -> p.post { applyFocusAlpha(p) } }
    }

    private fun applyFocusAlpha(v: View) {
        v.alpha = if (windowsAlwaysOpaque || v.hasFocus()) 1f else UNFOCUSED_ALPHA
    }
}
