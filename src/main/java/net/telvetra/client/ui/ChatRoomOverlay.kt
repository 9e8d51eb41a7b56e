package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-game "Chat Room" window. A movable panel with a title bar (from the shared
 * [RoWindowChrome], or the Ep5 title bar when textures are available) that reads
 * "title (count/limit)", a body with the message column on the left and the participant
 * column on the right, and a bordered send row at the bottom. Members are listed owner
 * first; the room owner can long-press a name for moderation actions (kick, transfer
 * leadership, change room settings), which are forwarded to the host callbacks.
 * The panel is centred, shown as soon as opened, draggable by the title bar and
 * resizable vertically with the grip in its bottom-right corner.
 */
  class ChatRoomOverlay(
      context: Context,
      private val textures: UiTextureLoader? = null,
      private val scope: CoroutineScope? = null,
      private val onSend: (String) -> Unit,
      private val onExit: () -> Unit,
      private val onKick: (String) -> Unit,
      private val onTransfer: (String) -> Unit,
      private val onChangeSettings: () -> Unit,
      private val localName: () -> String,
) : FrameLayout(context) {

    var isOpen = false
        private set
    private var capturingDrag = false

    // Room state.
    var title = ""
        private set
    var limit = 20
        private set
    var type = 1
        private set
    var count = 0
        private set
    var owner = ""
        private set
    private val members = mutableListOf<String>()

    private val scale = Ep5UiScale.forHud(context)
    private var ep5TitleBar: Ep5TitleBar? = null
    private val drawnTitle: RoWindowChrome.TitleBar =
        RoWindowChrome.titleBar(context, "Chat Room", widthDp = PANEL_W) { close() }.also { tb ->
            tb.title.maxLines = 1
            tb.title.ellipsize = android.text.TextUtils.TruncateAt.END
        }

    // Body panes / inputs. The messages scroller fills the left of the body, the members
    // scroller is a fixed [MEMBERS_W]-wide column on the right, and the message input
    // sits in its own bordered row at the bottom.
    private val messagesCol = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(6), css(4), css(6), css(4))
    }
    private val messagesScroll = ScrollView(context).apply { addView(messagesCol) }
    private val membersCol = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(6), css(4), css(6), css(4))
    }
    private val membersScroll = ScrollView(context).apply { addView(membersCol) }
    private val messageField: EditText = EditText(context).apply {
        // Single line: Enter sends (handled by the editor action listener).
        setSingleLine()
        // Plain black text on a white fill with no border.
        setTextColor(Color.BLACK)
        setHintTextColor(Color.GRAY)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
        hint = null
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(0, Color.TRANSPARENT) }
        // Plain text input; the IME action sends.
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_SEND
        setPadding(css(6), css(4), css(6), css(4))
        setOnEditorActionListener { _, actionId, event ->
            val isEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEND || isEnter) { send(); true } else false
        }
    }

    /**
     * applyBodyRows changes these same params in place and then reassigns them.
     */
    private val bodyLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(DEFAULT_ROWS * ROW_H))
    private var bodyRows = DEFAULT_ROWS
    private val resizeGrip: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        contentDescription = "Resize chat room"
    }

    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(messagesScroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        val sep = android.view.View(context).apply { setBackgroundColor(Color.LTGRAY) }
        addView(sep, LinearLayout.LayoutParams(css(1), ViewGroup.LayoutParams.MATCH_PARENT))
        addView(membersScroll, LinearLayout.LayoutParams(css(MEMBERS_W), ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Bordered bar at the bottom of the panel that holds the plain message EditText. */
    private val sendRow = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(css(1), Color.LTGRAY) }
        // The 1-unit top padding stops the field's white fill from covering the row's top border
        // line.
        setPadding(0, css(1), 0, 0)
        addView(messageField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(28)))
    }

    private val panel = object : LinearLayout(context) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
            return super.dispatchTouchEvent(ev)
        }
    }.apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(css(1), 0xFFB0B0B0.toInt())
            cornerRadius = css(4).toFloat()
        }
        elevation = css(10).toFloat()
        addView(drawnTitle.root)
        addView(body, bodyLp)
        addView(sendRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Wraps [panel] and the resize grip so the grip sits at the panel's bottom-right corner
     *  and the host can centre/drag the whole unit. */
    private val panelHost: FrameLayout = FrameLayout(context).apply {
        addView(panel, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        resizeGrip.layoutParams = LayoutParams(css(GRIP), css(GRIP)).apply {
            gravity = Gravity.BOTTOM or Gravity.END
        }
        addView(resizeGrip)
    }

    init {
        // The overlay stays hidden until one of the open methods runs. Being clickable, it
        // consumes touches on the panel that no child handles.
        visibility = View.GONE
        isClickable = true
        addView(panelHost, LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        panel.alpha = 1f
        loadResizeGrip()
        installVerticalResize()
        // With textures and a scope the Ep5 title bar replaces the drawn one and becomes the
        // drag handle; otherwise the drawn title bar is dragged.
        if (textures != null && scope != null) applyEp5Chrome() else enableDrag(drawnTitle.root, panelHost)
    }

    private fun css(v: Int) = RoWindowChrome.css(context, v)

    fun reloadSkinArt() {
        ep5TitleBar?.reloadArt()
        loadResizeGrip(fresh = true)
    }

    private fun applyEp5Chrome() {
        val tx = textures ?: return
        val sc = scope ?: return
        // A repeat call only refreshes the header and never builds a second Ep5 title bar.
        if (ep5TitleBar != null) { refreshHeader(); return }
        ep5TitleBar = Ep5OverlayChrome.makeEp5Title(
            context = context,
            textures = tx,
            scope = sc,
            scale = scale,
            title = "Chat Room",
            onClose = { close() },
            classicWidth = PANEL_W,
        )
        // The drawn title bar stays referenced, and refreshHeader keeps updating its text.
        Ep5OverlayChrome.replaceTitleBar(panel, drawnTitle.root, ep5TitleBar!!.root)
        enableDrag(ep5TitleBar!!.root, panelHost)
        refreshHeader()
    }

    /** Open after a local Create Chat Room was accepted (we are the creator/owner). */
    fun openCreated(roomTitle: String, roomLimit: Int, roomType: Int, selfName: String) {
        // The creator starts as the only member and the owner, so the count is 1.
        this.title = roomTitle; this.limit = roomLimit; this.type = roomType; this.count = 1; this.owner = selfName
        members.clear(); members.add(selfName)
        messagesCol.removeAllViews()
        refreshHeader(); refreshMembers()
        isOpen = true; visibility = View.VISIBLE; bringToFront(); messageField.requestFocus()
    }

    /** Open after an Enter Chat Room was accepted (we are a joining member). */
    fun openEntered(roomTitle: String, roomLimit: Int, roomType: Int, roomCount: Int, roomOwner: String, roomMembers: List<String>) {
        this.title = roomTitle; this.limit = roomLimit; this.type = roomType; this.count = roomCount; this.owner = roomOwner
        this.members.clear(); this.members.addAll(roomMembers)
        messagesCol.removeAllViews()
        refreshHeader(); refreshMembers()
        isOpen = true; visibility = View.VISIBLE; bringToFront(); messageField.requestFocus()
    }

    /** Room settings changed — refresh the title/limit. */
    fun applyUpdate(roomTitle: String, roomLimit: Int, roomType: Int, roomCount: Int) {
        // Updates that arrive while the room is closed are ignored.
        if (!isOpen) return
        this.title = roomTitle; this.limit = roomLimit; this.type = roomType; this.count = roomCount
        refreshHeader()
    }

    fun addMember(name: String, curCount: Int) {
        if (!isOpen) return
        // Names are not duplicated. The count comes from the caller, not from the size of the
        // list.
        if (name !in members) members.add(name)
        this.count = curCount; refreshHeader(); refreshMembers()
    }

    fun removeMember(name: String, curCount: Int) {
        if (!isOpen) return
        members.remove(name); this.count = curCount; refreshHeader(); refreshMembers()
    }

    fun setOwner(name: String) {
        if (!isOpen) return
        owner = name; refreshMembers()
    }

    /**
     * Append a room line. [kind] "join"/"leave" gives the line its join/leave colour;
     * otherwise a line starting with "LocalName : " is coloured as the player's own message.
     */
    fun appendMessage(text: String, kind: String? = null) {
        if (!isOpen) return
        // Blank lines are dropped without adding a row.
        if (text.isBlank()) return
        val me = localName()
        val color = when {
            kind == "join" -> COLOR_JOIN
            kind == "leave" -> COLOR_LEAVE
            // Join and leave kinds take precedence. Own-message colouring needs a non-empty local
            // name, so that an empty name cannot match the bare " : " prefix.
            me.isNotEmpty() && text.startsWith("$me : ") -> COLOR_SELF
            else -> Color.BLACK
        }
        val tv = TextView(context).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            setPadding(0, css(1), 0, css(1))
        }
        messagesCol.addView(tv)
        // Posted so the scroll runs after the new line has been laid out; otherwise the last line
        // could stay out of view.
        messagesScroll.post { messagesScroll.fullScroll(FOCUS_DOWN) }
    }

    fun close() {
        // Does nothing if the overlay is neither open nor visible. onExit fires only when it was
        // open, so a second close reports nothing.
        if (!isOpen && visibility != View.VISIBLE) return
        val fire = isOpen
        isOpen = false
        visibility = View.GONE
        // Drop per-room transient state so a re-open starts clean.
        members.clear()
        messagesCol.removeAllViews()
        if (fire) onExit()
    }

    /** Hide without firing [onExit]. */
    fun dismissSilent() {
        isOpen = false
        visibility = View.GONE
        members.clear()
        messagesCol.removeAllViews()
    }

    /** Back handled: close and report true (consumed) if open. */
    fun handleBack(): Boolean {
        // Checks visibility, not isOpen, so a visible overlay always consumes Back.
        if (visibility != View.VISIBLE) return false
        close()
        return true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (visibility != View.VISIBLE) return false
        // Touches outside the panel return false so they reach whatever lies beneath this
        // full-size overlay; while a title-bar or resize drag is active, events keep flowing even
        // if the finger leaves the panel.
        if (!capturingDrag && !touchHitsPanel(ev)) return false
        return super.dispatchTouchEvent(ev)
    }

    private fun touchHitsPanel(ev: MotionEvent): Boolean {
        val loc = IntArray(2); panelHost.getLocationOnScreen(loc)
        val x = ev.rawX; val y = ev.rawY
        // Both sides are screen coordinates, and getLocationOnScreen includes the drag
        // translation, so the hit box follows the moved panel.
        return x >= loc[0] && x < loc[0] + panelHost.width && y >= loc[1] && y < loc[1] + panelHost.height
    }

    private fun send() {
        // Text is trimmed before the check, so input that is only whitespace is ignored and left
        // in the field.
        val t = messageField.text?.toString()?.trim().orEmpty()
        if (t.isEmpty()) return
        messageField.setText("")
        onSend(t)
    }

    private fun refreshHeader() {
        // A blank title shows just "Chat Room". Otherwise, for example, title "Party" with 3 of 20
        // gives "Party (3/20)".
        val text = if (title.isBlank()) "Chat Room" else "$title ($count/$limit)"
        ep5TitleBar?.setTitle(text)
        drawnTitle.title.text = text
    }

    /** Owner first and bold; everyone else black. Long-press opens the moderation menu for the owner. */
    private fun refreshMembers() {
        membersCol.removeAllViews()
        val self = localName()
        // Moderation rights depend only on whether the local name equals the owner name.
        val isOwner = owner == self
        // Owner first.
        members.firstOrNull { it == owner }?.let { addName(isOwner, self, it, true) }
        for (m in members) if (m != owner) addName(isOwner, self, m, false)
    }

    private fun addName(isOwner: Boolean, self: String, name: String, isOwnerName: Boolean) {
        val tv = TextView(context).apply {
            text = name
            setTextColor(if (isOwnerName) COLOR_OWNER else Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
            typeface = if (isOwnerName) Typeface.DEFAULT_BOLD else Typeface.SANS_SERIF
            includeFontPadding = false
            setPadding(0, css(2), 0, css(2))
            setOnLongClickListener { showMemberMenu(name, isOwner, name == self); true }
        }
        membersCol.addView(tv)
    }

    private fun showMemberMenu(name: String, isOwner: Boolean, isSelf: Boolean) {
        val labels = mutableListOf<String>(); val actions = mutableListOf<() -> Unit>()
        when {
            // An owner who long-presses their own name gets only the settings entry. Non-owners
            // get no dialog, because the else branch returns before it is built.
            isOwner && isSelf -> {
                labels += "Change room settings"; actions += { onChangeSettings() }
            }
            isOwner -> {
                labels += "Kick member"; actions += { onKick(name) }
                labels += "Transfer leadership"; actions += { onTransfer(name) }
                labels += "Change room settings"; actions += { onChangeSettings() }
            }
            else -> return // only the owner has moderation rights
        }
        android.app.AlertDialog.Builder(context)
            .setTitle(name)
            .setItems(labels.toTypedArray()) { _, which -> actions.getOrNull(which)?.invoke() }
            .show()
    }

    private fun applyBodyRows(rows: Int) {
        // The body is always between 3 and 8 rows. The default of 5 rows gives a height of 5 × 32
        // = 160 units.
        bodyRows = rows.coerceIn(MIN_ROWS, MAX_ROWS)
        bodyLp.height = css(bodyRows * ROW_H)
        body.layoutParams = bodyLp
        body.requestLayout()
        panel.requestLayout()
    }

    private fun installVerticalResize() {
        var downY = 0f
        var startRows = bodyRows
        resizeGrip.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The start row count is captured at touch-down, so each move applies the
                    // offset from the gesture's start rather than adding up offsets.
                    downY = e.rawY; startRows = bodyRows; capturingDrag = true
                    parent?.requestDisallowInterceptTouchEvent(true); true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Never below 1 px, so the division cannot be by zero.
                    val rowPx = css(ROW_H).toFloat().coerceAtLeast(1f)
                    // Rounds to whole rows. For example, if a 32-unit row is 64 px, a 100 px drag
                    // gives rint(1.56) = 2 extra rows.
                    val delta = Math.rint(((e.rawY - downY) / rowPx).toDouble()).toInt()
                    applyBodyRows(startRows + delta); true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    capturingDrag = false
                    parent?.requestDisallowInterceptTouchEvent(false); true
                }
                else -> true
            }
        }
    }

    private fun loadResizeGrip(fresh: Boolean = false) {
        val tx = textures ?: return
        val sc = scope ?: return
        sc.launch {
            // The bitmap is loaded on IO and set on Main. A null result leaves the current grip
            // image unchanged, and without textures and a scope the grip gets no image.
            val bmp = withContext(Dispatchers.IO) {
                if (fresh) tx.reloadSkinUi("btn_resize.bmp") else tx.loadCi("btn_resize.bmp")
            } ?: return@launch
            withContext(Dispatchers.Main) { resizeGrip.setImageBitmap(bmp) }
        }
    }

    private fun enableDrag(handle: View, target: View) {
        var dx = 0f; var dy = 0f; var ox = 0f; var oy = 0f; var dragging = false
        handle.setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN && touchHitsInteractiveChild(v, e.x, e.y)) return@setOnTouchListener false
            when (e.actionMasked) {
                // Raw screen coordinates are used because the handle moves with the target, so
                // view-local coordinates would shift during the drag.
                MotionEvent.ACTION_DOWN -> { dragging = true; capturingDrag = true; dx = e.rawX; dy = e.rawY; ox = target.translationX; oy = target.translationY; disallowParentIntercept(v); true }
                MotionEvent.ACTION_MOVE -> if (dragging) { disallowParentIntercept(v); target.translationX = ox + (e.rawX - dx); target.translationY = oy + (e.rawY - dy); clampToParent(target); true } else false
                // Reports the event as handled only if a drag was in progress, and always releases
                // the capture flag used by dispatchTouchEvent.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { val handled = dragging; dragging = false; capturingDrag = false; handled }
                else -> false
            }
        }
    }

    private fun disallowParentIntercept(v: View) {
        // Walks every ancestor so no scrolling or intercepting parent takes over the move stream
        // mid-drag.
        var p = v.parent; while (p != null) { p.requestDisallowInterceptTouchEvent(true); p = p.parent }
    }

    private fun touchHitsInteractiveChild(root: View, x: Float, y: Float): Boolean {
        if (root !is ViewGroup) return false
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            // x and y are relative to root; the recursion below subtracts each child's offset.
            // Hidden children are skipped.
            if (!child.isShown || x < child.left || x >= child.right || y < child.top || y >= child.bottom) continue
            if (child is EditText || child.isClickable || child.isLongClickable) return true
            if (child is ViewGroup && touchHitsInteractiveChild(child, x - child.left, y - child.top)) return true
        }
        return false
    }

    private fun clampToParent(target: View) {
        val parent = target.parent as? View ?: return
        // Before the first layout the sizes are zero, so there is nothing to clamp against.
        if (parent.width == 0 || parent.height == 0 || target.width == 0) return
        val margin = css(40).toFloat()
        val left = target.left + target.translationX
        val top = target.top + target.translationY
        val right = left + target.width
        var adjustX = 0f
        when {
            // Keeps at least the margin of the panel on screen. For example, with a 1000 px parent
            // and a 40 px margin, left may not pass 960; if right falls below 40, left becomes 40
            // minus the width, so right lands exactly on 40.
            left > parent.width - margin -> adjustX = parent.width - margin - left
            right < margin -> adjustX = margin - target.width - left
        }
        var adjustY = 0f
        when {
            top > parent.height - margin -> adjustY = parent.height - margin - top
            top + target.height < margin -> adjustY = margin - target.height - top
        }
        target.translationX += adjustX
        target.translationY += adjustY
    }

    companion object {
        private const val PANEL_W = 280
        private const val MEMBERS_W = 78
        private const val ROW_H = 32
        private const val GRIP = 13
        private const val DEFAULT_ROWS = 5
        private const val MIN_ROWS = 3
        private const val MAX_ROWS = 8
        private const val COLOR_OWNER = 0xFF36716D.toInt()
        private const val COLOR_SELF = 0xFF315937.toInt()
        private const val COLOR_JOIN = 0xFF416D6C.toInt()
        private const val COLOR_LEAVE = 0xFF481B22.toInt()
    }
}
