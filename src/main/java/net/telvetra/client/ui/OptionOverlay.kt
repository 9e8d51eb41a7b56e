package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import net.telvetra.client.audio.AudioSettings

/**
 * **Option** window: BGM and Effect checkboxes paired with volume sliders,
 * a Skin row, and the window toggles (Opaque / Snap attack, skill, item).
 *
 * The two audio controls drive [audio] live via [AudioSettings]; the window
 * toggles are written straight into [gamePrefs].
 */
class OptionOverlay(
    context: Context,
    private val audio: AudioSettings,
    private val gamePrefs: GameOptionPrefs
) : FrameLayout(context) {

    /**
     * Root panel that is added in init at WRAP_CONTENT size and centered. touchHitsShell measures
     * only this view's screen bounds, so the rule for letting touches through depends on the
     * panel's size and not on the full-size overlay.
     */
    private val shell = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(RoWindowChrome.css(context, 1))
    }

    /**
     * These are nullable only in their declarations. buildUi assigns both during init, before any
     * other method can run, which is why buildUi can use !! on them and syncControls can use ?. on
     * them.
     */
    private var bgmSeek: SeekBar? = null
    private var fxSeek: SeekBar? = null
    /**
     * These lateinit checkboxes are all assigned in buildUi, which init calls. So syncControls and
     * the other methods can read them without an isInitialized check.
     */
    private lateinit var bgmCheck: RoWindowChrome.CheckBox
    private lateinit var fxCheck: RoWindowChrome.CheckBox
    private lateinit var opaqueCheck: RoWindowChrome.CheckBox
    private lateinit var snapAttackCheck: RoWindowChrome.CheckBox
    private lateinit var snapSkillCheck: RoWindowChrome.CheckBox
    private lateinit var snapItemCheck: RoWindowChrome.CheckBox

    /**
     * The overlay starts hidden. buildUi must run before addView because it fills shell with the
     * title bar and the content.
     */
    init {
        visibility = GONE
        isClickable = false
        buildUi()
        addView(shell, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = android.view.Gravity.CENTER
        })
    }

    /**
     * The window becomes visible and is raised over its siblings before syncControls runs.
     * syncControls pulls the current audio and preference values, so any change made elsewhere
     * while the window was hidden shows when it opens.
     */
    fun show() {
        visibility = VISIBLE
        bringToFront()
        requestFocus()
        syncControls()
    }

    fun dismiss() { visibility = GONE }
    fun isShowing(): Boolean = visibility == VISIBLE
    fun toggle() = if (isShowing()) dismiss() else show()

    /**
     * Returns true only when it actually closed the window, so the caller can treat the back press
     * as handled. When the window is hidden it returns false and changes nothing.
     */
    fun handleBack(): Boolean {
        if (!isShowing()) return false
        dismiss()
        return true
    }

    /**
     * Hidden, or a touch that starts outside the panel, returns false so the touch reaches the
     * views beneath; inside the panel the touch is always consumed, even when no child handles it,
     * so it never leaks through gaps in the panel.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!isShowing()) return false
        // Only ACTION_DOWN is tested. Later MOVE and UP events of a gesture that began inside the
        // panel are still dispatched and consumed, even if the finger drifts outside.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !touchHitsShell(ev)) return false
        super.dispatchTouchEvent(ev)
        return true
    }

    /**
     * Compares raw screen coordinates with the shell's location on screen. The right and bottom
     * edges are exclusive: with the shell at (100, 200) and 260 pixels wide, a touch at rawX 359
     * hits and one at 360 misses.
     */
    private fun touchHitsShell(ev: MotionEvent): Boolean {
        val loc = IntArray(2)
        shell.getLocationOnScreen(loc)
        val rx = ev.rawX
        val ry = ev.rawY
        return rx >= loc[0] && rx < loc[0] + shell.width &&
            ry >= loc[1] && ry < loc[1] + shell.height
    }

    private fun buildUi() {
        val header = RoWindowChrome.titleBar(context, "Option", 260, showMinimize = false) { dismiss() }
        shell.addView(header.root)

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(10))
            setBackgroundColor(Color.WHITE)
            // Making the white body clickable lets it take taps that land between rows instead of
            // leaving them unhandled.
            isClickable = true
        }

        // Volume sliders (0..100 UI scale mapped to AudioSettings 0..1).
        bgmSeek = SeekBar(context).apply { max = 100 }
        fxSeek = SeekBar(context).apply { max = 100 }
        // The enabled flag is written to audio the moment the box changes. The initial state is
        // read here, and syncControls refreshes it on each show.
        bgmCheck = RoWindowChrome.checkbox(
            context, "on", checked = audio.bgmEnabled,
            onChange = { v -> audio.bgmEnabled = v }
        )
        fxCheck = RoWindowChrome.checkbox(
            context, "on", checked = audio.effectEnabled,
            onChange = { v -> audio.effectEnabled = v }
        )
        // Slider percent becomes a fraction, so 75 is stored as 0.75f.
        addVolumeRow(
            content, "BGM", bgmCheck, bgmSeek!!,
            onUser = { pct -> audio.bgmVolume = pct / 100f }
        )
        addVolumeRow(
            content, "Effect", fxCheck, fxSeek!!,
            onUser = { pct -> audio.effectVolume = pct / 100f }
        )

        addSkinRow(content)

        val opaquePersistRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The window toggles are written straight into gamePrefs on every change. There is no
        // apply or cancel step, so each click takes effect at once.
        opaqueCheck = RoWindowChrome.checkbox(
            context,
            "opaque",
            checked = gamePrefs.windowsOpaque,
            onChange = { on -> gamePrefs.windowsOpaque = on }
        )
        snapAttackCheck = RoWindowChrome.checkbox(
            context,
            "attack",
            checked = gamePrefs.snapAttack,
            onChange = { on -> gamePrefs.snapAttack = on }
        )
        snapSkillCheck = RoWindowChrome.checkbox(
            context,
            "skill",
            checked = gamePrefs.snapSkill,
            onChange = { on -> gamePrefs.snapSkill = on }
        )
        snapItemCheck = RoWindowChrome.checkbox(
            context,
            "item",
            checked = gamePrefs.snapItem,
            onChange = { on -> gamePrefs.snapItem = on }
        )
        opaquePersistRow.addView(opaqueCheck.root)
        // Muted caption that sits between the opaque box and the three snap boxes.
        opaquePersistRow.addView(labelTv("Snap", muted = true))
        opaquePersistRow.addView(snapAttackCheck.root)
        opaquePersistRow.addView(snapSkillCheck.root)
        opaquePersistRow.addView(snapItemCheck.root)
        content.addView(
            opaquePersistRow,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(6) }
        )

        shell.addView(content)
    }

    private fun addVolumeRow(
        parent: LinearLayout,
        label: String,
        check: RoWindowChrome.CheckBox,
        seek: SeekBar,
        onUser: (Int) -> Unit
    ) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(labelTv(label))
        // Zero width with weight 1 makes the slider take whatever width the label and checkbox
        // leave.
        seek.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) {
                // The fromUser filter stops syncControls' own progress writes from flowing back
                // into audio. Without it, opening the window would round 0.337 down to 0.33.
                if (fromUser) onUser(p)
            }

            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })
        row.addView(seek)
        row.addView(check.root)
        parent.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(4) })
    }

    /** Single skin combo: our client has one skin, so this is informational. */
    private fun addSkinRow(parent: LinearLayout) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(labelTv("Skin"))
        val combo = TextView(context).apply {
            text = "<Basic Skin>"
            setTextColor(Color.BLACK)
            textSize = 11f
            setPadding(dp(4), dp(2), dp(4), dp(2))
            setOnClickListener {
                Toast.makeText(context, "Skin selection — coming soon", Toast.LENGTH_SHORT).show()
            }
        }
        // The combo takes the remaining row width in the same way as the volume sliders.
        row.addView(combo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        parent.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(4) })
    }

    private fun labelTv(text: String, muted: Boolean = false): TextView = TextView(context).apply {
        this.text = text
        // Gray is used for the Snap caption and blue for the row labels.
        setTextColor(if (muted) 0xFF444444.toInt() else 0xFF3366CC.toInt())
        textSize = 11f
        // The minimum width lines up the BGM, Effect and Skin labels as a column when the texts
        // differ in length.
        minWidth = dp(44)
    }

    private fun syncControls() {
        // The float is converted to a percent by truncation, so 0.755 becomes 75. coerceIn keeps
        // out-of-range values within the slider's range, so 1.2 becomes 100.
        bgmSeek?.progress = (audio.bgmVolume * 100).toInt().coerceIn(0, 100)
        fxSeek?.progress = (audio.effectVolume * 100).toInt().coerceIn(0, 100)
        // Checkboxes are set with notify = false, while the sliders rely on the fromUser check in
        // addVolumeRow.
        bgmCheck.setChecked(audio.bgmEnabled, notify = false)
        fxCheck.setChecked(audio.effectEnabled, notify = false)
        opaqueCheck.setChecked(gamePrefs.windowsOpaque, notify = false)
        snapAttackCheck.setChecked(gamePrefs.snapAttack, notify = false)
        snapSkillCheck.setChecked(gamePrefs.snapSkill, notify = false)
        snapItemCheck.setChecked(gamePrefs.snapItem, notify = false)
    }

    /**
     * Every padding, margin and minimum width goes through RoWindowChrome.css, the same helper
     * used for the shell background.
     */
    private fun dp(v: Int): Int = RoWindowChrome.css(context, v)
}
