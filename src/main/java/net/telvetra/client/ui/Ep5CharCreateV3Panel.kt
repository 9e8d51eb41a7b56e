/*
 * Builds and runs a character-creation window whose layout is given in fixed design units that
 * px() scales to the screen. The init block builds one shell FrameLayout of image, text and button
 * views, then starts art and preview loading. User input goes through setRace, setSex, the hair
 * cycles and the rotate buttons, which change private draft fields and redraw previews.
 * loadPreview renders each preview on Dispatchers.IO as one coroutine Job per preview view; a Job
 * is cancelled when it is replaced or when the view detaches. Callers use the CreateCharPanelView
 * overrides (openForSlot, restore, snapshot, setLoading), and the Make and close buttons report
 * back through callbacks.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.sprite.PaperdollFit
import net.telvetra.client.sprite.ShadowTable

/**
 * **Create Character** window on the classic 576×358 layout: Human and Doram race rows,
 * name field, gender and hair controls and a rotatable model preview.
 */
class Ep5CharCreateV3Panel(
    context: Context,
    private val textures: UiTextureLoader,
    private val avatars: AvatarRepository,
    private val scope: CoroutineScope,
    private val msgTable: List<String> = emptyList(),
    private val callbacks: CreateCharPanelCallbacks,
) : FrameLayout(context), CreateCharPanelView {

    /**
     * Holds asset paths, sex and race ids, and layout constants in design units; every layout
     * constant goes through px() before it reaches a LayoutParams or padding.
     */
    companion object {
        const val PREFIX = "make_character"
        const val PREFIX_V2 = "make_character_ver2"
        const val WINDOW_BMP = "$PREFIX/bg_create_character.bmp"
        /**
         * The value range SEX_FEMALE..SEX_MALE (0..1) is also the clamp range that setAccountSex
         * applies.
         */
        const val SEX_MALE = 1
        const val SEX_FEMALE = 0
        const val JOB_HUMAN = 0
        const val JOB_DORAM = 4218
        const val DEFAULT_STAT = 1

        /**
         * Design-space window size; the scale property fits these two numbers to the screen.
         */
        const val WIN_W: Int = 576
        const val WIN_H: Int = 358

        const val ARROW_GAP = 40
        const val ARROW_H = 20
        const val ARROW_W = 38
        const val CLOSE_RIGHT = 3
        const val CLOSE_SIZE = 11
        const val CLOSE_TOP = 3
        const val CONTROL_HIT_H = 22
        const val CONTROL_HIT_LEFT = 390
        const val CONTROL_HIT_TOP_COLOR = 238
        const val CONTROL_HIT_TOP_GENDER = 194
        const val CONTROL_HIT_TOP_STYLE = 216
        const val CONTROL_HIT_W = 180
        /**
         * One design unit is exactly one pixel when density is 1.5 and scale is 1.
         */
        private const val DENSITY_REF = 1.5f
        const val DESC_H = 60
        const val DESC_LEFT = 90
        const val DESC_TOP = 22
        const val DESC_W = 248
        const val DORAM_TOP = 177
        const val FOOT_INSET = 8
        const val GENDER_GAP = 40
        const val GENDER_H = 20
        const val GENDER_LEFT = 475
        const val GENDER_TOP = 194
        const val GENDER_W = 38
        const val HAIR_COLOR_LEFT = 475
        const val HAIR_COLOR_TOP = 238
        const val HAIR_STYLE_LEFT = 475
        const val HAIR_STYLE_TOP = 216
        const val HUMAN_TOP = 32
        const val JOBS_H = 26
        const val JOBS_LEFT = 120
        const val JOBS_TOP = 102
        const val JOBS_W = 226
        const val MAKE_H = 20
        const val MAKE_LEFT = 445
        const val MAKE_TOP = 280
        const val MAKE_W = 68
        const val MODEL_H = 110
        const val MODEL_LEFT = 442
        const val MODEL_TOP = 40
        const val MODEL_W = 65
        const val MSG_DORAM_DESC = 3021
        const val MSG_DORAM_JOBS = 3019
        const val MSG_DORAM_TITLE = 3018
        const val MSG_HUMAN_DESC = 3020
        const val MSG_HUMAN_JOBS = 3017
        const val MSG_HUMAN_TITLE = 3016
        const val NAME_H = 18
        const val NAME_LEFT = 438
        const val NAME_TEXT = 12
        const val NAME_TOP = 163
        const val NAME_W = 110
        const val RACE_H = 138
        const val RACE_LEFT = 20
        const val RACE_PREVIEW_H = 110
        const val RACE_PREVIEW_LEFT = 16
        const val RACE_PREVIEW_TOP = 16
        const val RACE_PREVIEW_W = 65
        const val RACE_W = 358
        const val ROT_HIT = 52
        const val ROT_LEFT = 425
        const val ROT_RIGHT = 505
        const val ROT_SIZE = 20
        const val ROT_TOP = 100
        const val TITLE_H = 20
        const val TITLE_LEFT = 34
        const val TITLE_TOP = 14
        const val TITLE_W = 80

        /**
         * Gives true only when the background bitmap path resolves, so a caller can check for
         * assets before building this panel.
         */
        fun hasAssets(textures: UiTextureLoader): Boolean =
            textures.resolveFile(WINDOW_BMP) != null
    }

    /**
     * Draft state. The Make button sends these fields, and snapshot and restore copy them.
     */
    private var slot: Int = 0
    private var sex: Int = SEX_MALE
    private var jobId: Int = JOB_HUMAN
    private var hairStyle: Int = 1
    private var hairColor: Int = 0
    /**
     * Facing index 0..7, stepped by the rotate buttons and clamped again in loadPreview.
     */
    private var direction: Int = 0
    /**
     * Set by setLoading. setRace, setSex, the hair cycles and onMakeClicked all return early while
     * it is true.
     */
    private var loading: Boolean = false

    /**
     * One handle per preview view, so a new render request can cancel the one still running for
     * the same view.
     */
    private var modelPreviewJob: Job? = null
    private var humanPreviewJob: Job? = null
    private var doramPreviewJob: Job? = null

    private val density = resources.displayMetrics.density

    /** Fits the classic window into the screen minus an 8dp margin on each side. */
    private val scale: Float = run {
        val availW = (resources.displayMetrics.widthPixels.toFloat() - density * 16f).coerceAtLeast(1f)
        val availH = (resources.displayMetrics.heightPixels.toFloat() - density * 16f).coerceAtLeast(1f)
        kotlin.math.min(
            availW / (WIN_W * density / DENSITY_REF),
            availH / (WIN_H * density / DENSITY_REF),
        ).coerceIn(0.45f, 1.35f)
    }

    /**
     * Fixed-size container that holds every child of the window; init adds it to this panel
     * centered.
     */
    private val shell = FrameLayout(context)
    private val windowBg = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    /**
     * Race row highlights; their click listeners call setRace, and setLoading toggles isEnabled on
     * them.
     */
    private val humanMark = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        isClickable = true
    }
    private val doramMark = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        isClickable = true
    }

    private val humanPreview = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private val doramPreview = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private val modelPreview = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Stays null until loadArt finishes; refreshRaceMark reads it each time it runs.
     */
    private var raceMarkBmp: Bitmap? = null

    /**
     * Assigned inside init before any method that touches them is called, so setLoading and the
     * refresh methods must not run before init has built them.
     */
    private lateinit var nameField: EditText
    private lateinit var closeBtn: RoBmpButton
    private lateinit var makeBtn: RoBmpButton
    private lateinit var genderMale: RoBmpButton
    private lateinit var genderFemale: RoBmpButton
    private lateinit var hairStyleLeft: RoBmpButton
    private lateinit var hairStyleRight: RoBmpButton
    private lateinit var hairColorLeft: RoBmpButton
    private lateinit var hairColorRight: RoBmpButton
    private lateinit var rotLeft: RoBmpButton
    private lateinit var rotRight: RoBmpButton

    /**
     * Converts design units to pixels and truncates. Example: scale 1.2 at density 3 gives px(20)
     * = 20·1.2·3/1.5 = 48.
     */
    private fun px(classic: Int): Int = (classic * scale * density / DENSITY_REF).toInt()

    /**
     * Builds a single-line plain-text field with no suggestions, capped at 23 characters by the
     * length filter.
     */
    private fun buildNameField(): EditText = EditText(context).apply {
        setTextColor(Color.BLACK)
        setHintTextColor(Color.DKGRAY)
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            px(NAME_TEXT).toFloat().coerceIn(11f, kotlin.math.max(11f, px(13).toFloat())),
        )
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        background = null
        setPadding(px(2), 0, px(2), 0)
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        setSingleLine()
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(23))
        isCursorVisible = true
    }

    /**
     * The three factories below share one style per role and are called once for each race row.
     */
    private fun raceTitleTv(): TextView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12).toFloat().coerceAtLeast(10f))
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun raceDescTv(): TextView = TextView(context).apply {
        setTextColor(0xFF3A3A3A.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
    }

    private fun raceJobsTv(): TextView = TextView(context).apply {
        setTextColor(0xFF3A3A3A.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(10).toFloat().coerceAtLeast(8f))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * These initializers run in declaration order after scale, so px() inside the factories
     * already has its final scale.
     */
    private val humanTitle = raceTitleTv()
    private val humanDesc = raceDescTv()
    private val humanJobs = raceJobsTv()
    private val doramTitle = raceTitleTv()
    private val doramDesc = raceDescTv()
    private val doramJobs = raceJobsTv()

    init {
        // The panel fills its parent; the window itself is the centered shell added at the end of
        // init.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )

        // Added first, so it is drawn beneath every child added later in this FrameLayout.
        shell.addView(
            windowBg,
            FrameLayout.LayoutParams(px(WIN_W), px(WIN_H)),
        )

        shell.addView(
            humanMark,
            FrameLayout.LayoutParams(px(RACE_W), px(RACE_H)).apply {
                leftMargin = px(RACE_LEFT)
                topMargin = px(HUMAN_TOP)
            },
        )
        shell.addView(
            doramMark,
            FrameLayout.LayoutParams(px(RACE_W), px(RACE_H)).apply {
                leftMargin = px(RACE_LEFT)
                topMargin = px(DORAM_TOP)
            },
        )

        // Both listeners call setRace, which ignores clicks during loading and clicks on the race
        // that is already selected.
        humanMark.setOnClickListener { setRace(JOB_HUMAN) }
        doramMark.setOnClickListener { setRace(JOB_DORAM) }

        // Same text layout for both rows, shifted only by each row's top offset.
        addRaceTexts(humanTitle, humanDesc, humanJobs, HUMAN_TOP)
        addRaceTexts(doramTitle, doramDesc, doramJobs, DORAM_TOP)

        shell.addView(
            humanPreview,
            FrameLayout.LayoutParams(px(RACE_PREVIEW_W), px(RACE_PREVIEW_H)).apply {
                // Left 36 is RACE_LEFT plus 16; top 48 is HUMAN_TOP plus 16, matching the 16-unit
                // RACE_PREVIEW offsets.
                leftMargin = px(36)
                topMargin = px(48)
            },
        )
        shell.addView(
            doramPreview,
            FrameLayout.LayoutParams(px(RACE_PREVIEW_W), px(RACE_PREVIEW_H)).apply {
                leftMargin = px(36)
                // 193 is DORAM_TOP (177) plus 16, the same offset as the Human preview.
                topMargin = px(193)
            },
        )
        shell.addView(
            modelPreview,
            FrameLayout.LayoutParams(px(MODEL_W), px(MODEL_H)).apply {
                leftMargin = px(MODEL_LEFT)
                topMargin = px(MODEL_TOP)
            },
        )

        // Built here rather than at declaration, so it is created after scale and added above the
        // previews.
        nameField = buildNameField()
        shell.addView(
            nameField,
            FrameLayout.LayoutParams(px(NAME_W), px(NAME_H)).apply {
                leftMargin = px(NAME_LEFT)
                topMargin = px(NAME_TOP)
            },
        )

        // The hover and pressed states share the same bitmap; fallbackPaths are handed to
        // RoBmpButton alongside the three main paths.
        closeBtn = bmpButton(
            "basic_interface/sys_close_off.bmp",
            "basic_interface/sys_close_on.bmp",
            "basic_interface/sys_close_on.bmp",
            fallbackPaths = listOf(
                "$PREFIX_V2/bt_close_normal.bmp",
                "$PREFIX_V2/bt_close_over.bmp",
            ),
        ) { callbacks.onCancel() }
        // The 11-unit art gets a hit box of at least 48dp. With end = true the inset is subtracted
        // from the right margin, which clamps to 0 when CLOSE_RIGHT is smaller than the inset.
        placeHitButton(closeBtn, CLOSE_SIZE, CLOSE_SIZE, end = true) { p ->
            p.rightMargin = px(CLOSE_RIGHT)
            p.topMargin = px(CLOSE_TOP)
            p.gravity = Gravity.END or Gravity.TOP
        }

        makeBtn = bmpButton(
            "make_character/btn_create_out.bmp",
            "make_character/btn_create_over.bmp",
            "make_character/btn_create_press.bmp",
        ) { onMakeClicked() }
        shell.addView(
            makeBtn,
            FrameLayout.LayoutParams(px(MAKE_W), px(MAKE_H)).apply {
                leftMargin = px(MAKE_LEFT)
                topMargin = px(MAKE_TOP)
            },
        )

        rotLeft = bmpButton(
            "make_character/chr_arrow_rotate_l_out.bmp",
            "make_character/chr_arrow_rotate_l_over.bmp",
            "make_character/chr_arrow_rotate_l_press.bmp",
        ) {
            // Steps the facing forward with wraparound: 7 becomes 0.
            direction = (direction + 1) % 8
            refreshModelPreview()
        }
        rotRight = bmpButton(
            "make_character/chr_arrow_rotate_r_out.bmp",
            "make_character/chr_arrow_rotate_r_over.bmp",
            "make_character/chr_arrow_rotate_r_press.bmp",
        ) {
            // Adding 7 mod 8 steps backward without going negative: 0 becomes 7.
            direction = (direction + 7) % 8
            refreshModelPreview()
        }
        // ROT_HIT 52 is raised to 48dp when that is larger. Example at density 1.5, scale 1: the
        // container is 72 px, the inset is (72−20)/2 = 26, and the left margin becomes 425−26 =
        // 399.
        placeHitButton(rotLeft, ROT_SIZE, ROT_SIZE, ROT_HIT) { p ->
            p.leftMargin = px(ROT_LEFT)
            p.topMargin = px(ROT_TOP)
        }
        placeHitButton(rotRight, ROT_SIZE, ROT_SIZE, ROT_HIT) { p ->
            p.leftMargin = px(ROT_RIGHT)
            p.topMargin = px(ROT_TOP)
        }

        genderMale = bmpButton(
            "make_character/btn_gender_m_out.bmp",
            "make_character/btn_gender_m_over.bmp",
            "make_character/btn_gender_m_press.bmp",
        ) { setSex(SEX_MALE) }
        genderFemale = bmpButton(
            "make_character/btn_gender_f_out.bmp",
            "make_character/btn_gender_f_over.bmp",
            "make_character/btn_gender_f_press.bmp",
        ) { setSex(SEX_FEMALE) }
        // Gender, hair style and hair color each use one row split at x 513 into a left hit box
        // and a right one.
        placeControlRow(
            genderMale,
            artLeft = GENDER_LEFT,
            artTop = GENDER_TOP,
            artW = GENDER_W,
            artH = GENDER_H,
            hitTop = CONTROL_HIT_TOP_GENDER,
        )
        // trailing = true gives this button the right-hand part of the row, from the split to the
        // row end.
        placeControlRow(
            genderFemale,
            artLeft = 515,
            artTop = GENDER_TOP,
            artW = GENDER_W,
            artH = GENDER_H,
            hitTop = CONTROL_HIT_TOP_GENDER,
            trailing = true,
        )

        // Left arrows pass −1 and right arrows pass +1; the cycle methods wrap at the race's
        // limits.
        hairStyleLeft = arrowBox { cycleHairStyle(-1) }
        hairStyleRight = arrowBox(right = true) { cycleHairStyle(1) }
        hairColorLeft = arrowBox { cycleHairColor(-1) }
        hairColorRight = arrowBox(right = true) { cycleHairColor(1) }
        placeControlRow(hairStyleLeft, HAIR_STYLE_LEFT, HAIR_STYLE_TOP, ARROW_W, ARROW_H, CONTROL_HIT_TOP_STYLE)
        placeControlRow(hairStyleRight, 515, HAIR_STYLE_TOP, ARROW_W, ARROW_H, CONTROL_HIT_TOP_STYLE, trailing = true)
        placeControlRow(hairColorLeft, HAIR_COLOR_LEFT, HAIR_COLOR_TOP, ARROW_W, ARROW_H, CONTROL_HIT_TOP_COLOR)
        placeControlRow(hairColorRight, 515, HAIR_COLOR_TOP, ARROW_W, ARROW_H, CONTROL_HIT_TOP_COLOR, trailing = true)

        // Centers the shell at its scaled window size inside the full-screen panel.
        addView(shell, FrameLayout.LayoutParams(px(WIN_W), px(WIN_H), Gravity.CENTER))

        // Every lateinit view exists at this point. loadArt is asynchronous, so refreshRaceMark
        // here still sees a null mark bitmap until loading finishes.
        applyRaceMessages()
        loadArt()
        refreshRaceMark()
        refreshGenderArt()
        refreshAllPreviews()
    }

    /**
     * Picks the _l or _r asset set and builds the out, over and press paths from the same prefix.
     */
    private fun arrowBox(
        right: Boolean = false,
        onClick: () -> Unit,
    ): RoBmpButton = bmpButton(
        "make_character/${if (right) "arrow_box_r" else "arrow_box_l"}_out.bmp",
        "make_character/${if (right) "arrow_box_r" else "arrow_box_l"}_over.bmp",
        "make_character/${if (right) "arrow_box_r" else "arrow_box_l"}_press.bmp",
        onClick = onClick,
    )

    /**
     * Places [btn] in a square hit box of at least 48dp (or [hit] classic units), padding the
     * [artW]×[artH] art to its center and shifting the margins so the art stays in place.
     */
    private fun placeHitButton(
        btn: RoBmpButton,
        artW: Int,
        artH: Int,
        hit: Int = kotlin.math.max(artW, artH),
        end: Boolean = false,
        configure: (FrameLayout.LayoutParams) -> Unit,
    ) {
        // Sizes are converted before insets are taken, so insets are in pixels.
        val artWpx = px(artW)
        val artHpx = px(artH)
        // The hit box is a square of side max(px(hit), 48dp) in pixels.
        val containerPx = kotlin.math.max(px(hit), (density * 48f).toInt())
        // Centers the art in the square; when the art is larger than the square, the inset clamps
        // to 0.
        val insetX = ((containerPx - artWpx) / 2).coerceAtLeast(0)
        val insetY = ((containerPx - artHpx) / 2).coerceAtLeast(0)
        btn.setPadding(insetX, insetY, insetX, insetY)
        val lp = FrameLayout.LayoutParams(containerPx, containerPx).also { configure(it) }
        if (end) {
            // Pulls the margin back by the inset, so the centered art lands where the configured
            // margin placed it. The result clamps to 0, which moves the art when the margin was
            // smaller than the inset.
            lp.rightMargin = (lp.rightMargin - insetX).coerceAtLeast(0)
        } else {
            lp.leftMargin = (lp.leftMargin - insetX).coerceAtLeast(0)
        }
        // The same compensation applies vertically, with the same clamp at 0.
        lp.topMargin = (lp.topMargin - insetY).coerceAtLeast(0)
        shell.addView(btn, lp)
    }

    private fun placeControlRow(
        btn: RoBmpButton,
        artLeft: Int,
        artTop: Int,
        artW: Int,
        artH: Int,
        hitTop: Int,
        trailing: Boolean = false,
    ) {
        // Each control row is split into two hit boxes at x = 513.
        val splitX = 513
        // The left part spans 390..513 (123 units). The trailing part spans 513..570 (57 units),
        // where 570 is CONTROL_HIT_LEFT plus CONTROL_HIT_W.
        val hitLeft = if (trailing) splitX else CONTROL_HIT_LEFT
        val hitRight = if (trailing) CONTROL_HIT_LEFT + CONTROL_HIT_W else splitX
        // Keeps the hit box at least as wide as the art when the part is narrower than the art.
        val hitW = (hitRight - hitLeft).coerceAtLeast(artW)
        // Padding places the art at its design position inside the wider hit box. Example for male
        // gender at scale 1, density 1.5: padL 85, padT 0, padR 123−85−38 = 0, padB 22−0−20 = 2.
        val padL = px(artLeft - hitLeft).coerceAtLeast(0)
        val padT = px(artTop - hitTop).coerceAtLeast(0)
        // The right and bottom padding fill the rest of the box. Each px() call truncates on its
        // own, so pads can differ by a pixel from a direct conversion; negatives clamp to 0.
        val padR = (px(hitW) - padL - px(artW)).coerceAtLeast(0)
        val padB = (px(CONTROL_HIT_H) - padT - px(artH)).coerceAtLeast(0)
        btn.setPadding(padL, padT, padR, padB)
        val lp = FrameLayout.LayoutParams(px(hitW), px(CONTROL_HIT_H)).apply {
            leftMargin = px(hitLeft)
            topMargin = px(hitTop)
        }
        shell.addView(btn, lp)
    }

    /**
     * Offsets are relative to the row top. Example for Doram: title at 177+14 = 191, description
     * at 199, job list at 279.
     */
    private fun addRaceTexts(title: TextView, desc: TextView, jobs: TextView, raceTop: Int) {
        shell.addView(
            title,
            FrameLayout.LayoutParams(px(TITLE_W), px(TITLE_H)).apply {
                leftMargin = px(54)
                topMargin = px(raceTop + TITLE_TOP)
            },
        )
        shell.addView(
            desc,
            FrameLayout.LayoutParams(px(DESC_W), px(DESC_H)).apply {
                leftMargin = px(110)
                topMargin = px(raceTop + DESC_TOP)
            },
        )
        shell.addView(
            jobs,
            FrameLayout.LayoutParams(px(JOBS_W), px(JOBS_H)).apply {
                leftMargin = px(140)
                topMargin = px(raceTop + JOBS_TOP)
            },
        )
    }

    /** Fill race blurbs from msg string table ids 3016–3021. */
    private fun applyRaceMessages() {
        // Each field pairs a message id from the companion with an English literal passed as the
        // third argument.
        humanTitle.text = MsgStringTable.get(msgTable, MSG_HUMAN_TITLE, "Human")
        humanDesc.text = MsgStringTable.get(
            msgTable,
            MSG_HUMAN_DESC,
            "Race of Midgard continent. Unlimited potential. Excellent adaptability to solve problems.",
        )
        humanJobs.text = MsgStringTable.get(
            msgTable,
            MSG_HUMAN_JOBS,
            "Merch, Swordy, Mage, Thief, Archer, Aco",
        )
        doramTitle.text = MsgStringTable.get(msgTable, MSG_DORAM_TITLE, "Doram")
        doramDesc.text = MsgStringTable.get(
            msgTable,
            MSG_DORAM_DESC,
            "Mysterious race from Far-faraway. Curious nature, strong in magic.",
        )
        doramJobs.text = MsgStringTable.get(
            msgTable,
            MSG_DORAM_JOBS,
            "Summoner",
        )
    }

    /**
     * Resets every draft field to the Human, male, hair 1, color 0, front-facing defaults and
     * clears the name. It also clears loading and redraws all previews.
     */
    override fun openForSlot(targetSlot: Int) {
        slot = targetSlot
        jobId = JOB_HUMAN
        sex = SEX_MALE
        hairStyle = 1
        hairColor = 0
        direction = 0
        nameField.setText("")
        setLoading(false)
        refreshRaceMark()
        refreshGenderArt()
        refreshAllPreviews()
    }

    override fun setAccountSex(sex: Int) {
        // Clamps to 0..1, so an out-of-range value such as 5 becomes SEX_MALE.
        this.sex = sex.coerceIn(SEX_FEMALE, SEX_MALE)
        refreshGenderArt()
        refreshAllPreviews()
    }

    /**
     * Disables the name field, every button and both race marks together; setEnabledVisual is
     * called on each RoBmpButton.
     */
    override fun setLoading(value: Boolean) {
        loading = value
        nameField.isEnabled = !value
        makeBtn.setEnabledVisual(!value)
        closeBtn.setEnabledVisual(!value)
        rotLeft.setEnabledVisual(!value)
        rotRight.setEnabledVisual(!value)
        genderMale.setEnabledVisual(!value)
        genderFemale.setEnabledVisual(!value)
        hairStyleLeft.setEnabledVisual(!value)
        hairStyleRight.setEnabledVisual(!value)
        hairColorLeft.setEnabledVisual(!value)
        hairColorRight.setEnabledVisual(!value)
        humanMark.isEnabled = !value
        doramMark.isEnabled = !value
    }

    /**
     * A null editable becomes an empty name. The six DEFAULT_STAT values follow jobId by position.
     */
    override fun snapshot(): CreateCharDraft = CreateCharDraft(
        slot = slot,
        name = nameField.text?.toString().orEmpty(),
        sex = sex,
        hairStyle = hairStyle,
        hairColor = hairColor,
        direction = direction,
        loading = loading,
        jobId = jobId,
        DEFAULT_STAT,
        DEFAULT_STAT,
        DEFAULT_STAT,
        DEFAULT_STAT,
        DEFAULT_STAT,
        DEFAULT_STAT,
    )

    /**
     * Clamps only the lower bounds of hair style and color. An out-of-range value is kept until a
     * cycle call wraps it; for example, a Human hairStyle of 40 plus 1 gives 41, which is above 29
     * and wraps to 1.
     */
    override fun restore(draft: CreateCharDraft) {
        slot = draft.slot
        sex = draft.sex
        jobId = draft.jobId
        hairStyle = draft.hairStyle.coerceAtLeast(1)
        hairColor = draft.hairColor.coerceAtLeast(0)
        direction = draft.direction
        nameField.setText(draft.name)
        // Called before the refreshes, so the controls' enabled state matches the restored draft.
        setLoading(draft.loading)
        refreshRaceMark()
        refreshGenderArt()
        refreshAllPreviews()
    }

    /**
     * Cancels in-flight preview renders so none of them writes a bitmap after detach.
     */
    override fun onDetachedFromWindow() {
        modelPreviewJob?.cancel()
        humanPreviewJob?.cancel()
        doramPreviewJob?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Starts a new background load of the window background and race mark.
     */
    fun reloadArt() {
        loadArt()
    }

    private fun onMakeClicked() {
        if (loading) return
        // Only surrounding whitespace is removed here; the name goes to callbacks.onCreate with no
        // length or emptiness check in this method.
        val trimmed = nameField.text?.toString().orEmpty().trim()
        callbacks.onCreate(
            trimmed,
            slot,
            hairStyle,
            hairColor,
            jobId,
            sex,
            DEFAULT_STAT,
            DEFAULT_STAT,
            DEFAULT_STAT,
            DEFAULT_STAT,
            DEFAULT_STAT,
            DEFAULT_STAT,
        )
    }

    private fun setRace(newJob: Int) {
        // Switching race resets hair to 1 and color to 0, which is always inside both races'
        // ranges.
        if (loading || jobId == newJob) return
        jobId = newJob
        hairStyle = 1
        hairColor = 0
        refreshRaceMark()
        // The race previews must be redrawn too, because the Doram preview's action depends on
        // whether Doram is selected.
        refreshRacePreviews()
        refreshModelPreview()
    }

    private fun setSex(newSex: Int) {
        if (loading || sex == newSex) return
        sex = newSex
        refreshGenderArt()
        // Both race previews follow sex, so they are redrawn along with the model preview.
        refreshRacePreviews()
        refreshModelPreview()
    }

    /** Cycle hair style; wraps to the other end at the row's limit. */
    private fun cycleHairStyle(delta: Int) {
        if (loading) return
        val (min, max) = hairCaps()
        val next = hairStyle + delta
        // Wraps instead of clamping. For Human (1..29), 29+1 gives 1 and 1−1 gives 29; for Doram
        // the top is 6.
        hairStyle = when {
            next > max -> min
            next < min -> max
            else -> next
        }
        refreshModelPreview()
    }

    /** Cycle hair color; wraps at the row's limit. */
    private fun cycleHairColor(delta: Int) {
        if (loading) return
        val (min, max) = colorCaps()
        val next = hairColor + delta
        // Same wrap rule over 0..8 for Human and 0..7 for Doram; for example, Doram color 7+1
        // gives 0.
        hairColor = when {
            next > max -> min
            next < min -> max
            else -> next
        }
        refreshModelPreview()
    }

    /**
     * The ranges are inclusive: Doram 1..6, any other jobId 1..29.
     */
    private fun hairCaps(): Pair<Int, Int> =
        (1 to if (jobId == JOB_DORAM) 6 else 29)

    private fun colorCaps(): Pair<Int, Int> =
        (0 to if (jobId == JOB_DORAM) 7 else 8)

    /**
     * Final state: both marks are VISIBLE and clickable; only the selected one has the bitmap at
     * alpha 1, and the other has no bitmap and alpha 0.
     */
    private fun refreshRaceMark() {
        val bmp = raceMarkBmp
        humanMark.setImageBitmap(if (jobId == JOB_HUMAN) bmp else null)
        doramMark.setImageBitmap(if (jobId == JOB_DORAM) bmp else null)
        humanMark.visibility = if (jobId == JOB_HUMAN) VISIBLE else GONE
        doramMark.visibility = if (jobId == JOB_DORAM) VISIBLE else GONE
        humanMark.alpha = if (jobId == JOB_HUMAN) 1f else 0f
        doramMark.alpha = if (jobId == JOB_DORAM) 1f else 0f
        humanMark.visibility = VISIBLE
        doramMark.visibility = VISIBLE
    }

    private fun refreshGenderArt() {
        // Exactly one of the two buttons is toggled, because sex is kept at 0 or 1 except after
        // restore.
        genderMale.setToggled(sex == SEX_MALE)
        genderFemale.setToggled(sex == SEX_FEMALE)
    }

    private fun refreshAllPreviews() {
        refreshRacePreviews()
        refreshModelPreview()
    }

    /**
     * Race previews follow **sex** only and always face the front; the Doram preview
     * uses action 1 only while Doram is the selected race.
     */
    private fun refreshRacePreviews() {
        // Each assignment stores the new Job, so the next call cancels it through the previous
        // argument.
        humanPreviewJob = loadPreview(
            previous = humanPreviewJob,
            target = humanPreview,
            job = JOB_HUMAN,
            previewSex = sex,
            hair = 1,
            color = 0,
            dir = 0,
            action = 1,
            frameW = RACE_PREVIEW_W,
            frameH = RACE_PREVIEW_H,
        )
        doramPreviewJob = loadPreview(
            previous = doramPreviewJob,
            target = doramPreview,
            job = JOB_DORAM,
            previewSex = sex,
            hair = 1,
            color = 0,
            dir = 0,
            action = if (jobId == JOB_DORAM) 1 else 0,
            frameW = RACE_PREVIEW_W,
            frameH = RACE_PREVIEW_H,
        )
    }

    /**
     * The only preview that uses the draft's hair, color and facing; action 0 is fixed.
     */
    private fun refreshModelPreview() {
        modelPreviewJob = loadPreview(
            previous = modelPreviewJob,
            target = modelPreview,
            job = jobId,
            previewSex = sex,
            hair = hairStyle,
            color = hairColor,
            dir = direction,
            action = 0,
            frameW = MODEL_W,
            frameH = MODEL_H,
        )
    }

    private fun loadPreview(
        previous: Job?,
        target: ImageView,
        job: Int,
        previewSex: Int,
        hair: Int,
        color: Int,
        dir: Int,
        action: Int,
        frameW: Int,
        frameH: Int,
    ): Job {
        // Cancels any earlier render for the same view before launching, so the last request
        // decides the image.
        previous?.cancel()
        return scope.launch {
            // The character and its frame are built on the IO dispatcher; the result returns to
            // the scope's own context for setImageBitmap.
            val frame = withContext(Dispatchers.IO) {
                // A throwaway character with id −1 that carries only the fields the preview needs:
                // job, hair, color, slot and sex.
                val ch = CharacterInfo(
                    -1L,
                    "preview",
                    slot,
                    1,
                    1,
                    job,
                    hair,
                    color,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0L,
                    40L,
                    40L,
                    11,
                    11,
                    1,
                    1,
                    1,
                    1,
                    1,
                    1,
                    "",
                    previewSex,
                )
                val w = px(frameW)
                val h = px(frameH)
                // The direction is clamped to 0..7, so an unclamped value from restore still asks
                // for a valid facing.
                val strip = avatars.animationStrip(ch, action, dir.coerceIn(0, 7), 0)
                // Uses the first strip frame, or a direct avatar load when there is none. If both
                // are null the block returns null and setImageBitmap(null) clears the view.
                val head = strip?.frames?.firstOrNull() ?: avatars.load(ch, 0) ?: return@withContext null
                // Without a strip, the foot padding is 12% of the frame height; for example, a 100
                // px frame gives 12.
                val footY = strip?.bodyFootPadPx ?: (head.height * 0.12f)
                PaperdollFit.toSlot(
                    head,
                    footY,
                    w,
                    h,
                    px(FOOT_INSET),
                    shadow = avatars.loadShadow(),
                    shadowSize = ShadowTable.size(job),
                )
            }
            target.setImageBitmap(frame)
        }
    }

    /**
     * Hover and pressed default to the normal path, so a single-path button shows one bitmap in
     * every state.
     */
    private fun bmpButton(
        normal: String,
        hover: String = normal,
        pressed: String = normal,
        fallbackPaths: List<String> = emptyList(),
        onClick: () -> Unit,
    ): RoBmpButton = RoBmpButton(
        context = context,
        textures = textures,
        scope = scope,
        normalPath = normal,
        hoverPath = hover,
        pressedPath = pressed,
        fallbackPaths = fallbackPaths,
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = onClick,
    )

    private fun loadArt() {
        // The two bitmaps load one after the other on the IO dispatcher, then are applied together
        // on the main dispatcher.
        scope.launch {
            val bg = withContext(Dispatchers.IO) { textures.load(WINDOW_BMP) }
            val mark = withContext(Dispatchers.IO) { textures.load("$PREFIX/select_mark_cha_create.bmp") }
            withContext(Dispatchers.Main) {
                // A null background keeps whatever is already shown. The mark is assigned even
                // when null, which leaves the race marks without an image.
                bg?.let { windowBg.setImageBitmap(it) }
                raceMarkBmp = mark
                // Re-run so the newly loaded mark bitmap is applied to the selected race row.
                refreshRaceMark()
                refreshGenderArt()
            }
        }
    }
}
