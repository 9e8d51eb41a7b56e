/*
 * A floating, draggable party panel that collects input in one of three modes and passes the
 * result to the constructor callbacks. Each show method sets mode and the three 0/1 option fields,
 * chooses which sections are visible and editable, then calls showPanel to make the panel visible,
 * raise it and reload its art. Radio rows write the option fields through setExp, setPickup and
 * setShare, and refreshRadios redraws all six icons from those fields. submit hides the panel,
 * then calls onCreate, onInvite or onSetup for the current mode. dispatchTouchEvent and the
 * title-bar drag listener share the capturingDrag flag, so a drag keeps receiving events after the
 * finger leaves the panel.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.net.ProtocolCodec

/**
 * Party overlay (130px panel) with three modes: create, invite and setup.
 */
class Ep5PartyHelperOverlay(
    context: Context,
    internal val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onCreate: (name: String, itemPickup: Int, itemShare: Int) -> Unit,
    private val onInvite: (playerName: String) -> Unit,
    private val onSetup: (expShare: Int, itemPickup: Int, itemShare: Int) -> Unit,
    private val resolveMsg: (Int, String) -> String = { _, fb -> fb },
) : FrameLayout(context) {

    // The mode decides which sections are visible, which setter guards apply and which callback
    // submit calls.
    enum class Mode { CREATE, INVITE, SETUP }

    // Every size below goes through scale.px or scale.sp, so the companion constants are layout
    // units rather than raw pixels.
    private val scale = Ep5UiScale.forHud(context)

    private val shell: LinearLayout
    // buildUi assigns this during init, so it is set after construction; callers still use safe
    // calls.
    private var titleBar: Ep5TitleBar? = null
    private val nameLabel: TextView
    private val nameField: EditText
    private val nameBlock: LinearLayout
    private val expSectionLabel: TextView
    private val itemSectionLabel: TextView
    private val shareSectionLabel: TextView
    private val expSection: LinearLayout
    private val itemSection: LinearLayout
    private val shareSection: LinearLayout
    private val content: LinearLayout
    private val footer: FrameLayout
    // These are assigned in buildUi. reloadSkinArt reads them, so it must not run before buildUi,
    // and init guarantees that order.
    private lateinit var okBtn: RoBmpButton
    private lateinit var cancelBtn: RoBmpButton

    // There are two rows per section. The first row stands for value 0 and the second for value 1,
    // matching the three Int fields below.
    private lateinit var expEach: RadioRow
    private lateinit var expEven: RadioRow
    private lateinit var pickupEach: RadioRow
    private lateinit var pickupShare: RadioRow
    private lateinit var divIndiv: RadioRow
    private lateinit var divShared: RadioRow

    // Each field holds 0 or 1. showSetup clamps incoming values, and the row handlers only write 0
    // or 1. refreshRadios depends on this, because any other value would leave both rows of a
    // section unlit.
    private var expShare = 0
    private var itemPickup = 0
    private var itemShare = 0
    // Only the show methods change this. submit and the three setters read it.
    var mode: Mode = Mode.CREATE
        private set

    /** Classic 2004-12-15 protocol locks the item settings and hides "Item Sharing type". */
    private val classicItemLocked get() = ProtocolCodec.is20041215()

    // When this is false in SETUP mode, the setters ignore clicks and submit skips onSetup.
    // showCreate resets it to true. showInvite leaves it unchanged, and INVITE mode never reads
    // it.
    private var setupEditable = true

    init {
        // The panel starts hidden. While it is hidden, dispatchTouchEvent returns false, so
        // touches reach the views underneath.
        visibility = GONE
        isClickable = false
        isFocusable = false

        shell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        // The label is created with the party-name text. showCreate and showInvite replace it to
        // match their mode.
        nameLabel = label(resolveMsg(2057, "Party Name:"))
        nameField = EditText(context).apply {
            setTextColor(0xFF000000.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
            typeface = Typeface.SANS_SERIF
            includeFontPadding = false
            setSingleLine()
            setBackgroundColor(0xFFE7E7E7.toInt())
            setPadding(scale.px(5), scale.px(2), scale.px(4), scale.px(2))
            // The filter limits the typed name to 24 characters.
            filters = arrayOf(InputFilter.LengthFilter(24))
            inputType = InputType.TYPE_CLASS_TEXT
            // On touch down, the field asks its parent not to intercept the gesture, so the field
            // keeps it. Returning false still lets the EditText handle the touch itself.
            setOnTouchListener { v, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                false
            }
        }
        nameBlock = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(scale.px(10), scale.px(10), scale.px(10), 0)
            addView(nameLabel)
            addView(
                nameField,
                LinearLayout.LayoutParams(scale.px(NAME_W), scale.px(NAME_H)).apply {
                    topMargin = scale.px(5)
                },
            )
        }

        expSectionLabel = sectionLabel(resolveMsg(292, "How to share EXP"))
        itemSectionLabel = sectionLabel(resolveMsg(293, "How to share Items"))
        shareSectionLabel = sectionLabel(resolveMsg(738, "Item Sharing type"))

        expSection = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        itemSection = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        shareSection = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        // The minimum height keeps the white body from collapsing when only a few sections are
        // visible.
        content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            minimumHeight = scale.px(CONTENT_MIN_H)
            setPadding(0, 0, 0, scale.px(5))
        }
        footer = FrameLayout(context)

        // buildUi uses the labels, sections, content and footer assigned above, so it has to stay
        // after them.
        buildUi()
        addView(
            shell,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            },
        )
        // All option fields start at 0, so this lights the first row of each section. If the
        // bitmaps have not loaded yet, the loader in radioRow applies the stored selection when
        // they arrive.
        refreshRadios()
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /** Opens the panel for creating a party. */
    fun showCreate() {
        // pickup and share are reset to 0, but expShare is not. The EXP section is hidden in this
        // mode, and onCreate never receives an EXP value.
        mode = Mode.CREATE
        setupEditable = true
        nameField.setText("")
        itemPickup = 0
        itemShare = 0
        titleBar?.setTitle(resolveMsg(2054, "Create Party"))
        nameLabel.text = resolveMsg(2057, "Party Name:")
        nameBlock.visibility = View.VISIBLE
        expSection.visibility = View.GONE
        itemSection.visibility = View.VISIBLE
        // Under the classic lock, the share section is hidden. Unlike in setup, the item rows here
        // stay editable.
        shareSection.visibility = if (classicItemLocked) View.GONE else View.VISIBLE
        setExpEditable(false)
        // setPickup and setShare only apply their lock checks in SETUP mode, so in CREATE mode the
        // enabled flag is the only gate.
        setItemEditable(true)
        refreshRadios()
        showPanel()
        nameField.requestFocus()
    }

    /** Opens the panel for inviting a player. */
    fun showInvite() {
        // The item values are not reset and the radios are not refreshed, because every section is
        // hidden and submit passes only the name.
        mode = Mode.INVITE
        nameField.setText("")
        titleBar?.setTitle(resolveMsg(2056, "Party Invitation"))
        nameLabel.text = resolveMsg(2059, "Player Name:")
        nameBlock.visibility = View.VISIBLE
        expSection.visibility = View.GONE
        itemSection.visibility = View.GONE
        shareSection.visibility = View.GONE
        // Disabling every row makes all three setters return early through their enabled checks.
        setExpEditable(false)
        setItemEditable(false)
        showPanel()
        nameField.requestFocus()
    }

    /** Opens the party setup panel with the current settings. */
    fun showSetup(
        exp: Int,
        pickup: Int,
        share: Int,
        editable: Boolean,
    ) {
        mode = Mode.SETUP
        setupEditable = editable
        // Out-of-range values are clamped, so 2 becomes 1 and -1 becomes 0.
        expShare = exp.coerceIn(0, 1)
        itemPickup = pickup.coerceIn(0, 1)
        itemShare = share.coerceIn(0, 1)
        titleBar?.setTitle(resolveMsg(291, "Party Setup"))
        // The section headers are fetched again through resolveMsg on every setup open.
        expSectionLabel.text = resolveMsg(292, "How to share EXP")
        itemSectionLabel.text = resolveMsg(293, "How to share Items")
        shareSectionLabel.text = resolveMsg(738, "Item Sharing type")
        nameBlock.visibility = View.GONE
        expSection.visibility = View.VISIBLE
        itemSection.visibility = View.VISIBLE
        shareSection.visibility = if (classicItemLocked) View.GONE else View.VISIBLE
        setExpEditable(editable)
        // EXP rows follow editable alone. Item rows also require the classic lock to be off.
        setItemEditable(editable && !classicItemLocked)
        // This redraws the icons to show the loaded settings.
        refreshRadios()
        showPanel()
    }

    // The option values are kept after hiding and are only overwritten by the next show call.
    fun hide() {
        visibility = GONE
        nameField.clearFocus()
    }

    fun isShowing(): Boolean = visibility == VISIBLE

    // Returns true only when it consumed the back action by closing the panel.
    fun handleBack(): Boolean {
        if (!isShowing()) return false
        hide()
        return true
    }

    // Reloads the title art, both footer buttons and the tiled footer background, then redraws the
    // radio icons. showPanel calls this on every open.
    fun reloadSkinArt() {
        titleBar?.reloadArt()
        okBtn.reload()
        cancelBtn.reload()
        Ep5OverlayChrome.tiledBackground(
            context, textures, scope, footer,
            "basic_interface/btnbar_mid2.bmp", "basic_interface/btnbar_mid.bmp",
        )
        refreshRadios()
    }

    // ── Touch ───────────────────────────────────────────────────────────────

    private var capturingDrag = false

    // A touch outside the shell's on-screen rectangle passes through, unless a title-bar drag has
    // set capturingDrag. On UP or CANCEL, the flag is cleared and the panel is moved to the front
    // if it is not already its parent's last child.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (visibility != VISIBLE) return false
        if (!capturingDrag && !touchHitsShell(ev)) return false
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            capturingDrag = false
            // Without a ViewGroup parent, the reordering step is skipped.
            val p = parent as? android.view.ViewGroup ?: return super.dispatchTouchEvent(ev)
            if (p.indexOfChild(this) != p.childCount - 1) bringToFront()
        }
        return super.dispatchTouchEvent(ev)
    }

    // The order of steps is: make visible, raise in the HUD, then reload art.
    private fun showPanel() {
        visibility = VISIBLE
        HudZOrder.raise(this)
        reloadSkinArt()
    }

    // ── Build ───────────────────────────────────────────────────────────────

    private fun buildUi() {
        // The title bar uses the panel width, and its close action hides the panel.
        val tb = Ep5OverlayChrome.makeEp5Title(
            context, textures, scope, scale,
            title = resolveMsg(291, "Party Setup"),
            onClose = { hide() },
            classicWidth = PANEL_W,
        )
        titleBar = tb
        shell.addView(tb.root)
        // Dragging the title bar moves the shell by translation. This FrameLayout itself stays in
        // place.
        enableDrag(tb.root, shell)

        // Only this first caption is trimmed.
        expEach = radioRow(resolveMsg(287, "Each Take").trim()) { setExp(0) }
        expEven = radioRow(resolveMsg(288, "Even Share")) { setExp(1) }
        pickupEach = radioRow(resolveMsg(289, "Each Take")) { setPickup(0) }
        pickupShare = radioRow(resolveMsg(290, "Party Share")) { setPickup(1) }
        divIndiv = radioRow(resolveMsg(739, "Individual")) { setShare(0) }
        divShared = radioRow(resolveMsg(740, "Shared")) { setShare(1) }

        fillSection(expSection, expSectionLabel, expEach, expEven)
        fillSection(itemSection, itemSectionLabel, pickupEach, pickupShare)
        fillSection(shareSection, shareSectionLabel, divIndiv, divShared)

        content.addView(nameBlock)
        content.addView(expSection)
        content.addView(itemSection)
        content.addView(shareSection)
        shell.addView(
            content,
            LinearLayout.LayoutParams(scale.px(PANEL_W), LayoutParams.WRAP_CONTENT),
        )

        // The OK paths carry the basic_interface prefix and the cancel paths do not. For both,
        // footerBtn adds fallbacks: "btn_cancel.bmp" yields itself,
        // "basic_interface/btn_cancel.bmp" and "login_interface/btn_cancel.bmp".
        okBtn = footerBtn(
            "basic_interface/btn_ok.bmp", "basic_interface/btn_ok_a.bmp", "basic_interface/btn_ok_b.bmp",
        ) { submit() }
        cancelBtn = footerBtn(
            "btn_cancel.bmp", "btn_cancel_a.bmp", "btn_cancel_b.bmp",
        ) { hide() }

        footer.layoutParams = LinearLayout.LayoutParams(scale.px(PANEL_W), scale.px(FOOTER_H))
        Ep5OverlayChrome.tiledBackground(
            context, textures, scope, footer,
            "basic_interface/btnbar_mid2.bmp", "basic_interface/btnbar_mid.bmp",
        )
        // Both buttons are anchored bottom-end. Cancel sits 2 from the right edge and OK sits 46,
        // which is 2 plus the 42 button width plus a 2 gap, so OK appears just left of Cancel.
        footer.addView(
            cancelBtn,
            FrameLayout.LayoutParams(scale.px(BTN_W), scale.px(BTN_H)).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                marginEnd = scale.px(BTN_CANCEL_RIGHT)
                bottomMargin = scale.px(BTN_BOTTOM)
            },
        )
        footer.addView(
            okBtn,
            FrameLayout.LayoutParams(scale.px(BTN_W), scale.px(BTN_H)).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                marginEnd = scale.px(BTN_OK_RIGHT)
                bottomMargin = scale.px(BTN_BOTTOM)
            },
        )
        shell.addView(footer)
    }

    private fun fillSection(
        section: LinearLayout,
        header: TextView,
        row1: RadioRow,
        row2: RadioRow,
    ) {
        // Clearing the section first means a repeated call cannot stack duplicate rows. Each row
        // is indented 10 with a top margin of 2.
        section.removeAllViews()
        section.setPadding(scale.px(10), scale.px(10), scale.px(10), 0)
        section.addView(header)
        section.addView(
            row1.root,
            LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = scale.px(2); marginStart = scale.px(10) },
        )
        section.addView(
            row2.root,
            LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = scale.px(2); marginStart = scale.px(10) },
        )
    }

    // This changes enablement and header colour only. The selected row stays as it was.
    private fun setExpEditable(on: Boolean) {
        expEach.enabled = on
        expEven.enabled = on
        expSectionLabel.setTextColor(if (on) 0xFF000000.toInt() else TEXT_DISABLED)
    }

    // One flag covers all four item rows and both item headers.
    private fun setItemEditable(on: Boolean) {
        pickupEach.enabled = on
        pickupShare.enabled = on
        divIndiv.enabled = on
        divShared.enabled = on
        itemSectionLabel.setTextColor(if (on) 0xFF000000.toInt() else TEXT_DISABLED)
        shareSectionLabel.setTextColor(if (on) 0xFF000000.toInt() else TEXT_DISABLED)
    }

    // In a read-only setup, clicks are ignored. Otherwise the first row's enabled flag stands for
    // the whole section.
    private fun setExp(v: Int) {
        if (mode == Mode.SETUP && !setupEditable) return
        if (!expEach.enabled) return
        expShare = v
        refreshRadios()
    }

    private fun setPickup(v: Int) {
        // In SETUP mode the classic lock is checked here as well as through setItemEditable, so
        // the locked item rows cannot change.
        if (mode == Mode.SETUP && (!setupEditable || classicItemLocked)) return
        if (!pickupEach.enabled) return
        itemPickup = v
        refreshRadios()
    }

    private fun setShare(v: Int) {
        if (mode == Mode.SETUP && (!setupEditable || classicItemLocked)) return
        if (!divIndiv.enabled) return
        itemShare = v
        refreshRadios()
    }

    // For each pair, exactly one row is lit when its field holds 0 or 1.
    private fun refreshRadios() {
        expEach.setOn(expShare == 0)
        expEven.setOn(expShare == 1)
        pickupEach.setOn(itemPickup == 0)
        pickupShare.setOn(itemPickup == 1)
        divIndiv.setOn(itemShare == 0)
        divShared.setOn(itemShare == 1)
    }

    // Null text becomes an empty string after the trim.
    private fun submit() {
        val name = nameField.text?.toString()?.trim().orEmpty()
        when (mode) {
            Mode.CREATE -> {
                // An empty name in CREATE mode shows a toast and keeps the panel open. INVITE mode
                // stays open silently.
                if (name.isEmpty()) {
                    Toast.makeText(
                        context,
                        resolveMsg(2073, "You must enter the name of the party."),
                        Toast.LENGTH_SHORT,
                    ).show()
                    return
                }
                // The panel is hidden before the callback runs, so a show call made inside the
                // callback is not undone afterwards.
                hide()
                onCreate(name, itemPickup, itemShare)
            }
            Mode.INVITE -> {
                if (name.isEmpty()) return
                hide()
                onInvite(name)
            }
            Mode.SETUP -> {
                // Setup always closes the panel. A read-only setup sends nothing.
                hide()
                if (setupEditable) onSetup(expShare, itemPickup, itemShare)
            }
        }
    }

    // The row's selection state and both bitmaps are stored as tags on the icon. This lets the
    // async loader in radioRow update the icon without holding the RadioRow.
    private class RadioRow(
        val root: LinearLayout,
        private val icon: ImageView,
        private val label: TextView,
    ) {
        /**
         * Toggles clickability and label colour, then reapplies the current on/off bitmap. The
         * icon image is the same whether the row is enabled or disabled.
         */
        var enabled: Boolean = true
            set(value) {
                field = value
                root.isClickable = value
                root.isEnabled = value
                label.setTextColor(if (value) 0xFF000000.toInt() else TEXT_DISABLED)
                val sel = icon.getTag(TAG_SELECTED) as? Boolean ?: false
                val bmp = icon.getTag(if (sel) TAG_ON else TAG_OFF) as? Bitmap
                bmp?.let { icon.setImageBitmap(it) }
            }
        /**
         * The selected tag is stored first, so bitmaps that finish loading later still pick the
         * matching image.
         */
        fun setOn(on: Boolean) {
            icon.setTag(TAG_SELECTED, on)
            val bmp = icon.getTag(if (on) TAG_ON else TAG_OFF) as? Bitmap
            bmp?.let { icon.setImageBitmap(it) }
            label.setTextColor(if (enabled) 0xFF000000.toInt() else TEXT_DISABLED)
        }
    }

    private fun radioRow(caption: String, onClick: () -> Unit): RadioRow {
        // Loads the on and off bitmaps on the IO dispatcher, trying the bare path first and then
        // basic_interface. It then stores both as tags on the main thread. If both paths for a
        // bitmap fail, its tag is null and that state shows no image.
        val icon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            scope.launch {
                val on = withContext(Dispatchers.IO) {
                    textures.load("radiobtn_on.bmp") ?: textures.load("basic_interface/radiobtn_on.bmp")
                }
                val off = withContext(Dispatchers.IO) {
                    textures.load("radiobtn_off.bmp") ?: textures.load("basic_interface/radiobtn_off.bmp")
                }
                withContext(Dispatchers.Main) {
                    setTag(TAG_ON, on)
                    setTag(TAG_OFF, off)
                    // This reads the selection stored by setOn before loading finished. An absent
                    // tag counts as off.
                    applyRadioBmp(this@apply, getTag(TAG_SELECTED) as? Boolean == true)
                }
            }
        }
        val label = TextView(context).apply {
            text = caption
            setTextColor(0xFF000000.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
            includeFontPadding = false
            setPadding(scale.px(4), 0, 0, 0)
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            // A click always reaches onClick. The setter's guards decide whether anything actually
            // changes.
            setOnClickListener { onClick() }
            addView(icon, LinearLayout.LayoutParams(scale.px(RADIO_SIZE), scale.px(RADIO_SIZE)))
            addView(label)
        }
        return RadioRow(root, icon, label)
    }

    // Does the same as RadioRow.setOn, but leaves the label colour unchanged.
    private fun applyRadioBmp(icon: ImageView, on: Boolean) {
        icon.setTag(TAG_SELECTED, on)
        val bmp = icon.getTag(if (on) TAG_ON else TAG_OFF) as? Bitmap
        bmp?.let { icon.setImageBitmap(it) }
    }

    // The fallback list is derived only from the normal path, with the prefix stripped and
    // re-added, plus a login_interface variant.
    private fun footerBtn(
        normal: String,
        hover: String,
        pressed: String,
        onClick: () -> Unit,
    ): RoBmpButton = RoBmpButton(
        context, textures, scope,
        normalPath = normal,
        hoverPath = hover,
        pressedPath = pressed,
        onClick = onClick,
        fallbackPaths = listOf(
            normal.removePrefix("basic_interface/"),
            "basic_interface/${normal.removePrefix("basic_interface/")}",
            "login_interface/${normal.substringAfterLast('/')}",
        ),
        scaleType = ImageView.ScaleType.FIT_XY,
    )

    private fun label(text: String) = TextView(context).apply {
        this.text = text
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
    }

    // Styled the same as label. setExpEditable and setItemEditable later change its colour.
    private fun sectionLabel(text: String) = TextView(context).apply {
        this.text = text
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
    }

    // ── Drag ────────────────────────────────────────────────────────────────

    private fun touchHitsShell(ev: MotionEvent): Boolean {
        // Raw screen coordinates are compared with the shell's on-screen rectangle, which already
        // includes drag translation. For example, a shell at (100, 200) with width 130 accepts x
        // from 100 up to, but not including, 230.
        val loc = IntArray(2)
        shell.getLocationOnScreen(loc)
        val x = ev.rawX
        val y = ev.rawY
        return x >= loc[0] && x < loc[0] + shell.width &&
            y >= loc[1] && y < loc[1] + shell.height
    }

    // The drag state lives in this closure. A DOWN on a clickable or focusable child returns
    // false, so that child handles it. DOWN records the raw start and the current translation.
    // MOVE sets translation to origin plus delta: origin 10, start 300 and current 340 give 50,
    // which is then clamped. UP reports whether a drag was active.
    private fun enableDrag(handle: View, target: View) {
        var startX = 0f
        var startY = 0f
        var originX = 0f
        var originY = 0f
        var dragging = false
        handle.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN &&
                touchHitsInteractiveChild(view, event.x, event.y)
            ) {
                return@setOnTouchListener false
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    originX = target.translationX
                    originY = target.translationY
                    dragging = true
                    capturingDrag = true
                    // Every ancestor is told not to intercept, so scrolling parents cannot take
                    // the move events.
                    disallowParentIntercept(view)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging) return@setOnTouchListener false
                    target.translationX = originX + (event.rawX - startX)
                    target.translationY = originY + (event.rawY - startY)
                    clampToParent(target)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val wasDragging = dragging
                    dragging = false
                    capturingDrag = false
                    wasDragging
                }
                else -> false
            }
        }
    }

    private fun disallowParentIntercept(v: View) {
        var p = v.parent
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(true)
            p = p.parent
        }
    }

    // Recursively checks whether x,y, given in the parent's local coordinates, falls on a shown
    // child that is an EditText, clickable or focusable. Coordinates are shifted by the child's
    // left and top when descending.
    private fun touchHitsInteractiveChild(parent: View, x: Float, y: Float): Boolean {
        if (parent !is ViewGroup) return false
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!child.isShown) continue
            if (x < child.left || x >= child.right || y < child.top || y >= child.bottom) continue
            if (child is EditText || child.isClickable || child.isFocusable) return true
            if (child is ViewGroup && touchHitsInteractiveChild(child, x - child.left, y - child.top)) {
                return true
            }
        }
        return false
    }

    // Keeps at least the 40-unit margin of the panel inside the host on every side. With a host
    // width of 1000, a margin of 40 and a left edge of 980, tx drops by 20 so the left edge
    // becomes 960. Hosts or targets not yet measured are skipped.
    private fun clampToParent(target: View) {
        val host = target.parent as? View ?: return
        if (host.width == 0 || host.height == 0 || target.width == 0) return
        val margin = scale.px(40).toFloat()
        val left = target.left + target.translationX
        val top = target.top + target.translationY
        val right = left + target.width
        val bottom = top + target.height
        var tx = target.translationX
        var ty = target.translationY
        if (right < margin) tx += margin - right
        if (left > host.width - margin) tx -= left - (host.width - margin)
        if (bottom < margin) ty += margin - bottom
        if (top > host.height - margin) ty -= top - (host.height - margin)
        target.translationX = tx
        target.translationY = ty
    }

    companion object {
        /**
         * Layout sizes in units that scale.px converts.
         */
        private const val PANEL_W = 130
        private const val CONTENT_MIN_H = 100
        private const val FOOTER_H = 27
        private const val NAME_W = 95
        private const val NAME_H = 20
        private const val BTN_W = 42
        private const val BTN_H = 20
        private const val BTN_CANCEL_RIGHT = 2
        private const val BTN_OK_RIGHT = 46
        private const val BTN_BOTTOM = 3
        private const val RADIO_SIZE = 12
        private const val TEXT_DISABLED = 0xFF888888.toInt()

        /**
         * Tag keys shared by RadioRow, radioRow and applyRadioBmp to store each icon's bitmaps and
         * selection.
         */
        private val TAG_ON = "radioOn".hashCode()
        private val TAG_OFF = "radioOff".hashCode()
        private val TAG_SELECTED = "radioSel".hashCode()
    }
}
