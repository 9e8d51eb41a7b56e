/*
 * Manages floating whisper windows, one per nickname, inside a transparent full-size FrameLayout
 * that stays hidden while none are open. Callers create or surface a window with open(), then feed
 * lines into it through the append methods. Those methods look windows up by the same sanitized,
 * trimmed, lowercased key that open() stores. A window's Send action hands the typed text to
 * onSend rather than appending it. The overlay's dispatchTouchEvent accepts only gestures whose
 * down lands on a window, and each window is dragged by translation from its title bar or input
 * row and resized through its layout params from a grip.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.util.LinkedHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.net.ChatPackets

/**
 * Floating private-message (whisper) windows, one per nickname.
 *
 * The overlay is one full-surface child of the window container and only
 * claims touches that land on an open window (everything else passes
 * through to the views underneath).
 */
class WhisperBoxOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onSend: (recipient: String, body: String) -> Unit,
    /** True for nicks on the player's friends list — appended to
     *  the window title. */
    private val isFriend: (nick: String) -> Boolean = { false },
    /** The local player's display name — used to label outgoing lines. */
    private val localName: () -> String = { "" },
) : FrameLayout(context) {

    private val scale = Ep5UiScale.forHud(context)
    // Keyed by the sanitized, trimmed, lowercased nickname, so "Bob" and "bob" share one window.
    // Insertion order is what handleBack relies on to find the newest window.
    private val windows = LinkedHashMap<String, WhisperWindow>()
    // Counts every window ever created and is never decreased on close, so the cascade keeps
    // cycling instead of reusing freed slots.
    private var spawnCounter = 0

    // Starts hidden and non-clickable. open() shows it, and closeWindow hides it again once the
    // last window goes.
    init {
        visibility = GONE
        isClickable = false
        isFocusable = false
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /** Open a window for [nickname], or surface the one already open. */
    fun open(nickname: String) {
        // Both the stored key and the displayed title derive from this cleaned name, so any later
        // lookup must apply the same sanitize, trim and lowercase steps.
        val name = ChatPackets.sanitizeNick(nickname).trim()
        if (name.isEmpty()) return
        val key = name.lowercase()
        // Re-opening does not re-insert the entry, so its place in the map, and therefore
        // handleBack's order, stays where it was first opened.
        windows[key]?.let {
            // Already open: just surface it.
            it.root.bringToFront()
            it.focusInput()
            visibility = VISIBLE
            bringToFront()
            return
        }
        val window = WhisperWindow(name)
        windows[key] = window
        // Cascade window placement so simultaneous boxes don't stack.
        val offset = (spawnCounter % 6) * scale.px(18)
        spawnCounter += 1
        // The margins shift the window right and down from the centred position. Later drags move
        // it with translation on top of this.
        addView(window.root, LayoutParams(scale.px(WIN_W), scale.px(WIN_H)).apply {
            gravity = Gravity.CENTER
            leftMargin = offset
            topMargin = offset
        })
        visibility = VISIBLE
        // Raises the overlay above its siblings in the container, so new windows are not drawn
        // under other layers.
        bringToFront()
        window.focusInput()
    }

    /** True when a window for [nickname] is currently open. */
    fun hasOpen(nickname: String): Boolean {
        // Names that are blank after sanitizing never match, mirroring open(), which refuses to
        // create a window for them.
        val key = ChatPackets.sanitizeNick(nickname).trim().lowercase()
        return key.isNotEmpty() && windows.containsKey(key)
    }

    /** True when any whisper window is open. */
    fun anyOpen(): Boolean = windows.isNotEmpty()

    /** Append a line the sender said to the local player. Returns false
     *  when no window is open for the sender. */
    fun appendIncoming(from: String, body: String): Boolean {
        // The shown label uses from exactly as received, while the lookup uses its cleaned,
        // lowercased form.
        val window = windows[ChatPackets.sanitizeNick(from).trim().lowercase()] ?: return false
        window.append("$from : $body", COLOR_IN)
        return true
    }

    /** Append the local player's own words to [to]'s open window. */
    fun appendOutgoing(to: String, body: String): Boolean {
        val window = windows[ChatPackets.sanitizeNick(to).trim().lowercase()] ?: return false
        // Falls back to "You" when the supplied name is empty or blank.
        val me = localName().ifBlank { "You" }
        window.append("$me : $body", COLOR_OUT)
        return true
    }

    /** Append a status line (offline / delivery error) to [to]'s window. */
    fun appendError(to: String, text: String): Boolean {
        val window = windows[ChatPackets.sanitizeNick(to).trim().lowercase()] ?: return false
        window.append(text, COLOR_ERR)
        return true
    }

    /** Back button: close the most recently opened window. Returns true
     *  when a window was closed (so the back press is consumed). */
    fun handleBack(): Boolean {
        if (windows.isEmpty()) return false
        // Values iterate in insertion order, so the last one is the window created most recently,
        // even if an older one was surfaced later.
        val window = windows.values.lastOrNull() ?: return false
        closeWindow(window.nickname)
        return true
    }

    /** Close every open window. */
    fun clearAll() {
        // The keys are copied first because closeWindow removes entries from the map while this
        // loop walks it.
        windows.keys.toList().forEach { key ->
            windows[key]?.let { closeWindow(it.nickname) }
        }
    }

    private fun closeWindow(nickname: String) {
        // nickname is the cleaned name that open() stored, so lowercasing it rebuilds the exact
        // map key.
        val key = nickname.lowercase()
        val window = windows.remove(key) ?: return
        removeView(window.root)
        if (windows.isEmpty()) visibility = GONE
    }

    // ── Touch model ─────────────────────────────────────────────────────────

    /** Only consume events that land inside an open window; everything
     *  else falls through to the layer below. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false on a down lets the parent offer the touch to the views beneath this
        // overlay.
        if (visibility != VISIBLE || windows.isEmpty()) return false
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            var hit = false
            // Walks from the last-added child, which is drawn on top, so overlapping windows
            // resolve to the visible one. The hit window is raised before the gesture continues.
            for (i in childCount - 1 downTo 0) {
                val child = getChildAt(i)
                if (touchHits(child, ev)) {
                    child.bringToFront()
                    hit = true
                    break
                }
            }
            // Only the down is filtered here. The framework sends the later events of a gesture
            // only to a view that accepted its down, so moves and ups go straight to super.
            if (!hit) return false
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun touchHits(child: View, ev: MotionEvent): Boolean {
        val loc = IntArray(2)
        // Screen coordinates include each window's drag translation, so the hit box follows where
        // the window is drawn. They are compared against the event's raw screen coordinates.
        child.getLocationOnScreen(loc)
        return ev.rawX >= loc[0] && ev.rawX < loc[0] + child.width &&
            ev.rawY >= loc[1] && ev.rawY < loc[1] + child.height
    }

    // ── One window ──────────────────────────────────────────────────────────

    private inner class WhisperWindow(val nickname: String) {
        /**
         * Holds the title bar, scrolling message column, separator and input row. It is the view
         * the overlay adds, raises and removes.
         */
        val root: LinearLayout
        private val messagesCol: LinearLayout
        private val messagesScroll: ScrollView
        private val input: EditText
        private val resizeGrip: ImageView

        /** Title bar; its close button closes this window. */
        private val title: Ep5TitleBar

        private val footer: LinearLayout

        init {
            // append() adds one TextView per line here and caps the child count.
            messagesCol = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(scale.px(6), scale.px(4), scale.px(6), scale.px(4))
                setBackgroundColor(Color.WHITE)
            }
            messagesScroll = ScrollView(context).apply {
                // Fill viewport stretches the white column to the full scroll height even when it
                // holds only a few lines.
                isFillViewport = true
                isVerticalScrollBarEnabled = true
                addView(messagesCol, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
            }
            input = EditText(context).apply {
                setTextColor(Color.BLACK)
                setHintTextColor(0xFF888888.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(12))
                typeface = Typeface.SANS_SERIF
                includeFontPadding = false
                // Single-line mode keeps Enter from inserting a newline, so the key reaches the
                // editor action listener instead.
                isSingleLine = true
                hint = ""
                background = null
                inputType =
                    android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                imeOptions = EditorInfo.IME_ACTION_SEND
                // Typing stops at MAX_CHARS, which is 100 characters.
                filters = arrayOf(InputFilter.LengthFilter(MAX_CHARS))
                setPadding(scale.px(4), scale.px(2), scale.px(4), scale.px(2))
                // Submits for the keyboard's Send action or a hardware Enter key-down. Anything
                // else returns false, so default handling continues.
                setOnEditorActionListener { _, actionId, event ->
                    val isEnter = (event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.action == KeyEvent.ACTION_DOWN)
                    if (actionId == EditorInfo.IME_ACTION_SEND || isEnter) {
                        submit()
                        true
                    } else {
                        false
                    }
                }
            }
            resizeGrip = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                contentDescription = "Resize"
            }

            // Input row with the resize grip inside it.
            footer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(0xFFE8E8E8.toInt())
                setPadding(scale.px(2), scale.px(2), scale.px(2), scale.px(2))
                // Zero width with weight 1 lets the input take all the width the grip leaves.
                addView(input, LinearLayout.LayoutParams(
                    0, scale.px(INPUT_H), 1f,
                ))
                // The grip is a square of FOOTER_H - 9 = 16 unscaled px.
                addView(resizeGrip, LinearLayout.LayoutParams(
                    scale.px(FOOTER_H - 9), scale.px(FOOTER_H - 9),
                ))
            }

            // Must be built before root, which adds title.root. The title text is computed once
            // here, so a later change in friend status does not update it.
            title = Ep5TitleBar(
                context = context,
                textures = textures,
                scope = scope,
                scale = scale,
                title = titleText(),
                classicWidth = WIN_W,
                showMini = false,
                showBase = false,
                onClose = { closeWindow(nickname) },
            )

            // The window is title bar, message area, separator and input row.
            root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(scale.px(1), Color.WHITE)
                }
                elevation = scale.px(12).toFloat()
                // A clickable root consumes touches that land on padding or gaps between children,
                // so a down the overlay accepted is not left unhandled.
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
                addView(
                    title.root,
                    LinearLayout.LayoutParams(
                        scale.px(WIN_W), scale.px(17),
                    ),
                )
                // Height 0 with weight 1 gives the message area whatever height the fixed title,
                // separator and footer leave, so resizing changes only this area.
                addView(
                    messagesScroll,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
                    ),
                )
                // 1 px separator above the input row.
                addView(View(context).apply {
                    setBackgroundColor(0xFFCCCCCC.toInt())
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, scale.px(1),
                ))
                addView(footer, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, scale.px(FOOTER_H),
                ))
            }

            // These calls come after root is assigned because the handlers move and resize root.
            installDrag(title.root)
            installDrag(footer)
            installResize(resizeGrip)

            // The grip image loads off the main thread. loadCi is tried first, then load with the
            // basic_interface path, and if both return null the grip stays blank.
            scope.launch {
                val bmp = withContext(Dispatchers.IO) {
                    textures.loadCi("btn_resize.bmp")
                        ?: textures.load("basic_interface/btn_resize.bmp")
                } ?: return@launch
                // Views may only be changed on the main thread, hence the switch back before
                // setting the bitmap.
                withContext(Dispatchers.Main) { resizeGrip.setImageBitmap(bmp) }
            }
        }

        /**
         * Called both when a window is created and when open() surfaces an existing one.
         */
        fun focusInput() {
            root.bringToFront()
            input.requestFocus()
        }

        /**
         * Each call adds a separate TextView drawn in the given ARGB color.
         */
        fun append(text: String, color: Int) {
            messagesCol.addView(TextView(context).apply {
                this.text = text
                setTextColor(color)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(12))
                typeface = Typeface.SANS_SERIF
                includeFontPadding = false
                setPadding(0, scale.px(1), 0, scale.px(1))
            })
            // Cap the back-log.
            while (messagesCol.childCount > MAX_MSG) {
                // Removes the oldest line, at index 0, until at most MAX_MSG (80) remain, so the
                // 81st line pushes out the first.
                messagesCol.removeViewAt(0)
            }
            // Posting defers the scroll until the new line has been laid out, so the scroll
            // reaches the real bottom.
            messagesScroll.post { messagesScroll.fullScroll(View.FOCUS_DOWN) }
        }

        /** Window title — "With <Name>" with " (Friend)" appended for
         *  anyone on the friends list. */
        private fun titleText(): String {
            val tag = if (isFriend(nickname)) " (Friend)" else ""
            return "With $nickname$tag"
        }

        private fun submit() {
            // Non-breaking spaces become normal spaces before trimming, so input made only of them
            // counts as empty.
            val body = input.text?.toString().orEmpty().replace('\u00A0', ' ').trim()
            // Empty submissions are dropped.
            if (body.isEmpty()) return
            // The field is cleared before onSend is called. submit never appends the line itself;
            // appendOutgoing does that.
            input.setText("")
            onSend(nickname, body)
        }

        /** Drag the window by [handle] (input row or title bar). */
        private fun installDrag(handle: View) {
            // These locals belong to one handle's listener, so the title bar and the footer each
            // keep their own drag state.
            var lastRawX = 0f
            var lastRawY = 0f
            var startTx = 0f
            var startTy = 0f
            var dragged = false
            var active = false
            // The platform touch slop, in pixels. Movement within it is treated as a tap, not a
            // drag.
            val slop = ViewConfiguration.get(context).scaledTouchSlop
            handle.setOnTouchListener { v, event ->
                // Clickable children keep their taps; drags must start on
                // the handle's background.
                if (event.actionMasked == MotionEvent.ACTION_DOWN &&
                    v is ViewGroup
                ) {
                    for (i in 0 until v.childCount) {
                        val c = v.getChildAt(i)
                        // Child bounds are in the handle's coordinates, the same space as event.x
                        // and event.y.
                        if (c.isClickable && event.x >= c.left && event.x < c.right &&
                            event.y >= c.top && event.y < c.bottom
                        ) {
                            return@setOnTouchListener false
                        }
                    }
                }
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        lastRawX = event.rawX; lastRawY = event.rawY
                        // The translations at the down are the base. Every move adds the total
                        // offset from the down point, not a per-event step.
                        startTx = root.translationX; startTy = root.translationY
                        dragged = false; active = true
                        root.bringToFront()
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Moves that arrive without a matching down on this handle are refused.
                        if (!active) return@setOnTouchListener false
                        val dx = event.rawX - lastRawX
                        val dy = event.rawY - lastRawY
                        // Squared distances avoid a square root. With a slop of 8 the threshold is
                        // 64: a move of (6, 0) gives 36 and the window stays put, while (9, 0)
                        // gives 81 and the window jumps by the full 9 px.
                        if (!dragged && dx * dx + dy * dy > slop * slop) dragged = true
                        if (dragged) {
                            root.translationX = startTx + (event.rawX - lastRawX)
                            root.translationY = startTy + (event.rawY - lastRawY)
                        }
                        true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        active = false; dragged = false
                        true
                    }
                    else -> false
                }
            }
        }

        /** Drag the corner grip to resize the window within the size bounds. */
        private fun installResize(grip: View) {
            var lastRawX = 0f
            var lastRawY = 0f
            var startW = 0
            var startH = 0
            // On each move the size becomes the size at the down plus the total finger offset,
            // clamped to the scaled bounds.
            grip.setOnTouchListener { _, event ->
                val lp = root.layoutParams as? FrameLayout.LayoutParams
                    ?: return@setOnTouchListener false
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        lastRawX = event.rawX; lastRawY = event.rawY
                        // The laid-out size at the down is the base for every move in this
                        // gesture.
                        startW = root.width; startH = root.height
                        // Asks the ancestors not to intercept the rest of this gesture, so a
                        // parent cannot take over the resize.
                        root.parent?.requestDisallowInterceptTouchEvent(true)
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = (event.rawX - lastRawX).toInt()
                        val dy = (event.rawY - lastRawY).toInt()
                        // At scale 1, a 280 px window dragged 200 px right asks for 480 and is
                        // clamped to MAX_W, 420. Dragged 150 px left, it asks for 130 and stops at
                        // MIN_W, 180.
                        lp.width = (startW + dx).coerceIn(scale.px(MIN_W), scale.px(MAX_W))
                        lp.height = (startH + dy).coerceIn(scale.px(MIN_H), scale.px(MAX_H))
                        // Reassigning the layout params requests a new layout with the changed
                        // size.
                        root.layoutParams = lp
                        true
                    }
                    else -> false
                }
            }
        }
    }

    companion object {
        /**
         * The colors are ARGB values with full alpha.
         */
        private const val COLOR_IN = 0xFF1565C0.toInt()     // their words (blue)
        private const val COLOR_OUT = 0xFFB8860B.toInt()    // the local player's words (gold)
        private const val COLOR_ERR = 0xFFCC0000.toInt()    // delivery-failure lines (red)

        /** Window size before scaling. */
        private const val WIN_W = 280
        private const val WIN_H = 156

        /** Resize bounds before scaling. */
        private const val MIN_W = 180
        private const val MAX_W = 420
        private const val MIN_H = 100
        private const val MAX_H = 360

        /** Input-field height before scaling. */
        private const val INPUT_H = 20
        /** Input-row height before scaling. */
        private const val FOOTER_H = 25

        /**
         * MAX_CHARS caps typed input in the editor, while MAX_MSG caps how many lines a window
         * keeps.
         */
        private const val MAX_CHARS = 100
        private const val MAX_MSG = 80
    }
}
