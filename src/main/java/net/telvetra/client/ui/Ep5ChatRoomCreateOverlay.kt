/*
 * Shows a centered popup, hidden at first, for making a new chat room or changing an existing one.
 * It has a title field, a user-limit picker, a fixed type label, Public/Private radio rows and a
 * password field, all over a skinned panel with OK and Cancel in the footer. showCreate or
 * showEdit fills the form and makes it visible. OK runs submit, which checks the title, reads the
 * values, hides the popup and passes them to onSubmit. The form state lives in selectedLimit,
 * selectedType and editMode, and hide resets all three. Bitmaps load on the IO dispatcher through
 * scope and are set on Main.
 */
package net.telvetra.client.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * EP5 "Make a Room" / "Room Setup" popup.
 * Layout uses EP5 `chatwin0_bg.bmp` as panel background plus footer OK/Cancel.
 */
internal class Ep5ChatRoomCreateOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    /** type: 1 = Public, 0 = Private. */
    private val onSubmit: (title: String, maxUsers: Int, type: Int, password: String, editMode: Boolean) -> Unit,
    private val resolveMsg: (Int, String) -> String = { _, fallback -> fallback },
) : FrameLayout(context) {

    // Sizes and offsets are in unscaled layout units. They are converted through scale.px or
    // handed to the panel's classicLp helpers.
    companion object {
        private const val PANEL_W = 280
        /**
         * Equals BODY_H 76 plus FOOTER_H 27. The panel's pixel height is this value scaled.
         */
        private const val PANEL_BODY_FOOTER_H = 103
        private const val BODY_H = 76
        private const val FOOTER_H = 27
        private const val BTN_W = 42
        private const val BTN_H = 20
        private const val BTN_GAP = 3
        /**
         * Footer buttons start at BODY_H + FOOTER_PAD_T = 81 from the panel top. With BTN_H 20
         * they end at 101, inside the 103 high panel.
         */
        private const val FOOTER_PAD_T = 5
        private const val FOOTER_PAD_R = 3

        private const val TITLE_X = 45
        private const val TITLE_W = 228
        private const val ROW1_Y = 7
        private const val ROW1_H = 16

        private const val ROW2_Y = 30
        private const val ROW2_H = 15
        private const val LIMIT_X = 45
        private const val LIMIT_W = 74
        private const val TYPE_X = 182
        private const val TYPE_W = 74

        private const val ROW3_Y = 55
        private const val ROW3_H = 14
        private const val CHK_SIZE = 11
        private const val CHK_LABEL_GAP = 2
        private const val PUB_CHK_X = 47
        private const val PUB_LABEL_W = 36
        /**
         * 11 + 2 + 36 = 49, so the Public row spans x 47 to 96 and stays clear of the Private row
         * at 102.
         */
        private const val PUB_ROW_W = CHK_SIZE + CHK_LABEL_GAP + PUB_LABEL_W
        private const val PRIV_CHK_X = 102
        private const val PRIV_LABEL_W = 40
        /**
         * 11 + 2 + 40 = 53, so the Private row spans x 102 to 155, before the password field at
         * 177.
         */
        private const val PRIV_ROW_W = CHK_SIZE + CHK_LABEL_GAP + PRIV_LABEL_W
        private const val SIGN_X = 177
        private const val SIGN_W = 97

        /**
         * This value is in LIMITS. It is the fallback when showEdit gets an unlisted limit or the
         * dialog returns an index outside the list.
         */
        private const val DEFAULT_LIMIT = 20
        /**
         * These are the only limits pickLimit offers, and the only ones showEdit accepts as given.
         */
        private val LIMITS = intArrayOf(2, 3, 5, 10, 15, 20)
    }

    // The shell stacks the title bar above the panel. It is the view that gets centered, dragged
    // and hit-tested for touches.
    private val shell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val scale = Ep5UiScale.forHud(context)

    private val panel = Ep5ClassicFrame(context, scale)
    private val panelBg = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    private var titleBar: Ep5TitleBar? = null
    private lateinit var okBtn: RoBmpButton
    private lateinit var cancelBtn: RoBmpButton

    // Property initializers run before init, in declaration order. makeField and makePicker read
    // scale, which is declared above them.
    private val titleField = makeField()
    private val limitValue = makePicker { pickLimit() }
    // makePicker sets the view clickable and attaches a listener. The later isClickable = false
    // switches that off, so this label only shows text.
    private val typeValue = makePicker { }.apply {
        text = resolveMsg(130, "Chat Room")
        isClickable = false
    }
    // These are assigned in buildUi. setType reads both, so it may only run after buildUi, which
    // is why init calls setType last.
    private lateinit var publicCheck: Ep5SkinCheckbox
    private lateinit var privateCheck: Ep5SkinCheckbox
    // This filter caps the password at 8 characters. makeField adds its 32-character filter only
    // to non-password fields.
    private val passwordField = makeField(password = true).apply {
        filters = arrayOf(InputFilter.LengthFilter(8))
    }

    // These are the values submit reads. selectedType is 1 for Public and 0 for Private, and
    // editMode is passed to onSubmit as its last argument.
    private var selectedLimit = DEFAULT_LIMIT
    private var selectedType = 1
    private var editMode = false

    init {
        // The overlay starts hidden and is not clickable itself. Touch routing is decided in
        // dispatchTouchEvent.
        visibility = View.GONE
        isClickable = false
        isFocusable = false
        buildUi()
        addView(
            shell,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        // This syncs the limit label and the checkboxes with the defaults, 20 and Public.
        refreshLimitLabel()
        setType(1)
    }

    /** Empty form, "Make a Room". */
    fun showCreate() {
        editMode = false
        // Clears anything left over from an earlier edit. It also reloads the background each time
        // the popup opens.
        resetForm()
        titleBar?.setTitle(resolveMsg(125, "Make a Room"))
        loadPanelBackground()
        visibility = View.VISIBLE
        HudZOrder.raise(this)
    }

    /** Prefilled form, "Room Setup". */
    fun showEdit(title: String, limit: Int, type: Int) {
        editMode = true
        titleBar?.setTitle(resolveMsg(126, "Room Setup"))
        titleField.setText(title)
        // A limit of 10 is kept as 10. A limit of 7 is not in LIMITS and shows as 20.
        selectedLimit = limit.takeIf { it in LIMITS } ?: DEFAULT_LIMIT
        refreshLimitLabel()
        // Any type other than 0 selects Public.
        setType(type)
        // The password is never prefilled, so a private room's password must be typed again before
        // OK.
        passwordField.setText("")
        loadPanelBackground()
        visibility = View.VISIBLE
        HudZOrder.raise(this)
    }

    fun hide() {
        visibility = View.GONE
        editMode = false
        resetForm()
        titleField.clearFocus()
    }

    // Returns true only when a visible popup was closed, meaning the back press was used here.
    fun handleBack(): Boolean {
        if (!isShowing) return false
        hide()
        return true
    }

    val isShowing: Boolean get() = visibility == View.VISIBLE

    // Hidden, or a touch that starts outside the shell, the event is not consumed, so views
    // beneath the overlay still get it. Inside the shell every touch is consumed, even when no
    // child handles it.
    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        if (visibility != View.VISIBLE) return false
        if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN && !touchHitsShell(ev)) return false
        // The child views' result is ignored, and the touch is reported as consumed.
        super.dispatchTouchEvent(ev)
        return true
    }

    // Compares the raw screen coordinates of the touch with the shell's on-screen origin. The
    // right and bottom edges are exclusive: with the shell at x 100 and 280 wide, x from 100 to
    // 379 counts as a hit.
    private fun touchHitsShell(ev: android.view.MotionEvent): Boolean {
        val loc = IntArray(2)
        shell.getLocationOnScreen(loc)
        val x = ev.rawX
        val y = ev.rawY
        return x >= loc[0] && x < loc[0] + shell.width && y >= loc[1] && y < loc[1] + shell.height
    }

    // Re-fetches every skinned bitmap: title bar, both checkboxes, both buttons and the panel
    // background.
    fun reloadSkinArt() {
        titleBar?.reloadArt()
        publicCheck.reloadArt()
        privateCheck.reloadArt()
        okBtn.reload()
        cancelBtn.reload()
        loadPanelBackground()
    }

    private fun loadPanelBackground() {
        // Each call starts a new coroutine. The bitmap is fetched on IO and set on the main
        // thread.
        scope.launch {
            val bg = withContext(Dispatchers.IO) {
                textures.reloadSkinUi("basic_interface/chatwin0_bg.bmp")
            }
            withContext(Dispatchers.Main) { panelBg.setImageBitmap(bg) }
        }
    }

    private fun buildUi() {
        // The bar is built with the "Make a Room" title. showEdit replaces it with "Room Setup",
        // and its close action is hide.
        val bar = Ep5OverlayChrome.makeEp5Title(
            context,
            textures,
            scope,
            scale,
            resolveMsg(125, "Make a Room"),
            ::hide,
            classicWidth = PANEL_W,
        )
        titleBar = bar
        shell.addView(bar.root)
        // Dragging the title bar moves the whole shell by translation, so the bar and the panel
        // move together.
        enableDrag(bar.root, shell)

        val panelW = scale.px(PANEL_W)
        val panelH = scale.px(PANEL_BODY_FOOTER_H)
        shell.addView(panel, LinearLayout.LayoutParams(panelW, panelH))
        // The panel is clickable, so taps on blank parts of the form stop at the panel.
        panel.isClickable = true
        panel.addView(panelBg, panel.classicLpFill())
        loadPanelBackground()

        okBtn = footerBtn("btn_ok.bmp", "btn_ok_a.bmp", "btn_ok_b.bmp") { submit() }
        cancelBtn = footerBtn("btn_cancel.bmp", "btn_cancel_a.bmp", "btn_cancel_b.bmp") { hide() }
        val btnTop = BODY_H + FOOTER_PAD_T
        // Cancel sits 3 units from the right edge. OK sits at 3 + 42 + 3 = 48 from the right, to
        // the left of Cancel.
        panel.addView(
            cancelBtn,
            panel.classicLpRight(
                FOOTER_PAD_R,
                btnTop,
                BTN_W,
                BTN_H,
            ),
        )
        panel.addView(
            okBtn,
            panel.classicLpRight(
                FOOTER_PAD_R + BTN_W + BTN_GAP,
                btnTop,
                BTN_W,
                BTN_H,
            ),
        )

        // These starting states match the default setType(1): Public checked and Private
        // unchecked.
        publicCheck = Ep5SkinCheckbox(context, textures, scope, scale, checked = true)
        privateCheck = Ep5SkinCheckbox(context, textures, scope, scale, checked = false)

        panel.addView(titleField, panel.classicLp(TITLE_X, ROW1_Y, TITLE_W, ROW1_H))
        panel.addView(limitValue, panel.classicLp(LIMIT_X, ROW2_Y, LIMIT_W, ROW2_H))
        panel.addView(typeValue, panel.classicLp(TYPE_X, ROW2_Y, TYPE_W, ROW2_H))

        // The whole row, checkbox and label, is the tap target. Its click calls setType, which
        // keeps exactly one of the two boxes checked.
        panel.addView(
            makeRadioRow(
                publicCheck,
                resolveMsg(201, "Public"),
            ) { setType(1) },
            panel.classicLp(PUB_CHK_X, ROW3_Y, PUB_ROW_W, ROW3_H),
        )
        panel.addView(
            makeRadioRow(
                privateCheck,
                resolveMsg(200, "Private"),
            ) { setType(0) },
            panel.classicLp(PRIV_CHK_X, ROW3_Y, PRIV_ROW_W, ROW3_H),
        )
        panel.addView(
            passwordField,
            panel.classicLp(SIGN_X, ROW3_Y, SIGN_W, ROW3_H),
        )
    }

    // Builds a checkbox plus its label. Neither child is clickable, so taps reach the row's
    // listener.
    private fun makeRadioRow(
        check: Ep5SkinCheckbox,
        label: String,
        onSelect: () -> Unit,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            setOnClickListener { onSelect() }
            addView(
                check.root,
                LinearLayout.LayoutParams(scale.px(CHK_SIZE), scale.px(CHK_SIZE)).apply {
                    marginEnd = scale.px(CHK_LABEL_GAP)
                },
            )
            addView(
                TextView(context).apply {
                    text = label
                    setTextColor(0xFF000000.toInt())
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
                    typeface = Typeface.SANS_SERIF
                    includeFontPadding = false
                    gravity = Gravity.CENTER_VERTICAL
                    isClickable = false
                    isFocusable = false
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }
    }

    // The title field is capped at 32 characters. Password fields get masked input and rely on the
    // caller for their length filter.
    private fun makeField(password: Boolean = false): EditText = EditText(context).apply {
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        setSingleLine()
        background = null
        setPadding(scale.px(4), scale.px(1), scale.px(3), scale.px(1))
        if (password) {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            filters = arrayOf(InputFilter.LengthFilter(32))
        }
        // On touch down, the parent is asked not to intercept the gesture. The listener returns
        // false so the EditText still handles the touch itself.
        setOnTouchListener { v, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                v.parent?.requestDisallowInterceptTouchEvent(true)
            }
            false
        }
    }

    // A tappable text label styled like the fields, used as a value display.
    private fun makePicker(onClick: () -> Unit): TextView = TextView(context).apply {
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
        background = null
        setPadding(scale.px(4), scale.px(1), scale.px(3), scale.px(1))
        isClickable = true
        setOnClickListener { onClick() }
    }

    // Builds a skinned footer button from normal, hover and pressed bitmaps. The fallback paths
    // point to the same normal bitmap under login_interface.
    private fun footerBtn(normal: String, hover: String, pressed: String, onClick: () -> Unit): RoBmpButton =
        RoBmpButton(
            context,
            textures,
            scope,
            normal,
            hover,
            pressed,
            fallbackPaths = listOf("login_interface/$normal", "login_interface/$normal"),
            scaleType = ImageView.ScaleType.FIT_XY,
            onClick = onClick,
        )

    private fun pickLimit() {
        // The dialog lists the limits as text. The index the user taps maps back into LIMITS, so
        // choosing "5" sets selectedLimit to 5.
        val items = LIMITS.map { it.toString() }.toTypedArray()
        AlertDialog.Builder(context)
            .setItems(items) { dialog, which ->
                selectedLimit = LIMITS.getOrElse(which) { DEFAULT_LIMIT }
                refreshLimitLabel()
                dialog.dismiss()
            }
            .show()
    }

    private fun setType(type: Int) {
        // setType(0) selects Private. Any other value, such as 1 or 2, selects Public. The two
        // boxes are then set from the result.
        selectedType = if (type == 0) 0 else 1
        publicCheck.checked = selectedType == 1
        privateCheck.checked = selectedType == 0
    }

    private fun refreshLimitLabel() {
        limitValue.text = selectedLimit.toString()
    }

    private fun resetForm() {
        titleField.setText("")
        selectedLimit = DEFAULT_LIMIT
        refreshLimitLabel()
        setType(1)
        passwordField.setText("")
    }

    private fun submit() {
        // The title is trimmed, so a title of only spaces counts as empty. In that case a toast
        // appears and the form stays open.
        val title = titleField.text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) {
            Toast.makeText(context, resolveMsg(13, "Please Enter Room Title."), Toast.LENGTH_SHORT).show()
            return
        }
        // A password is sent only for a Private room. Public rooms always send an empty string.
        val password = if (selectedType == 0) passwordField.text?.toString().orEmpty() else ""
        // hide() resets editMode to false and clears the form, so the mode, title, limit and type
        // are read before it runs.
        val wasEdit = editMode
        val limit = selectedLimit
        val type = selectedType
        hide()
        onSubmit(title, limit, type, password, wasEdit)
    }

    // Drags the target by its translation. The movement only starts once the finger has gone
    // farther than the touch slop from where it went down.
    private fun enableDrag(handle: View, target: View) {
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var startTx = 0f
        var startTy = 0f
        var moved = false
        handle.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    startTx = target.translationX
                    startTy = target.translationY
                    moved = false
                    // Consuming the down event makes the handle receive the later move events.
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    // Squared distances avoid a square root. With a slop of 8, a move of (6, 6)
                    // gives 72, which is not over 64, so the drag starts and the target moves.
                    if (!moved && dx * dx + dy * dy > slop * slop) moved = true
                    if (moved) {
                        // The offset is added to the translation saved at touch down, so repeated
                        // drags build on each other.
                        target.translationX = startTx + dx
                        target.translationY = startTy + dy
                    }
                    true
                }
                else -> false
            }
        }
    }

    /** Stock checkbox from skin — unchecked `checkbox_0`, checked `checkbox_1`. */
    private class Ep5SkinCheckbox(
        context: Context,
        private val textures: UiTextureLoader,
        private val scope: CoroutineScope,
        scale: Ep5UiScale,
        checked: Boolean,
    ) {
        /**
         * The layout that holds the checkbox mark. The row adds root, not the mark itself.
         */
        val root: FrameLayout
        private val mark: ImageView
        /**
         * A new load cancels the one before it, so fast toggling cannot end with an older bitmap
         * shown last.
         */
        private var artJob: Job? = null
        var checked: Boolean = checked
            set(value) {
                // Setting the current value again does nothing and loads no art.
                if (field == value) return
                field = value
                loadArt(value)
            }

        init {
            val size = scale.px(CHK_SIZE)
            mark = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                layoutParams = FrameLayout.LayoutParams(size, size)
            }
            root = FrameLayout(context).apply {
                isClickable = false
                isFocusable = false
                addView(mark)
            }
            // Loads the starting art directly, because the setter only runs on a change.
            loadArt(checked)
        }

        fun reloadArt() = loadArt(checked)

        private fun loadArt(on: Boolean) {
            val path = if (on) "checkbox_1.bmp" else "checkbox_0.bmp"
            artJob?.cancel()
            artJob = scope.launch {
                val bmp = withContext(Dispatchers.IO) { textures.loadCi(path) }
                // If the bitmap fails to load, the previous image stays.
                if (bmp != null) {
                    withContext(Dispatchers.Main) { mark.setImageBitmap(bmp) }
                }
            }
        }
    }
}
