/*
 * Builds a full-screen overlay that dims the game and shows either an escape menu of buttons or a
 * sound panel, never both at once. Every show, dismiss and back method keeps the panel enum, the
 * overlay's own visibility and each child panel's visibility in step. A death mode flag, set by
 * showDeathEscape and cleared only by clearDeathMode, changes which escape buttons are visible and
 * blocks the sound panel. Buttons report to the host through Callbacks, while the sound controls
 * write straight into AudioSettings and are reloaded from it each time the sound panel opens.
 */
package net.telvetra.client.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import net.telvetra.client.audio.AudioSettings

/**
 * Game option overlay:
 *   - Dim backdrop + centered escape panel
 *   - Resurrection / Return to Save Point / Character Select / Settings / Sound /
 *     BM/Shortcut Settings / Exit / Cancel
 *   - Sound panel: BGM + Effect with checkbox and volume slider
 */
class GameOptionOverlay(
    context: Context,
    textures: UiTextureLoader,
    private val audio: AudioSettings,
    scope: CoroutineScope,
    private val callbacks: Callbacks
) : FrameLayout(context) {

    /**
     * Implemented by the host; onStub receives the button label for the two items without their
     * own handler, "Settings" and "BM/Shortcut Settings".
     */
    interface Callbacks {
        fun onResurrection()
        fun onReturnSavePoint()
        fun onCharacterSelect()
        fun onExitToWindows()
        fun onStub(label: String)
    }

    /**
     * None means the whole overlay is hidden, which is what isShowing tests.
     */
    enum class Panel { None, Escape, Sound }

    private val density = resources.displayMetrics.density
    /**
     * Pixel sizes truncate toward zero, so 18 at density 2.75 gives 49.5 and then 49.
     */
    private fun dp(v: Float) = (v * density).toInt()
    private fun dp(v: Int) = (v * density).toInt()

    /**
     * The empty click listener makes the backdrop clickable, so taps outside the panels are
     * swallowed instead of reaching views below, and they do not close the overlay.
     */
    private val dim = View(context).apply {
        // Alpha 0x66 is 102 of 255, about 40 percent black.
        setBackgroundColor(0x66000000.toInt())
        setOnClickListener { /* eat touches */ }
    }
    private val escapePanel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(RoWindowChrome.css(context, 1))
        elevation = dp(6f).toFloat()
    }
    private val soundPanel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(RoWindowChrome.css(context, 1))
        // Elevation 8 is above the escape panel's 6, so the sound panel draws on top if both were
        // ever visible.
        elevation = dp(8f).toFloat()
        visibility = GONE
    }

    var panel = Panel.None
        private set
    var deathMode = false
        private set
    /**
     * Read only while deathMode is true, and reset together with it in clearDeathMode.
     */
    private var hasSiegfriedToken = false
    /**
     * Filled by buildEscape under each EscItem id; applyDeathButtonVisibility looks buttons up by
     * those ids with ?., so a renamed id makes the lookup do nothing.
     */
    private val escapeButtonById = mutableMapOf<String, TextView>()

    /**
     * Assigned in buildSound during init, as are the two lateinit checkboxes below.
     */
    private var bgmSeek: SeekBar? = null
    private var fxSeek: SeekBar? = null
    private lateinit var bgmCheck: RoWindowChrome.CheckBox
    private lateinit var fxCheck: RoWindowChrome.CheckBox

    /**
     * The dim view is added first so both panels stack above it; the overlay starts hidden, and
     * buildEscape ends by hiding the death-only buttons because deathMode starts false.
     */
    init {
        visibility = GONE
        isClickable = true
        isFocusable = true
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(escapePanel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        addView(soundPanel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        buildEscape()
        buildSound()
    }

    fun isShowing() = panel != Panel.None

    /**
     * While deathMode is set, a plain escape request reopens the death menu with the stored token
     * flag instead of the normal menu.
     */
    fun showEscape() {
        if (deathMode) {
            showDeathEscape(hasSiegfriedToken)
            return
        }
        panel = Panel.Escape
        visibility = VISIBLE
        escapePanel.visibility = VISIBLE
        soundPanel.visibility = GONE
        applyDeathButtonVisibility()
        // Moves this overlay to the top of its parent's children so it draws above sibling views
        // added after it.
        bringToFront()
    }

    /** Death flow: shows Return to Save Point, and Resurrection when a token is held. */
    fun showDeathEscape(hasSiegfried: Boolean = false) {
        deathMode = true
        hasSiegfriedToken = hasSiegfried
        panel = Panel.Escape
        visibility = VISIBLE
        escapePanel.visibility = VISIBLE
        soundPanel.visibility = GONE
        applyDeathButtonVisibility()
        bringToFront()
    }

    fun clearDeathMode() {
        deathMode = false
        // The token flag is dropped too, so the next showDeathEscape must pass it again or it
        // defaults to false.
        hasSiegfriedToken = false
        applyDeathButtonVisibility()
        dismiss()
    }

    fun showSound() {
        // Ignored in death mode; the Sound button is also hidden then.
        if (deathMode) return
        panel = Panel.Sound
        visibility = VISIBLE
        escapePanel.visibility = GONE
        soundPanel.visibility = VISIBLE
        // Loads current AudioSettings values into the controls, since they may have changed while
        // the panel was closed.
        syncSoundControls()
        bringToFront()
    }

    /**
     * Leaves deathMode untouched, so a later showEscape brings back the death menu.
     */
    fun dismiss() {
        panel = Panel.None
        visibility = GONE
        escapePanel.visibility = GONE
        soundPanel.visibility = GONE
    }

    /** True if handled (caller should consume BACK). */
    fun handleBack(): Boolean {
        // Returns false when hidden so the caller handles BACK itself.
        if (!isShowing()) return false
        when (panel) {
            // Same step as the sound title bar's close action: back to the escape panel, not
            // closed.
            Panel.Sound -> {
                soundPanel.visibility = GONE
                escapePanel.visibility = VISIBLE
                panel = Panel.Escape
            }
            Panel.Escape -> dismiss()
            Panel.None -> return false
        }
        return true
    }

    /**
     * Normal mode shows Settings, Sound and BM/Shortcut and hides Save Point and Resurrection;
     * death mode flips that, showing Resurrection only with the token; Character Select, Exit and
     * Cancel are never changed here.
     */
    private fun applyDeathButtonVisibility() {
        escapeButtonById["savepoint"]?.visibility = if (deathMode) VISIBLE else GONE
        escapeButtonById["resurrection"]?.visibility = when {
            !deathMode -> GONE
            hasSiegfriedToken -> VISIBLE
            else -> GONE
        }
        escapeButtonById["graphics"]?.visibility = if (deathMode) GONE else VISIBLE
        escapeButtonById["sound"]?.visibility = if (deathMode) GONE else VISIBLE
        escapeButtonById["hotkey"]?.visibility = if (deathMode) GONE else VISIBLE
    }

    private fun buildEscape() {
        // Clearing first lets a rebuild run without duplicating buttons or leaving stale map
        // entries.
        escapePanel.removeAllViews()
        escapeButtonById.clear()
        val titleBar = RoWindowChrome.titleBar(
            context, "Game option", PANEL_W,
            showMinimize = false, showHelp = true
        ) { dismiss() }
        escapePanel.addView(titleBar.root)

        val pad = dp(18)
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(12), pad, dp(16))
            setBackgroundColor(Color.WHITE)
        }
        // List order is the top-to-bottom button order.
        data class EscItem(val id: String, val label: String, val action: () -> Unit)
        val items = listOf(
            EscItem("resurrection", "Resurrection") { callbacks.onResurrection() },
            EscItem("savepoint", "Return to Save Point") { callbacks.onReturnSavePoint() },
            EscItem("charselect", "Character Select") { dismiss(); callbacks.onCharacterSelect() },
            EscItem("graphics", "Settings") { callbacks.onStub("Settings") },
            EscItem("sound", "Sound") { showSound() },
            EscItem("hotkey", "BM/Shortcut Settings") { callbacks.onStub("BM/Shortcut Settings") },
            EscItem("exit", "Exit to Windows") { dismiss(); callbacks.onExitToWindows() },
            EscItem("cancel", "Cancel") { dismiss() }
        )
        val btnW = dp(BTN_W)
        val btnH = dp(BTN_H)
        val gap = dp(BTN_GAP)
        items.forEachIndexed { i, it ->
            val b = RoWindowChrome.button(context, it.label, 12) { it.action() }
            escapeButtonById[it.id] = b
            val lp = LinearLayout.LayoutParams(btnW, btnH)
            // Margins go only above the second and later buttons, so the gap falls between
            // buttons, not above the first.
            if (i > 0) lp.topMargin = gap
            body.addView(b, lp)
        }
        escapePanel.addView(body)
        // Two paddings plus one button: at density 2 that is 36 * 2 + 400 = 472 px.
        escapePanel.minimumWidth = pad * 2 + btnW
        // Replaces the title bar's params after it is added so it spans the panel width with a
        // fixed height.
        titleBar.root.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            RoWindowChrome.css(context, 30)
        )
        applyDeathButtonVisibility()
    }

    private fun buildSound() {
        soundPanel.removeAllViews()
        val titleBar = RoWindowChrome.titleBar(
            context, "Sound", SOUND_W.toInt(),
            showMinimize = false
        ) {
            soundPanel.visibility = GONE
            escapePanel.visibility = VISIBLE
            panel = Panel.Escape
        }
        soundPanel.addView(titleBar.root)

        titleBar.root.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            RoWindowChrome.css(context, 30)
        )

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(12))
            setBackgroundColor(Color.WHITE)
            minimumWidth = dp(SOUND_W)
        }

        // Slider positions 0 to 100 map to volume by dividing by 100, so 75 becomes 0.75f.
        bgmSeek = SeekBar(context).apply { max = 100 }
        fxSeek = SeekBar(context).apply { max = 100 }
        // The initial check state is read once here; later changes come from syncSoundControls.
        bgmCheck = RoWindowChrome.checkbox(context, "on", audio.bgmEnabled) { on ->
            audio.bgmEnabled = on
        }
        fxCheck = RoWindowChrome.checkbox(context, "on", audio.effectEnabled) { on ->
            audio.effectEnabled = on
        }

        // The seek bars are assigned just above, so !! cannot fail here.
        addRow(body, "BGM", bgmCheck, bgmSeek!!)
        addRow(body, "Effect", fxCheck, fxSeek!!)

        // Through simpleSeek only user drags write volume, so syncSoundControls setting progress
        // does not write back into AudioSettings.
        bgmSeek!!.setOnSeekBarChangeListener(simpleSeek { v -> audio.bgmVolume = v / 100f })
        fxSeek!!.setOnSeekBarChangeListener(simpleSeek { v -> audio.effectVolume = v / 100f })

        soundPanel.addView(body)
        soundPanel.minimumWidth = dp(SOUND_W)
    }

    /**
     * Lays out one row: fixed-width label, slider taking the remaining width through weight 1 with
     * zero base width, then the checkbox.
     */
    private fun addRow(
        parent: LinearLayout,
        label: String,
        box: RoWindowChrome.CheckBox,
        seek: SeekBar
    ) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(TextView(context).apply {
            text = label
            setTextColor(Color.BLACK)
            textSize = 12f
            minWidth = dp(44)
        })
        row.addView(
            seek,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(4)
                marginEnd = dp(6)
            }
        )
        // Gives the weighted slider a floor of 160 dp.
        seek.minimumWidth = dp(160)
        seek.progressTintList = ColorStateList.valueOf(TITLEBAR_BLUE)
        seek.thumbTintList = ColorStateList.valueOf(TITLEBAR_BLUE)
        seek.progressBackgroundTintList = ColorStateList.valueOf(TITLEBAR_TRACK)
        row.addView(box.root)
        parent.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(4) })
    }

    /**
     * Forwards only user-made changes; touch start and stop are ignored.
     */
    private fun simpleSeek(onUser: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) onUser(progress)
        }
        override fun onStartTrackingTouch(sb: SeekBar) {}
        override fun onStopTrackingTouch(sb: SeekBar) {}
    }

    private fun syncSoundControls() {
        // Volumes are scaled, truncated and clamped: 0.456 becomes 45, and 1.3 becomes 130 then
        // 100.
        bgmSeek?.progress = (audio.bgmVolume * 100).toInt().coerceIn(0, 100)
        fxSeek?.progress = (audio.effectVolume * 100).toInt().coerceIn(0, 100)
        bgmCheck.setChecked(audio.bgmEnabled, notify = false)
        fxCheck.setChecked(audio.effectEnabled, notify = false)
    }

    companion object {
        /**
         * Sizes are in dp; the two colours are ARGB values used to tint the sliders.
         */
        private const val PANEL_W = 236
        private const val SOUND_W = 300f
        private const val BTN_W = 200f
        private const val BTN_H = 28f
        private const val BTN_GAP = 12f
        private const val TITLEBAR_BLUE = 0xFF8294C8.toInt()
        private const val TITLEBAR_TRACK = 0xFFDCF1FD.toInt()
    }
}
