/*
 * A floating HUD overlay with two stacked panels: a message panel with help, create and OK
 * buttons, and a name panel that sends a trimmed guild name to either the create or the disband
 * callback. The nameMode field chooses which callback submitNameBox uses and what closing the name
 * panel does. show and hide both go through resetToCompanionCreate, so each opening starts in
 * CREATE mode with an empty field, while openDisband shows only the name panel. Footer stitch
 * strips get one bitmap, decoded on IO and applied on Main through the given scope. Touches
 * outside the panel column are not consumed, and either title bar drags the whole column.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Guild Companion window plus a guild-name box used for creating or disbanding a guild.
 * Footers are separated by a `btnbar_mid` stitch strip.
 */
class GuildCompanionOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onSubmitCreate: (String) -> Unit,
    private val onSubmitDisband: (String) -> Unit = {},
    private val hasEmperium: () -> Boolean,
    private val onNeedEmperium: () -> Unit,
    private val onHelp: () -> Unit = {},
    private val resolveMsg: (Int, String) -> String = { _, fb -> fb },
) : FrameLayout(context) {

    // Sizes here are in unscaled units and go through px before use. FOOTER_CREAM is the opaque
    // ARGB fill shared by both footers.
    companion object {
        private const val PANEL_W = 260
        private const val FOOTER_H = 28
        private const val BTN_W = 42
        private const val BTN_H = 20
        // Message ids resolved through resolveMsg; the strings are fallbacks.
        private const val MSG_COMPANION_TITLE = 2074
        private const val MSG_COMPANION_BODY = 2075
        private const val MSG_CREATE_TITLE = 2076
        private const val MSG_GUILD_NAME = 2077
        private const val MSG_DISBAND_TITLE = 2088
        private const val MSG_DISBAND_LABEL = 2089
        private const val MSG_HELP = -1
        private const val FOOTER_CREAM = 0xFFFFF9EA.toInt()
    }

    // The mode decides two things: whether submit calls onSubmitCreate (after the Emperium check)
    // or onSubmitDisband, and whether closing the name panel hides the whole overlay or only that
    // panel.
    private enum class NameMode { CREATE, DISBAND }

    private val scale = Ep5UiScale.forHud(context)
    private fun px(v: Int) = scale.px(v)

    private val companionTitle = Ep5TitleBar(
        context, textures, scope, scale,
        resolveMsg(MSG_COMPANION_TITLE, "Guild Companion"),
        classicWidth = PANEL_W,
        onClose = { hide() },
    )
    // In DISBAND mode the companion panel is already GONE, so closing hides the whole overlay. In
    // CREATE mode only the name panel collapses and the companion panel stays up.
    private val createTitle = Ep5TitleBar(
        context, textures, scope, scale,
        resolveMsg(MSG_CREATE_TITLE, "Create Guild"),
        classicWidth = PANEL_W,
        onClose = { if (nameMode == NameMode.DISBAND) hide() else hideCreateBox() },
    )

    private val msg = TextView(context).apply {
        text = resolveMsg(MSG_COMPANION_BODY, "Join a guild or start your own!")
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14).toFloat())
        typeface = Typeface.SANS_SERIF
        gravity = Gravity.START or Gravity.TOP
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        includeFontPadding = false
        setPadding(px(12), px(10), px(12), px(10))
    }

    private val nameLabel = TextView(context).apply {
        text = resolveMsg(MSG_GUILD_NAME, "Guild Name")
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat())
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
    }

    // LengthFilter caps input at 24 characters. The IME Done action submits exactly like the OK
    // button, and returning true consumes that action.
    private val nameField = EditText(context).apply {
        setTextColor(0xFF000000.toInt())
        setHintTextColor(0xFF888888.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat())
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_DONE
        filters = arrayOf(InputFilter.LengthFilter(24))
        val gd = GradientDrawable().apply {
            setColor(0xFFEFEFEF.toInt())
            setStroke(px(1), 0xFFC1C6C2.toInt())
        }
        background = gd
        setPadding(px(4), px(2), px(4), px(2))
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitNameBox()
                true
            } else {
                false
            }
        }
    }

    // These are text views with a chrome background, not bitmap buttons, so reloadSkinArt does not
    // reload them.
    private val helpBtn = chromeBtn(resolveMsg(MSG_HELP, "help")) { onHelp() }
    private val createBtn = chromeBtn(resolveMsg(MSG_CREATE_TITLE, "Create Guild")) {
        showCreateBox()
    }
    private val companionOkBtn = okBtn { hide() }

    private val createOkBtn = okBtn { submitNameBox() }
    private val createCancelBtn = cancelBtn {
        if (nameMode == NameMode.DISBAND) hide() else hideCreateBox()
    }

    // This is declared after the button lambdas that read it. That is fine because those lambdas
    // run only on later clicks, after construction has set the value.
    private var nameMode: NameMode = NameMode.CREATE

    // Each strip stays blank until loadFooterStitches delivers a pattern.
    internal val companionStitch = StitchStripView(context, scale)
    internal val createStitch = StitchStripView(context, scale)

    private val companionFooter = FrameLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(px(PANEL_W), px(FOOTER_H))
        setBackgroundColor(FOOTER_CREAM)
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(px(8), px(4), px(8), px(6))
                addView(helpBtn, LinearLayout.LayoutParams(px(52), px(BTN_H)).apply { marginEnd = px(6) })
                addView(createBtn, LinearLayout.LayoutParams(px(92), px(BTN_H)).apply { marginEnd = px(6) })
                addView(companionOkBtn, LinearLayout.LayoutParams(px(BTN_W), px(BTN_H)))
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
    }

    // Both buttons are anchored to the bottom end. Cancel sits 8 units from the edge, and OK's end
    // margin of 54 equals 8 + BTN_W 42 + a 4-unit gap, so OK sits just left of Cancel.
    private val createFooter = FrameLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(px(PANEL_W), px(FOOTER_H))
        setBackgroundColor(FOOTER_CREAM)
        addView(
            createCancelBtn,
            FrameLayout.LayoutParams(px(BTN_W), px(BTN_H)).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                setMarginEnd(px(8))
                bottomMargin = px(4)
            },
        )
        addView(
            createOkBtn,
            FrameLayout.LayoutParams(px(BTN_W), px(BTN_H)).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                setMarginEnd(px(54))
                bottomMargin = px(4)
            },
        )
    }

    private val companionPanel = winShell(PANEL_W).apply {
        addView(companionTitle.root, LinearLayout.LayoutParams(px(PANEL_W), px(17)))
        addView(msg, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(
            companionStitch,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, companionStitch.stripHeight),
        )
        addView(companionFooter)
    }

    // The panel starts GONE and becomes visible only through showCreateBox or openDisband.
    private val createPanel = winShell(PANEL_W).apply {
        visibility = View.GONE
        addView(createTitle.root, LinearLayout.LayoutParams(px(PANEL_W), px(17)))
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(px(12), px(10), px(12), px(4))
                addView(nameLabel)
                addView(nameField, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(20)).apply {
                    topMargin = px(4)
                })
            },
        )
        addView(
            createStitch,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, createStitch.stripHeight),
        )
        addView(createFooter)
    }

    // Both panels live in one column with a 6-unit gap. Dragging translates the column, so the two
    // panels always move together.
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(companionPanel)
        addView(
            createPanel,
            LinearLayout.LayoutParams(px(PANEL_W), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = px(6)
            },
        )
    }

    // The overlay starts hidden with a transparent background. Stitches load once here and again
    // on every reloadSkinArt.
    init {
        visibility = View.GONE
        isClickable = false
        isFocusable = false
        setBackgroundColor(0)
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        enableDrag(companionTitle.root, column)
        enableDrag(createTitle.root, column)
        loadFooterStitches()
    }

    // The reset runs first so a half-typed name or a leftover disband state never carries into a
    // fresh show. HudZOrder.raise follows bringToFront.
    fun show() {
        resetToCompanionCreate()
        reloadSkinArt()
        visibility = View.VISIBLE
        bringToFront()
        HudZOrder.raise(this)
    }

    /** Shows only the name box, in disband mode. */
    fun openDisband() {
        // The mode is set before anything becomes visible, so every close, cancel and back path in
        // this state hides the whole overlay. The hint is also cleared here.
        nameMode = NameMode.DISBAND
        companionPanel.visibility = View.GONE
        createTitle.setTitle(resolveMsg(MSG_DISBAND_TITLE, "Disband the Guild"))
        nameLabel.text = resolveMsg(MSG_DISBAND_LABEL, "Enter Guild Name")
        nameField.setText("")
        nameField.hint = ""
        createPanel.visibility = View.VISIBLE
        reloadSkinArt()
        visibility = View.VISIBLE
        bringToFront()
        HudZOrder.raise(this)
        nameField.requestFocus()
    }

    // Hiding also resets state, so the next show or openDisband starts from a known layout.
    fun hide() {
        resetToCompanionCreate()
        visibility = View.GONE
    }

    fun toggle() {
        if (visibility == View.VISIBLE) hide() else show()
    }

    // This returns false only when the overlay is hidden, leaving the back press to the caller.
    // DISBAND is checked first because the name panel is visible in that mode too. Collapsing it
    // alone would leave a visible overlay with no panel showing.
    fun handleBack(): Boolean {
        if (visibility != View.VISIBLE) return false
        if (nameMode == NameMode.DISBAND) {
            hide()
            return true
        }
        if (createPanel.visibility == View.VISIBLE) {
            hideCreateBox()
            return true
        }
        hide()
        return true
    }

    fun reloadSkinArt() {
        companionTitle.reloadArt()
        createTitle.reloadArt()
        companionOkBtn.reload()
        createOkBtn.reload()
        createCancelBtn.reload()
        loadFooterStitches()
    }

    // While hidden, this returns false. When visible, only touches inside the column's screen
    // bounds reach the children; the rest return false so the overlay does not consume them.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (visibility != View.VISIBLE) return false
        return if (touchHits(column, ev)) super.dispatchTouchEvent(ev) else false
    }

    private fun resetToCompanionCreate() {
        nameMode = NameMode.CREATE
        companionPanel.visibility = View.VISIBLE
        createTitle.setTitle(resolveMsg(MSG_CREATE_TITLE, "Create Guild"))
        nameLabel.text = resolveMsg(MSG_GUILD_NAME, "Guild Name")
        createPanel.visibility = View.GONE
        nameField.setText("")
        nameField.clearFocus()
    }

    private fun showCreateBox() {
        nameMode = NameMode.CREATE
        createTitle.setTitle(resolveMsg(MSG_CREATE_TITLE, "Create Guild"))
        nameLabel.text = resolveMsg(MSG_GUILD_NAME, "Guild Name")
        nameField.setText("")
        createPanel.visibility = View.VISIBLE
        nameField.requestFocus()
    }

    private fun hideCreateBox() {
        createPanel.visibility = View.GONE
        nameField.clearFocus()
    }

    private fun submitNameBox() {
        // The name is trimmed first, so "  " becomes empty. An empty name keeps focus on the field
        // and calls no callback.
        val name = nameField.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) {
            nameField.requestFocus()
            return
        }
        when (nameMode) {
            NameMode.CREATE -> {
                // Without Emperium, onNeedEmperium runs and the box stays open with the typed name
                // intact.
                if (!hasEmperium()) {
                    onNeedEmperium()
                    return
                }
                onSubmitCreate(name)
                hide()
            }
            NameMode.DISBAND -> {
                onSubmitDisband(name)
                hide()
            }
        }
    }

    // The bitmap is decoded on IO and applied on Main, and both strips share the same bitmap. A
    // null result leaves the strips unchanged. Every call launches a new job.
    private fun loadFooterStitches() {
        scope.launch {
            val bmp = withContext(Dispatchers.IO) { loadStitchPattern() } ?: return@launch
            withContext(Dispatchers.Main) {
                companionStitch.setPattern(bmp)
                createStitch.setPattern(bmp)
            }
        }
    }

    /** One pixel row of `btnbar_mid`, scaled to the HUD, used as the footer stitch tile. */
    private fun loadStitchPattern(): Bitmap? {
        // btnbar_mid2 is preferred, and btnbar_mid is used only when it fails to load.
        val src = textures.load("basic_interface/btnbar_mid2.bmp")
            ?: textures.load("basic_interface/btnbar_mid.bmp")
            ?: return null
        // This takes the second row when the source is at least 2 pixels tall, otherwise row 0.
        // For example, height 20 gives row 1 and height 1 gives row 0.
        val row = minOf(1, src.height - 1)
        val pattern = Bitmap.createBitmap(src.width, 1, Bitmap.Config.ARGB_8888)
        for (x in 0 until src.width) {
            pattern.setPixel(x, 0, src.getPixel(x, row))
        }
        // Width and height both scale by s with filtering off, so pixels stay hard-edged. For
        // example, a source 8 wide with s = 2 yields a 16×2 tile.
        val s = scale.px(1).coerceAtLeast(1)
        return Bitmap.createScaledBitmap(pattern, src.width * s, s, false)
    }

    // The cornerRadii pairs run top-left, top-right, bottom-right, bottom-left, so only the top
    // corners are rounded.
    private fun winShell(classicW: Int): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(0xFFFFFFFF.toInt())
            setStroke(px(1), 0xFFA5A5A5.toInt())
            val r = px(3).toFloat()
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }
        clipChildren = true
        elevation = px(12).toFloat()
        layoutParams = LinearLayout.LayoutParams(px(classicW), LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    private fun chromeBtn(text: String, onClick: () -> Unit): TextView = TextView(context).apply {
        this.text = text
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat())
        typeface = Typeface.SANS_SERIF
        gravity = Gravity.CENTER
        includeFontPadding = false
        background = RoWindowChrome.buttonBackground(context)
        isClickable = true
        setOnClickListener { onClick() }
    }

    private fun okBtn(onClick: () -> Unit): RoBmpButton = RoBmpButton(
        context,
        textures,
        scope,
        "BTN_OK.BMP",
        "BTN_OK_A.BMP",
        "BTN_OK_B.BMP",
        fallbackPaths = listOf(
            "btn_ok.bmp",
            "btn_ok_a.bmp",
            "btn_ok_b.bmp",
            "basic_interface/btn_ok.bmp",
            "login_interface/btn_ok.bmp",
        ),
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = onClick,
    )

    // Cancel lists lowercase file names first and the uppercase one as a fallback, the reverse of
    // okBtn.
    private fun cancelBtn(onClick: () -> Unit): RoBmpButton = RoBmpButton(
        context,
        textures,
        scope,
        "btn_cancel.bmp",
        "btn_cancel_a.bmp",
        "btn_cancel_b.bmp",
        fallbackPaths = listOf(
            "BTN_CANCEL.BMP",
            "basic_interface/btn_cancel.bmp",
            "login_interface/btn_cancel.bmp",
        ),
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = onClick,
    )

    // Raw screen coordinates are compared against the view's on-screen position, with the right
    // and bottom edges exclusive. For example, with loc (100, 200) and width 260, x from 100 up to
    // just under 360 hits.
    private fun touchHits(view: View, ev: MotionEvent): Boolean {
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        val x = ev.rawX
        val y = ev.rawY
        return x >= loc[0] && x < loc[0] + view.width &&
            y >= loc[1] && y < loc[1] + view.height
    }

    /** Dragging the title strip moves the window once the touch slop is exceeded. */
    private fun enableDrag(handle: View, target: View) {
        // Offsets are added to the translation captured at DOWN, so repeated drags accumulate.
        // Slop is compared squared, so no square root is needed. With slop 8, a move of (5, 6)
        // gives 61 < 64 and does not drag, while (6, 6) gives 72 and starts dragging. DOWN returns
        // true so MOVE events keep arriving; other actions return false.
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var dx = 0f
        var dy = 0f
        var downX = 0f
        var downY = 0f
        var dragging = false
        handle.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    dx = target.translationX
                    dy = target.translationY
                    dragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val mx = ev.rawX - downX
                    val my = ev.rawY - downY
                    if (!dragging && mx * mx + my * my > slop * slop) dragging = true
                    if (dragging) {
                        target.translationX = dx + mx
                        target.translationY = dy + my
                    }
                    true
                }
                else -> false
            }
        }
    }

    // Tiles a one-row stitch pattern horizontally across the footer's top edge.
    internal class StitchStripView(context: Context, scale: Ep5UiScale) : View(context) {
        /**
         * This matches the tile height s produced by loadStitchPattern, which lets onDraw take its
         * direct-draw path.
         */
        val stripHeight: Int = scale.px(1).coerceAtLeast(1)

        private val paint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = false
            isDither = false
        }
        private var tile: Bitmap? = null
        private val src = Rect()
        private val dst = Rect()

        fun setPattern(bmp: Bitmap) {
            tile = bmp
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            // A whole tile is drawn directly when it fits and the heights match. Otherwise the
            // source is clipped to the remaining width and stretched to the view height. For
            // example, a 260-wide strip with a 16-wide tile draws 16 full tiles covering 256, then
            // 4 columns from the tile's left edge.
            val t = tile ?: return
            if (width <= 0 || height <= 0) return
            val tw = t.width.coerceAtLeast(1)
            var x = 0
            while (x < width) {
                val remain = width - x
                if (remain >= tw && height == t.height) {
                    canvas.drawBitmap(t, x.toFloat(), 0f, paint)
                } else {
                    val w = remain.coerceAtMost(tw)
                    src.set(0, 0, w, t.height)
                    dst.set(x, 0, x + w, height)
                    canvas.drawBitmap(t, src, dst, paint)
                }
                x += tw
            }
        }
    }
}
