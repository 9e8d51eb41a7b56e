/*
 * Builds a scaled character-creation window whose state (slot, sex, hair style, hair color, facing
 * direction, job id) lives in private fields; every control that changes one of them calls
 * refreshPreview, which updates the hair value labels and relaunches a coroutine that renders the
 * paperdoll off the main thread. The host drives the panel through the CreateCharPanelView
 * overrides: openForSlot resets the form, setAccountSex picks the gender, snapshot and restore
 * move the state in and out of a CreateCharDraft, and setLoading locks the inputs. Cancel, close
 * and Create are forwarded to CreateCharPanelCallbacks.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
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
 * RO character-creation window.
 *
 * [openForSlot] / [snapshot] / [restore] make the panel reusable across creation rows.
 *
 * The body is a paperdoll preview with direction arrows next to a Name / Gender / Hair
 * form, with a [RoWindowChrome.titleBar] (Create Character + close) and a
 * [RoWindowChrome.footer] (Cancel / Create). Create always sends default stats.
 *
 * Portrait stacks the two columns; landscape places them side by side.
 */
class CreateCharPanel(
    context: Context,
    private val textures: UiTextureLoader,
    internal val avatars: AvatarRepository,
    private val scope: CoroutineScope,
    private val callbacks: CreateCharPanelCallbacks,
) : FrameLayout(context), CreateCharPanelView {

    /**
     * Read once at construction; both the window size and the body's row-or-column layout in
     * buildBody branch on it.
     */
    private val isLandscape =
        resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels

    private val density = resources.displayMetrics.density
    /**
     * Multiplier from classic units to pixels, fixed for the panel's lifetime and read through
     * px().
     */
    private val scale: Float

    init {
        // Fit the window to the screen: the desired width/height shrink uniformly to
        // fit the usable area, and the result is clamped to 0.75..2.2.
        val screenW = resources.displayMetrics.widthPixels.toFloat()
        val screenH = resources.displayMetrics.heightPixels.toFloat()
        val desW = if (isLandscape) WIN_W_LANDSCAPE else WIN_W_PORTRAIT
        val desH = if (isLandscape) WIN_H_LANDSCAPE else WIN_H_PORTRAIT
        val usableW = (screenW - 24 * density).coerceAtLeast(1f)
        val usableH = (screenH - 48 * density).coerceAtLeast(1f)
        // Example: a 720x1280 portrait screen at density 2 gives usable 672x1184, ratios
        // 672/340≈1.98 and 1184/360≈3.29, so scale≈1.98. The lower clamp can make the window
        // larger than the usable area. This block must stay above the properties below, because
        // Kotlin runs initializers in declaration order and later ones call px().
        scale = minOf(usableW / desW, usableH / desH).coerceIn(0.75f, 2.2f)
    }

    private val panel = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private val preview = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        adjustViewBounds = false
    }

    private val nameField = RoWindowChrome.textField(context).apply {
        isSingleLine = true
        hint = "Character name"
        // Names are capped at 23 characters on input; Create trims surrounding spaces and passes
        // an empty name through unchanged.
        filters = arrayOf(InputFilter.LengthFilter(23))
    }

    private val hairStyleVal = formValueTv()
    private val hairColorVal = formValueTv()

    /**
     * The root's layout params are replaced in the init block with the window width and a css(30)
     * height.
     */
    private val titleChrome: RoWindowChrome.TitleBar = RoWindowChrome.titleBar(
        context,
        title = "Create Character",
        widthDp = 1,
        onClose = callbacks::onCancel,
    )

    private val btnGenderM = RoWindowChrome.button(context, "Male") { setSex(SEX_MALE) }
    private val btnGenderF = RoWindowChrome.button(context, "Female") { setSex(SEX_FEMALE) }
    private val btnCancel = RoWindowChrome.button(context, "Cancel") { callbacks.onCancel() }
    private val btnCreate = RoWindowChrome.button(context, "Create") {
        val name = nameField.text?.toString().orEmpty().trim()
        // The lambda reads the fields when clicked, so it sends the current form state; the
        // argument order is name, slot, hair style, hair color, job id, sex, then six copies of
        // DEFAULT_STAT.
        callbacks.onCreate(name, slot, hairStyle, hairColor, jobId, sex, DEFAULT_STAT, DEFAULT_STAT, DEFAULT_STAT, DEFAULT_STAT, DEFAULT_STAT, DEFAULT_STAT)
    }

    /**
     * Defaults to male until setAccountSex or restore changes it; openForSlot leaves it as it is.
     */
    private var sex = SEX_MALE
    private var hairStyle = 1
    private var hairColor = 1
    internal var jobId = JOB_NOVICE
    private var direction = 0
    private var slot = 0
    /**
     * Holds the most recent render so the next refreshPreview can cancel it before starting
     * another.
     */
    private var previewJob: Job? = null

    /** Scale a classic units value → pixels for the current window scale. */
    internal fun px(classic: Float): Int = (classic * scale).toInt()
    private fun dp(v: Int) = RoWindowChrome.css(context, v)

    /**
     * Runs after every property above, including the state fields, so refreshGenderVisual and
     * refreshPreview below see initialized values.
     */
    init {
        val win = px(if (isLandscape) WIN_W_LANDSCAPE else WIN_W_PORTRAIT)
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT throughout this class.
        val lpWin = FrameLayout.LayoutParams(-2, -2)
        layoutParams = lpWin

        panel.layoutParams = LayoutParams(win, -2)
        panel.background = RoWindowChrome.panelBackground(dp(1))
        addView(panel)

        titleChrome.root.layoutParams =
            LinearLayout.LayoutParams(win, RoWindowChrome.css(context, 30))
        panel.addView(titleChrome.root)

        val body = buildBody()
        panel.addView(body, LinearLayout.LayoutParams(win, -2))

        val footerH = dp(24)
        val footerRow = RoWindowChrome.footer(
            context,
            padH = 6,
            padV = 6,
        )
        footerRow.orientation = LinearLayout.HORIZONTAL
        footerRow.gravity = Gravity.CENTER_VERTICAL
        footerRow.layoutParams =
            LinearLayout.LayoutParams(win, -2)
        footerRow.addView(btnCancel, LinearLayout.LayoutParams(dp(BTN_W_DP), footerH))
        val spacer = View(context)
        // The weighted zero-size spacer takes the leftover width, pushing Cancel to the left edge
        // and Create to the right.
        footerRow.addView(spacer, LinearLayout.LayoutParams(0, 0, 1f))
        footerRow.addView(btnCreate, LinearLayout.LayoutParams(dp(BTN_W_DP), footerH))
        panel.addView(footerRow)

        // Paints the gender selection and first preview for the default state before any
        // openForSlot call.
        refreshGenderVisual()
        refreshPreview()
    }

    private fun buildBody(): LinearLayout {
        val body = LinearLayout(context).apply {
            orientation = if (isLandscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(12), dp(10), dp(12), dp(8))
            gravity = if (isLandscape) Gravity.TOP else Gravity.CENTER_HORIZONTAL
        }

        val leftCol = FrameLayout(context)
        RoWindowChrome.applyCharacterCard(leftCol, leftCol.context, RoWindowChrome.CharacterCardState.Selected)
        leftCol.setPadding(dp(10), dp(10), dp(10), dp(10))
        val previewRow = LinearLayout(leftCol.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        previewRow.addView(lightIconButton("‹") {
            // Adding 7 modulo 8 steps back one of the eight directions without going negative: 0
            // becomes 7.
            direction = (direction + 7) % 8
            refreshPreview()
        })
        previewRow.addView(
            preview,
            LinearLayout.LayoutParams(
                px(PREVIEW_W),
                px(PREVIEW_H),
            ).apply {
                marginStart = dp(8); marginEnd = dp(8)
            },
        )
        previewRow.addView(lightIconButton("›") {
            // Steps forward and wraps, so 7 becomes 0.
            direction = (direction + 1) % 8
            refreshPreview()
        })
        leftCol.addView(
            previewRow,
            FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER },
        )

        val rightCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padLeft = if (isLandscape) dp(12) else 0
            val padTop = if (isLandscape) 0 else dp(12)
            setPadding(padLeft, padTop, 0, 0)
        }

        rightCol.addView(
            RoWindowChrome.labeledField(rightCol.context, "Name", nameField),
            LinearLayout.LayoutParams(-1, -2),
        )
        rightCol.addView(sectionLabel("Gender"), rowLp(10))
        rightCol.addView(genderRow(), rowLp(4))
        // Hair style cycles over 1..MAX_HAIR_STYLE: previous from 1 goes to 23, next from 23 goes
        // to 1.
        rightCol.addView(hairRow("Hair Style", hairStyleVal, { hairStyle = if (hairStyle <= 1) MAX_HAIR_STYLE else hairStyle - 1; refreshPreview() }, { hairStyle = if (hairStyle >= MAX_HAIR_STYLE) 1 else hairStyle + 1; refreshPreview() }), rowLp(10))
        // Hair color cycles over 0..MAX_HAIR_COLOR, unlike style which starts at 1: previous from
        // 0 goes to 8, next from 8 goes to 0.
        rightCol.addView(hairRow("Hair Color", hairColorVal, { hairColor = if (hairColor <= 0) MAX_HAIR_COLOR else hairColor - 1; refreshPreview() }, { hairColor = if (hairColor >= MAX_HAIR_COLOR) 0 else hairColor + 1; refreshPreview() }), rowLp(8))

        if (isLandscape) {
            body.addView(leftCol, LinearLayout.LayoutParams(-2, -2))
            // A one-pixel-wide rule stretched to the body's height separates the two columns.
            val divider = View(context).apply { setBackgroundColor(0xFFD0D8E0.toInt()) }
            body.addView(
                divider,
                LinearLayout.LayoutParams(dp(1), -1).apply {
                    marginStart = dp(12); marginEnd = dp(12)
                },
            )
            // With zero width and weight 1.25, the form column takes all width left after the
            // wrapped preview column and divider.
            body.addView(rightCol, LinearLayout.LayoutParams(0, -2, 1.25f))
        } else {
            body.addView(leftCol, LinearLayout.LayoutParams(-1, -2))
            body.addView(rightCol, LinearLayout.LayoutParams(-1, -2))
        }

        return body
    }

    private fun rowLp(topDp: Int = 8): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(topDp) }

    private fun sectionLabel(label: String) = TextView(context).apply {
        text = label
        setTextColor(0xFF444444.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(12).toFloat())
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
    }

    /**
     * The gender buttons are single instances, so this row can be built only once; Android throws
     * when a view that already has a parent is added again.
     */
    private fun genderRow() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(btnGenderM, LinearLayout.LayoutParams(0, dp(24), 1f))
        addView(
            btnGenderF,
            LinearLayout.LayoutParams(0, dp(24), 1f).apply { marginStart = dp(6) },
        )
    }

    /**
     * The label takes the spare width; the value sits in a fixed css(40) slot between the two
     * arrow buttons.
     */
    private fun hairRow(label: String, valueTv: TextView, onPrev: () -> Unit, onNext: () -> Unit) =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(24)
            addView(formLabelTv(label), LinearLayout.LayoutParams(0, -2, 1f))
            addView(lightIconButton("‹", 24) { onPrev() })
            addView(
                valueTv,
                LinearLayout.LayoutParams(
                    dp(40),
                    -2,
                ),
            )
            addView(lightIconButton("›", 24) { onNext() })
        }

    /**
     * Replaces the text color, typeface and background that iconButton produced with a light
     * bordered style.
     */
    private fun lightIconButton(glyph: String, sizeDp: Int = 26, onClick: () -> Unit) =
        RoWindowChrome.iconButton(context, glyph, sizeDp, onClick).apply {
            setTextColor(0xFF6A8498.toInt())
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                setColor(0xFFF4F8FC.toInt())
                setStroke(dp(1), 0xFFC8D4E0.toInt())
                cornerRadius = dp(3).toFloat()
            }
        }

    /**
     * Resets everything except sex to defaults and re-enables the form, so a panel left in loading
     * state becomes usable for the new slot.
     */
    override fun openForSlot(targetSlot: Int) {
        slot = targetSlot
        jobId = JOB_NOVICE
        hairStyle = 1
        hairColor = 1
        direction = 0
        nameField.setText("")
        refreshGenderVisual()
        refreshPreview()
        setLoading(false)
    }

    override fun setAccountSex(value: Int) {
        // Anything outside 0..1 is clamped: 2 becomes male, -1 becomes female.
        sex = value.coerceIn(SEX_FEMALE, SEX_MALE)
        refreshGenderVisual()
        refreshPreview()
    }

    override fun snapshot(): CreateCharDraft = CreateCharDraft(
        slot = slot,
        name = nameField.text?.toString().orEmpty(),
        sex = sex,
        hairStyle = hairStyle,
        hairColor = hairColor,
        direction = direction,
        loading = !nameField.isEnabled,
        jobId = jobId,
    )

    override fun restore(draft: CreateCharDraft) {
        slot = draft.slot
        sex = draft.sex
        // A negative jobId falls back to JOB_NOVICE.
        jobId = draft.jobId.takeIf { it >= 0 } ?: JOB_NOVICE
        // Hair values and direction are restored unchecked; direction is clamped to 0..7 only when
        // the preview is rendered.
        hairStyle = draft.hairStyle
        hairColor = draft.hairColor
        direction = draft.direction
        nameField.setText(draft.name)
        refreshGenderVisual()
        refreshPreview()
        // Applied last so a restored loading draft ends with its inputs locked even after the
        // refreshes above.
        setLoading(draft.loading)
    }

    override fun setLoading(loading: Boolean) {
        // Create and Cancel go through setButtonEnabled while the gender buttons only flip
        // isEnabled.
        RoWindowChrome.setButtonEnabled(context, btnCreate, !loading)
        RoWindowChrome.setButtonEnabled(context, btnCancel, !loading)
        nameField.isEnabled = !loading
        btnGenderM.isEnabled = !loading
        btnGenderF.isEnabled = !loading
        // When unlocking, the gender buttons are repainted through applySelected, which resets
        // their background, text style and alpha to full.
        if (!loading) refreshGenderVisual()
    }

    private fun setSex(value: Int) {
        // Tapping the gender that is already selected returns early, so no preview is re-rendered.
        if (sex == value) return
        sex = value
        refreshGenderVisual()
        refreshPreview()
    }

    private fun refreshGenderVisual() {
        applySelected(btnGenderM, sex == SEX_MALE)
        applySelected(btnGenderF, sex == SEX_FEMALE)
    }

    private fun applySelected(btn: TextView, selected: Boolean) {
        btn.background = if (selected) {
            GradientDrawable().apply {
                setColor(0xFFB8D4F0.toInt())
                setStroke(dp(1), 0xFF2E6A9A.toInt())
                cornerRadius = dp(2).toFloat()
            }
        } else {
            // Unselected buttons use the chrome's pressed background.
            RoWindowChrome.buttonBackground(context, pressed = true)
        }
        btn.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        btn.setTextColor(if (selected) Color.BLACK else 0xFF444444.toInt())
        btn.alpha = 1f
    }

    private fun refreshPreview() {
        hairStyleVal.text = hairStyle.toString()
        hairColorVal.text = hairColor.toString()
        previewJob?.cancel()
        val sample = previewCharacter()
        // The state is copied into locals before launching, so the background render uses values
        // from this request rather than fields changed later.
        val dir = direction
        // Render the paperdoll off the main thread; a newer request cancels the pending one.
        previewJob = scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // This local pair of preview width and height in pixels shadows the slot field
                // inside the block.
                val slot = px(PREVIEW_W) to px(PREVIEW_H)
                val strip = avatars.animationStrip(sample, 0, dir.coerceIn(0, 7), 0)
                // Uses the first frame of the direction's strip, otherwise the plain loaded
                // sprite; if both are null the block yields null and the previous image stays.
                val waist = strip?.frames?.firstOrNull() ?: avatars.load(sample, 0) ?: return@withContext null
                // Without a strip, the foot padding defaults to 12% of the sprite height, e.g. 24
                // px for a 200 px tall sprite.
                val footPad = strip?.bodyFootPadPx ?: (waist.height * 0.12f)
                PaperdollFit.toSlot(
                    waist,
                    footPad,
                    slot.first,
                    slot.second,
                    px(FOOT_INSET),
                    shadow = avatars.loadShadow(),
                    shadowSize = ShadowTable.size(jobId),
                )
            }
            // After withContext returns, this line runs on the scope's own dispatcher.
            if (bmp != null) preview.setImageBitmap(bmp)
        }
    }

    /**
     * Builds a throwaway character with id -1 and fixed base values; only slot, job id, hair
     * style, hair color and sex follow the form.
     */
    private fun previewCharacter() = CharacterInfo(
        -1L,
        "preview",
        slot,
        1,
        1,
        jobId,
        hairStyle,
        hairColor,
        0,
        zeny = 0L,
        hp = 40L,
        maxHp = 40L,
        sp = 11,
        maxSp = 11,
        str = 1,
        agi = 1,
        vit = 1,
        intStat = 1,
        dex = 1,
        luk = 1,
        mapName = "",
        sex = sex,
    )

    /**
     * Bold 13-unit labels with a minimum width so the hair rows line up.
     */
    private fun formLabelTv(label: String) = TextView(context).apply {
        text = label
        setTextColor(0xFF444444.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(13).toFloat())
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        minWidth = dp(88)
    }

    /**
     * Centered value text for the hair counters.
     */
    private fun formValueTv() = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(13).toFloat())
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        minWidth = dp(28)
    }

    companion object {
        private const val SEX_FEMALE = 0
        private const val SEX_MALE = 1
        private const val JOB_NOVICE = 0
        /**
         * Sent for all six stats on Create, whatever the form shows.
         */
        private const val DEFAULT_STAT = 5
        private const val MAX_HAIR_COLOR = 8
        private const val MAX_HAIR_STYLE = 23
        private const val BTN_W_DP = 72

        /**
         * Preview size and foot inset are in classic units and become pixels through px().
         */
        private const val PREVIEW_W = 128f; private const val PREVIEW_H = 160f
        private const val FOOT_INSET = 14f
        /**
         * Desired window sizes feed both the screen-fit scale and the panel width.
         */
        private const val WIN_W_PORTRAIT = 340f; private const val WIN_H_PORTRAIT = 360f
        private const val WIN_W_LANDSCAPE = 760f; private const val WIN_H_LANDSCAPE = 230f

    }
}
