/*
 * Shows a character-select window scaled to fit the screen, with three character cells per page, a
 * stats block for the selected slot, page dots and arrows, and Delete, Cancel, OK and Make buttons
 * whose choices go out through CharSelectPanelCallbacks. The host supplies data through
 * setCharacters and busy state through setLoading, and refresh then redraws cells, stats, dots,
 * buttons and deletion labels from selectedSlot, page and the slot map. Window art and the
 * map-name table load on IO coroutines and are applied on the main thread, while each cell's
 * avatar renders in its own cancellable job tagged with a key so that late results for a changed
 * cell are dropped. Deletion passes through an input overlay and a countdown overlay, and
 * deleteFlowActive keeps the buttons disabled until that flow is cleared. A main-looper handler
 * redraws deletion timestamps every second while the view is attached and some character has a
 * delete date.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.ClientUi
import net.telvetra.client.R
import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.data.MapNameTable
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.EffectState
import net.telvetra.client.net.CharDeletePackets
import net.telvetra.client.net.ProtocolCodec
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.sprite.JobNames
import net.telvetra.client.sprite.JobSprites
import net.telvetra.client.sprite.MountTable
import net.telvetra.client.sprite.PaperdollFit
import net.telvetra.client.sprite.ShadowTable

/**
 * Paged character select window built from the select_character bitmaps, three slots per page.
 */
class Ep5CharSelectV3Panel(
    context: Context,
    private val textures: UiTextureLoader,
    private val avatars: AvatarRepository,
    private val dataStore: RemoteDataStore,
    private val scope: CoroutineScope,
    private val msgTable: List<String> = emptyList(),
    private val callbacks: CharSelectPanelCallbacks,
) : FrameLayout(context), CharSelectPanelView {

    /**
     * Field order matters here: px reads scale, so every view initialiser below that calls px must
     * stay after scale, or it would read 0.
     */
    private val density = resources.displayMetrics.density
    /**
     * Fits the classic window inside the screen minus 16dp on each axis, then clamps the factor.
     * For example, at density 3 on a 1080x2400 screen: fitW = 1032 and wantW = 576*3/1.5 = 1152,
     * giving 0.896; fitH = 2352 and wantH = 716, giving 3.28. The minimum, 0.896, lies inside
     * 0.45..1.35 and is kept.
     */
    private val scale: Float = run {
        val screenW = resources.displayMetrics.widthPixels.toFloat()
        val screenH = resources.displayMetrics.heightPixels.toFloat()
        val fitW = (screenW - 16f * density).coerceAtLeast(1f)
        val fitH = (screenH - 16f * density).coerceAtLeast(1f)
        val wantW = WIN_W * density / DENSITY_REF
        val wantH = WIN_H * density / DENSITY_REF
        min(fitW / wantW, fitH / wantH).coerceIn(0.45f, 1.35f)
    }

    /**
     * Converts a classic layout unit to pixels and truncates. With density 3 and scale 0.896,
     * px(40) = 40*0.896*3/1.5 = 71.68, which becomes 71.
     */
    private fun px(classic: Int): Int = (classic * scale * density / DENSITY_REF).toInt()

    private val shell = FrameLayout(context)
    private val windowBg = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    private val boxSelect = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    /**
     * One image view per column, reused on every page. The slot a view shows is page *
     * SLOTS_PER_PAGE + column.
     */
    private val slotSprites = Array(SLOTS_PER_PAGE) {
        ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    }
    /**
     * Hidden until refreshDeleteLabels finds a character with a delete date in that column. The
     * text size never drops below 9px.
     */
    private val deleteLabels = Array(SLOTS_PER_PAGE) {
        TextView(context).apply {
            setTextColor(DELETE_WAIT_COLOR)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
            typeface = Typeface.SANS_SERIF
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            visibility = View.GONE
        }
    }
    /**
     * Each "+" button works out its absolute slot when clicked, not when created, so it follows
     * page changes. It does nothing when that slot is past maxSlots or already holds a character.
     */
    private val addBtns = Array(SLOTS_PER_PAGE) { i ->
        bmpButton(
            "$PREFIX/btn_add_out.bmp",
            "$PREFIX/btn_add_over.bmp",
            "$PREFIX/btn_add_press.bmp",
        ) {
            val slot = page * SLOTS_PER_PAGE + i
            if (slot in 0 until maxSlots() && bySlot[slot] == null) {
                selectedSlot = slot
                // The slot is selected either way, but only an unlocked slot reaches
                // onAddCharacter. A locked one gets a toast instead.
                if (!isSlotLocked(slot)) {
                    callbacks.onAddCharacter(slot)
                } else {
                    Toast.makeText(
                        context,
                        "This character slot is locked. Use a Character Slot Ticket to unlock it.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }

    /** Lock indicator shown in place of the "+" (create character) button for locked slots. */
    private val lockIcons = Array(SLOTS_PER_PAGE) {
        // Sits in exactly the same rectangle as the matching "+" button. For each cell, refresh
        // makes at most one of the two visible.
        ImageView(context).apply {
            setImageResource(R.drawable.ic_char_slot_lock)
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
            isClickable = false
        }
    }

    /**
     * Text slots for the selected character's stats. addStat positions them in init, and refresh
     * fills them in or blanks them.
     */
    private val statName = statTv()
    private val statJob = statTv()
    private val statLvl = statTv()
    private val statExp = statTv()
    private val statHp = statTv()
    private val statSp = statTv()
    private val statStr = statTv()
    private val statAgi = statTv()
    private val statVit = statTv()
    private val statInt = statTv()
    private val statDex = statTv()
    private val statLuk = statTv()
    private val statMap = statTv()

    /**
     * Shows "filled / max", set in refresh.
     */
    private val slotCountTv = TextView(context).apply {
        setTextColor(0xFF58709E.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
    }

    /**
     * Holds one dot per page. rebuildPageBalls empties it and refills it on every refresh.
     */
    private val pageBallsHost = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    /**
     * Stays null until loadArt finishes. Dots built before then are given a null bitmap.
     */
    private var pageBallFill: Bitmap? = null
    private var pageBallEmpty: Bitmap? = null

    /**
     * Stacks the text fallback under the bitmap Delete button. applyLoadedArt and updateButtons
     * decide which one is shown.
     */
    private val deleteHost = FrameLayout(context)
    /**
     * Assigned in init before loadArt or the map-table coroutine can call updateButtons.
     */
    private lateinit var deleteBtn: RoBmpButton
    private val deleteFallback = TextView(context).apply {
        text = "Delete"
        gravity = Gravity.CENTER
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(10).toFloat().coerceAtLeast(9f))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        setBackgroundColor(0xFFE0E0E0.toInt())
        setOnClickListener { onDeleteClicked() }
    }
    /**
     * Records whether any delete bitmap was found. It selects between the bitmap button and the
     * text fallback.
     */
    private var deleteArtLoaded = false

    private val cancelDeleteHost = FrameLayout(context)
    private lateinit var cancelDeleteBtn: RoBmpButton
    private val cancelDeleteFallback = TextView(context).apply {
        text = "Cancel"
        gravity = Gravity.CENTER
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(10).toFloat().coerceAtLeast(9f))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        setBackgroundColor(0xFFE0E0E0.toInt())
        setOnClickListener { onCancelDeleteClicked() }
    }
    private var cancelDeleteArtLoaded = false

    private lateinit var okBtn: RoBmpButton
    private lateinit var makeBtn: RoBmpButton
    private lateinit var chargeBtn: RoBmpButton
    private lateinit var arrowLeft: RoBmpButton
    private lateinit var arrowRight: RoBmpButton

    /**
     * The last list passed to setCharacters. bySlot indexes it by slot, and if two entries share a
     * slot, associateBy keeps the later one.
     */
    private var characters: List<CharacterInfo> = emptyList()
    private var bySlot: Map<Int, CharacterInfo> = emptyMap()

    /** Number of unlocked character slots (default: all). */
    private var openCharSlots: Int = Int.MAX_VALUE

    /**
     * An absolute slot index across all pages, not a column. page is recomputed from it in
     * refresh.
     */
    private var selectedSlot = 0
    private var page = 0
    private var loading = false
    /**
     * The character in the current delete flow. setCharacters uses it to notice when the server no
     * longer lists that character.
     */
    private var pendingDeleteChar: CharacterInfo? = null
    /**
     * While true, updateButtons treats the panel as busy. It is cleared by clearDeleteFlow, the
     * countdown's cancel, consumeLobbyError, or a matching setCharacters.
     */
    private var deleteFlowActive = false

    /**
     * One avatar render job per column, cancelled whenever that column's content is replaced.
     */
    private val avatarJobs = arrayOfNulls<Job>(SLOTS_PER_PAGE)
    /**
     * The key of the avatar each column last requested. An empty string means nothing is
     * requested.
     */
    private val renderedAvatarKeys = Array(SLOTS_PER_PAGE) { "" }
    /**
     * Replaced as a whole once the table has loaded. Before that, refresh passes an empty map to
     * MapNameTable.display.
     */
    @Volatile
    private var mapNames: Map<String, String> = emptyMap()

    /**
     * Overlays stacked above the shell. The elevations set in init decide which one draws on top.
     */
    private val confirmBox = Ep5MsgBoxPanel(context, textures, scope)
    private val emailBox = Ep5EmailInputOverlay(context, textures, scope)
    private val countdownBox = Ep5DeleteCountdownPanel(context, textures, scope, msgTable)
    private val noticeBox = Ep5MsgBoxPanel(context, textures, scope)

    private val tickHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every second only while the view is attached and some character has a delete
     * date. Once either condition fails, the chain stops until scheduleDeleteTicks starts it
     * again.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            refreshDeleteLabels()
            if (isAttachedToWindow && characters.any { it.deleteDate != 0L }) {
                tickHandler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * Inside the shell, views are added in drawing order: background, selection mark, then each
     * column's sprite, delete label, "+" button and lock icon.
     */
    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        shell.addView(windowBg, LayoutParams(px(WIN_W), px(WIN_H)))
        shell.addView(
            boxSelect,
            LayoutParams(px(MARK_W), px(MARK_H)).apply { topMargin = px(MARK_TOP) },
        )
        SLOT_LEFT.forEachIndexed { i, leftClassic ->
            shell.addView(
                slotSprites[i],
                LayoutParams(px(SLOT_W), px(SLOT_H)).apply {
                    leftMargin = px(leftClassic)
                    topMargin = px(SLOT_TOP)
                },
            )
            // The slot is computed at tap time from the current page, so one listener serves every
            // page.
            slotSprites[i].setOnClickListener { onSlotTap(page * SLOTS_PER_PAGE + i) }
            shell.addView(
                deleteLabels[i],
                LayoutParams(px(DELETE_LABEL_W), px(DELETE_LABEL_H)).apply {
                    leftMargin = px(DELETE_LABEL_LEFT[i])
                    topMargin = px(DELETE_LABEL_TOP)
                },
            )
            shell.addView(
                addBtns[i],
                LayoutParams(px(ADD_SIZE), px(ADD_SIZE)).apply {
                    leftMargin = px(ADD_LEFT[i])
                    topMargin = px(ADD_TOP)
                },
            )
            shell.addView(
                lockIcons[i],
                LayoutParams(px(ADD_SIZE), px(ADD_SIZE)).apply {
                    leftMargin = px(ADD_LEFT[i])
                    topMargin = px(ADD_TOP)
                },
            )
        }
        // Offsets are classic units relative to INFO_LEFT and INFO_TOP. A y of -4 places a row
        // slightly above INFO_TOP, and the map row is wider than the rest.
        addStat(statName, 95, -4)
        addStat(statJob, 95, 12)
        addStat(statLvl, 95, 30)
        addStat(statExp, 95, 47)
        addStat(statHp, 95, 64)
        addStat(statSp, 95, 81)
        addStat(statMap, 95, 104, width = 238)
        addStat(statStr, 250, -4)
        addStat(statAgi, 250, 12)
        addStat(statVit, 250, 30)
        addStat(statInt, 250, 47)
        addStat(statDex, 250, 64)
        addStat(statLuk, 250, 81)
        shell.addView(
            pageBallsHost,
            LayoutParams(LayoutParams.WRAP_CONTENT, px(BALL_SIZE)).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                topMargin = px(PAGE_TOP)
            },
        )
        shell.addView(
            slotCountTv,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = px(SLOT_INFO_TOP)
                rightMargin = px(SLOT_INFO_RIGHT)
            },
        )

        // The disabled bitmap and the fallback file list go to RoBmpButton. Separately,
        // loadDeleteBitmap checks for art only to pick between bitmap and text.
        deleteBtn = bmpButton(
            "$PREFIX/btn_delete_out.bmp",
            "$PREFIX/btn_delete_over.bmp",
            "$PREFIX/btn_delete_press.bmp",
            disabledPath = "$PREFIX/btn_delete_disable.bmp",
            fallbackPaths = listOf(
                "btn_del_res.bmp",
                "btn_del_res_a.bmp",
                "btn_del.bmp",
                "btn_del_a.bmp",
            ),
        ) { onDeleteClicked() }
        // The fallback is added first, so the bitmap button draws above it. The button starts
        // hidden until applyLoadedArt confirms its art exists.
        deleteHost.addView(deleteFallback, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        deleteHost.addView(deleteBtn, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        deleteBtn.visibility = View.GONE

        cancelDeleteBtn = bmpButton(
            "$PREFIX/btn_delete_cancel_out.bmp",
            "$PREFIX/btn_delete_cancel_over.bmp",
            "$PREFIX/btn_delete_cancel_press.bmp",
            fallbackPaths = listOf(
                "btn_cancel_res.bmp",
                "btn_cancel_res_a.bmp",
                "btn_cancel_res_b.bmp",
                "btn_cancel.bmp",
                "btn_cancel_a.bmp",
            ),
        ) { onCancelDeleteClicked() }
        cancelDeleteHost.addView(cancelDeleteFallback, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        cancelDeleteHost.addView(cancelDeleteBtn, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        cancelDeleteBtn.visibility = View.GONE
        // The whole cancel host stays hidden until updateButtons finds a selected character with a
        // delete date.
        cancelDeleteHost.visibility = View.GONE

        okBtn = bmpButton(
            "$PREFIX/btn_ok_out.bmp",
            "$PREFIX/btn_ok_over.bmp",
            "$PREFIX/btn_ok_press.bmp",
            disabledPath = "$PREFIX/btn_ok_disable.bmp",
            fallbackPaths = listOf("btn_ok.bmp", "btn_ok_a.bmp", "btn_ok_b.bmp"),
        ) { onOkClicked() }
        makeBtn = bmpButton(
            "$PREFIX/btn_create_out.bmp",
            "$PREFIX/btn_create_over.bmp",
            "$PREFIX/btn_create_press.bmp",
            fallbackPaths = listOf("btn_make.bmp", "btn_make_a.bmp", "btn_make_b.bmp"),
        ) { onMakeClicked() }
        chargeBtn = bmpButton(
            "$PREFIX/btn_payinfo_out.bmp",
            "$PREFIX/btn_payinfo_over.bmp",
            "$PREFIX/btn_payinfo_press.bmp",
            fallbackPaths = listOf("btn_charge.bmp", "btn_charge_a.bmp", "btn_charge_b.bmp"),
        ) { }

        arrowLeft = bmpButton(
            "$PREFIX/chr_arrow_l_out.bmp",
            "$PREFIX/chr_arrow_l_over.bmp",
            "$PREFIX/chr_arrow_l_press.bmp",
        ) { movePage(-1) }
        arrowRight = bmpButton(
            "$PREFIX/chr_arrow_r_out.bmp",
            "$PREFIX/chr_arrow_r_over.bmp",
            "$PREFIX/chr_arrow_r_press.bmp",
        ) { movePage(1) }

        // All bottom-row buttons share one height and one bottom margin.
        val pxBtnH = px(BTN_H)
        shell.addView(
            deleteHost,
            LayoutParams(px(DELETE_W), pxBtnH).apply {
                gravity = Gravity.START or Gravity.BOTTOM
                leftMargin = px(BTN_SIDE)
                bottomMargin = px(BTN_BOTTOM)
            },
        )
        shell.addView(
            cancelDeleteHost,
            LayoutParams(px(DELETE_W), pxBtnH).apply {
                gravity = Gravity.START or Gravity.BOTTOM
                leftMargin = px(CANCEL_DELETE_LEFT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )
        shell.addView(
            chargeBtn,
            LayoutParams(px(CHARGE_W), pxBtnH).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                rightMargin = px(CHARGE_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )
        // okBtn and makeBtn share the same rectangle. updateButtons shows OK for a filled slot and
        // Make for an empty unlocked one, never both.
        shell.addView(
            okBtn,
            LayoutParams(px(OK_W), pxBtnH).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                rightMargin = px(OK_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )
        shell.addView(
            makeBtn,
            LayoutParams(px(OK_W), pxBtnH).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                rightMargin = px(OK_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            },
        )

        placePageArrow(arrowLeft, start = true)
        placePageArrow(arrowRight, start = false)

        // The shell is centred at its scaled classic size, while the overlays cover the whole
        // panel so they can sit over it.
        addView(shell, LayoutParams(px(WIN_W), px(WIN_H), Gravity.CENTER))
        addView(confirmBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(emailBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(countdownBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(noticeBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // With elevations of 10 for notice, 9 for countdown and email, and 8 for confirm, the
        // notice box draws above every other overlay.
        confirmBox.elevation = px(8).toFloat()
        noticeBox.elevation = px(10).toFloat()
        countdownBox.elevation = px(9).toFloat()
        emailBox.elevation = px(9).toFloat()

        // The shadow load starts early on IO. renderSlotAvatar calls loadShadow again for each
        // avatar.
        scope.launch(Dispatchers.IO) { avatars.loadShadow() }
        // After the map table loads, refresh runs again so the selected character's map line uses
        // the loaded names.
        scope.launch {
            mapNames = withContext(Dispatchers.IO) { readMapNameTable() }
            refresh()
        }
        loadArt()
    }

    /**
     * The tick chain is removed on detach, and scheduleDeleteTicks does nothing while detached, so
     * attaching has to restart it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduleDeleteTicks()
    }

    override fun onDetachedFromWindow() {
        tickHandler.removeCallbacks(tickRunnable)
        super.onDetachedFromWindow()
    }

    /**
     * Both the pending-delete check and the change check compare against the old list, so they
     * must run before characters is replaced. charsChanged compares only id sets, so reordering or
     * stat changes alone do not end a delete flow.
     */
    override fun setCharacters(list: List<CharacterInfo>, focusSlot: Int?, openCharSlots: Int) {
        val deleteId = pendingDeleteChar?.charId
        val pendingAwayFromServer = deleteId != null && list.none { it.charId == deleteId }
        val charsChanged =
            list.map { it.charId }.toSet() != characters.map { it.charId }.toSet()
        // Every column's job is cancelled and every key cleared, so each visible cell renders
        // again from the new data.
        avatarJobs.forEachIndexed { i, job ->
            job?.cancel()
            avatarJobs[i] = null
        }
        if (deleteFlowActive && (pendingAwayFromServer || charsChanged)) {
            clearDeleteFlow()
        }
        characters = list
        bySlot = list.associateBy { it.slot }
        // A negative unlocked count becomes 0, which locks every empty slot.
        this.openCharSlots = openCharSlots.coerceAtLeast(0)
        renderedAvatarKeys.fill("")
        // A valid focusSlot wins. Otherwise the current selection is kept if it holds a character,
        // or if the list is empty.
        if (focusSlot != null && focusSlot in 0 until maxSlots()) {
            selectedSlot = focusSlot
        } else {
            val max = maxSlots()
            val firstFilled = list.minByOrNull { it.slot }
            // For example, with max 9, an empty selected slot 4 and characters in slots 2 and 7,
            // the result is slot 2 on page 0. If the selection is 12 after maxChars drops to 9, it
            // falls back to the lowest filled slot clamped to 0..8, or to 0.
            selectedSlot =
                when {
                    selectedSlot in 0 until max && bySlot[selectedSlot] != null -> selectedSlot
                    selectedSlot in 0 until max && list.isNotEmpty() ->
                        firstFilled?.slot?.coerceIn(0, max - 1) ?: 0
                    selectedSlot in 0 until max -> selectedSlot
                    else -> firstFilled?.slot?.coerceIn(0, max - 1) ?: 0
                }
        }
        page = selectedSlot / SLOTS_PER_PAGE
        refresh()
        scheduleDeleteTicks()
    }

    /** True when the 0-based [slot] is locked (>= the unlocked slot count). */
    private fun isSlotLocked(slot: Int): Boolean = slot >= openCharSlots

    /**
     * refresh runs only on the change from loading to not loading, so data that arrived during
     * loading is redrawn. updateButtons runs every time so the busy state takes effect at once.
     */
    override fun setLoading(loading: Boolean) {
        val wasLoading = this.loading
        this.loading = loading
        if (wasLoading && !loading) refresh()
        updateButtons()
    }

    override fun currentSelectedSlot(): Int = selectedSlot

    /**
     * Busy also counts any visible overlay, not only loading and the delete flow.
     */
    override fun isBusy(): Boolean = loading || deleteFlowActive || overlaysVisible()

    /** True when a lobby error during the delete flow was shown in the notice box. */
    override fun consumeLobbyError(message: String): Boolean {
        // Outside a delete flow this returns false and leaves the message to the caller. Inside
        // one, the countdown is dismissed before the notice appears.
        if (!deleteFlowActive || message.isNullOrBlank()) return false
        clearDeleteFlow()
        noticeBox.show(message, onOk = {}, okOnly = false)
        return true
    }

    fun reloadArt() = loadArt()

    /**
     * Back is offered to the overlays in a fixed order: countdown, email input, confirm, notice.
     * false means nothing here consumed it.
     */
    fun handleBack(): Boolean =
        when {
            countdownBox.handleBack() -> true
            emailBox.handleBack() -> true
            confirmBox.visibility == View.VISIBLE -> {
                confirmBox.dismiss()
                true
            }
            noticeBox.visibility == View.VISIBLE -> {
                noticeBox.dismiss()
                true
            }
            else -> false
        }

    /**
     * Never below 1, so slot ranges and the page count are never empty.
     */
    private fun maxSlots(): Int = ProtocolCodec.maxChars.coerceAtLeast(1)

    /**
     * Ceiling division. A maxChars of 9 gives 3 pages, 10 gives 4, and 0 gives 1 because maxSlots
     * is at least 1.
     */
    private fun pageCount(): Int =
        ((maxSlots() + SLOTS_PER_PAGE - 1) / SLOTS_PER_PAGE).coerceAtLeast(1)

    private fun statTv(): TextView = TextView(context).apply {
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
        typeface = Typeface.SANS_SERIF
        includeFontPadding = false
        maxLines = 1
    }

    /**
     * x, y and width are classic units. Every stat row is 13 classic units tall.
     */
    private fun addStat(tv: TextView, x: Int, y: Int, width: Int = 90) {
        shell.addView(
            tv,
            LayoutParams(px(width), px(13)).apply {
                leftMargin = px(INFO_LEFT + x)
                topMargin = px(INFO_TOP + y)
            },
        )
    }

    /**
     * Hover and pressed art default to the normal bitmap when not given.
     */
    private fun bmpButton(
        normal: String,
        hover: String = normal,
        pressed: String = normal,
        disabledPath: String? = null,
        fallbackPaths: List<String> = emptyList(),
        onClick: () -> Unit,
    ) = RoBmpButton(
        context = context,
        textures = textures,
        scope = scope,
        normalPath = normal,
        hoverPath = hover,
        pressedPath = pressed,
        disabledPath = disabledPath,
        fallbackPaths = fallbackPaths,
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = onClick,
    )

    /**
     * Enlarges the touch area to whichever is bigger, ARROW_HIT scaled like the layout or
     * ARROW_HIT dp, and centres the glyph with padding. Margins are reduced by that padding so the
     * glyph stays in its classic place. At density 3 and scale 0.896, px(14) is 25 and the touch
     * size is max(86, 144) = 144, so padX = 59 and the left margin is 71 - 59 = 12.
     */
    private fun placePageArrow(btn: RoBmpButton, start: Boolean) {
        val gw = px(ARROW_W)
        val gh = px(ARROW_H)
        val touchMin = max(px(ARROW_HIT), (ARROW_HIT * density).toInt())
        val padX = ((touchMin - gw) / 2).coerceAtLeast(0)
        val padY = ((touchMin - gh) / 2).coerceAtLeast(0)
        btn.setPadding(padX, padY, padX, padY)
        btn.layoutParams = LayoutParams(touchMin, touchMin).apply {
            topMargin = (px(ARROW_TOP) - padY).coerceAtLeast(0)
            if (start) {
                leftMargin = (px(ARROW_MARGIN) - padX).coerceAtLeast(0)
            } else {
                gravity = Gravity.TOP or Gravity.END
                rightMargin = (px(ARROW_MARGIN) - padX).coerceAtLeast(0)
            }
        }
        shell.addView(btn)
    }

    /**
     * The six loads run one after another on IO and are applied together on Main, so nothing
     * appears until all of them have returned.
     */
    private fun loadArt() {
        scope.launch {
            val bg = withContext(Dispatchers.IO) { loadBgBitmap() }
            val mark = withContext(Dispatchers.IO) { loadMarkBitmap() }
            val ballEmpty = withContext(Dispatchers.IO) { loadEmptyBallBitmap() }
            val ballFill = withContext(Dispatchers.IO) { loadFillBallBitmap() }
            val del = withContext(Dispatchers.IO) { loadDeleteBitmap() }
            val cancel = withContext(Dispatchers.IO) { loadCancelDeleteBitmap() }
            withContext(Dispatchers.Main) {
                applyLoadedArt(bg, mark, ballEmpty, ballFill, del, cancel)
            }
        }
    }

    /** Load bg art */
    private fun loadBgBitmap(): Bitmap? =
        textures.load("select_character/bg_select_character.bmp")

    /** Load select mark */
    private fun loadMarkBitmap(): Bitmap? =
        textures.load("select_character/select_mark.bmp")

    /**
     * Load empty ball
     */
    private fun loadEmptyBallBitmap(): Bitmap? =
        textures.load("select_character/page_ball_empty.bmp")

    /**
     * Load filled ball
     */
    private fun loadFillBallBitmap(): Bitmap? =
        textures.load("select_character/page_ball_fill.bmp")

    /**
     * Load delete art
     */
    private fun loadDeleteBitmap(): Bitmap? =
        textures.load("select_character/btn_delete_out.bmp")
            ?: textures.load("btn_del_res.bmp")
            ?: textures.load("btn_del.bmp")

    /** Load cancel-delete art */
    private fun loadCancelDeleteBitmap(): Bitmap? =
        textures.load("select_character/btn_delete_cancel_out.bmp")
            ?: textures.load("btn_cancel_res.bmp")
            ?: textures.load("btn_cancel.bmp")

    /**
     * Apply loaded bitmaps + flip the delete button to its real art if available.
     */
    private fun applyLoadedArt(
        bg: Bitmap?,
        mark: Bitmap?,
        emptyBall: Bitmap?,
        fillBall: Bitmap?,
        del: Bitmap?,
        cancelDel: Bitmap?,
    ) {
        // A null background or mark leaves whatever image was shown before.
        if (bg != null) windowBg.setImageBitmap(bg)
        if (mark != null) boxSelect.setImageBitmap(mark)
        pageBallEmpty = emptyBall
        pageBallFill  = fillBall
        // The delete and cancel bitmaps are only tested for null here. The buttons load their own
        // art through RoBmpButton.
        deleteArtLoaded = (del != null)
        deleteBtn.visibility = if (deleteArtLoaded) View.VISIBLE else View.GONE
        deleteFallback.visibility = if (deleteArtLoaded) View.GONE else View.VISIBLE
        cancelDeleteArtLoaded = (cancelDel != null)
        cancelDeleteBtn.visibility = if (cancelDeleteArtLoaded) View.VISIBLE else View.GONE
        cancelDeleteFallback.visibility = if (cancelDeleteArtLoaded) View.GONE else View.VISIBLE

        // updateButtons runs last and sets the final visibility of both delete views and both
        // cancel views from the selected character, overriding the lines above.
        rebuildPageBalls()
        updateButtons()
    }

    /**
     * Read mapnametable.txt through the data store and parse it; empty when the file is missing or unreadable.
     */
    private suspend fun readMapNameTable(): Map<String, String> {
        val file = dataStore.ensureFile("mapnametable.txt") ?: return emptyMap()
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return emptyMap()
        return MapNameTable.parse(ClientInfoParser.decodeXmlBytes(bytes))
    }

    /**
     * Wraps around, and adding pages keeps the Kotlin remainder non-negative: with 3 pages, page 0
     * and delta -1 gives (0 - 1 + 3) % 3 = 2. The column is kept. With maxSlots 7, column 2 on
     * page 2 would be slot 8, so the selection drops to slot 6.
     */
    private fun movePage(delta: Int) {
        val pages = pageCount()
        if (pages <= 1) return
        page = (page + delta + pages) % pages
        val nextSlot = (selectedSlot % SLOTS_PER_PAGE).coerceIn(0, SLOTS_PER_PAGE - 1)
        selectedSlot = page * SLOTS_PER_PAGE + nextSlot
        if (selectedSlot >= maxSlots()) selectedSlot = page * SLOTS_PER_PAGE
        refresh()
    }

    /**
     * Same column-keeping rule as movePage, but it jumps to an absolute page and ignores targets
     * outside the page range.
     */
    private fun goToPage(target: Int) {
        val pages = pageCount()
        if (target !in 0 until pages) return
        page = target
        val nextSlot = (selectedSlot % SLOTS_PER_PAGE).coerceIn(0, SLOTS_PER_PAGE - 1)
        selectedSlot = page * SLOTS_PER_PAGE + nextSlot
        if (selectedSlot >= maxSlots()) selectedSlot = page * SLOTS_PER_PAGE
        refresh()
    }

    /**
     * The first tap on an unselected slot only selects it. A second tap on the same slot within
     * the double-tap timeout then logs in, or opens creation for an unlocked empty slot. The tap
     * time is recorded before selection, so select-then-activate works as a double tap.
     */
    private fun onSlotTap(slot: Int) {
        if (slot !in 0 until maxSlots()) return
        val nowMs = SystemClock.uptimeMillis()
        val isDoubleTap = slot == lastTapSlot &&
            nowMs - lastTapAtMs <= ViewConfiguration.getDoubleTapTimeout()
        lastTapSlot = slot
        lastTapAtMs = nowMs
        if (selectedSlot != slot) {
            selectedSlot = slot
            page = slot / SLOTS_PER_PAGE
            refresh()
            return
        }
        if (!isDoubleTap) return
        val ch = bySlot[slot]
        if (ch != null) {
            // Login is skipped while loading. Creation in the branch below has no such check.
            if (!loading) callbacks.onLogin(ch)
        } else {
            if (isSlotLocked(slot)) {
                Toast.makeText(
                    context,
                    "This character slot is locked. Use a Character Slot Ticket to unlock it.",
                    Toast.LENGTH_SHORT,
                ).show()
            } else {
                callbacks.onAddCharacter(slot)
            }
        }
    }

    private fun onOkClicked() {
        // Does nothing for an empty slot. OK is hidden in that case anyway.
        val ch = bySlot[selectedSlot] ?: return
        callbacks.onLogin(ch)
    }

    private fun onMakeClicked() {
        if (isSlotLocked(selectedSlot)) {
            Toast.makeText(
                context,
                "This character slot is locked. Use a Character Slot Ticket to unlock it.",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        callbacks.onAddCharacter(selectedSlot)
    }

    private fun onDeleteClicked() {
        val ch = bySlot[selectedSlot] ?: return
        proceedDelete(ch)
    }

    private fun onCancelDeleteClicked() {
        val ch = bySlot[selectedSlot] ?: return
        // Only characters already scheduled for deletion can be cancelled. deleteDate 0 means none
        // is scheduled.
        if (ch.deleteDate == 0L) return
        callbacks.onDeleteCancel(ch)
    }

    /**
     * Three paths. Legacy deletion goes straight to the input dialog. A scheduled deletion opens
     * the dialog only once its time has passed. An unscheduled character is handed to
     * onDeleteReserve, and nothing changes locally until the host replies.
     */
    private fun proceedDelete(ch: CharacterInfo) {
        if (ProtocolCodec.usesLegacyCharDelete) {
            showEmailDialog(ch)
            return
        }
        // deleteDate is compared in epoch seconds. A value 1000 seconds ahead of now shows the
        // wait notice and stops here.
        if (ch.deleteDate != 0L) {
            val nowSec = System.currentTimeMillis() / 1000L
            if (ch.deleteDate > nowSec) {
                noticeBox.show(
                    "Deleting is not yet possible. Please wait until the scheduled time.",
                    onOk = {},
                    okOnly = false,
                )
                return
            }
            showEmailDialog(ch)
            return
        }
        callbacks.onDeleteReserve(ch)
    }

    private fun showEmailDialog(ch: CharacterInfo) {
        // ClientUi decides whether the confirmation asks for a birthdate or an e-mail address. The
        // e-mail prompt comes from the message table, with an English fallback.
        val usesBirthdate = ClientUi.charDelConfirmUsesBirthdate()
        val prompt = if (usesBirthdate) {
            "Date of Birth (YYMMDD)"
        } else {
            MsgStringTable.get(msgTable, MSG_DELETE_EMAIL, "E-mail Address (Case Sensitive).")
        }
        emailBox.show(
            label = prompt,
            onSubmit = { email -> onEmailSubmitted(ch, email) },
            onCancel = {},
        )
    }

    private fun onEmailSubmitted(ch: CharacterInfo, email: String) {
        val usesBirthdate = ClientUi.charDelConfirmUsesBirthdate()
        // Empty input shows the prompt again as a notice, and its OK reopens the input dialog for
        // the same character.
        if (email.isEmpty()) {
            val prompt = if (usesBirthdate) {
                "Date of Birth (YYMMDD)"
            } else {
                MsgStringTable.get(msgTable, MSG_DELETE_EMAIL, "E-mail Address (Case Sensitive).")
            }
            noticeBox.show(
                text = prompt,
                onOk = { showEmailDialog(ch) },
                okOnly = false,
            )
            return
        }
        if (usesBirthdate) {
            // The normalised value is only checked for length. onDeleteConfirm receives the raw
            // input text.
            val ymd = CharDeletePackets.normalizeBirthdateYymmdd(email)
            if (ymd.length != 6) {
                noticeBox.show("Enter birthdate as YYMMDD (6 digits).", onOk = { showEmailDialog(ch) }, okOnly = false)
                return
            }
        }
        // The flow starts here, disabling the buttons through updateButtons. Completing the
        // countdown calls onDeleteConfirm but leaves deleteFlowActive set until setCharacters or
        // consumeLobbyError clears it.
        pendingDeleteChar = ch
        deleteFlowActive = true
        updateButtons()
        countdownBox.show(
            onComplete = { callbacks.onDeleteConfirm(ch, email) },
            onCancel = { clearDeleteFlow() },
        )
    }

    private fun clearDeleteFlow() {
        deleteFlowActive = false
        pendingDeleteChar = null
        countdownBox.dismiss()
        updateButtons()
    }

    private fun overlaysVisible(): Boolean =
        confirmBox.visibility == View.VISIBLE ||
            emailBox.visibility == View.VISIBLE ||
            countdownBox.visibility == View.VISIBLE ||
            noticeBox.visibility == View.VISIBLE

    /**
     * Dots are rebuilt from scratch on each call. The filled bitmap marks the current page, and
     * each dot jumps to its own page. A single page hides the host.
     */
    private fun rebuildPageBalls() {
        pageBallsHost.removeAllViews()
        val pages = pageCount()
        if (pages <= 1) {
            pageBallsHost.visibility = View.GONE
            return
        }
        pageBallsHost.visibility = View.VISIBLE
        val ballPx = px(BALL_SIZE)
        for (i in 0 until pages) {
            val dot = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                setImageBitmap(if (i == page) pageBallFill else pageBallEmpty)
                setOnClickListener { goToPage(i) }
            }
            pageBallsHost.addView(dot, LinearLayout.LayoutParams(ballPx, ballPx))
        }
    }

    private fun refresh() {
        // page is always derived from selectedSlot, and clamped so a slot past the last page still
        // lands on a real page.
        page = (selectedSlot / SLOTS_PER_PAGE).coerceIn(0, pageCount() - 1)
        val col = (selectedSlot % SLOTS_PER_PAGE).coerceIn(0, SLOTS_PER_PAGE - 1)
        boxSelect.layoutParams = (boxSelect.layoutParams as LayoutParams).apply {
            leftMargin = px(SLOT_LEFT[col])
            topMargin = px(MARK_TOP)
        }
        boxSelect.visibility = View.VISIBLE

        for (i in 0 until SLOTS_PER_PAGE) {
            val slot = page * SLOTS_PER_PAGE + i
            val imageView = slotSprites[i]
            val addBtn = addBtns[i]
            // Columns past maxSlots on a partly filled last page are emptied, disabled and have
            // their job cancelled.
            if (slot !in 0 until maxSlots()) {
                avatarJobs[i]?.cancel()
                avatarJobs[i] = null
                renderedAvatarKeys[i] = ""
                imageView.setImageDrawable(null)
                imageView.isEnabled = false
                addBtn.visibility = View.GONE
                lockIcons[i].visibility = View.GONE
                continue
            }
            val ch = bySlot[slot]
            // A slot counts as locked only when it is empty, so a character in a slot beyond the
            // unlocked count still shows.
            val locked = ch == null && isSlotLocked(slot)
            imageView.isEnabled = true
            addBtn.visibility = if (ch == null && !locked) View.VISIBLE else View.GONE
            lockIcons[i].visibility = if (locked) View.VISIBLE else View.GONE
            val cacheKey = if (ch == null) "" else avatarCacheKey(ch)
            if (ch == null) {
                avatarJobs[i]?.cancel()
                avatarJobs[i] = null
                renderedAvatarKeys[i] = ""
                imageView.setImageBitmap(null)
                continue
            }
            // Skips re-rendering when this column already shows the same key. The drawable check
            // forces a new render when an earlier job was cancelled before it set an image.
            if (cacheKey == renderedAvatarKeys[i] && imageView.drawable != null) continue
            renderedAvatarKeys[i] = cacheKey
            avatarJobs[i]?.cancel()
            avatarJobs[i] = scope.launch {
                val bmp = withContext(Dispatchers.IO) { renderSlotAvatar(ch) }
                // The key check drops a bitmap that finished after the column moved to another
                // character or page.
                if (bmp != null && renderedAvatarKeys[i] == cacheKey) {
                    imageView.setImageBitmap(bmp)
                }
            }
        }

        rebuildPageBalls()
        // For example, two characters with maxChars 9 shows "2 / 9". The count is list entries,
        // not occupied slots within range.
        slotCountTv.text = "${characters.size} / ${maxSlots()}"

        val sel = bySlot[selectedSlot]
        if (sel == null) {
            statName.text = ""
            statJob.text = ""
            statLvl.text = ""
            statExp.text = ""
            statHp.text = ""
            statSp.text = ""
            statMap.text = ""
            statStr.text = ""
            statAgi.text = ""
            statVit.text = ""
            statInt.text = ""
            statDex.text = ""
            statLuk.text = ""
        } else {
            statName.text = sel.name
            statJob.text = JobNames.display(sel.jobId)
            statLvl.text = sel.baseLevel.toString()
            // The field labelled as experience shows the job level.
            statExp.text = sel.jobLevel.toString()
            statHp.text = sel.hp.toString()
            statSp.text = sel.sp.toString()
            statMap.text = MapNameTable.display(mapNames, sel.mapName)
            statStr.text = sel.str.toString()
            statAgi.text = sel.agi.toString()
            statVit.text = sel.vit.toString()
            statInt.text = sel.intStat.toString()
            statDex.text = sel.dex.toString()
            statLuk.text = sel.luk.toString()
        }

        updateButtons()
        refreshDeleteLabels()
    }

    /**
     * Double-tap state for onSlotTap. -1 means no tap has been recorded yet.
     */
    private var lastTapSlot = -1
    private var lastTapAtMs = 0L

    private fun scheduleDeleteTicks() {
        // Removing first ensures at most one tick chain exists. The first tick is posted right
        // away rather than after a second.
        tickHandler.removeCallbacks(tickRunnable)
        if (isAttachedToWindow && characters.any { it.deleteDate != 0L }) {
            tickHandler.post(tickRunnable)
        }
    }

    /**
     * Only the current page's three slots get labels. The colour switches from the waiting colour
     * to the ready colour once the scheduled second has passed.
     */
    private fun refreshDeleteLabels() {
        val nowSec = System.currentTimeMillis() / 1000L
        val slot0 = page * SLOTS_PER_PAGE
        for (i in 0 until SLOTS_PER_PAGE) {
            val tv = deleteLabels[i]
            val ch = bySlot[slot0 + i]
            if (ch == null || ch.deleteDate == 0L) {
                tv.visibility = View.GONE
                tv.text = ""
                continue
            }
            tv.visibility = View.VISIBLE
            tv.text = formatDeleteDatetime(ch.deleteDate)
            tv.setTextColor(
                if (ch.deleteDate > nowSec) DELETE_WAIT_COLOR else DELETE_READY_COLOR,
            )
        }
    }

    /**
     * Uses the device's local time zone. Month, day, hour, minute and second replace successive
     * "%d" markers in that order, without zero padding, so the default text reads like "Delete:
     * 3/7 - 9:5:2". Calendar months count from 0, hence the +1.
     */
    private fun formatDeleteDatetime(epochSec: Long): String {
        val c = Calendar.getInstance()
        c.timeInMillis = epochSec * 1000L
        val args = listOf(
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY),
            c.get(Calendar.MINUTE),
            c.get(Calendar.SECOND),
        )
        var fmt = MsgStringTable.get(
            msgTable,
            MSG_DELETE_DATETIME,
            "Delete: %d/%d - %d:%d:%d",
        )
        for (a in args) fmt = fmt.replaceFirst("%d", a.toString())
        return fmt
    }

    private fun updateButtons() {
        // Busy covers loading and the delete flow, while overlays only count in isBusy. Delete
        // appears for any character, Cancel only for one with a delete date.
        val busy = loading || deleteFlowActive
        val ch = bySlot[selectedSlot]
        val canDelete = ch != null
        val canCancel = ch != null && ch.deleteDate != 0L
        val pages = pageCount()

        deleteHost.visibility = if (canDelete) View.VISIBLE else View.GONE
        deleteBtn.visibility = if (canDelete && deleteArtLoaded) View.VISIBLE else View.GONE
        deleteFallback.visibility = if (canDelete && !deleteArtLoaded) View.VISIBLE else View.GONE
        deleteHost.isEnabled = !busy
        deleteBtn.setEnabledVisual(canDelete && !busy)
        deleteFallback.isEnabled = !busy
        deleteFallback.alpha = if (busy) 0.5f else 1f

        cancelDeleteHost.visibility = if (canCancel) View.VISIBLE else View.GONE
        cancelDeleteBtn.visibility = if (canCancel && cancelDeleteArtLoaded) View.VISIBLE else View.GONE
        cancelDeleteFallback.visibility = if (canCancel && !cancelDeleteArtLoaded) View.VISIBLE else View.GONE
        cancelDeleteHost.isEnabled = !busy
        cancelDeleteBtn.setEnabledVisual(canCancel && !busy)
        cancelDeleteFallback.isEnabled = !busy
        cancelDeleteFallback.alpha = if (busy) 0.5f else 1f

        okBtn.visibility = if (ch != null) View.VISIBLE else View.GONE
        // Locked slots show the lock icon instead of the create button.
        val emptyLocked = ch == null && isSlotLocked(selectedSlot)
        makeBtn.visibility = if (ch == null && !emptyLocked) View.VISIBLE else View.GONE
        okBtn.setEnabledVisual(ch != null && !busy)
        makeBtn.setEnabledVisual(ch == null && !emptyLocked && !busy)
        chargeBtn.setEnabledVisual(!busy)
        // Arrows disappear entirely when there is a single page.
        arrowLeft.visibility = if (pages > 1) View.VISIBLE else View.GONE
        arrowRight.visibility = if (pages > 1) View.VISIBLE else View.GONE
        arrowLeft.setEnabledVisual(!busy && pages > 1)
        arrowRight.setEnabledVisual(!busy && pages > 1)
        for (btn in addBtns) btn.setEnabledVisual(!busy)
    }

    /**
     * Contains every field that changes the drawn avatar. The delete date is reduced to a boolean
     * because only the pose depends on it.
     */
    private fun avatarCacheKey(ch: CharacterInfo): String =
        "${ch.charId}:${ch.jobId}:${ch.effectState}:${ch.sex}:${ch.hair}:${ch.hairColor}:" +
            "${ch.clothesColor}:${ch.headBottom}:${ch.headMid}:${ch.headTop}:${ch.robe}:" +
            "${ch.weapon}:${ch.shield}:${ch.deleteDate != 0L}"

    /**
     * Runs on IO from refresh. It returns null when neither the animation strip nor avatars.load
     * gives a body, and the cell is then left unchanged.
     */
    private fun renderSlotAvatar(ch: CharacterInfo): Bitmap? {
        val cellW = px(SLOT_W)
        val cellH = px(SLOT_H)
        val inset = px(FOOT_INSET)
        val delete = ch.deleteDate != 0L
        // Characters pending deletion are drawn sitting (action 2), others standing (action 0).
        val act = if (delete) 2 else 0
        val strip = avatars.animationStrip(
            ch,
            action = act,
            col = 0,
            headDirOverride = 0,
        )
        // Prefers the first frame of the action strip and falls back to avatars.load with 0.
        val body = strip?.frames?.firstOrNull() ?: avatars.load(ch, 0) ?: return null

        // Without a strip, the foot pad is taken as 12% of the body height, so a 100px body gives
        // 12.
        val footPlate = strip?.bodyFootPadPx ?: (body.height * 0.12f)
        var falcon: Bitmap? = null
        // The falcon frame is added only when the effect state reports one, using the same action
        // as the body.
        if (EffectState.hasFalcon(ch.effectState)) {
            val falconStrip = avatars.pathActionStrip(
                sprPath = JobSprites.falconSprPath(ch.jobId),
                actPath = JobSprites.falconActPath(ch.jobId),
                action = act,
                col = 0,
                maxSize = 0,
            )
            falcon = falconStrip?.frames?.firstOrNull()
        }
        val (paperdoll, footY) = PaperdollFit.withFalcon(body, footPlate, falcon)
        val sittingScale = if (delete) 0.58604f else 0.92f
        val result = PaperdollFit.toSlot(
            body = paperdoll,
            footYPx = footY,
            cellW = cellW,
            cellH = cellH,
            inset = inset,
            scale = sittingScale,
            shadow = avatars.loadShadow(),
            shadowSize = ShadowTable.size(MountTable.displayJob(ch.jobId, ch.effectState)),
        )
        // Recycles only the intermediate bitmap PaperdollFit made when it differs in identity from
        // body, leaving the body bitmap alone.
        if (paperdoll !== body) paperdoll.recycle()
        return result
    }

    companion object {
        /**
         * Classic window size. Every position and size below is in these units and goes through
         * px.
         */
        const val WIN_W = 576
        const val WIN_H = 358

        /** Display density at which the classic layout units are defined. */
        private const val DENSITY_REF = 1.5f

        const val PREFIX = "select_character"
        const val WINDOW_BMP = "$PREFIX/bg_select_character.bmp"
        const val MARK_BMP = "$PREFIX/select_mark.bmp"

        const val SLOTS_PER_PAGE = 3

        const val MARK_TOP = 30
        const val MARK_W = 134
        const val MARK_H = 144
        const val SLOT_W = 133
        const val SLOT_H = 132
        const val SLOT_TOP = 35
        /**
         * Column left edges, also used to move the selection mark in refresh.
         */
        val SLOT_LEFT = intArrayOf(57, 220, 386)
        const val DELETE_LABEL_TOP = 75
        const val DELETE_LABEL_W = 120
        const val DELETE_LABEL_H = 20
        val DELETE_LABEL_LEFT = intArrayOf(63, 227, 389)

        const val ADD_SIZE = 32
        val ADD_LEFT = intArrayOf(107, 270, 436)
        const val ADD_TOP = 84

        const val INFO_LEFT = 16
        const val INFO_TOP = 204

        const val BALL_SIZE = 8
        const val PAGE_TOP = 180
        const val SLOT_INFO_TOP = 180
        const val SLOT_INFO_RIGHT = 40

        const val ARROW_W = 14
        const val ARROW_H = 20
        const val ARROW_HIT = 48
        const val ARROW_TOP = 95
        const val ARROW_MARGIN = 40

        const val BTN_H = 20
        const val BTN_BOTTOM = 4
        const val BTN_SIDE = 4
        const val DELETE_W = 67
        const val CANCEL_DELETE_LEFT = 75
        const val CHARGE_W = 68
        const val CHARGE_RIGHT = 50
        const val OK_W = 68
        const val OK_RIGHT = 4

        /** Inset of the sprite's foot line inside a slot cell. */
        private const val FOOT_INSET = 10
        /** Delete label colours: waiting for the scheduled time / deletable now. */
        private const val DELETE_WAIT_COLOR = 0xFF0000FF.toInt()
        private const val DELETE_READY_COLOR = 0xFFFF0000.toInt()

        /**
         * Keys passed to MsgStringTable.get, which receives an English fallback text alongside
         * each.
         */
        const val MSG_DELETE_EMAIL = 300
        const val MSG_DELETE_DATETIME = 2097
        const val MSG_DELETE_FAIL = 301
        const val MSG_DELETE_CHARACTER = 19
        const val MSG_DELETE_GENERIC = 356

        /**
         * Checks only whether the window background file can be resolved.
         */
        fun hasAssets(textures: UiTextureLoader): Boolean =
            textures.resolveFile(WINDOW_BMP) != null
    }
}
