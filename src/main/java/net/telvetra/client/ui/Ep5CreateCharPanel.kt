/*
 * Builds and runs a fixed-layout new-character window whose widgets sit at coordinates in a
 * 576x342 window space, each mapped to screen pixels through px(). Hair arrows, gender buttons and
 * paired stat arrows change the panel's own fields (slot, hair, sex, direction and the stats map),
 * then refresh the stat labels, the hexagon and a sprite preview rendered off the main thread. A
 * main-thread handler turns the preview one direction every half second after openForSlot starts
 * it. snapshot and restore copy that state to and from a CreateCharDraft, and the make and cancel
 * buttons hand off to the callbacks.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.sprite.PaperdollFit
import net.telvetra.client.sprite.ShadowTable

/**
 * RO Classic (ep5) new-character panel (`win_make.bmp`).
 */
class Ep5CreateCharPanel(
    context: Context,
    private val textures: UiTextureLoader,
    private val avatars: AvatarRepository,
    private val scope: CoroutineScope,
    private val callbacks: CreateCharPanelCallbacks,
) : FrameLayout(context), CreateCharPanelView {
    /**
     * Every position and size below is in window pixels of the 576x342 background and is converted
     * with px() before use.
     */
    companion object {
        const val PREFIX = "login_interface"
        const val WINDOW_BMP = "$PREFIX/win_make.bmp"
        const val NAME_BMP = "$PREFIX/name-edit.bmp"
        const val WIN_W = 576
        const val WIN_H = 342

        // Layout positions in classic window pixels.
        const val PREVIEW_LEFT = 62
        const val PREVIEW_TOP = 120
        const val PREVIEW_W = 65
        const val PREVIEW_H = 110
        const val NAME_LEFT = 62
        const val NAME_TOP = 244
        const val NAME_W = 97
        const val NAME_H = 14
        const val GENDER_LEFT = 62
        const val GENDER_TOP = 262
        const val GENDER_W = 97
        const val GENDER_H = 16
        const val HEX_LEFT = 209
        const val HEX_TOP = 86
        const val HEX_W = 158
        const val HEX_H = 158
        const val STAT_INFO_LEFT = 480
        const val STAT_INFO_TOP = 40
        const val STAT_INFO_STEP = 16
        const val HAIR_LEFT_LEFT = 47
        const val HAIR_LEFT_TOP = 135
        const val HAIR_UP_LEFT = 87
        const val HAIR_UP_TOP = 105
        const val HAIR_RIGHT_LEFT = 127
        const val HAIR_RIGHT_TOP = 135
        const val STAT_BTN = 36
        const val SCROLL_SIZE = 13
        const val BTN_W = 42
        const val BTN_H = 20
        const val MAKE_RIGHT = 50
        const val CANCEL_RIGHT = 4
        const val BTN_BOTTOM = 4

        /**
         * px() treats this density as the reference, so at scale 1 and density 1.5 one window
         * pixel becomes one screen pixel.
         */
        private const val DENSITY_REF = 1.5f

        const val MIN_HAIR_STYLE = 2
        const val MAX_HAIR_STYLE = 26
        const val MAX_HAIR_COLOR = 10
        const val SEX_MALE = 1
        const val SEX_FEMALE = 0
        const val DEFAULT_STAT = 5
        const val MAX_STAT = 9

        const val FOOT_INSET = 8
        const val ROTATE_MS = 500L
        const val JOB_NOVICE = 0

        /**
         * Only the window background is probed, so the panel can report assets present even when
         * button or name-field bitmaps are absent.
         */
        fun hasAssets(textures: UiTextureLoader): Boolean =
            textures.resolveFile(WINDOW_BMP) != null
    }

    /**
     * Declaration order matters: ordinals set the label rows and the index order of statValues(),
     * and key builds each arrow's file name, for example arw-str0.bmp.
     */
    private enum class Stat(val key: String) {
        STR("str"), AGI("agi"), VIT("vit"), INT("int"), DEX("dex"), LUK("luk"),
    }

    private val density = resources.displayMetrics.density
    /**
     * Fits the whole window on screen after the margin, then clamps. Example: density 3 and
     * 2400x1080 screen pixels give a usable 2352x1032 and a base of 1152x684; the ratios 2.04 and
     * 1.51 take the minimum 1.51, which clamps to 1.35.
     */
    private val scale =
        run {
            // Leave an 8dp margin on each side of the screen.
            val screenW = (resources.displayMetrics.widthPixels.toFloat() - density * 16f).coerceAtLeast(1f)
            val screenH = (resources.displayMetrics.heightPixels.toFloat() - density * 16f).coerceAtLeast(1f)
            val baseW = WIN_W * density / DENSITY_REF
            val baseH = WIN_H * density / DENSITY_REF
            minOf(screenW / baseW, screenH / baseH).coerceIn(0.45f, 1.35f)
        }

    /**
     * Truncates toward zero. Example: scale 1.35 and density 3 turn 576 into 576*1.35*3/1.5 = 1555
     * pixels.
     */
    private fun px(classic: Int): Int = (classic * scale * density / DENSITY_REF).toInt()

    private val shell = FrameLayout(context)
    private val windowBg =
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    private val preview =
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
    private val nameHost = FrameLayout(context)
    private val nameBg =
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
    private lateinit var nameField: EditText

    private val btnGenderM =
        genderButton("Male") {
            setSex(SEX_MALE)
        }
    private val btnGenderF =
        genderButton("Female") {
            setSex(SEX_FEMALE)
        }
    /**
     * One label per stat, in enum order; the map keeps that order, so init stacks them top to
     * bottom.
     */
    private val statLabels = Stat.entries.associateWith { statTv() }
    /**
     * The hexagon reads the stats through this lambda when it draws, so callers must invalidate it
     * after changing stats.
     */
    private val statHex = StatHexagonView(context) { statValues() }
    /**
     * Filled in init, one arrow per stat, so setLoading can toggle every arrow.
     */
    private val statButtons = mutableMapOf<Stat, RoBmpButton>()
    private lateinit var hairLeft: RoBmpButton
    private lateinit var hairRight: RoBmpButton
    private lateinit var hairUp: RoBmpButton
    private lateinit var makeBtn: RoBmpButton
    private lateinit var cancelBtn: RoBmpButton

    /**
     * slot, hair, sex, direction and stats together make up the draft that snapshot() exports and
     * restore() reapplies.
     */
    private var slot = 0
    private var hairStyle = MIN_HAIR_STYLE
    private var hairColor = 0
    private var loading = false
    private var sex = SEX_MALE
    private var direction = 0
    private var previewJob: Job? = null
    private val stats =
        mutableMapOf<Stat, Int>().apply { Stat.entries.forEach { put(it, DEFAULT_STAT) } }
    private val rotateHandler = Handler(Looper.getMainLooper())
    /**
     * Steps direction through 0..7 and reposts itself. When the panel is not visible it returns
     * without reposting, so the rotation stays stopped until openForSlot posts it again.
     */
    private val rotateRunnable =
        object : Runnable {
            override fun run() {
                if (visibility != VISIBLE) return
                direction = (direction + 1) % 8
                refreshPreview()
                rotateHandler.postDelayed(this, ROTATE_MS)
            }
        }

    /**
     * Children are added to shell in z-order: later views draw above earlier ones. Everything is
     * sized with px(), and shell is centered at the scaled window size.
     */
    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        shell.addView(windowBg, LayoutParams(px(WIN_W), px(WIN_H)))
        shell.addView(
            preview,
            LayoutParams(px(PREVIEW_W), px(PREVIEW_H)).apply {
                leftMargin = px(PREVIEW_LEFT)
                topMargin = px(PREVIEW_TOP)
            },
        )
        shell.addView(
            nameHost,
            LayoutParams(px(NAME_W), px(NAME_H)).apply {
                leftMargin = px(NAME_LEFT)
                topMargin = px(NAME_TOP)
            },
        )
        nameHost.addView(nameBg, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        nameField = buildNameField()
        nameHost.addView(
            nameField,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        shell.addView(
            genderRow(),
            LayoutParams(px(GENDER_W), px(GENDER_H)).apply {
                leftMargin = px(GENDER_LEFT)
                topMargin = px(GENDER_TOP)
            },
        )
        shell.addView(
            statHex,
            LayoutParams(px(HEX_W), px(HEX_H)).apply {
                leftMargin = px(HEX_LEFT)
                topMargin = px(HEX_TOP)
            },
        )
        // Label tops step by 16 from 40, so LUK, ordinal 5, sits at 40 + 5*16 = 120.
        statLabels.forEach { (stat, view) ->
            shell.addView(
                view,
                LayoutParams(px(24), px(14)).apply {
                    leftMargin = px(STAT_INFO_LEFT)
                    topMargin = px(STAT_INFO_TOP + stat.ordinal * STAT_INFO_STEP)
                },
            )
        }
        hairLeft =
            bmpButton(
                "$PREFIX/scroll1left.bmp",
                listOf("$PREFIX/scroll_left.bmp", "scroll1left.bmp"),
            ) {
                // Hair style wraps inside 2..26: stepping left from 2 goes to 26.
                if (hairStyle <= MIN_HAIR_STYLE) hairStyle = MAX_HAIR_STYLE else hairStyle--
                refreshPreview()
            }
        hairRight =
            bmpButton(
                "$PREFIX/scroll1right.bmp",
                listOf("$PREFIX/scroll_right.bmp", "scroll1right.bmp"),
            ) {
                // Stepping right from 26 wraps back to 2.
                if (hairStyle >= MAX_HAIR_STYLE) hairStyle = MIN_HAIR_STYLE else hairStyle++
                refreshPreview()
            }
        hairUp =
            bmpButton("$PREFIX/scroll0up.bmp", listOf("scroll0up.bmp")) {
                // Cycles the hair color through 0..9.
                hairColor = (hairColor + 1) % MAX_HAIR_COLOR
                refreshPreview()
            }
        shell.addView(
            hairLeft,
            LayoutParams(px(SCROLL_SIZE), px(SCROLL_SIZE)).apply {
                leftMargin = px(HAIR_LEFT_LEFT)
                topMargin = px(HAIR_LEFT_TOP)
            },
        )
        shell.addView(
            hairUp,
            LayoutParams(px(SCROLL_SIZE), px(SCROLL_SIZE)).apply {
                leftMargin = px(HAIR_UP_LEFT)
                topMargin = px(HAIR_UP_TOP)
            },
        )
        shell.addView(
            hairRight,
            LayoutParams(px(SCROLL_SIZE), px(SCROLL_SIZE)).apply {
                leftMargin = px(HAIR_RIGHT_LEFT)
                topMargin = px(HAIR_RIGHT_TOP)
            },
        )
        // Each stat arrow raises its own stat through bumpStat; statArrowPos supplies the
        // position.
        Stat.entries.forEach { stat ->
            val (top, left) = statArrowPos(stat)
            val btn =
                bmpButton("$PREFIX/arw-${stat.key}0.bmp", listOf("$PREFIX/arw-${stat.key}0.bmp")) {
                    bumpStat(stat)
                }
            statButtons[stat] = btn
            shell.addView(
                btn,
                LayoutParams(px(STAT_BTN), px(STAT_BTN)).apply {
                    leftMargin = px(left)
                    topMargin = px(top)
                },
            )
        }
        makeBtn =
            bmpButton("$PREFIX/btn_make.bmp") {
                onMakeClicked()
            }
        cancelBtn =
            bmpButton("$PREFIX/btn_cancel.bmp") {
                callbacks.onCancel()
            }
        // Both buttons are anchored to the bottom-right corner. Cancel ends 4 window pixels from
        // the right edge and make ends 50 from it, so with a width of 42 there is a 50-4-42 = 4
        // pixel gap between them.
        shell.addView(
            makeBtn,
            LayoutParams(px(BTN_W), px(BTN_H)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(MAKE_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )
        shell.addView(
            cancelBtn,
            LayoutParams(px(BTN_W), px(BTN_H)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(CANCEL_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )
        addView(shell, LayoutParams(px(WIN_W), px(WIN_H), Gravity.CENTER))
        // nameHost was added before the gender row, hexagon and buttons; raising it puts the
        // EditText above them for drawing and touches.
        shell.bringChildToFront(nameHost)
        // Labels and gender styling are set once here; loadArt fills the bitmaps in later,
        // asynchronously.
        updateStatLabels()
        refreshGenderVisual()
        loadArt()
    }

    /** Name field: black text, no background fill. */
    private fun buildNameField(): EditText {
        // The text size is the field height minus 3 window pixels, capped at 11 and at least 8
        // screen pixels. Example: at scale 1 and density 1.5, 14 - 3 = 11, which the cap keeps at
        // 11.
        val name =
            EditText(context).apply {
                setTextColor(Color.BLACK)
                setHintTextColor(Color.DKGRAY)
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    (px(NAME_H) - px(3)).toFloat().coerceAtMost(px(11).toFloat()).coerceAtLeast(8f),
                )
                typeface = Typeface.SANS_SERIF
                setIncludeFontPadding(false)
                background = null
                setBackgroundTintList(null)
                setPadding(px(3), px(2), px(2), 0)
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                minHeight = px(NAME_H)
                minimumHeight = px(NAME_H)
                maxHeight = px(NAME_H)
                setSingleLine(true)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // Limits the typed name to 23 characters.
                filters = arrayOf(InputFilter.LengthFilter(23))
                setCursorVisible(true)
            }
        return name
    }

    /**
     * Resets every draft field except sex, which keeps its current value. It restarts the rotation
     * timer, removing any pending post first so only one rotation chain runs.
     */
    override fun openForSlot(targetSlot: Int) {
        slot = targetSlot
        hairStyle = MIN_HAIR_STYLE
        hairColor = 0
        direction = 0
        Stat.entries.forEach { stats[it] = DEFAULT_STAT }
        nameField.setText("")
        updateStatLabels()
        statHex.invalidate()
        refreshGenderVisual()
        setLoading(false)
        refreshPreview()
        rotateHandler.removeCallbacks(rotateRunnable)
        rotateHandler.postDelayed(rotateRunnable, ROTATE_MS)
    }

    override fun setAccountSex(value: Int) {
        // Any value outside 0..1 is clamped, so 2 becomes female's opposite, male (1), and -1
        // becomes female (0).
        sex = value.coerceIn(0, 1)
        refreshGenderVisual()
        refreshPreview()
    }

    /**
     * Gender buttons are disabled through isEnabled, but applyGenderSelected always sets alpha to
     * 1, so they keep their look. On unlocking, their styling is refreshed.
     */
    override fun setLoading(value: Boolean) {
        loading = value
        nameField.isEnabled = !value
        makeBtn.setEnabledVisual(!value)
        cancelBtn.setEnabledVisual(!value)
        hairLeft.setEnabledVisual(!value)
        hairRight.setEnabledVisual(!value)
        hairUp.setEnabledVisual(!value)
        btnGenderM.isEnabled = !value
        btnGenderF.isEnabled = !value
        if (!value) refreshGenderVisual()
        statButtons.values.forEach { it.setEnabledVisual(!value) }
    }

    /**
     * The name is exported untrimmed; only onMakeClicked trims it. Missing stats fall back to 5.
     */
    override fun snapshot(): CreateCharDraft =
        CreateCharDraft(
            slot = slot,
            name = nameField.text?.toString() ?: "",
            sex = sex,
            hairStyle = hairStyle,
            hairColor = hairColor,
            direction = direction,
            loading = loading,
            jobId = JOB_NOVICE,
            str = stats[Stat.STR] ?: DEFAULT_STAT,
            agi = stats[Stat.AGI] ?: DEFAULT_STAT,
            vit = stats[Stat.VIT] ?: DEFAULT_STAT,
            intStat = stats[Stat.INT] ?: DEFAULT_STAT,
            dex = stats[Stat.DEX] ?: DEFAULT_STAT,
            luk = stats[Stat.LUK] ?: DEFAULT_STAT,
        )

    /**
     * Only sex is clamped; hair and stat values are taken as given. Unlike openForSlot, this does
     * not post the rotation runnable. setLoading runs before refreshPreview so the controls
     * reflect the draft's loading flag.
     */
    override fun restore(draft: CreateCharDraft) {
        slot = draft.slot
        sex = draft.sex.coerceIn(0, 1)
        hairStyle = draft.hairStyle
        hairColor = draft.hairColor
        direction = draft.direction
        stats[Stat.STR] = draft.str
        stats[Stat.AGI] = draft.agi
        stats[Stat.VIT] = draft.vit
        stats[Stat.INT] = draft.intStat
        stats[Stat.DEX] = draft.dex
        stats[Stat.LUK] = draft.luk
        nameField.setText(draft.name)
        updateStatLabels()
        statHex.invalidate()
        refreshGenderVisual()
        setLoading(draft.loading)
        refreshPreview()
    }

    /**
     * Stops the rotation and any preview render in progress so neither touches the view after it
     * leaves the window.
     */
    override fun onDetachedFromWindow() {
        rotateHandler.removeCallbacks(rotateRunnable)
        previewJob?.cancel()
        super.onDetachedFromWindow()
    }

    /** Reloads the window and name-field art. */
    fun reloadArt() {
        loadArt()
    }

    /**
     * The array order STR, AGI, VIT, INT, DEX, LUK matches the Stat ordinals and
     * previewCharacter's indexes 0..5.
     */
    private fun statValues(): IntArray =
        intArrayOf(
            stats[Stat.STR] ?: DEFAULT_STAT,
            stats[Stat.AGI] ?: DEFAULT_STAT,
            stats[Stat.VIT] ?: DEFAULT_STAT,
            stats[Stat.INT] ?: DEFAULT_STAT,
            stats[Stat.DEX] ?: DEFAULT_STAT,
            stats[Stat.LUK] ?: DEFAULT_STAT,
        )

    private fun onMakeClicked() {
        // Surrounding whitespace is trimmed and an empty name is still passed on; this panel does
        // no other name check.
        val name = (nameField.text?.toString().orEmpty()).trim()
        callbacks.onCreate(
            name = name,
            slot = slot,
            hairStyle = hairStyle,
            hairColor = hairColor,
            jobId = JOB_NOVICE,
            sex = sex,
            str = stats[Stat.STR] ?: DEFAULT_STAT,
            agi = stats[Stat.AGI] ?: DEFAULT_STAT,
            vit = stats[Stat.VIT] ?: DEFAULT_STAT,
            intStat = stats[Stat.INT] ?: DEFAULT_STAT,
            dex = stats[Stat.DEX] ?: DEFAULT_STAT,
            luk = stats[Stat.LUK] ?: DEFAULT_STAT,
        )
    }

    /**
     * Ignored while loading or when the value is unchanged, which avoids a redundant preview
     * render.
     */
    private fun setSex(value: Int) {
        if (loading || sex == value) return
        sex = value.coerceIn(0, 1)
        refreshGenderVisual()
        refreshPreview()
    }

    private fun refreshGenderVisual() {
        applyGenderSelected(btnGenderM, selected = sex == SEX_MALE)
        applyGenderSelected(btnGenderF, selected = sex == SEX_FEMALE)
    }

    /**
     * Replaces the background with a fresh drawable on each call. The stroke is at least 1 pixel,
     * so it stays visible at small scales.
     */
    private fun applyGenderSelected(
        btn: TextView,
        selected: Boolean,
    ) {
        val fill = 0xFFF4F8FC.toInt()
        val fillSelected = 0xFFE8F0F8.toInt()
        val stroke = 0xFFC8D4E0.toInt()
        val strokeSelected = 0xFF6A8498.toInt()
        btn.background =
            GradientDrawable().apply {
                setColor(if (selected) fillSelected else fill)
                setStroke(
                    px(1).coerceAtLeast(1),
                    if (selected) strokeSelected else stroke,
                )
                cornerRadius = px(2).toFloat()
            }
        btn.setTypeface(if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        btn.setTextColor(if (selected) Color.BLACK else strokeSelected)
        btn.alpha = 1f
    }

    private fun genderButton(
        label: String,
        onClick: () -> Unit,
    ): TextView =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(0xFF6A8498.toInt())
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                px(9).toFloat().coerceAtLeast(8f),
            )
            typeface = Typeface.DEFAULT
            setIncludeFontPadding(false)
            setOnClickListener { onClick() }
        }

    /**
     * Equal weights split the row width between the two buttons after the 4-window-pixel gap
     * before Female.
     */
    private fun genderRow(): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                btnGenderM,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
            )
            addView(
                btnGenderF,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                    marginStart = px(4)
                },
            )
        }

    // Raising a stat lowers its opposite stat by one.
    private fun bumpStat(stat: Stat) {
        if (loading) return
        if ((stats[stat] ?: DEFAULT_STAT) >= MAX_STAT) return
        // statPairs is initialized after the init block, so this must not run during construction.
        // It is only reached from arrow clicks.
        val other = statPairs[stat] ?: return
        stats[stat] = (stats[stat] ?: DEFAULT_STAT) + 1
        stats[other] = (stats[other] ?: DEFAULT_STAT) - 1
        updateStatLabels()
        statHex.invalidate()
    }

    private fun updateStatLabels() {
        statLabels.forEach { (stat, tv) -> tv.text = (stats[stat] ?: DEFAULT_STAT).toString() }
    }

    /**
     * Cancels the previous render so only the latest settings reach the image. The character and
     * direction are captured before the IO switch so the background work uses a fixed copy.
     */
    private fun refreshPreview() {
        previewJob?.cancel()
        val character = previewCharacter()
        val dir = direction
        previewJob =
            scope.launch {
                val bmp =
                    withContext(Dispatchers.IO) {
                        val w = px(PREVIEW_W)
                        val h = px(PREVIEW_H)
                        // Direction is clamped to 0..7. If there is no animation strip, a single
                        // loaded image is used instead; if neither exists, the coroutine ends and
                        // the previous bitmap stays.
                        val strip = avatars.animationStrip(character, 0, dir.coerceIn(0, 7), 0)
                        val cell =
                            strip?.frames?.firstOrNull()
                                ?: avatars.load(character, 0)
                                ?: return@withContext null
                        // Without a strip, the foot padding is estimated as 12% of the cell
                        // height; for example, a 100-pixel cell gives 12.
                        val footPad = if (strip != null) strip.bodyFootPadPx else cell.height * 0.12f
                        PaperdollFit.toSlot(
                            body = cell,
                            footYPx = footPad,
                            cellW = w,
                            cellH = h,
                            inset = px(FOOT_INSET),
                            shadow = avatars.loadShadow(),
                            shadowSize = ShadowTable.size(0),
                        )
                    } ?: return@launch
                // Runs on the scope's own dispatcher once withContext returns, not on an
                // explicitly chosen one.
                preview.setImageBitmap(bmp)
            }
    }

    /**
     * A throwaway character used only to render the preview. The stats come from statValues() in
     * Stat order, and the remaining fixed values are placeholders for drawing.
     */
    private fun previewCharacter(): CharacterInfo {
        val st = statValues()
        return CharacterInfo(
            -1,
            "preview",
            slot,
            1,
            1,
            0,
            hairStyle,
            hairColor,
            0,
            zeny = 0,
            hp = 40,
            maxHp = 40,
            sp = 11,
            maxSp = 11,
            mapName = "",
            str = st[0],
            agi = st[1],
            vit = st[2],
            intStat = st[3],
            dex = st[4],
            luk = st[5],
            sex = sex,
        )
    }

    private fun statTv(): TextView =
        TextView(context).apply {
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
            typeface = Typeface.SANS_SERIF
            gravity = Gravity.CENTER
            setIncludeFontPadding(false)
        }

    /**
     * Normal, hover and pressed states all use the same image, so the button shows no visual press
     * change from its art.
     */
    private fun bmpButton(
        primary: String,
        fallbackPaths: List<String> = emptyList(),
        onClick: () -> Unit,
    ): RoBmpButton =
        RoBmpButton(
            context = context,
            textures = textures,
            scope = scope,
            normalPath = primary,
            hoverPath = primary,
            pressedPath = primary,
            fallbackPaths = fallbackPaths,
            scaleType = ImageView.ScaleType.FIT_XY,
            onClick = onClick,
        )

    /**
     * Both bitmaps load one after the other on IO, then are applied together on Main. A null
     * result leaves the current image unchanged, so a missing file does not clear art that was
     * already shown.
     */
    private fun loadArt() {
        scope.launch {
            val bg = withContext(Dispatchers.IO) { textures.load(WINDOW_BMP) }
            val nameBitmap = withContext(Dispatchers.IO) { textures.load(NAME_BMP) }
            withContext(Dispatchers.Main) {
                bg?.let { windowBg.setImageBitmap(it) }
                nameBitmap?.let { nameBg.setImageBitmap(it) }
            }
        }
    }

    // (top, left) of each stat arrow in classic window pixels.
    private fun statArrowPos(stat: Stat): Pair<Int, Int> =
        when (stat) {
            Stat.STR -> 50 to 270
            Stat.AGI -> 103 to 191
            Stat.VIT -> 104 to 348
            Stat.INT -> 243 to 270
            Stat.DEX -> 190 to 191
            Stat.LUK -> 190 to 348
        }

    /**
     * Symmetric pairing used by bumpStat: STR with INT, VIT with DEX, LUK with AGI.
     */
    private val statPairs =
        mapOf(
            Stat.STR to Stat.INT,
            Stat.INT to Stat.STR,
            Stat.VIT to Stat.DEX,
            Stat.DEX to Stat.VIT,
            Stat.LUK to Stat.AGI,
            Stat.AGI to Stat.LUK,
        )
}
