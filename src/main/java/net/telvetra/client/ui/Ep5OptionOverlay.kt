/*
 * Builds a centered, draggable option window that edits audio settings and game preferences,
 * writing each control's change straight back to AudioSettings or GameOptionPrefs through a
 * callback. Construction stacks a title bar above a fixed-size panel, and every control is placed
 * at classic coordinates converted through Ep5UiScale. show() loads the current values into the
 * controls without firing those callbacks, then fetches the skin list on IO and fills the combo on
 * Main. Choosing a skin stores it, applies it to the texture loader, warms its art files, then
 * repaints the sliders, combo and checkboxes from local art.
 */
package net.telvetra.client.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.audio.AudioSettings
import net.telvetra.client.data.RemoteDataStore

/**
 * Ep5 OPTION window:
 *   - BGM and effect volume RoDialSliders, each with an "on" check box
 *   - Skin combo, opaque/snap check boxes with labels
 */
internal class Ep5OptionOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val dataStore: RemoteDataStore,
    private val audio: AudioSettings,
    private val gamePrefs: GameOptionPrefs,
    private val scope: kotlinx.coroutines.CoroutineScope,
) : FrameLayout(context) {

    /**
     * Every classic layout number in this class goes through this scale, e.g. OUTER_W 280 becomes
     * scale.px(280) pixels.
     */
    private val scale = Ep5UiScale.forHud(context)
    /**
     * Vertical stack of title bar over panel; this is the view that gets dragged and hit-tested
     * for touches.
     */
    private val shell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val panel = Ep5ClassicFrame(context, scale)
    /**
     * FIT_XY stretches whatever bitmap loads to cover the whole panel.
     */
    private val panelBg = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    private var titleBar: Ep5TitleBar? = null
    /**
     * Same view as titleBar.root, kept as the drag handle.
     */
    private var panelHeader: View? = null

    private var bgmSlider: RoDialSlider? = null
    private var fxSlider: RoDialSlider? = null

    private lateinit var bgmCheck: SkinCheckbox
    private lateinit var fxCheck: SkinCheckbox
    private lateinit var opaqueCheck: SkinCheckbox
    private lateinit var snapAttackCheck: SkinCheckbox
    private lateinit var snapSkillCheck: SkinCheckbox
    private lateinit var snapItemCheck: SkinCheckbox
    private lateinit var skinCombo: RoSkinCombo

    /**
     * Each checkbox made through skinCheckbox() is added here, six in all, so a skin change can
     * repaint them together.
     */
    private val skinCheckboxes = mutableListOf<SkinCheckbox>()

    /**
     * Starts hidden and non-clickable, so it intercepts nothing until show(); art warming already
     * begins at construction.
     */
    init {
        visibility = GONE
        isClickable = false
        buildUi()
        warmSliderArtForAllSkins()
        addView(
            shell,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
    }

    fun show() {
        visibility = VISIBLE
        bringToFront()
        requestFocus()
        // Pulls the current settings into the controls each time, because they may have changed
        // while the window was hidden.
        syncControls()
        warmSliderArtForAllSkins()
        scope.launch {
            val skins = withContext(Dispatchers.IO) { dataStore.listAvailableSkins() }
            withContext(Dispatchers.Main) {
                // The skin list arrives later; if the window was dismissed in the meantime the
                // combo is left alone.
                if (visibility != VISIBLE) return@withContext
                skinCombo.setSkins(skins)
                skinCombo.setSelectedSkin(gamePrefs.selectedSkin)
            }
        }
    }

    fun dismiss() {
        // Closes the combo popup too, so no popup is left open after the window hides.
        skinCombo.dismissPopup()
        visibility = GONE
    }

    fun isShowing(): Boolean = visibility == VISIBLE

    fun toggle() {
        if (isShowing()) dismiss() else show()
    }

    /**
     * Returns true when the back press was used: an open skin popup closes first, the next press
     * closes the window; returns false while hidden so the caller handles it.
     */
    fun handleBack(): Boolean {
        if (!isShowing()) return false
        if (skinCombo.isPopupShowing()) {
            skinCombo.dismissPopup()
            return true
        }
        dismiss()
        return true
    }

    /**
     * Hidden or starting outside the shell, return false so the touch reaches the views
     * underneath. Inside the shell, the touch is always consumed, even when no child handles it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (visibility != VISIBLE) return false
        // Only ACTION_DOWN is hit-tested; once a gesture starts inside, its later events stay here
        // even if the finger leaves the shell, which keeps slider and title drags working.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !touchHitsShell(ev)) return false
        super.dispatchTouchEvent(ev)
        return true
    }

    /**
     * Compares raw screen coordinates with the shell's on-screen box, which includes any drag
     * translation; right and bottom edges are exclusive.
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
        val title = Ep5OverlayChrome.makeEp5Title(
            context = context,
            textures = textures,
            scope = scope,
            scale = scale,
            title = "Option",
            onClose = { dismiss() },
            classicWidth = OUTER_W,
        )
        titleBar = title
        // Title is added first so it sits above the panel in the vertical shell.
        shell.addView(title.root)
        panelHeader = title.root
        shell.addView(
            panel,
            LinearLayout.LayoutParams(scale.px(OUTER_W), scale.px(OUTER_H)),
        )
        // A clickable panel consumes taps on its empty areas instead of letting them fall through.
        panel.isClickable = true
        panel.addView(panelBg, panel.classicLpFill())
        buildPanelContent()

        panelHeader?.let { enableDrag(it, shell) }

        // Tries the option-window background first and falls back to the generic window
        // background; if both are null the panel keeps no image.
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                textures.loadCiLocalFirst("basic_interface/optwin0_bg.bmp")
                    ?: textures.loadCiLocalFirst("basic_interface/basewin_bg.bmp")
            }
            if (bmp != null) withContext(Dispatchers.Main) { panelBg.setImageBitmap(bmp) }
        }
    }

    private fun buildPanelContent() {
        preloadVolumeArt()

        // Sliders report progress 0–100, stored as a fraction, e.g. 50 becomes 0.5f.
        bgmSlider = RoDialSlider(context, textures, scope, scale, VOL_SLIDER_W, SLIDER_H) { p ->
            audio.bgmVolume = p / 100f
        }
        fxSlider = RoDialSlider(context, textures, scope, scale, VOL_SLIDER_W, SLIDER_H) { p ->
            audio.effectVolume = p / 100f
        }
        bgmCheck = skinCheckbox(checked = audio.bgmEnabled) { enabled ->
            audio.bgmEnabled = enabled
        }
        fxCheck = skinCheckbox(checked = audio.effectEnabled) { enabled ->
            audio.effectEnabled = enabled
        }

        // Both rows start at SEEK_LEFT 58 with their check boxes at VOL_CHECK_LEFT 224; only the
        // vertical position differs.
        placeVolumeRow(BGM_Y, bgmSlider!!, bgmCheck, "on")
        placeVolumeRow(EFFECT_Y, fxSlider!!, fxCheck, "on")
        placeSkinCombo()

        opaqueCheck = skinCheckbox(checked = gamePrefs.windowsOpaque) { enabled ->
            gamePrefs.windowsOpaque = enabled
        }
        snapAttackCheck = skinCheckbox(checked = gamePrefs.snapAttack) { enabled ->
            gamePrefs.snapAttack = enabled
        }
        snapSkillCheck = skinCheckbox(checked = gamePrefs.snapSkill) { enabled ->
            gamePrefs.snapSkill = enabled
        }
        snapItemCheck = skinCheckbox(checked = gamePrefs.snapItem) { enabled ->
            gamePrefs.snapItem = enabled
        }

        placeFooterOption(opaqueCheck, "opaque", CHK_OPAQUE_X, LABEL_BLUE)
        placeFooterOption(snapAttackCheck, "attack", CHK_ATTACK_X, LABEL_BLUE)
        placeFooterOption(snapSkillCheck, "skill", CHK_SKILL_X, LABEL_BLUE)
        placeFooterOption(snapItemCheck, "item", CHK_ITEM_X, LABEL_BLUE)
    }

    private fun placeFooterOption(
        check: SkinCheckbox,
        labelText: String,
        classicX: Int,
        labelColor: Int,
    ) {
        placeFooterCheckbox(check, classicX)
        // The label starts 13 classic units after the checkbox x, i.e. past the 11-wide box with a
        // 2-unit gap, e.g. opaque at 10 gets its label at 23.
        placeFooterLabel(labelText, classicX + 13, labelColor, labelWidth(labelText))
    }

    private fun placeFooterCheckbox(check: SkinCheckbox, classicX: Int) {
        panel.addView(
            check.root,
            panel.classicLp(classicX, CHK_FOOTER_Y, CHK_SIZE, CHK_SIZE),
        )
    }

    private fun placeFooterLabel(
        text: String,
        classicX: Int,
        color: Int,
        widthPx: Int = 28,
    ) {
        // Text height is CHK_SIZE + 5 = 16 so the centered label lines up with the 11-unit box.
        val label = TextView(context).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(9))
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
        }
        panel.addView(
            label,
            panel.classicLp(classicX, CHK_FOOTER_Y, widthPx, CHK_SIZE + 5),
        )
    }

    /**
     * Fixed classic widths per known label; any other text gets 28, matching placeFooterLabel's
     * default.
     */
    private fun labelWidth(text: String): Int = when (text) {
        "on" -> 14
        "opaque" -> 30
        "attack" -> 32
        "skill" -> 26
        "item" -> 22
        else -> 28
    }

    /**
     * The slider spans SEEK_LEFT to VOL_CHECK_LEFT minus a 4-unit gap, and the check row fills the
     * 30 units after it.
     */
    private fun placeVolumeRow(classicY: Int, slider: RoDialSlider, check: SkinCheckbox, label: String) {
        panel.addView(slider, panel.classicLp(SEEK_LEFT, classicY, VOL_SLIDER_W, ROW_H))
        val checkRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            // The whole row is a tap target; toggle() notifies by default, so tapping the label
            // also writes the setting.
            setOnClickListener { check.toggle() }
            addView(check.root, LinearLayout.LayoutParams(scale.px(CHK_SIZE), scale.px(CHK_SIZE)).apply {
                marginEnd = scale.px(VOL_LABEL_GAP)
            })
            addView(
                TextView(context).apply {
                    text = label
                    setTextColor(LABEL_BLUE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.sp(9))
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(
                    scale.px(labelWidth(label)),
                    scale.px(CHK_SIZE + 5),
                ),
            )
        }
        panel.addView(
            checkRow,
            panel.classicLp(VOL_CHECK_LEFT, classicY, VOL_CHECK_W, ROW_H),
        )
    }

    private fun placeSkinCombo() {
        skinCombo = RoSkinCombo(
            context = context,
            textures = textures,
            scope = scope,
            dataStore = dataStore,
            scale = scale,
        ) { skin -> applySelectedSkin(skin) }
        skinCombo.setSelectedSkin(gamePrefs.selectedSkin)
        panel.addView(
            skinCombo,
            panel.classicLp(SKIN_LEFT, SKIN_Y, SKIN_W, SKIN_H),
        )
    }

    /**
     * Stores and applies the skin right away, then warms the slider, checkbox and button files on
     * IO before the controls repaint from local art.
     */
    private fun applySelectedSkin(name: String) {
        gamePrefs.selectedSkin = name
        textures.applySkin(name)
        scope.launch(Dispatchers.IO) {
            for (path in OPTION_SLIDER_WARM_PATHS) {
                dataStore.warmSkinUiFile(name, path)
            }
            withContext(Dispatchers.Main) {
                // Repainting is skipped when the window has been hidden by the time warming ends.
                if (visibility != VISIBLE) return@withContext
                bgmSlider?.applySkinArtLocal()
                fxSlider?.applySkinArtLocal()
                skinCombo.applySkinArtLocal()
                skinCheckboxes.forEach { it.applyLocalArt() }
            }
        }
    }

    fun reloadSkinArt() {
        refreshSkinArt()
    }

    /**
     * Unlike the skin-pick path, this uses reloadSkinUi for the panel background and also reloads
     * the title bar, with no visibility check.
     */
    private fun refreshSkinArt() {
        scope.launch {
            val panelBmp = withContext(Dispatchers.IO) {
                textures.reloadSkinUi("basic_interface/optwin0_bg.bmp")
                    ?: textures.reloadSkinUi("basic_interface/basewin_bg.bmp")
            }
            withContext(Dispatchers.Main) {
                if (panelBmp != null) panelBg.setImageBitmap(panelBmp)
                titleBar?.reloadArt()
                bgmSlider?.applySkinArtLocal()
                fxSlider?.applySkinArtLocal()
                skinCombo.applySkinArtLocal()
                skinCheckboxes.forEach { it.applyLocalArt() }
            }
        }
    }

    /**
     * Runs at construction and on every show, warming each listed file for every available skin.
     */
    private fun warmSliderArtForAllSkins() {
        scope.launch(Dispatchers.IO) {
            val skins = dataStore.listAvailableSkins()
            // coroutineScope waits until every per-file launch finishes, so all skin×path warms
            // run concurrently inside one IO job.
            coroutineScope {
                for (skin in skins) {
                    for (path in OPTION_SLIDER_WARM_PATHS) {
                        launch { dataStore.warmSkinUiFile(skin, path) }
                    }
                }
            }
        }
    }

    /**
     * Warms only the active skin, one file after another; it runs asynchronously, so the controls
     * are built without waiting for it.
     */
    private fun preloadVolumeArt() {
        scope.launch(Dispatchers.IO) {
            val skin = textures.activeSkinName()
            for (path in OPTION_SLIDER_WARM_PATHS) {
                dataStore.warmSkinUiFile(skin, path)
            }
        }
    }

    /**
     * Routing creation through here is what puts a checkbox into skinCheckboxes for later
     * repaints.
     */
    private fun skinCheckbox(checked: Boolean, onToggle: (Boolean) -> Unit): SkinCheckbox {
        val check = SkinCheckbox(context, textures, scope, scale, checked, onToggle)
        skinCheckboxes.add(check)
        return check
    }

    private fun syncControls() {
        // Volumes are scaled to 0–100 and clamped, e.g. 0.734 gives 73 and 1.2 gives 100.
        bgmSlider?.setProgress((audio.bgmVolume * 100).toInt().coerceIn(0, 100))
        fxSlider?.setProgress((audio.effectVolume * 100).toInt().coerceIn(0, 100))
        // notify = false keeps this sync from calling the toggle callbacks and writing the values
        // back.
        bgmCheck.setChecked(audio.bgmEnabled, notify = false)
        fxCheck.setChecked(audio.effectEnabled, notify = false)
        opaqueCheck.setChecked(gamePrefs.windowsOpaque, notify = false)
        snapAttackCheck.setChecked(gamePrefs.snapAttack, notify = false)
        snapSkillCheck.setChecked(gamePrefs.snapSkill, notify = false)
        snapItemCheck.setChecked(gamePrefs.snapItem, notify = false)
        skinCombo.setSelectedSkin(gamePrefs.selectedSkin)
    }

    /**
     * Moves the target by translation relative to where it sat at ACTION_DOWN, so repeated drags
     * accumulate; the handle's own clicks are not used.
     */
    private fun enableDrag(handle: View, target: View) {
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        var downRawX = 0f
        var downRawY = 0f
        var baseX = 0f
        var baseY = 0f
        var dragging = false
        handle.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = ev.rawX
                    downRawY = ev.rawY
                    baseX = target.translationX
                    baseY = target.translationY
                    dragging = false
                    requestFocus()
                    // Returning true on DOWN is what makes the handle receive the following MOVE
                    // events.
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downRawX
                    val dy = ev.rawY - downRawY
                    // Squared distances avoid a square root; with a slop of 8, a move of (5, 6)
                    // gives 61, which is under 64, so no drag starts yet.
                    if (!dragging && dx * dx + dy * dy > touchSlop * touchSlop) dragging = true
                    if (dragging) {
                        target.translationX = baseX + dx
                        target.translationY = baseY + dy
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * A two-state image check box: checkbox_1.bmp when checked, checkbox_0.bmp when not, with the
     * toggle callback fired only for notifying changes.
     */
    private class SkinCheckbox(
        context: Context,
        private val textures: UiTextureLoader,
        private val scope: kotlinx.coroutines.CoroutineScope,
        scale: Ep5UiScale,
        initial: Boolean,
        private val onToggle: (Boolean) -> Unit,
    ) {
        var checked = initial
            private set
        private val mark = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = FrameLayout.LayoutParams(scale.px(CHK_SIZE), scale.px(CHK_SIZE))
        }
        val root: FrameLayout = FrameLayout(context).apply {
            isClickable = true
            addView(mark)
            // A tap always notifies, so user taps reach onToggle while programmatic sets can stay
            // silent.
            setOnClickListener { setChecked(!checked, notify = true) }
        }

        init {
            loadArt(checked)
        }

        fun setChecked(value: Boolean, notify: Boolean = false) {
            // Setting the same value does nothing: no art reload and no callback.
            if (checked == value) return
            checked = value
            loadArt(checked)
            if (notify) onToggle(checked)
        }

        fun toggle(notify: Boolean = true) {
            setChecked(!checked, notify = notify)
        }

        /**
         * fresh = true loads through reloadSkinUi instead of the local-first lookup.
         */
        fun reloadArt() {
            loadArt(checked, fresh = true)
        }

        /**
         * Loads synchronously on the calling thread; a null result keeps the current image.
         */
        fun applyLocalArt() {
            val path = if (checked) "checkbox_1.bmp" else "checkbox_0.bmp"
            textures.loadCiLocal(path)?.let { mark.setImageBitmap(it) }
        }

        fun applyCachedArt() {
            val path = if (checked) "checkbox_1.bmp" else "checkbox_0.bmp"
            textures.loadCiLocalFirst(path)?.let { mark.setImageBitmap(it) }
        }

        private fun loadArt(on: Boolean, fresh: Boolean = false) {
            val path = if (on) "checkbox_1.bmp" else "checkbox_0.bmp"
            scope.launch {
                val bmp = withContext(Dispatchers.IO) {
                    if (fresh) textures.reloadSkinUi(path) else textures.loadCiLocalFirst(path)
                }
                // Drops stale loads: after a quick on-then-off, the late "on" bitmap is ignored
                // because checked is false by then.
                if (bmp != null) withContext(Dispatchers.Main) { if (on == checked) mark.setImageBitmap(bmp) }
            }
        }
    }

    /**
     * Classic layout units, scaled at use. VOL_CHECK_LEFT = 58 + 162 + 4 = 224, VOL_RIGHT = 254,
     * and SKIN_W = 254 − 76 = 178, so the combo ends where the check rows end.
     */
    companion object {
        private const val OUTER_W = 280
        private const val OUTER_H = 103
        private const val VOL_SLIDER_W = 162
        private const val VOL_CHECK_W = 30
        private const val VOL_LABEL_GAP = 5
        private const val SEEK_LEFT = 58
        private const val VOL_CHECK_LEFT = SEEK_LEFT + VOL_SLIDER_W + 4
        private const val VOL_RIGHT = VOL_CHECK_LEFT + VOL_CHECK_W
        private const val SLIDER_H = 13
        private const val BGM_Y = 8
        private const val EFFECT_Y = 27
        private const val SKIN_Y = 49
        private const val SKIN_LEFT = 76
        private const val SKIN_W = VOL_RIGHT - SKIN_LEFT
        private const val SKIN_H = 15
        private const val CHK_FOOTER_Y = 82
        private const val CHK_OPAQUE_X = 10
        private const val CHK_ATTACK_X = 58
        private const val CHK_SKILL_X = 108
        private const val CHK_ITEM_X = 158
        private const val CHK_SIZE = 11
        private const val ROW_H = 16
        private const val LABEL_BLUE = 0xFF3366CC.toInt()

        /**
         * Files warmed per skin: the slider art plus both checkbox states and the text-box button
         * images.
         */
        internal val OPTION_SLIDER_WARM_PATHS = RoDialSlider.SCROLL_ART_PATHS + listOf(
            "checkbox_0.bmp",
            "checkbox_1.bmp",
            "basic_interface/txtbox_btn_a.bmp",
            "basic_interface/txtbox_btn_b.bmp",
            "basic_interface/txtbox_btn_c.bmp",
        )
    }
}
