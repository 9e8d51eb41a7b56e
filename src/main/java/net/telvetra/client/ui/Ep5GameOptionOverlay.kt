/*
 * An in-game overlay that dims the screen and shows one of two centred panels at a time: an escape
 * menu of bitmap buttons, or a sound panel with volume sliders and on/off checkboxes. The show
 * methods set `panel`, switch which shell is visible and raise the overlay in the HUD z-order,
 * while dismiss and handleBack step back out. Death mode stays set once showDeathEscape sets it:
 * showEscape keeps routing to the death layout and showSound does nothing until clearDeathMode
 * runs. Button taps go to the callbacks, and slider and checkbox changes are written straight into
 * AudioSettings.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope

import net.telvetra.client.audio.AudioSettings

/** In-game Escape / Sound options overlay. */
class Ep5GameOptionOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val audio: AudioSettings,
    private val scope: CoroutineScope,
    private val callbacks: GameOptionOverlay.Callbacks,
) : FrameLayout(context) {

    /**
     * Every pixel and text size below goes through this scale, so the companion constants are
     * unscaled sizes.
     */
    private val scale = Ep5UiScale.forHud(context)
    private val dim = View(context)
    /**
     * Stacks the escape title bar above the white panel; dragging the title moves this whole
     * shell.
     */
    private val escapeShell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Nullable because it is only assigned in buildEscape, which runs from init.
     */
    private var escapeTitle: Ep5TitleBar? = null
    private val escapePanel = Ep5ClassicFrame(context, scale).apply {
        // Plain white body; the title bar sits outside this frame.
        setBackgroundColor(Color.WHITE)
    }
    /**
     * Holds only the escape buttons that are currently visible; applyButtonVisibility empties and
     * refills it.
     */
    private val escapeButtonHost = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    /**
     * Starts hidden, so the escape and sound shells are never both shown.
     */
    private val soundShell = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = GONE
    }
    private lateinit var bgmCheck: RoWindowChrome.CheckBox
    private lateinit var fxCheck: RoWindowChrome.CheckBox
    /**
     * Assigned in buildSound; syncSoundControls reads them with safe calls.
     */
    private var bgmSeek: android.widget.SeekBar? = null
    private var fxSeek: android.widget.SeekBar? = null

    /**
     * A linked map keeps the insertion order of the rows list, so buttons appear on screen in that
     * order, e.g. resurrection above savepoint.
     */
    private val escapeButtonById = linkedMapOf<String, RoBmpButton>()

    /** True while the player is dead; switches the escape panel to its death-time buttons. */
    private var deathMode = false

    /** Whether the resurrection button is offered in death mode. */
    private var hasSiegfriedToken = false

    /**
     * None means the overlay is hidden; isShowing and handleBack both derive from this value.
     */
    var panel: GameOptionOverlay.Panel = GameOptionOverlay.Panel.None
        private set

    /**
     * The dim layer is added first so it draws beneath both shells, and the shells are built
     * before they are added.
     */
    init {
        visibility = View.GONE
        isClickable = true
        dim.setBackgroundColor(0x66000000)
        // The empty click listener consumes taps on the dimmed area so they do not fall through to
        // the game underneath.
        dim.setOnClickListener { }
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        buildEscape()
        buildSound()
        addView(escapeShell, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(soundShell, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        reloadEscapeArt()
    }

    val isShowing: Boolean get() = panel != GameOptionOverlay.Panel.None

    /**
     * In death mode this defers to showDeathEscape with the stored token, so the death layout is
     * not replaced by the normal one.
     */
    fun showEscape() {
        if (deathMode) {
            showDeathEscape(hasSiegfriedToken)
            return
        }
        panel = GameOptionOverlay.Panel.Escape
        visibility = VISIBLE
        escapeShell.visibility = VISIBLE
        soundShell.visibility = GONE
        applyButtonVisibility()
        reloadEscapeArt()
        HudZOrder.raise(this)
    }

    /** Shows the escape panel in death mode. */
    fun showDeathEscape(hasSiegfried: Boolean = false) {
        // Both flags are set before applyButtonVisibility runs, because that method reads them to
        // pick which buttons to show.
        deathMode = true
        hasSiegfriedToken = hasSiegfried
        panel = GameOptionOverlay.Panel.Escape
        visibility = VISIBLE
        escapeShell.visibility = VISIBLE
        soundShell.visibility = GONE
        applyButtonVisibility()
        reloadEscapeArt()
        HudZOrder.raise(this)
    }

    /**
     * The flags are reset before dismiss, so the next showEscape shows the normal layout again.
     */
    fun clearDeathMode() {
        deathMode = false
        hasSiegfriedToken = false
        applyButtonVisibility()
        dismiss()
    }

    /**
     * The controls are re-read from AudioSettings on every open, so they match values changed
     * elsewhere.
     */
    fun showSound() {
        if (deathMode) return
        panel = GameOptionOverlay.Panel.Sound
        visibility = VISIBLE
        escapeShell.visibility = GONE
        soundShell.visibility = VISIBLE
        syncSoundControls()
        HudZOrder.raise(this)
    }

    fun dismiss() {
        panel = GameOptionOverlay.Panel.None
        visibility = GONE
        escapeShell.visibility = GONE
        soundShell.visibility = GONE
    }

    /**
     * Back steps from Sound to Escape rather than closing, and closes from Escape; false means
     * nothing was shown, so the caller can handle back itself.
     */
    fun handleBack(): Boolean {
        if (!isShowing) return false
        when (panel) {
            GameOptionOverlay.Panel.Sound -> {
                soundShell.visibility = GONE
                escapeShell.visibility = VISIBLE
                panel = GameOptionOverlay.Panel.Escape
            }
            GameOptionOverlay.Panel.Escape -> dismiss()
            GameOptionOverlay.Panel.None -> return false
        }
        return true
    }

    fun reloadEscapeArt() {
        escapeTitle?.reloadArt()
        escapeButtonById.values.forEach { it.reload() }
    }

    private fun buildEscape() {
        // The title's close button dismisses the whole overlay, and the title bar doubles as the
        // drag handle for escapeShell.
        escapeTitle = Ep5OverlayChrome.makeEp5Title(
            context,
            textures,
            scope,
            scale,
            "message",
            onClose = { dismiss() },
            classicWidth = PANEL_W,
        ).also { title ->
            escapeShell.addView(title.root)
            enableDrag(title.root, escapeShell)
        }

        // The height passed here is only a starting value; applyButtonVisibility overwrites it
        // once it knows how many buttons are visible.
        escapePanel.addView(
            escapeButtonHost,
            escapePanel.classicLp(BODY_PAD_H, BODY_PAD_TOP, BTN_W, scale.px(BTN_H)),
        )
        escapeShell.addView(
            escapePanel,
            LinearLayout.LayoutParams(scale.px(PANEL_W), LayoutParams.WRAP_CONTENT),
        )

        // Every escape button; applyButtonVisibility decides which are shown.
        val rows = listOf(
            EscItem("resurrection", "esc_05a.bmp") {
                // Resurrection and savepoint leave the overlay open, while charselect and exit
                // dismiss it before calling back.
                callbacks.onResurrection()
            },
            EscItem("savepoint", "esc_04a.bmp") { callbacks.onReturnSavePoint() },
            EscItem("charselect", "esc_01a.bmp") {
                dismiss()
                callbacks.onCharacterSelect()
            },
            EscItem("graphics", "esc_06a.bmp") { callbacks.onStub("Settings") },
            EscItem("sound", "esc_07a.bmp") { showSound() },
            EscItem("hotkey", "esc_08a.bmp") { callbacks.onStub("BM/Shortcut Settings") },
            EscItem("exit", "esc_03a.bmp") {
                dismiss()
                callbacks.onExitToWindows()
            },
            EscItem("cancel", "esc_02a.bmp") { dismiss() },
        )
        rows.forEach { row ->
            escapeButtonById[row.id] = escButton(row.normalBmp, row.action)
        }
        applyButtonVisibility()
    }

    /**
     * Derives the other two images by swapping the trailing "a": "esc_05a.bmp" gives base
     * "esc_05", then "esc_05b.bmp" and "esc_05c.bmp"; the fallbacks retry the normal name in two
     * folders.
     */
    private fun escButton(normal: String, action: () -> Unit): RoBmpButton {
        val base = normal.removeSuffix("a.bmp")
        return RoBmpButton(
            context,
            textures,
            scope,
            normal,
            "${base}b.bmp",
            "${base}c.bmp",
            fallbackPaths = listOf("basic_interface/$normal", "login_interface/$normal"),
            scaleType = android.widget.ImageView.ScaleType.FIT_XY,
            onClick = action,
        )
    }

    /**
     * In normal mode three buttons show (charselect, exit, cancel); death mode adds savepoint,
     * plus resurrection only when the token is held; graphics, sound and hotkey are always hidden.
     */
    private fun applyButtonVisibility() {
        escapeButtonById["resurrection"]?.visibility =
            if (deathMode && hasSiegfriedToken) View.VISIBLE else View.GONE
        escapeButtonById["savepoint"]?.visibility = if (deathMode) View.VISIBLE else View.GONE
        escapeButtonById["charselect"]?.visibility = View.VISIBLE
        escapeButtonById["exit"]?.visibility = View.VISIBLE
        escapeButtonById["cancel"]?.visibility = View.VISIBLE
        escapeButtonById["graphics"]?.visibility = View.GONE
        escapeButtonById["sound"]?.visibility = View.GONE
        escapeButtonById["hotkey"]?.visibility = View.GONE

        // Re-adds the visible buttons in map order, and only those after the first get a top gap.
        escapeButtonHost.removeAllViews()
        val w = scale.px(BTN_W)
        val h = scale.px(BTN_H)
        val gap = scale.px(BTN_GAP)
        var firstVisible = true
        escapeButtonById.values.forEach { view ->
            if (view.visibility != View.VISIBLE) return@forEach
            escapeButtonHost.addView(
                view,
                LinearLayout.LayoutParams(w, h).apply {
                    if (!firstVisible) topMargin = gap
                },
            )
            firstVisible = false
        }
        // At scale 1 with three buttons: host height 20*3 + 12*2 = 84, and panel height 20 + 84 +
        // 20 = 124; with no buttons the host keeps one row's height.
        val n = escapeButtonHost.childCount
        val hostH = if (n == 0) {
            h
        } else {
            h * n + gap * (n - 1).coerceAtLeast(0)
        }
        val panelH = scale.px(BODY_PAD_TOP) + hostH + scale.px(BODY_PAD_BOTTOM)
        escapePanel.layoutParams = LinearLayout.LayoutParams(scale.px(PANEL_W), panelH)
        (escapeButtonHost.layoutParams as Ep5ClassicFrame.Lp).height = hostH
        escapePanel.requestLayout()
    }

    private fun buildSound() {
        // Closing the sound title returns to the escape panel, the same as handleBack does from
        // Sound.
        Ep5OverlayChrome.makeEp5Title(
            context,
            textures,
            scope,
            scale,
            "Sound",
            onClose = {
                soundShell.visibility = GONE
                escapeShell.visibility = VISIBLE
                panel = GameOptionOverlay.Panel.Escape
            },
        ).also { title ->
            soundShell.addView(title.root)
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            minimumWidth = scale.px(250)
            setPadding(scale.px(8), scale.px(4), scale.px(8), scale.px(6))
        }
        // Progress runs from 0 to 100 and maps to volume from 0 to 1, e.g. progress 75 gives 0.75.
        bgmSeek = android.widget.SeekBar(context).apply { max = 100 }
        fxSeek = android.widget.SeekBar(context).apply { max = 100 }
        // Toggling a checkbox writes the enabled flag straight into AudioSettings.
        bgmCheck = RoWindowChrome.checkbox(context, "on", audio.bgmEnabled) { on ->
            audio.bgmEnabled = on
        }
        fxCheck = RoWindowChrome.checkbox(context, "on", audio.effectEnabled) { on ->
            audio.effectEnabled = on
        }
        addSoundRow(body, "BGM", bgmCheck, bgmSeek!!) { audio.bgmVolume = it / 100f }
        addSoundRow(body, "Effect", fxCheck, fxSeek!!) { audio.effectVolume = it / 100f }
        soundShell.addView(body)
    }

    private fun addSoundRow(
        body: LinearLayout,
        label: String,
        check: RoWindowChrome.CheckBox,
        seek: android.widget.SeekBar,
        onUser: (Int) -> Unit,
    ) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(
            TextView(context).apply {
                text = label
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(11))
                minWidth = scale.px(44)
            },
        )
        // Zero width with weight 1 lets the slider fill the space between the label and the
        // checkbox.
        seek.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        seek.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: android.widget.SeekBar, p: Int, fromUser: Boolean) {
                // Only user drags are forwarded, so progress set by syncSoundControls does not
                // write back to AudioSettings.
                if (fromUser) onUser(p)
            }

            override fun onStartTrackingTouch(sb: android.widget.SeekBar) = Unit
            override fun onStopTrackingTouch(sb: android.widget.SeekBar) = Unit
        })
        row.addView(seek)
        row.addView(check.root)
        body.addView(row)
    }

    private fun syncSoundControls() {
        // Truncates and clamps, e.g. 0.756 becomes 75 and 1.3 becomes 100.
        bgmSeek?.progress = (audio.bgmVolume * 100).toInt().coerceIn(0, 100)
        fxSeek?.progress = (audio.effectVolume * 100).toInt().coerceIn(0, 100)
        bgmCheck.setChecked(audio.bgmEnabled, notify = false)
        fxCheck.setChecked(audio.effectEnabled, notify = false)
    }

    /**
     * Translation is measured from where the target was at touch-down, so repeated drags add up.
     * The drag starts only after the pointer moves past the touch slop, compared squared; a slop
     * of 8 needs dx² + dy² > 64.
     */
    private fun enableDrag(handle: View, target: View) {
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var originX = 0f
        var originY = 0f
        var dragging = false
        handle.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    originX = target.translationX
                    originY = target.translationY
                    dragging = false
                    requestFocus()
                    // Consuming DOWN keeps the MOVE events coming to this listener; other actions
                    // return false.
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    if (!dragging && dx * dx + dy * dy > slop * slop) dragging = true
                    if (dragging) {
                        target.translationX = originX + dx
                        target.translationY = originY + dy
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * One escape button: its lookup key, its normal-state bitmap and the action run on tap.
     */
    private data class EscItem(
        val id: String,
        val normalBmp: String,
        val action: () -> Unit,
    )

    companion object {
        private const val PANEL_W = 280
        private const val BTN_W = 221
        private const val BTN_H = 20
        private const val BTN_GAP = 12
        private const val BODY_PAD_TOP = 20
        private const val BODY_PAD_BOTTOM = 20
        private const val BODY_PAD_H = 30
    }
}
