/*
 * Displays chat messages in a capped, scrollable list above one input row, and hands the typed
 * name and text to onSend. append turns each ChatEvent into a styled line, drops the oldest past
 * MAX_MSG and records any suggested whisper name. submit, setWhisperTarget and append all feed one
 * most-recent-first name history, which showNickList shows in a popup above the history button.
 * The row skin is decoded on the IO dispatcher through scope and applied on Main. Opacity follows
 * global focus through a listener that is added on attach and removed on detach, and clear keeps
 * the name history while release also wipes it.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.model.ChatEvent
import net.telvetra.client.net.ChatPackets

/**
 * Chat overlay: a scrollable message list above a single input row.
 *
 *   [ Name ][ ▼ ][ Message ][💬][☺][↕]
 *   [ scrollable line list when expanded ]
 *
 * The input row is skinned with "dialog_bg.bmp", tiled horizontally and scaled to the row height.
 * [💬] creates a chat room, [☺] toggles the emoticon picker, [↕] cycles the list height.
 * |▼| opens the whisper name history.
 */
class ChatBoxOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onSend: (nick: String, message: String) -> Unit,
    private val onCreateChatRoom: (() -> Unit)? = null,
    private val onToggleEmotion: (() -> Unit)? = null,
    private val resolveItemLinkLabel: ((RoMsgFormat.Link) -> String)? = null,
    private val onItemLink: ((RoMsgFormat.Link) -> Unit)? = null,
) : LinearLayout(context) {

    /**
     * All sizes are in dp and pass through css before use. MAX_MSG caps the message views that are
     * kept, and MAX_NICK_HISTORY caps the remembered whisper names.
     */
    companion object {
        private const val DIALOG_BG   = "basic_interface/dialog_bg.bmp"
        private const val BTN   = 24
        private const val NICK_W   = 68
        private const val LIST_W   = 14
        private const val LIST_H   = 20
        private const val INPUT_H  = 28
        private const val MAX_MSG  = 50
        private const val MAX_NICK_HISTORY = 20

        private const val SYSTEM_RED   = 0xFFFF0000.toInt()
        private const val SYSTEM_GREEN = 0xFF66FF66.toInt()
    }

    /**
     * Mirrors the children of content in insertion order, so append can remove the oldest line
     * from both; the two must stay in step.
     */
    private val lines: ArrayList<TextView> = ArrayList(MAX_MSG)
    /**
     * Pixel height of one message row. It is used as each line's minimum height and as the unit
     * for the list height in applyHeight.
     */
    private val lineHeightPx = css(16f)
    /** Visible message rows per height step; 0 hides the list. */
    private val heightSteps = intArrayOf(0, 3, 6, 9, 12)
    /**
     * Index into heightSteps. It starts at 1, so the list opens three rows tall, and cycleHeight
     * wraps it by the array size.
     */
    private var heightIndex = 1

    /**
     * Holds the most recent name first, with no case-insensitive duplicates and at most
     * MAX_NICK_HISTORY entries; rememberNick keeps these rules.
     */
    private val nickHistory = ArrayDeque<String>()
    /**
     * Non-null only while the popup is showing; both dismissNickList and the popup's own dismiss
     * listener reset it.
     */
    private var nickListPopup: PopupWindow? = null

    private val content = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(css(6f), css(4f), css(6f), css(4f))
    }

    /**
     * With isFillViewport false, content keeps its wrapped height, so fullScroll(FOCUS_DOWN) can
     * reach the newest line.
     */
    private val scroll = ScrollView(context).apply {
        isFillViewport = false
        overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
        isVerticalScrollBarEnabled = true
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Translucent dark panel behind the message list. Its height comes from applyHeight, not from
     * its contents.
     */
    private val body = FrameLayout(context).apply {
        background = GradientDrawable().apply {
            setColor(0xB0121A22.toInt())
            cornerRadius = css(3f).toFloat()
        }
        addView(scroll, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    private val nick = EditText(context).apply {
        setTextColor(Color.BLACK)
        setHintTextColor(Color.DKGRAY)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12f).toFloat())
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        hint = null
        isSingleLine = true
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        background = RoWindowChrome.fieldBackground(context)
        // The name field only moves the keyboard onward to the next field; only the message field
        // submits.
        imeOptions = EditorInfo.IME_ACTION_NEXT
        setPadding(css(4f), 0, css(2f), 0)
    }

    private val message = EditText(context).apply {
        setTextColor(Color.BLACK)
        setHintTextColor(Color.DKGRAY)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12f).toFloat())
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        hint = null
        isSingleLine = true
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        background = RoWindowChrome.fieldBackground(context)
        imeOptions = EditorInfo.IME_ACTION_SEND
        setPadding(css(4f), 0, css(2f), 0)
        // Submits on the keyboard send action or on a hardware Enter key-down. Returning true
        // consumes that event, while the matching key-up returns false and is left unhandled.
        setOnEditorActionListener { _, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEND || enter) {
                submit(); true
            } else false
        }
    }

    /** Opens the whisper name history. */
    private val listBtn = RoBmpButton(
        context, textures, scope,
        normalPath     = "basic_interface/dialog_btn0.bmp",
        hoverPath      = "basic_interface/dialog_btn1.bmp",
        pressedPath    = "basic_interface/dialog_btn2.bmp",
        fallbackPaths  = listOf(
            "basic_interface/dialog_btn0.bmp",
            "basic_interface/sys_base_off.bmp",
        ),
        scaleType      = ImageView.ScaleType.FIT_CENTER,
    ) { showNickList() }.apply { contentDescription = "Whisper name list" }

    /** Creates a chat room; only shown when a handler is given. */
    private val createBtn: RoBmpButton? = onCreateChatRoom?.let {
        // Built only when onCreateChatRoom is non-null, so a null handler leaves no button in the
        // row and makes setCreateChatIcon a no-op.
        RoBmpButton(
            context, textures, scope,
            normalPath     = "chat_open.bmp",
            pressedPath    = "chat_open.bmp",
            fallbackPaths  = listOf("basic_interface/chat_open.bmp"),
            scaleType      = ImageView.ScaleType.FIT_CENTER,
        ) { it.invoke() }.apply { contentDescription = "Create chat room" }
    }

    /** Toggles the emoticon picker; only shown when a handler is given. */
    private val emotionBtn: TextView? = onToggleEmotion?.let {
        RoWindowChrome.iconButton(context, "☺", BTN) { it.invoke() }
            .apply { contentDescription = "Emoticons" }
    }

    /**
     * Always present, unlike createBtn and emotionBtn. Each tap advances heightIndex through
     * heightSteps.
     */
    private val sizeBtn: TextView = RoWindowChrome.iconButton(context, "↕", BTN) { cycleHeight() }
        .apply { contentDescription = "Expand chat" }

    /** Single input row: name, history button, message and icon buttons. */
    private val inputRow: LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The initial height comes from INPUT_H. applyDialogBg later writes the same css(INPUT_H)
        // value once the skin has loaded.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, css(INPUT_H.toFloat()))
        setPadding(css(4f), css(3f), css(4f), css(3f))
        background = RoWindowChrome.footerBackground()
    }.also { row ->
        row.addView(nick, LayoutParams(css(NICK_W.toFloat()), LayoutParams.MATCH_PARENT).also {
            it.gravity = Gravity.CENTER_VERTICAL
        })
        row.addView(listBtn, LayoutParams(css(LIST_W.toFloat()), css(LIST_H.toFloat())).also {
            it.gravity = Gravity.CENTER_VERTICAL
            it.marginStart = css(2f)
        })
        row.addView(message, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).also {
            it.marginStart = css(3f)
            it.gravity = Gravity.CENTER_VERTICAL
        })
        // The optional buttons are added in a fixed order before sizeBtn, so the resize button
        // always ends the row.
        createBtn?.let { row.addView(it, iconLp()) }
        emotionBtn?.let { row.addView(it, iconLp()) }
        row.addView(sizeBtn, iconLp())
    }

    init {
        orientation = VERTICAL
        setPadding(0, 0, 0, 0)
        isFocusable = true
        isFocusableInTouchMode = true
        // Half transparent until focus moves inside the overlay.
        alpha = 0.5f
        // The body starts at the bare step height. applyHeight, called right after, adds css(6),
        // so three 16 dp rows become about 54 dp.
        addView(body, LayoutParams(
            LayoutParams.MATCH_PARENT,
            heightSteps[heightIndex] * lineHeightPx,
        ))
        addView(inputRow)
        applyHeight()
        // Loading is asynchronous, so the row first shows the footer background and switches once
        // the bitmap arrives.
        loadInputSkin()
    }

    /**
     * Returns a new LayoutParams on every call, so no params object is shared between icon views.
     */
    private fun iconLp(): LayoutParams =
        LayoutParams(css(BTN.toFloat()), css(BTN.toFloat())).also {
            it.gravity = Gravity.CENTER_VERTICAL
            it.marginStart = css(3f)
        }

    /**
     * Applies the current focus right away, so an overlay attached while one of its fields already
     * holds focus starts fully opaque.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(focusOpacityListener)
        applyFocusOpacity(rootView?.findFocus())
    }

    /**
     * Closes the popup before detaching so it does not outlive its anchor, and removes the
     * listener that was added on attach.
     */
    override fun onDetachedFromWindow() {
        dismissNickList()
        viewTreeObserver.removeOnGlobalFocusChangeListener(focusOpacityListener)
        super.onDetachedFromWindow()
    }

    /** Touching the overlay takes focus unless it already lies inside it. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked, so focus is requested at most once per gesture. The event
        // is always passed on to the children afterwards.
        val down = ev.actionMasked == MotionEvent.ACTION_DOWN
        if (down && !ownsFocus(rootView?.findFocus())) {
            requestFocus()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Declared after init but only read in onAttachedToWindow, which runs after construction, so
     * it is already set when used.
     */
    private val focusOpacityListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        applyFocusOpacity(newFocus)
    }

    private fun applyFocusOpacity(focus: View?) {
        // Full opacity while focus is on this view or any descendant; otherwise 0.5, the same as
        // the starting value in init.
        alpha = if (ownsFocus(focus)) 1f else 0.5f
    }

    /**
     * Walks up the parent chain from the focused view, looking for this overlay. Null focus, or a
     * chain that reaches a non-View parent, returns false.
     */
    private fun ownsFocus(focus: View?): Boolean {
        var current: View? = focus
        while (current != null) {
            if (current === this) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Uses the given bitmap unless it is null or recycled; in that case the button reloads its own
     * art instead.
     */
    fun setCreateChatIcon(bmp: Bitmap?) {
        val btn = createBtn ?: return
        if (bmp != null && !bmp.isRecycled) btn.setImageBitmap(bmp)
        else btn.reload()
    }

    /**
     * force makes loadInputSkin read through reloadSkinUi instead of load. The text-based emotion
     * and size buttons have nothing to reload.
     */
    fun reloadSkinArt() {
        loadInputSkin(force = true)
        listBtn.reload()
        createBtn?.reload()
    }

    /** Loads the input row skin off the main thread; force reloads it from the skin. */
    private fun loadInputSkin(force: Boolean = false) {
        // Decoding runs on the IO dispatcher and the view change on Main. A null bitmap ends the
        // coroutine and leaves the current background in place.
        scope.launch {
            val src = withContext(Dispatchers.IO) {
                if (force) {
                    textures.reloadSkinUi(DIALOG_BG) ?: textures.reloadSkinUi(DIALOG_BG)
                } else {
                    textures.load(DIALOG_BG) ?: textures.load(DIALOG_BG)
                }
            } ?: return@launch
            withContext(Dispatchers.Main) {
                applyDialogBg(src)
            }
        }
    }

    private fun applyDialogBg(src: Bitmap) {
        // Scales the skin uniformly to the row height. For example, a 40×20 px source with a 42 px
        // target gets scale 2.1 and width 84. The source is reused when both sizes already match.
        val targetH = css(INPUT_H.toFloat()).coerceAtLeast(1)
        val scale = targetH.toFloat() / src.height
        val targetW = (src.width * scale).toInt().coerceAtLeast(1)
        val scaled = if (src.width == targetW && src.height == targetH) src
        else Bitmap.createScaledBitmap(src, targetW, targetH, false)
        // Filtering and anti-aliasing are off so scaled pixels stay sharp. X repeats so the strip
        // tiles across the row, and Y clamps because the height already fits.
        val bg = BitmapDrawable(resources, scaled).apply {
            setAntiAlias(false)
            isFilterBitmap = false
            setTileModeX(Shader.TileMode.REPEAT)
            setTileModeY(Shader.TileMode.CLAMP)
        }
        inputRow.background = bg
        // Row height follows the scaled skin.
        val lp = inputRow.layoutParams
        if (lp is LayoutParams) {
            lp.height = targetH
        }
        inputRow.requestLayout()
    }

    /**
     * Builds one TextView per event and appends it, trims the list from the oldest end to MAX_MSG,
     * then scrolls to the bottom after layout.
     */
    fun append(event: ChatEvent) {
        val color = resolveColor(event)
        val tv = TextView(context).apply {
            // RoMsgFormat receives the resolved colour and both link callbacks, so link labels and
            // link clicks are handled inside the spanned text.
            text = RoMsgFormat.toSpanned(
                event.text,
                color,
                resolveItemLinkLabel,
                onItemLink,
            )
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12f).toFloat())
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            setShadowLayer(1.5f, 1f, 1f, 0xCC000000.toInt())
            setLineSpacing(0f, 1.05f)
            minHeight = lineHeightPx
            // Links become clickable only when onItemLink exists. The transparent highlight
            // suppresses the tint a tap would otherwise leave on the text.
            if (onItemLink != null) {
                movementMethod = LinkMovementMethod.getInstance()
                highlightColor = Color.TRANSPARENT
            }
        }
        lines.add(tv)
        content.addView(tv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Each append adds one view, so at most one is removed here; the 51st message removes
        // index 0 from both lines and content.
        while (lines.size > MAX_MSG) {
            val removed = lines.removeAt(0)
            content.removeView(removed)
        }
        // Suggested whisper name: record it and prefill the name field.
        event.suggestNick?.let { raw ->
            ChatPackets.sanitizeNick(raw)?.takeIf { it.isNotBlank() }?.let {
                rememberNick(it)
                nick.setText(it)
            }
        }
        // Posting defers the scroll until the new line has been laid out, so the scroll bottom
        // includes it.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /** Sets the whisper target, records it and moves focus to the message field. */
    fun setWhisperTarget(name: String) {
        // An empty cleaned name still clears the name field, but it is not recorded and does not
        // move focus.
        val clean = ChatPackets.sanitizeNick(name)
        if (clean.isNotEmpty()) {
            rememberNick(clean)
        }
        nick.setText(clean)
        if (clean.isNotEmpty()) {
            message.requestFocus()
        }
    }

    /**
     * Empties lines and content together so they stay in step, and closes any open history popup
     * first.
     */
    fun clear() {
        dismissNickList()
        lines.clear()
        content.removeAllViews()
        // nickHistory is kept here; release() clears it.
        nick.setText("")
        message.setText("")
    }

    /** Full teardown: wipes lines, typing state and the whisper history. */
    fun release() {
        clear()
        nickHistory.clear()
    }

    /**
     * Sends only non-empty trimmed text, while the name may be empty and reaches onSend as such.
     * The name field is rewritten only when cleaning changed it, and the message is cleared before
     * onSend runs.
     */
    private fun submit() {
        val n = ChatPackets.sanitizeNick(nick.text?.toString().orEmpty())
        val text = message.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        if (n.isNotEmpty()) {
            if (nick.text?.toString() != n) nick.setText(n)
            rememberNick(n)
        }
        message.setText("")
        onSend(n, text)
    }

    /**
     * Removes case-insensitive duplicates, then pushes the name to the front. For example, [xyz,
     * abc] plus "ABC" becomes [ABC, xyz]. A 21st distinct name drops the oldest.
     */
    private fun rememberNick(name: String) {
        val clean = ChatPackets.sanitizeNick(name)?.takeIf { it.isNotBlank() } ?: return
        nickHistory.removeAll { it.equals(clean, ignoreCase = true) }
        nickHistory.addFirst(clean)
        while (nickHistory.size > MAX_NICK_HISTORY) nickHistory.removeLast()
    }

    /**
     * Replaces any open popup. With an empty history it only appends a notice line to the chat.
     */
    private fun showNickList() {
        dismissNickList()
        if (nickHistory.isEmpty()) {
            append(ChatEvent("No whisper history.", 64))
            return
        }
        val root = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(css(4f), css(4f), css(4f), css(4f))
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                setStroke(css(1f), 0xFF888888.toInt())
                cornerRadius = css(3f).toFloat()
            }
        }
        // Each row writes its value into the name field and closes the popup. Focus moves to the
        // message field only for a non-empty value.
        fun addRow(label: String, value: String) {
            root.addView(
                TextView(context).apply {
                    text = label
                    setTextColor(Color.BLACK)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12f).toFloat())
                    typeface = Typeface.SANS_SERIF
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(css(10f), css(8f), css(10f), css(8f))
                    minWidth = css(120f)
                    isClickable = true
                    setOnClickListener {
                        nick.setText(value)
                        dismissNickList()
                        if (value.isNotEmpty()) message.requestFocus()
                    }
                },
            )
        }
        for (name in nickHistory) {
            addRow(name, name)
        }
        // Blank row clears the whisper target.
        addRow(" ", "")
        // Passing focusable true lets the popup take focus, and together with isOutsideTouchable a
        // touch outside closes it.
        nickListPopup = PopupWindow(root, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true).apply {
            elevation = css(8f).toFloat()
            isOutsideTouchable = true
            setBackgroundDrawable(GradientDrawable().apply { setColor(Color.TRANSPARENT) })
            setOnDismissListener { nickListPopup = null }
        }
        // Measured without constraints before showing, so its height is known for the upward
        // offset.
        root.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // showAsDropDown places the popup below its anchor. Subtracting the popup height, the
        // button height and css(4) opens it above the button instead, e.g. a 150 px popup and 20
        // px button with css(4)=4 give yOff −174.
        val yOff = -(root.measuredHeight + listBtn.height + css(4f))
        nickListPopup?.showAsDropDown(listBtn, -css(4f), yOff)
    }

    private fun dismissNickList() {
        nickListPopup?.dismiss()
        nickListPopup = null
    }

    /**
     * Cycles through 0, 3, 6, 9 and 12 rows, so the tap after 12 hides the list.
     */
    private fun cycleHeight() {
        heightIndex = (heightIndex + 1) % heightSteps.size
        applyHeight()
    }

    /**
     * Zero rows hides the body and sets its height to 0. Otherwise the height is rows times the
     * line height plus css(6), e.g. 6 rows of 16 dp give about 102 dp.
     */
    private fun applyHeight() {
        val rows = heightSteps[heightIndex]
        val lp = body.layoutParams as LayoutParams
        if (rows == 0) {
            body.visibility = GONE
            lp.height = 0
        } else {
            body.visibility = VISIBLE
            lp.height = rows * lineHeightPx + css(6f)
        }
        body.layoutParams = lp
        requestLayout()
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * An explicit colorArgb wins; otherwise the first matching bit test decides, so order matters.
     * Type 0x81 has 0x80 set and nothing from 0x53E, so it is green. Type 0x82 shares bit 0x02
     * with 0x53E, so it falls through to the plain 0x80 case and gets 0xFFFFFF88.
     */
    private fun resolveColor(event: ChatEvent): Int {
        val t = event.type
        event.colorArgb?.let { return it }
        return when {
            t and 0x40 != 0 -> SYSTEM_RED
            (t and 0x80) != 0 && (t and 0x53E) == 0 -> SYSTEM_GREEN
            t and 8 != 0 && (t and 1) != 0 -> 0xFFC8C864.toInt()
            t and 8 != 0 -> 0xFFE6D7C8.toInt()
            t and 0x10 != 0 -> 0xFFB4FFB4.toInt()
            t and 4 != 0 || t and 0x20 != 0 ||
                t and 0x200 != 0 -> 0xFFFFFF66.toInt()
            t and 0x80 != 0 -> 0xFFFFFF88.toInt()
            t and 0x100 != 0 -> 0xFF66FFFF.toInt()
            t and 2 != 0 && (t and 1) != 0 -> SYSTEM_GREEN
            else -> 0xFFFFFFFF.toInt()
        }
    }

    /**
     * Converts dp to whole pixels by truncation and never returns less than 1, so even css(0.5f)
     * gives a 1 px size.
     */
    private fun css(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
            .toInt().coerceAtLeast(1)
}
