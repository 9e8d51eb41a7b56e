/*
 * Collects a chat room's title, user limit, public or private type and password in a centred
 * window that starts hidden, and hands them to onSubmit. showCreate opens it blank and showEdit
 * opens it prefilled; OK runs submit, which checks the title, closes the window and only then
 * calls onSubmit with values captured beforehand. selectedLimit, selectedType and editMode hold
 * the form state outside the views, and setType keeps both checkboxes and the password field in
 * step with selectedType. Cancel, the close button and handleBack all go through hide, which
 * resets the form, so no entry survives a close.
 */
package net.telvetra.client.ui

import android.content.Context
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Classic-chrome "Make a Room" / "Room Setup" window: room title, user limit (cycled through
 * the allowed sizes), public or private, and the password of a private room. The Ep5
 * counterpart is [Ep5ChatRoomCreateOverlay]; [AdaptiveChatRoomCreateOverlay] picks one.
 */
class ChatRoomCreateOverlay(
    context: Context,
    /** type: 1 = Public, 0 = Private. */
    private val onSubmit: (title: String, maxUsers: Int, type: Int, password: String, editMode: Boolean) -> Unit,
    private val resolveMsg: (Int, String) -> String = { _, fallback -> fallback },
) : FrameLayout(context) {

    // Stays one of LIMITS: it starts at DEFAULT_LIMIT, only advances through LIMITS, and showEdit
    // falls back to DEFAULT_LIMIT for a size outside the list.
    private var selectedLimit = DEFAULT_LIMIT
    // 1 = Public, 0 = Private, the same codes passed to onSubmit.
    private var selectedType = 1
    // True only between showEdit and the next hide; submit reads it before hide clears it.
    private var editMode = false

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    private val titleChrome = RoWindowChrome.titleBar(
        context, resolveMsg(125, "Make a Room"), PANEL_W, showMinimize = false, onClose = { hide() },
    )
    private val titleField = RoWindowChrome.textField(context).apply {
        filters = arrayOf(InputFilter.LengthFilter(32))
    }
    private val passwordField = RoWindowChrome.textField(context, password = true).apply {
        filters = arrayOf(InputFilter.LengthFilter(8))
    }
    // Each tap moves to the next allowed size.
    private val limitBtn = RoWindowChrome.button(context, DEFAULT_LIMIT.toString()) {
        // Wraps at the end of the list: from 20, indexOf gives 5 and (5 + 1) % 6 = 0, so the next
        // size is 2; from 5 (index 2) the next is 10.
        val i = LIMITS.indexOf(selectedLimit)
        selectedLimit = LIMITS[(i + 1) % LIMITS.size]
        refreshLimitLabel()
    }
    // Checking either box selects its own type and unchecking it selects the other, so the pair
    // behaves like radio buttons.
    private val publicCheck = RoWindowChrome.checkbox(context, resolveMsg(201, "Public"), true) { if (it) setType(1) else setType(0) }
    private val privateCheck = RoWindowChrome.checkbox(context, resolveMsg(200, "Private"), false) { if (it) setType(0) else setType(1) }

    private val panel = object : LinearLayout(context) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            // Asks for focus on the panel at each touch down, before its children handle the
            // touch.
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
            return super.dispatchTouchEvent(ev)
        }
    }.apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        elevation = css(10).toFloat()
        addView(titleChrome.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(22)))
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(css(10), css(8), css(10), css(4))
            addView(RoWindowChrome.labeledField(context, "Title", titleField))
            addView(RoWindowChrome.labeledField(context, "Limit", limitBtn), rowLp())
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(context).apply {
                    text = resolveMsg(130, "Chat Room")
                    setTextColor(0xFF000000.toInt())
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
                    minWidth = css(64)
                })
                addView(publicCheck.root)
                addView(privateCheck.root, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = css(12) })
            }, rowLp())
            addView(RoWindowChrome.labeledField(context, "Password", passwordField), rowLp())
        }
        addView(body)
        addView(RoWindowChrome.footer(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            addView(RoWindowChrome.button(context, "OK") { submit() }, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)))
            addView(RoWindowChrome.button(context, "Cancel") { hide() }, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)).apply {
                marginStart = css(6)
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    init {
        visibility = View.GONE
        addView(panel, LayoutParams(css(PANEL_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        RoWindowChrome.attachFocusOpacity(panel)
        // Puts the limit label and checkboxes in their default state, 20 and Public, before the
        // window is first shown.
        refreshLimitLabel()
        setType(1)
    }

    /** True while the window is on screen. */
    val isShowing: Boolean get() = visibility == View.VISIBLE

    /** Empty form, "Make a Room". */
    fun showCreate() {
        editMode = false
        resetForm()
        titleChrome.title.text = resolveMsg(125, "Make a Room")
        visibility = View.VISIBLE
        HudZOrder.raise(this)
        titleField.requestFocus()
    }

    /** Prefilled form, "Room Setup". */
    fun showEdit(title: String, limit: Int, type: Int) {
        editMode = true
        titleChrome.title.text = resolveMsg(126, "Room Setup")
        titleField.setText(title)
        // A limit outside LIMITS, e.g. 7, is shown as 20.
        selectedLimit = limit.takeIf { it in LIMITS } ?: DEFAULT_LIMIT
        refreshLimitLabel()
        setType(type)
        // The password is always cleared, even when editing a private room.
        passwordField.setText("")
        visibility = View.VISIBLE
        HudZOrder.raise(this)
    }

    /** Closes the window and clears the form. */
    fun hide() {
        visibility = View.GONE
        editMode = false
        resetForm()
        titleField.clearFocus()
    }

    /** Closes the window if open; true when the back press was used. */
    fun handleBack(): Boolean {
        if (!isShowing) return false
        hide()
        return true
    }

    private fun rowLp() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = css(6) }

    private fun setType(type: Int) {
        // Any value other than 0 counts as Public, e.g. 2 becomes 1.
        selectedType = if (type == 0) 0 else 1
        publicCheck.setChecked(selectedType == 1, notify = false)
        privateCheck.setChecked(selectedType == 0, notify = false)
        // The password can only be typed while Private is selected.
        passwordField.isEnabled = selectedType == 0
    }

    private fun refreshLimitLabel() {
        limitBtn.text = selectedLimit.toString()
    }

    private fun resetForm() {
        titleField.setText("")
        selectedLimit = DEFAULT_LIMIT
        refreshLimitLabel()
        setType(1)
        passwordField.setText("")
    }

    private fun submit() {
        // Leading and trailing spaces are dropped, so a title of only spaces counts as empty.
        val title = titleField.text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) {
            // An empty title leaves the window open with its entries kept.
            Toast.makeText(context, resolveMsg(13, "Please Enter Room Title."), Toast.LENGTH_SHORT).show()
            return
        }
        // A public room always sends an empty password, whatever the disabled field still holds.
        val password = if (selectedType == 0) passwordField.text?.toString().orEmpty() else ""
        // These values are copied first because hide resets editMode, selectedLimit and
        // selectedType.
        val wasEdit = editMode
        val limit = selectedLimit
        val type = selectedType
        // onSubmit runs after the window is closed and the form reset, so it sees the copied
        // values, not the fields.
        hide()
        onSubmit(title, limit, type, password, wasEdit)
    }

    private companion object {
        const val PANEL_W = 260
        const val BTN_W = 64
        const val BTN_H = 24
        const val DEFAULT_LIMIT = 20
        /**
         * The order of this list is the order the limit button cycles through; DEFAULT_LIMIT is
         * one of its entries.
         */
        val LIMITS = intArrayOf(2, 3, 5, 10, 15, 20)
    }
}
