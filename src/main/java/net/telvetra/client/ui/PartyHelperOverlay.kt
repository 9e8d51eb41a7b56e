/*
 * Provides one party window that serves three forms: creating a party, inviting a player by name,
 * and editing the party's EXP and item rules. Each show method sets the mode, resets or loads the
 * three rule values, chooses which blocks are visible and which radio rows accept taps, then calls
 * open, which redraws the radios and raises the window. Radio taps go through setExp, setPickup
 * and setShare, which change the shared fields only when their rows are enabled. OK runs submit,
 * which branches on the current mode, hides the window and hands the values to the matching
 * callback.
 */
package net.telvetra.client.ui

import android.content.Context
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import net.telvetra.client.net.ProtocolCodec

/**
 * Classic-chrome party helper: one small window with three modes, create (party name and item
 * rules), invite (player name) and setup (EXP and item rules). The Ep5 counterpart is
 * [Ep5PartyHelperOverlay]; [AdaptivePartyHelperOverlay] picks one.
 */
class PartyHelperOverlay(
    context: Context,
    private val onCreate: (name: String, itemPickup: Int, itemShare: Int) -> Unit,
    private val onInvite: (playerName: String) -> Unit,
    private val onSetup: (expShare: Int, itemPickup: Int, itemShare: Int) -> Unit,
    private val resolveMsg: (Int, String) -> String = { _, fb -> fb },
) : FrameLayout(context) {

    // Decides what submit does with the name field and the rule values; each show method sets it.
    private enum class Mode { CREATE, INVITE, SETUP }

    private var mode = Mode.CREATE
    // Read only in SETUP mode, where false means OK closes the window without calling onSetup.
    private var setupEditable = true
    // Each rule value is 0 or 1, meaning the first or second radio row of its section; showSetup
    // clamps incoming values to that range.
    private var expShare = 0
    private var itemPickup = 0
    private var itemShare = 0

    /** Classic 2004-12-15 protocol locks the item settings and hides "Item Sharing type". */
    private val classicItemLocked get() = ProtocolCodec.is20041215()

    // Converts a css-unit size to pixels through RoWindowChrome; every dimension in the window
    // goes through it.
    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    // The title text starts as the setup title and each show method overwrites it; the close
    // button hides the window just as Cancel does.
    private val titleChrome = RoWindowChrome.titleBar(
        context, resolveMsg(291, "Party Setup"), PANEL_W, showMinimize = false, onClose = { hide() },
    )
    private val nameLabel = label(resolveMsg(2057, "Party Name:"))
    // LengthFilter caps typed input at 24 characters; the same field holds the party name and the
    // invited player name.
    private val nameField: EditText = RoWindowChrome.textField(context).apply {
        filters = arrayOf(InputFilter.LengthFilter(24))
    }
    private val nameBlock = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(10), css(8), css(10), 0)
        addView(nameLabel)
        addView(nameField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = css(4)
        })
    }

    // Taps call the setters unconditionally, and each setter drops the tap itself when its row is
    // disabled.
    private val expEach = RadioRow(resolveMsg(287, "Each Take").trim()) { setExp(0) }
    private val expEven = RadioRow(resolveMsg(288, "Even Share")) { setExp(1) }
    private val pickupEach = RadioRow(resolveMsg(289, "Each Take")) { setPickup(0) }
    private val pickupShare = RadioRow(resolveMsg(290, "Party Share")) { setPickup(1) }
    private val divIndiv = RadioRow(resolveMsg(739, "Individual")) { setShare(0) }
    private val divShared = RadioRow(resolveMsg(740, "Shared")) { setShare(1) }

    // Three two-row sections; the show methods hide whole sections rather than single rows.
    private val expSection = section(resolveMsg(292, "How to share EXP"), expEach, expEven)
    private val itemSection = section(resolveMsg(293, "How to share Items"), pickupEach, pickupShare)
    private val shareSection = section(resolveMsg(738, "Item Sharing type"), divIndiv, divShared)

    // Requesting focus on ACTION_DOWN before passing the event on means any touch inside the
    // panel, even on a child view, first moves focus to the panel.
    private val panel = object : LinearLayout(context) {
        override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
            if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) requestFocus()
            return super.dispatchTouchEvent(ev)
        }
    }.apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        elevation = css(10).toFloat()
        addView(titleChrome.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(22)))
        addView(nameBlock)
        addView(expSection)
        addView(itemSection)
        addView(shareSection)
        addView(RoWindowChrome.footer(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            // OK and Cancel have fixed css sizes; Cancel only hides and calls no callback.
            addView(RoWindowChrome.button(context, "OK") { submit() }, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)))
            addView(RoWindowChrome.button(context, "Cancel") { hide() }, LinearLayout.LayoutParams(css(BTN_W), css(BTN_H)).apply {
                marginStart = css(6)
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = css(8)
        })
    }

    // Stays hidden until a show method runs; refreshRadios here gives every RadioRow its first
    // text, since a row's TextView stays empty until render is called.
    init {
        visibility = View.GONE
        addView(panel, LayoutParams(css(PANEL_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        RoWindowChrome.attachFocusOpacity(panel)
        refreshRadios()
    }

    /** True while the window is on screen. */
    val isShowing: Boolean get() = visibility == View.VISIBLE

    /** Opens the window for creating a party (name plus item rules). */
    fun showCreate() {
        // In create mode the item values are reset to 0 but expShare is not; the EXP section is
        // hidden and disabled, and onCreate never receives expShare.
        mode = Mode.CREATE
        setupEditable = true
        nameField.setText("")
        itemPickup = 0
        itemShare = 0
        titleChrome.title.text = resolveMsg(2054, "Create Party")
        nameLabel.text = resolveMsg(2057, "Party Name:")
        nameBlock.visibility = View.VISIBLE
        expSection.visibility = View.GONE
        itemSection.visibility = View.VISIBLE
        // Under the locked classic protocol the sharing-type section is hidden, and itemShare
        // keeps the 0 set above.
        shareSection.visibility = if (classicItemLocked) View.GONE else View.VISIBLE
        setEditable(exp = false, item = true)
        open()
        nameField.requestFocus()
    }

    /** Opens the window for inviting a player by name. */
    fun showInvite() {
        // Invite hides every rule section and touches none of the rule fields, so only the name is
        // sent.
        mode = Mode.INVITE
        nameField.setText("")
        titleChrome.title.text = resolveMsg(2056, "Party Invitation")
        nameLabel.text = resolveMsg(2059, "Player Name:")
        nameBlock.visibility = View.VISIBLE
        expSection.visibility = View.GONE
        itemSection.visibility = View.GONE
        shareSection.visibility = View.GONE
        open()
        nameField.requestFocus()
    }

    /** Opens the setup window on the current rules; [editable] is false for non-leaders. */
    fun showSetup(exp: Int, pickup: Int, share: Int, editable: Boolean) {
        mode = Mode.SETUP
        setupEditable = editable
        // Out-of-range values are clamped, so exp 2 becomes 1 and -1 becomes 0, which leaves
        // exactly one row per section marked as on.
        expShare = exp.coerceIn(0, 1)
        itemPickup = pickup.coerceIn(0, 1)
        itemShare = share.coerceIn(0, 1)
        titleChrome.title.text = resolveMsg(291, "Party Setup")
        nameBlock.visibility = View.GONE
        expSection.visibility = View.VISIBLE
        itemSection.visibility = View.VISIBLE
        shareSection.visibility = if (classicItemLocked) View.GONE else View.VISIBLE
        // Under the locked protocol the item rows stay greyed even for a leader who may change
        // EXP.
        setEditable(exp = editable, item = editable && !classicItemLocked)
        open()
    }

    /** Closes the window. */
    fun hide() {
        visibility = View.GONE
        nameField.clearFocus()
    }

    /** Closes the window if open; true when the back press was used. */
    fun handleBack(): Boolean {
        // False tells the caller the back press was not consumed, so it can pass the press on.
        if (!isShowing) return false
        hide()
        return true
    }

    private fun open() {
        // The radios are redrawn before the window appears, so it never shows the rule values of
        // the previous mode.
        refreshRadios()
        visibility = View.VISIBLE
        HudZOrder.raise(this)
    }

    private fun setEditable(exp: Boolean, item: Boolean) {
        expEach.enabled = exp
        expEven.enabled = exp
        listOf(pickupEach, pickupShare, divIndiv, divShared).forEach { it.enabled = item }
    }

    private fun setExp(v: Int) {
        // Each setter checks only the first row of its section; setEditable always sets both rows
        // of a section together, so one row stands for the pair.
        if (!expEach.enabled) return
        expShare = v
        refreshRadios()
    }

    private fun setPickup(v: Int) {
        if (!pickupEach.enabled) return
        itemPickup = v
        refreshRadios()
    }

    private fun setShare(v: Int) {
        if (!divIndiv.enabled) return
        itemShare = v
        refreshRadios()
    }

    // Marks exactly one row of each pair, given that every value is 0 or 1.
    private fun refreshRadios() {
        expEach.setOn(expShare == 0)
        expEven.setOn(expShare == 1)
        pickupEach.setOn(itemPickup == 0)
        pickupShare.setOn(itemPickup == 1)
        divIndiv.setOn(itemShare == 0)
        divShared.setOn(itemShare == 1)
    }

    private fun submit() {
        // Null text becomes an empty string and outer spaces are dropped, so "  Alpha " submits
        // "Alpha" and a field of blanks counts as empty.
        val name = nameField.text?.toString()?.trim().orEmpty()
        when (mode) {
            Mode.CREATE -> {
                // An empty party name shows a toast and keeps the window open, while an empty
                // invite name is ignored without a message.
                if (name.isEmpty()) {
                    Toast.makeText(context, resolveMsg(2073, "You must enter the name of the party."), Toast.LENGTH_SHORT).show()
                    return
                }
                // hide runs before each callback, so the window is already closed and the name
                // field has lost focus when the callback runs.
                hide()
                onCreate(name, itemPickup, itemShare)
            }
            Mode.INVITE -> {
                if (name.isEmpty()) return
                hide()
                onInvite(name)
            }
            Mode.SETUP -> {
                hide()
                // A read-only setup, as shown to non-leaders, just closes on OK and sends nothing.
                if (setupEditable) onSetup(expShare, itemPickup, itemShare)
            }
        }
    }

    private fun label(text: String) = TextView(context).apply {
        this.text = text
        setTextColor(TEXT)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
        includeFontPadding = false
    }

    // Builds a caption label followed by the two rows of one choice.
    private fun section(caption: String, a: RadioRow, b: RadioRow) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(10), css(8), css(10), 0)
        addView(label(caption))
        addView(a.root)
        addView(b.root)
    }

    /** A "◉ caption" row; disabled rows are greyed and ignore taps. */
    private inner class RadioRow(caption: String, onClick: () -> Unit) {
        /**
         * The on state is kept apart from enabled; render combines both into the marker glyph and
         * the text colour.
         */
        private var on = false
        val root = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
            setPadding(css(10), css(3), 0, css(3))
            isClickable = true
            setOnClickListener { onClick() }
        }
        /**
         * The caption is kept because render rebuilds the whole text on every change.
         */
        private val caption = caption

        /**
         * Setting enabled repaints at once; the click listener stays attached, so taps on disabled
         * rows still reach the setters, which ignore them.
         */
        var enabled: Boolean = true
            set(value) {
                field = value
                render()
            }

        fun setOn(on: Boolean) {
            this.on = on
            render()
        }

        private fun render() {
            root.text = (if (on) "◉ " else "○ ") + caption
            root.setTextColor(if (enabled) TEXT else TEXT_DISABLED)
        }
    }

    // Sizes are css units passed through css; the colours are ARGB ints.
    private companion object {
        const val PANEL_W = 200
        const val BTN_W = 64
        const val BTN_H = 24
        const val TEXT = 0xFF000000.toInt()
        const val TEXT_DISABLED = 0xFF888888.toInt()
    }
}
