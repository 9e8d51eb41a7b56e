/*
 * Shows a character status HUD panel in two modes: a translucent mini strip of three text lines,
 * and an opaque large window with name, job, HP/SP bars, level and exp tracks, a weight/zeny line
 * and a two-column grid of menu buttons. update stores the latest State and refreshes the views of
 * both modes, so switching modes never shows stale data. setLargeMode swaps which view set is
 * visible, resizes the frame, changes alpha and elevation and reloads the background art.
 * Positions are given in classic units through the shell's classicLp helpers and converted with
 * scale.px. Background bitmaps load on the IO dispatcher through the shared coroutine scope.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.TouchDelegate
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.net.StatusPackets
import net.telvetra.client.sprite.JobNames

/**
 * onMenu receives a menu button's id on click, and onAssignHotkey receives the same id on long
 * press; the latter defaults to doing nothing.
 */
class Ep5BasicInfoOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onMenu: (String) -> Unit,
    private val onAssignHotkey: (String) -> Unit = {},
) : FrameLayout(context), BasicInfoView {

    private val scale = Ep5UiScale.forHud(context)
    // Decides the measured height in onMeasure, which view set is visible, and whether a tap on
    // the shell opens the large window.
    private var largeMode = false
    // Kept so setLargeMode can reapply the name visibility and exp fills without waiting for a
    // fresh update.
    private var lastState = BasicInfoOverlay.State()
    // Only the newest background load is kept; loadBackground cancels the previous job so an
    // older, slower load cannot replace the newer art.
    private var bgJob: Job? = null

    private val shell = Ep5ClassicFrame(context, scale)
    private val bgView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
    }

    // line1 shares its row with the right-anchored line2, so constrainMiniNameWidth caps its
    // maxWidth and long names are ellipsized instead of overlapping.
    private val line1 = labelTv().apply {
        setShadowLayer(scale.pxF(1f), scale.pxF(1f), scale.pxF(1f), Color.WHITE)
        ellipsize = TextUtils.TruncateAt.END
    }
    private val line2 = labelTv()
    private val line3 = labelTv()

    private val largeName = labelTv(13).apply { typeface = Typeface.DEFAULT_BOLD }
    private val largeJob = labelTv(12)
    private val hpTitleTv = labelTv(11).apply { text = "HP" }
    private val spTitleTv = labelTv(11).apply { text = "SP" }
    private val hpNums = labelTv(10)
    private val spNums = labelTv(10)
    private val blvlTv = labelTv(11)
    private val jlvlTv = labelTv(11)
    private val bexpFill = View(context)
    private val jexpFill = View(context)
    private val extraTv = labelTv(11).apply { gravity = Gravity.START }
    private val titleTv = labelTv(12).apply {
        text = "Basic Information"
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(scale.pxF(1f), scale.pxF(1f), scale.pxF(1f), Color.WHITE)
    }
    private val menuButtons = mutableListOf<RoBmpButton>()
    // The trailing 85 and 8 match the classic size each bar is given when it is added to the shell
    // below.
    private val hpBar = Ep5SliceBar(context, textures, scope, scale, false, 85, 8)
    private val spBar = Ep5SliceBar(context, textures, scope, scale, false, 85, 8)

    // Built after the fill views exist, because expTrack adds the fill as its child.
    private val bexpTrack = expTrack(bexpFill)
    private val jexpTrack = expTrack(jexpFill)

    private val miniBtn = RoBmpButton(
        context, textures, scope,
        normalPath = "basic_interface/sys_mini_off.bmp",
        hoverPath = "basic_interface/sys_mini_on.bmp",
        pressedPath = "basic_interface/sys_mini_on.bmp",
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = { toggleLarge() },
    )

    init {
        // Starts at large height; setLargeMode(false) at the end of init shrinks it to mini
        // height.
        layoutParams = LayoutParams(scale.px(WIN_W), scale.px(WIN_H_LARGE))
        alpha = 0.5f
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        clipChildren = true
        shell.layoutDirection = View.LAYOUT_DIRECTION_LTR

        shell.addView(bgView, shell.classicLpFill())
        // line1 and line2 sit on the same row at top 2, with line1 anchored left and line2
        // anchored right; line3 takes the second row.
        shell.addView(line1, shell.classicLpWrap(left = 18, top = 2, h = 14))
        shell.addView(line2, shell.classicLpRightWrap(insetRight = 18, top = 2, h = 14))
        shell.addView(line3, shell.classicLpRightWrap(insetRight = 5, top = 18, h = 14))

        shell.addView(largeName, shell.classicLp(10, 20, 72, 14))
        shell.addView(largeJob, shell.classicLp(10, 33, 72, 14))
        shell.addView(hpTitleTv, shell.classicLp(90, 30, 18, 12))
        shell.addView(spTitleTv, shell.classicLp(90, 50, 18, 12))
        shell.addView(hpBar, shell.classicLp(110, 22, 85, 8))
        shell.addView(spBar, shell.classicLp(110, 43, 85, 8))
        shell.addView(hpNums, shell.classicLp(110, 31, 85, 12))
        shell.addView(spNums, shell.classicLp(110, 52, 85, 12))
        hpNums.gravity = Gravity.CENTER
        spNums.gravity = Gravity.CENTER
        shell.addView(blvlTv, shell.classicLp(15, 70, 64, 12))
        shell.addView(jlvlTv, shell.classicLp(15, 83, 64, 12))
        shell.addView(bexpTrack, shell.classicLp(84, 77, 100, 6))
        shell.addView(jexpTrack, shell.classicLp(84, 88, 100, 6))
        shell.addView(extraTv, shell.classicLp(5, 105, 190, 14))
        shell.addView(titleTv, shell.classicLp(18, 2, 160, 14))

        addMenuButtons()
        shell.addView(miniBtn, shell.classicLp(SYS_MINI_LEFT, SYS_TOP, SYS_SIZE, SYS_SIZE))

        // Raising the menu buttons first and miniBtn last leaves miniBtn topmost, above every
        // label and button.
        menuButtons.forEach { shell.bringChildToFront(it) }
        shell.bringChildToFront(miniBtn)

        // In mini mode a tap anywhere on the panel opens the large window; in large mode this
        // click does nothing, and only miniBtn or back closes it.
        shell.setOnClickListener {
            if (!largeMode) setLargeMode(true)
        }

        addView(shell, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // setLargeMode(false) starts its own background load, which cancels this one through
        // bgJob.
        loadBackground(false)
        setLargeMode(false)
        update(BasicInfoOverlay.State())
    }

    // The parent's specs are ignored, and the size is fixed by mode: scaled 280×33 classic units
    // in mini mode and 280×120 in large mode.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = scale.px(WIN_W)
        val height = scale.px(if (largeMode) WIN_H_LARGE else WIN_H_MINI)
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
    }

    // Every view is refreshed whichever mode is showing, so toggling later shows current values.
    override fun update(state: BasicInfoOverlay.State) {
        lastState = state
        val job = JobNames.display(state.jobId)
        val baExpStr = BasicInfoOverlay.formatExpPct(state.baseExp, state.baseExpNext)
        // Negative values are clamped to 0 before they are shown or turned into bar percentages.
        val hp = state.hp.coerceAtLeast(0L)
        val mhp = state.maxHp.coerceAtLeast(0L)
        val sp = state.sp.coerceAtLeast(0L)
        val msp = state.maxSp.coerceAtLeast(0L)
        val zeny = state.zeny.coerceAtLeast(0L)

        line1.text = state.name.ifBlank { "…" }
        line2.text = "Lv.${state.baseLevel} / $job / Lv.${state.jobLevel} / Exp. $baExpStr"
        line3.text =
            "HP. $hp / $mhp | SP. $sp / $msp | ${BasicInfoOverlay.formatZeny(zeny)} Z"

        if (!largeMode) {
            // Posted so that line2 has been measured with its new text before the name width is
            // computed.
            shell.post { constrainMiniNameWidth() }
        }

        largeName.text = state.name.ifBlank { "…" }
        largeJob.text = job
        // A blank name stays hidden even in large mode; setLargeMode applies the same rule.
        largeName.visibility = if (largeMode && state.name.isNotBlank()) View.VISIBLE else View.GONE

        val hpPct = pct(hp, mhp)
        val spPct = pct(sp, msp)
        hpBar.setPercent(hpPct)
        spBar.setPercent(spPct)
        hpNums.text = "$hp / $mhp"
        spNums.text = "$sp / $msp"
        blvlTv.text = "Base. ${state.baseLevel}"
        jlvlTv.text = "Job. ${state.jobLevel}"
        setExpFill(bexpFill, state.baseExp, state.baseExpNext)
        setExpFill(jexpFill, state.jobExp, state.jobExpNext)

        // Integer division by 10, so a raw 1234 shows as 123; the color check uses the raw,
        // undivided values.
        val weightKg = (state.weight / 10).coerceAtLeast(0)
        val maxWeightKg = (state.maxWeight / 10).coerceAtLeast(0)
        extraTv.setTextColor(weightColor(state.weight, state.maxWeight))
        extraTv.text =
            "Weight : $weightKg / $maxWeightKg    Zeny : ${BasicInfoOverlay.formatZeny(zeny)}"
    }

    // Resets every view to the default State and returns to mini mode.
    override fun clear() {
        update(BasicInfoOverlay.State())
        setLargeMode(false)
    }

    // Back closes the large window and consumes the event; in mini mode it returns false so the
    // caller handles it.
    override fun handleBack(): Boolean {
        if (largeMode) {
            closeLarge()
            return true
        }
        return false
    }

    override fun collapseMenu() {
        closeLarge()
    }

    override fun bringToFront() = super.bringToFront()

    // The background is reloaded for the current mode, along with every button and both bars.
    override fun reloadSkinArt() {
        loadBackground(largeMode)
        miniBtn.reload()
        menuButtons.forEach { it.reload() }
        hpBar.reloadArt()
        spBar.reloadArt()
    }

    private fun toggleLarge() {
        if (largeMode) closeLarge() else setLargeMode(true)
    }

    private fun closeLarge() {
        setLargeMode(false)
    }

    internal fun scaledWidth(): Int = scale.px(WIN_W)

    internal fun scaledHeightLarge(): Int = scale.px(WIN_H_LARGE)

    // With scale 1 and line2 measured at 150 px: nameRight = 280 − 18 − 150 − 6 = 106, and the cap
    // is 106 − 18 (line1's left offset) = 88, never below 40. It returns early while line2 is
    // still unmeasured.
    private fun constrainMiniNameWidth() {
        if (largeMode) return
        val panelWidth = scaledWidth()
        val rightPad = scale.px(18)
        val gap = scale.px(6)
        val line2Right = line2.measuredWidth
        if (line2Right <= 0) return
        val nameRight = panelWidth - rightPad - line2Right - gap
        val max = (nameRight - scale.px(18)).coerceAtLeast(scale.px(40))
        // A layout is requested only when the cap changes, so repeated updates with the same text
        // do not trigger layout passes.
        if (line1.maxWidth != max) {
            line1.maxWidth = max
            line1.requestLayout()
        }
    }

    private fun setLargeMode(on: Boolean) {
        largeMode = on
        val vis = if (on) View.VISIBLE else View.GONE
        val miniVis = if (on) View.GONE else View.VISIBLE
        line1.visibility = miniVis
        line2.visibility = miniVis
        line3.visibility = miniVis
        largeName.visibility =
            if (on && lastState.name.isNotBlank()) View.VISIBLE else View.GONE
        largeJob.visibility = vis
        hpTitleTv.visibility = vis
        spTitleTv.visibility = vis
        hpBar.visibility = vis
        spBar.visibility = vis
        hpNums.visibility = vis
        spNums.visibility = vis
        blvlTv.visibility = vis
        jlvlTv.visibility = vis
        bexpTrack.visibility = vis
        jexpTrack.visibility = vis
        extraTv.visibility = vis
        titleTv.visibility = vis
        menuButtons.forEach { it.visibility = vis }
        applyMiniButtonLayout()
        // The large window becomes opaque, gets a 12-unit elevation and is raised above its
        // siblings; mini mode goes back to half transparency and flat.
        alpha = if (largeMode) 1f else 0.5f
        elevation = if (largeMode) scale.px(12).toFloat() else 0f
        if (largeMode) bringToFront()

        val h = scale.px(if (largeMode) WIN_H_LARGE else WIN_H_MINI)
        // The frame and the shell both get the new height; onMeasure enforces the same size.
        layoutParams = LayoutParams(scale.px(WIN_W), h)
        shell.layoutParams = LayoutParams(scale.px(WIN_W), h)
        bgView.layoutParams = shell.classicLpFill()
        shell.requestLayout()
        // The exp tracks are GONE in mini mode, so the fills are recomputed when the window opens
        // and the tracks have a real width.
        if (on) {
            setExpFill(bexpFill, lastState.baseExp, lastState.baseExpNext)
            setExpFill(jexpFill, lastState.jobExp, lastState.jobExpNext)
        }
        loadBackground(largeMode)
    }

    // Called from setLargeMode and after every background load, so miniBtn stays visible, on top
    // and tappable in both modes.
    private fun applyMiniButtonLayout() {
        miniBtn.layoutParams = shell.classicLp(SYS_MINI_LEFT, SYS_TOP, SYS_SIZE, SYS_SIZE)
        miniBtn.alpha = 1f
        miniBtn.visibility = View.VISIBLE
        shell.bringChildToFront(miniBtn)
        installMiniTouchDelegate()
        shell.requestLayout()
    }

    /** Widens the mini button's tap area once it has been laid out. */
    private fun installMiniTouchDelegate() {
        // The negative inset grows the hit rect by 8 scaled px on each side, for example from
        // 11×11 to 27×27 at scale 1. The shell holds one delegate, which each call replaces.
        shell.post {
            val rect = Rect()
            miniBtn.getHitRect(rect)
            if (rect.isEmpty) return@post
            val slop = -scale.px(8)
            rect.inset(slop, slop)
            shell.touchDelegate = TouchDelegate(rect, miniBtn)
        }
    }

    /** Loads the panel background off the main thread, falling back to a plain color. */
    private fun loadBackground(large: Boolean) {
        bgJob?.cancel()
        // Only the bitmap decode runs on IO; the view calls after withContext run on the scope's
        // own dispatcher.
        bgJob = scope.launch {
            val path = if (large) {
                "basic_interface/basewin_bg.bmp"
            } else {
                "basic_interface/basewin_mini.bmp"
            }
            val bmp = withContext(Dispatchers.IO) { textures.loadCi(path) }
            if (bmp != null) {
                bgView.setImageBitmap(bmp)
            } else if (large) {
                bgView.setBackgroundColor(0xFFF5F5F5.toInt())
            } else {
                bgView.setBackgroundColor(Color.TRANSPARENT)
            }
            applyMiniButtonLayout()
        }
    }

    // visualCol flips the columns, so col 1 sits at the right edge (classicRight 8) and col 0 sits
    // to its left (8 + 34 = 42).
    private fun addMenuButtons() {
        for (m in MENU_BUTTONS) {
            val classicY = btnClassicY(m.row)
            val visualCol = 1 - m.col
            val classicRight = BTN_PAD_RIGHT + visualCol * (BTN_W + BTN_GAP)
            val btn = menuBtn(m.btn.id, m.btn.normal, m.btn.hover, m.btn.disabled) {
                onMenu(m.btn.id)
            }
            menuButtons.add(btn)
            shell.addView(
                btn,
                shell.classicLpRight(classicRight, classicY, BTN_W, BTN_H),
            )
        }
    }

    private fun menuBtn(
        id: String,
        normal: String,
        hover: String,
        disabled: String? = null,
        onClick: () -> Unit,
    ) = RoBmpButton(
        context, textures, scope,
        normalPath = normal,
        hoverPath = hover,
        pressedPath = hover,
        disabledPath = disabled,
        scaleType = ImageView.ScaleType.FIT_XY,
        onLongClick = { onAssignHotkey(id) },
        onClick = onClick,
    )

    // Row 0 is at y = 18 + 4 = 22, and each further row is 24 units lower, so row 3 is at 94.
    private fun btnClassicY(row: Int) = BTN_PANEL_TOP + BTN_GAP + row * (BTN_H + BTN_GAP)

    // The size is applied in raw pixels from the scaled sp value, and font padding is off so the
    // text fits the fixed 10–14 unit heights.
    private fun labelTv(sp: Int = 11) = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(sp))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        maxLines = 1
    }

    // The track is 6 units tall with 1 unit of padding, so the 4-unit fill sits inside it; the
    // fill starts at zero width and the track starts hidden.
    private fun expTrack(fill: View) = FrameLayout(context).apply {
        setBackgroundColor(0xFFFAFAFA.toInt())
        setPadding(scale.px(1), scale.px(1), scale.px(1), scale.px(1))
        fill.setBackgroundColor(0xFF4262A5.toInt())
        addView(
            fill,
            FrameLayout.LayoutParams(0, scale.px(4)),
        )
        visibility = View.GONE
    }

    // Posted because the track width is known only after layout. For cur 250 and max 1000, frac is
    // 0.25; a 100 px track minus 2 px padding gives a 24 px fill. A max of 0 or less gives an
    // empty fill.
    private fun setExpFill(fill: View, cur: Long, max: Long) {
        val frac = if (max > 0) (cur.toFloat() / max.toFloat()).coerceIn(0f, 1f) else 0f
        fill.post {
            val track = fill.parent as? View ?: return@post
            val w = ((track.width - scale.px(2)) * frac).toInt()
            fill.layoutParams = FrameLayout.LayoutParams(w.coerceAtLeast(0), scale.px(4))
        }
    }

    // Level 2 from overweightLevel shows red, level 1 shows amber, and any other value shows
    // black.
    private fun weightColor(w: Int, max: Int): Int =
        when (StatusPackets.overweightLevel(w, max)) {
            2 -> Color.RED
            1 -> 0xFFE0A000.toInt()
            else -> Color.BLACK
        }

    // Multiplying as Long keeps cur × 100 from overflowing Int. For 37/120, 3700 / 120 = 30; a cur
    // above max is clamped to 100.
    private fun pct(cur: Long, max: Long): Int {
        if (max <= 0L) return 0
        return ((cur * 100L) / max).toInt().coerceIn(0, 100)
    }

    companion object {
        /** Panel width in classic units. */
        const val WIN_W = 280
        /** Large panel height in classic units. */
        const val WIN_H_LARGE = 120
        /** Miniature panel height in classic units. */
        const val WIN_H_MINI = 33

        /**
         * Sizes and spacing of the menu button grid, in classic units.
         */
        private const val BTN_W = 30
        private const val BTN_H = 20
        private const val BTN_GAP = 4
        private const val BTN_PANEL_TOP = 18
        private const val BTN_PAD_RIGHT = 8

        private const val SYS_TOP = 3
        private const val SYS_SIZE = 11
        private const val SYS_PAD_RIGHT = 2
        /**
         * 280 − 11 − 2 = 267, which places the mini button flush against the right edge with a
         * 2-unit pad.
         */
        private val SYS_MINI_LEFT = WIN_W - SYS_SIZE - SYS_PAD_RIGHT

        /**
         * Four rows of two columns each; only the chat button has disabled art.
         */
        private val MENU_BUTTONS = listOf(
            Ep5MenuBtnPlaced(0, 0, Ep5MenuBtn("info", "basic_interface/btn_status_off.bmp", "basic_interface/btn_status_on.bmp")),
            Ep5MenuBtnPlaced(0, 1, Ep5MenuBtn("option", "basic_interface/btn_option_off.bmp", "basic_interface/btn_option_on.bmp")),
            Ep5MenuBtnPlaced(1, 0, Ep5MenuBtn("item", "basic_interface/btn_items_off.bmp", "basic_interface/btn_items_on.bmp")),
            Ep5MenuBtnPlaced(1, 1, Ep5MenuBtn("equip", "basic_interface/btn_equip_off.bmp", "basic_interface/btn_equip_on.bmp")),
            Ep5MenuBtnPlaced(2, 0, Ep5MenuBtn("skill", "basic_interface/btn_skill_off.bmp", "basic_interface/btn_skill_on.bmp")),
            Ep5MenuBtnPlaced(2, 1, Ep5MenuBtn("map", "basic_interface/btn_map_off.bmp", "basic_interface/btn_map_on.bmp")),
            Ep5MenuBtnPlaced(3, 0, Ep5MenuBtn("chat", "basic_interface/btn_comm_off.bmp", "basic_interface/btn_comm_on.bmp", "basic_interface/btn_comm_dis.bmp")),
            Ep5MenuBtnPlaced(3, 1, Ep5MenuBtn("friend", "basic_interface/btn_friend_off.bmp", "basic_interface/btn_friend_on.bmp")),
        )

        /**
         * Looks a button up by id and returns its normal art with an empty list; an unknown id
         * gives null.
         */
        fun menuArt(id: String): BasicInfoOverlay.MenuArt? =
            MENU_BUTTONS.firstOrNull { it.btn.id == id }?.btn?.let {
                BasicInfoOverlay.MenuArt(it.normal, emptyList())
            }
    }
}
