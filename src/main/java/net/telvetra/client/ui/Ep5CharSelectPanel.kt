/*
 * Builds the character-select screen as one fixed-size window with three character slots per page,
 * scaled to fit the display, plus four stacked dialog overlays for deletion. Character data enters
 * through setCharacters, which rebuilds the slot index, picks the selected slot and calls refresh.
 * refresh redraws slot sprites, stat labels and the page and slot counters, then calls
 * updateButtons. Avatars are rendered on the IO dispatcher and are discarded if the slot's avatar
 * key has changed in the meantime. Deletion runs as a chain of dialogs (confirm, e-mail or
 * birthdate input, countdown) guarded by deleteFlowActive, which disables the buttons until the
 * flow finishes, is cancelled or is closed by a lobby error.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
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
 * Character select: single 576×342 panel with three slots per page.
 */
class Ep5CharSelectPanel(
    context: Context,
    internal val textures: UiTextureLoader,
    private val avatars: AvatarRepository,
    private val dataStore: RemoteDataStore,
    private val scope: CoroutineScope,
    private val msgTable: List<String> = emptyList(),
    private val callbacks: CharSelectPanelCallbacks
) : FrameLayout(context), CharSelectPanelView {

    /**
     * Raw display density. It is combined with scale and DENSITY_REF in px, so all layout
     * constants are in classic window units.
     */
    private val density = resources.displayMetrics.density
    /** Uniform scale: baseline 1.5× density / 384dp width / 228dp height. */
    private val scale: Float = run {
        // Picks the largest scale at which the classic window fits the screen minus an 8dp margin
        // on each side, clamped to 0.45–1.35. Example: density 2.0 on a 1920×1080 screen gives
        // availW 1888 and availH 1048. The width ratio is 1888/768 ≈ 2.46 and the height ratio is
        // 1048/456 ≈ 2.30, so the minimum 2.30 is clamped to 1.35.
        val screenW = resources.displayMetrics.widthPixels.toFloat()
        val screenH = resources.displayMetrics.heightPixels.toFloat()
        val margin = 8f * density
        val availW = (screenW - margin * 2).coerceAtLeast(1f)
        val availH = (screenH - margin * 2).coerceAtLeast(1f)
        minOf(
            availW / (WIN_W * density / DENSITY_REF),
            availH / (WIN_H * density / DENSITY_REF)
        ).coerceIn(0.45f, 1.35f)
    }

    /**
     * Converts a classic unit to pixels, truncating toward zero. Example: with scale 1.35 and
     * density 2.0, px(576) = 576×1.35×2/1.5 = 1036.8, which becomes 1036.
     */
    private fun px(classic: Int): Int =
        (classic * scale * density / DENSITY_REF).toInt()

    /**
     * Holds every window element at fixed margins. It is sized to the scaled window and centred in
     * this panel, so the overlays added after it can cover the whole screen.
     */
    private val shell = FrameLayout(context)
    internal val windowBg = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    internal val boxSelect = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    /**
     * One sprite view for each visible position on the page. Index i shows slot page*3+i.
     */
    private val slotSprites = Array(3) { ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER } }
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
     * Shows "page / pages", and only when there is more than one page.
     */
    private val pageTv = TextView(context).apply {
        setTextColor(0xFF646464.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12).toFloat().coerceAtLeast(10f))
        typeface = android.graphics.Typeface.DEFAULT_BOLD
        includeFontPadding = false
    }
    /**
     * Shows occupied count over maxSlots, anchored to the window's top-right.
     */
    private val slotCountTv = TextView(context).apply {
        setTextColor(0xFF58709E.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
        typeface = android.graphics.Typeface.DEFAULT_BOLD
        includeFontPadding = false
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            setColor(0xFFE8EEF8.toInt())
            setStroke(px(1), 0xFFC6CEE7.toInt())
            cornerRadius = px(4).toFloat()
        }
        setPadding(px(10), px(2), px(10), px(2))
    }

    /**
     * Hosts both the bitmap delete button and the text fallback in the same cell. updateButtons
     * shows exactly one of them when the selected slot holds a character.
     */
    private val deleteHost = FrameLayout(context)
    /**
     * Drawn text button used when the delete bitmap could not be loaded. Its click runs the same
     * path as the bitmap button.
     */
    internal val deleteFallback = TextView(context).apply {
        text = "Delete"
        gravity = Gravity.CENTER
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(10).toFloat().coerceAtLeast(9f))
        typeface = android.graphics.Typeface.SANS_SERIF
        includeFontPadding = false
        background = GradientDrawable().apply {
            setColor(0xFFE0E0E0.toInt())
            setStroke(px(1), 0xFF808080.toInt())
            cornerRadius = px(3).toFloat()
        }
        setOnClickListener { onDeleteClicked() }
    }

    /**
     * Character list from the last setCharacters call. Its size feeds the slot counter, and its
     * IDs are compared on the next call.
     */
    private var characters: List<CharacterInfo> = emptyList()
    /**
     * Index of characters by their slot field. If two entries share a slot, associateBy keeps the
     * last one.
     */
    private var bySlot: Map<Int, CharacterInfo> = emptyMap()
    /**
     * Slots at or above this number count as locked. It starts at Int.MAX_VALUE, so nothing is
     * locked before the first setCharacters.
     */
    private var openCharSlots: Int = Int.MAX_VALUE
    /**
     * The running avatar render coroutine for each page position. It is cancelled whenever the
     * position is redrawn or emptied.
     */
    private var avatarJobs = arrayOfNulls<Job>(SLOTS_PER_PAGE)
    /**
     * Avatar key last requested for each page position. An empty string means nothing is
     * requested, and a finished render is applied only if the key still matches.
     */
    private val renderedAvatarKeys = Array(SLOTS_PER_PAGE) { "" }
    /**
     * Lock badges drawn over the centre of empty locked slots. They are not clickable, so taps
     * reach the slot sprite underneath.
     */
    private val lockIcons = Array(SLOTS_PER_PAGE) {
        ImageView(context).apply {
            setImageResource(R.drawable.ic_char_slot_lock)
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
            isClickable = false
        }
    }
    /** Map name table: map file name -> display name. */
    @Volatile
    private var mapNames: Map<String, String> = emptyMap()
    /**
     * Current page, always recomputed from selectedSlot in refresh.
     */
    private var page = 0
    /**
     * Absolute slot index across all pages, not an index within the page.
     */
    private var selectedSlot = 0
    private var loading = false
    /**
     * True from the countdown's start until the countdown is cancelled, a lobby error arrives, or
     * the roster changes. While true, the buttons are disabled and isBusy reports busy.
     */
    private var deleteFlowActive = false
    /**
     * Decides between the bitmap delete button and the text fallback.
     */
    internal var deleteArtLoaded = false
    /**
     * Slot and time of the previous tap, used to spot a second tap on the same slot. The value -1
     * means no earlier tap can match.
     */
    private var lastTapSlot = -1
    private var lastTapAtMs = 0L
    /**
     * Character currently going through the countdown. setCharacters uses it to detect that the
     * character has disappeared from the list.
     */
    private var pendingDeleteChar: CharacterInfo? = null

    /**
     * Overlays are stacked by elevation in init: noticeBox on top, then countdownBox and emailBox,
     * then confirmBox.
     */
    private val confirmBox = Ep5MsgBoxPanel(context, textures, scope)
    private val emailBox = Ep5EmailInputOverlay(context, textures, scope)
    private val countdownBox = Ep5DeleteCountdownPanel(context, textures, scope, msgTable)
    private val noticeBox = Ep5MsgBoxPanel(context, textures, scope)

    /**
     * Assigned in init before any call to updateButtons, which reads all of them.
     */
    private lateinit var okBtn: RoBmpButton
    private lateinit var makeBtn: RoBmpButton
    private lateinit var cancelBtn: RoBmpButton
    internal lateinit var deleteBtn: RoBmpButton
    private lateinit var arrowLeft: RoBmpButton
    private lateinit var arrowRight: RoBmpButton

    /**
     * Builds the view tree in classic units. It then decides whether the window art is already
     * cached; if so, only the delete art and map names load, otherwise loadArt fetches everything.
     */
    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Width and height of the window in pixels, reused for the background and the shell
        // itself.
        val winW = px(WIN_W)
        val winH = px(WIN_H)
        shell.addView(windowBg, LayoutParams(winW, winH))

        val boxW = px(BOX_W)
        val boxH = px(BOX_H)
        shell.addView(
            boxSelect,
            LayoutParams(boxW, boxH).apply { topMargin = px(BOX_TOP) }
        )

        // For each of the three page positions, adds a slot sprite plus a half-size lock badge
        // offset by a quarter slot. The badge therefore sits centred on the sprite.
        SLOT_LEFT.forEachIndexed { i, left ->
            shell.addView(
                slotSprites[i],
                LayoutParams(px(SLOT_W), px(SLOT_H)).apply {
                    leftMargin = px(left)
                    topMargin = px(SLOT_TOP)
                }
            )
            // Example: SLOT_W 126 gives a badge 63 units wide, placed 31 units in from the slot's
            // left edge.
            val lockW = px(SLOT_W / 2)
            val lockH = px(SLOT_H / 2)
            shell.addView(
                lockIcons[i],
                LayoutParams(lockW, lockH).apply {
                    leftMargin = px(left + SLOT_W / 4)
                    topMargin = px(SLOT_TOP + SLOT_H / 4)
                }
            )
            // The tapped slot is computed from the page at tap time, not at setup time, so the
            // same listener serves every page.
            slotSprites[i].setOnClickListener { onSlotTap(page * SLOTS_PER_PAGE + i) }
        }

        // Fixed-position stats against win_select.bmp (classic 2D client layout).
        addStat(statName, left = 52, top = 2)
        // Left column: name, job, base and job level, HP, SP, and a wider map line; each row is 16
        // units apart from INFO_TOP.
        addStat(statJob, left = 52, top = 18)
        addStat(statLvl, left = 52, top = 34)
        addStat(statExp, left = 52, top = 50)
        addStat(statHp, left = 52, top = 66)
        addStat(statSp, left = 52, top = 82)
        // The map line spans 238 units so long display names fit under both columns.
        addStat(statMap, left = 52, top = 98, width = 238)

        // Right column of the six base stats, starting 200 units from the left column's origin.
        addStat(statStr, left = 200, top = 2)
        addStat(statAgi, left = 200, top = 18)
        addStat(statVit, left = 200, top = 34)
        addStat(statInt, left = 200, top = 50)
        addStat(statDex, left = 200, top = 66)
        addStat(statLuk, left = 200, top = 82)

        shell.addView(
            pageTv,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = px(PAGE_LEFT)
                topMargin = px(PAGE_TOP)
            }
        )
        shell.addView(
            slotCountTv,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = px(SLOT_INFO_TOP)
                rightMargin = px(SLOT_INFO_RIGHT)
            }
        )

        // The delete button is given the main path plus extra candidate paths. It starts hidden
        // until updateButtons decides whether the bitmap art is available.
        deleteBtn = bmpButton(
            "$PREFIX/btn_del.bmp",
            listOf(
                "$PREFIX/btn_delete.bmp",
                "btn_del.bmp",
                "btn_del_a.bmp"
            )
        ) { onDeleteClicked() }
        // The fallback is added first, so the bitmap button draws above it when both share the
        // host.
        deleteHost.addView(deleteFallback, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        deleteHost.addView(deleteBtn, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        deleteBtn.visibility = View.GONE
        okBtn = bmpButton("$PREFIX/btn_ok.bmp") { onOkClicked() }
        makeBtn = bmpButton("$PREFIX/btn_make.bmp") { onMakeClicked() }
        cancelBtn = bmpButton("$PREFIX/btn_cancel.bmp") { callbacks.onClose() }
        arrowLeft = bmpButton(
            "$PREFIX/scroll1left.bmp",
            listOf(
                "$PREFIX/scroll_left.bmp",
                "scroll1left.bmp"
            )
        ) { moveSelection(-1) }
        arrowRight = bmpButton(
            "$PREFIX/scroll1right.bmp",
            listOf(
                "$PREFIX/scroll_right.bmp",
                "scroll1right.bmp"
            )
        ) { moveSelection(1) }

        // All bottom buttons share one size. OK and Make share the same position, and
        // updateButtons never shows both.
        val btnW = px(BTN_W)
        val btnH = px(BTN_H)
        shell.addView(
            deleteHost,
            LayoutParams(btnW, btnH).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                leftMargin = px(BTN_SIDE)
                bottomMargin = px(BTN_BOTTOM)
            }
        )
        shell.addView(
            okBtn,
            LayoutParams(btnW, btnH).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(OK_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            }
        )
        shell.addView(
            makeBtn,
            LayoutParams(btnW, btnH).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(OK_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            }
        )
        shell.addView(
            cancelBtn,
            LayoutParams(btnW, btnH).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = px(CANCEL_RIGHT)
                bottomMargin = px(BTN_BOTTOM)
            }
        )
        val arrowW = px(ARROW_SIZE)
        val arrowH = px(ARROW_SIZE)
        shell.addView(
            arrowLeft,
            LayoutParams(arrowW, arrowH).apply {
                leftMargin = px(ARROW_LEFT)
                topMargin = px(ARROW_TOP)
            }
        )
        shell.addView(
            arrowRight,
            LayoutParams(arrowW, arrowH).apply {
                gravity = Gravity.TOP or Gravity.END
                rightMargin = px(ARROW_RIGHT)
                topMargin = px(ARROW_TOP)
            }
        )

        // The shell is centred, and the overlays that follow fill the whole panel, so they can
        // block taps anywhere.
        addView(
            shell,
            LayoutParams(winW, winH, Gravity.CENTER)
        )
        val overlayLp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(confirmBox, overlayLp)
        addView(emailBox, overlayLp)
        addView(countdownBox, overlayLp)
        addView(noticeBox, overlayLp)
        // Higher elevation draws above lower regardless of child order, so a notice raised from
        // inside the email or countdown flow stays on top.
        confirmBox.elevation = px(8).toFloat()
        noticeBox.elevation = px(10).toFloat()
        countdownBox.elevation = px(9).toFloat()
        emailBox.elevation = px(9).toFloat()

        // Starts the shadow load early; renderSlotAvatar calls loadShadow again when building each
        // sprite.
        scope.launch(Dispatchers.IO) { avatars.loadShadow() }
        // Applies any cached art immediately, so the window can appear without waiting for IO.
        applyCachedWindowArt()
        // The window counts as ready only if the cached image was actually applied and is still in
        // the cache.
        val windowReady = windowBg.drawable != null &&
            (
                textures.cachedPlain(WINDOW_BMP) != null ||
                    textures.cached(WINDOW_BMP) != null
                )
        val boxReady = boxSelect.drawable != null || textures.cached(BOX_BMP) != null
        // If both images are ready, only the delete art is checked and map names load. Otherwise
        // loadArt fetches all three images.
        if (windowReady && boxReady) {
            // Delete art is loaded on IO, and the button state is applied on Main before the map
            // names are requested.
            scope.launch {
                val deleteArt = withContext(Dispatchers.IO) { textures.load("$PREFIX/btn_del.bmp") }
                withContext(Dispatchers.Main) {
                    deleteArtLoaded = deleteArt != null
                    updateButtons()
                }
                loadMapNames()
            }
        } else {
            loadArt()
        }
    }

    /**
     * Sets cached window and box images without IO. The plain cache variant is tried first for the
     * window.
     */
    private fun applyCachedWindowArt() {
        val win = textures.cachedPlain(WINDOW_BMP) ?: textures.cached(WINDOW_BMP)
        if (win != null) {
            windowBg.setImageBitmap(win)
        }
        val box = textures.cached(BOX_BMP)
        if (box != null) {
            boxSelect.setImageBitmap(box)
        }
    }

    /**
     * Reloads all art only when the window image is missing from the view or from both caches.
     * Otherwise it does nothing.
     */
    fun reloadArt() {
        if (windowBg.drawable == null ||
            (
                textures.cachedPlain(WINDOW_BMP) == null &&
                    textures.cached(WINDOW_BMP) == null
                )
        ) {
            loadArt()
        }
    }

    /**
     * Tries the overlays from the top of the stack down and returns true once one handled Back.
     * Returns false only when no overlay is open, so the caller can handle Back itself.
     */
    fun handleBack(): Boolean {
        when {
            countdownBox.handleBack() -> return true
            emailBox.handleBack() -> return true
            // Dismissing the confirm box falls through to the final return true.
            confirmBox.visibility == View.VISIBLE -> confirmBox.dismiss()
            noticeBox.visibility == View.VISIBLE -> noticeBox.dismiss().let { return true }
            else -> return false
        }
        return true
    }

    /**
     * Slot count reported by the protocol layer, never less than 1.
     */
    private fun maxSlots() = ProtocolCodec.maxChars.coerceAtLeast(1)

    /**
     * Ceiling division by three. Example: 9 slots give 3 pages and 10 slots give 4; the result is
     * at least 1.
     */
    private fun pageCount() = ((maxSlots() + SLOTS_PER_PAGE - 1) / SLOTS_PER_PAGE).coerceAtLeast(1)

    /**
     * Single-line black label used for every stat field, with a text size of at least 9px.
     */
    private fun statTv() = TextView(context).apply {
        setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11).toFloat().coerceAtLeast(9f))
        typeface = android.graphics.Typeface.SANS_SERIF
        includeFontPadding = false
        maxLines = 1
    }

    /**
     * Places a stat label relative to the info block origin (INFO_LEFT, INFO_TOP). Each label is
     * 13 units tall and 90 units wide unless a width is given.
     */
    private fun addStat(tv: TextView, left: Int, top: Int, width: Int = 90) {
        shell.addView(
            tv,
            LayoutParams(px(width), px(13)).apply {
                leftMargin = px(INFO_LEFT + left)
                topMargin = px(INFO_TOP + top)
            }
        )
    }

    /**
     * Uses the same image for normal, hover and disabled, so setEnabledVisual is the only visual
     * state change.
     */
    private fun bmpButton(
        path: String,
        fallbackPaths: List<String> = emptyList(),
        onClick: () -> Unit
    ) = RoBmpButton(
        context, textures, scope,
        normalPath = path,
        hoverPath = path,
        disabledPath = path,
        fallbackPaths = fallbackPaths,
        scaleType = ImageView.ScaleType.FIT_XY,
        onClick = onClick
    )

    /**
     * Loads window, box and delete art together on IO, then applies whatever loaded on Main. A
     * null image leaves the view as it was.
     */
    private fun loadArt() {
        scope.launch {
            // The three loads run one after another inside a single IO block.
            val (win, box, deleteArt) = withContext(Dispatchers.IO) {
                Triple(
                    textures.load(WINDOW_BMP),
                    textures.load(BOX_BMP),
                    textures.load("$PREFIX/btn_del.bmp")
                )
            }
            // deleteArtLoaded is set before updateButtons, so the correct delete control appears.
            withContext(Dispatchers.Main) {
                if (win != null) windowBg.setImageBitmap(win)
                if (box != null) boxSelect.setImageBitmap(box)
                deleteArtLoaded = deleteArt != null
                updateButtons()
            }
            // Map names load after the art, and on success trigger a second refresh.
            loadMapNames()
        }
    }

    /** Loads the map name table once and refreshes the panel when names arrive. */
    private suspend fun loadMapNames() {
        // Skips the load once a non-empty table is held. An empty or failed load leaves the table
        // empty, so a later call tries again.
        if (mapNames.isNotEmpty()) return
        val names = withContext(Dispatchers.IO) {
            // Prefers a local copy, then asks the store to fetch the file. If both give null, the
            // result is an empty map.
            val file = dataStore.ensureFileLocal("mapnametable.txt")
                ?: dataStore.ensureFile("mapnametable.txt")
                ?: return@withContext emptyMap()
            // A read failure becomes an empty map instead of an exception.
            val raw = runCatching { file.readBytes() }.getOrNull() ?: return@withContext emptyMap()
            MapNameTable.parse(ClientInfoParser.decodeXmlBytes(raw))
        }
        // An empty table is not stored, and no refresh is made.
        if (names.isEmpty()) return
        mapNames = names
        withContext(Dispatchers.Main) { refresh() }
    }

    /**
     * Moves the selection with wraparound across all slots, not just within the page, and switches
     * page to match.
     */
    private fun moveSelection(delta: Int) {
        val total = maxSlots()
        if (total <= 0) return
        // Adding total keeps the value non-negative before the modulo. Example: slot 0, delta -1
        // and 9 slots give (0-1+9)%9 = 8, which is page 2.
        selectedSlot = (selectedSlot + delta + total) % total
        page = selectedSlot / SLOTS_PER_PAGE
        refresh()
    }

    /**
     * The first tap on a slot only selects it. A second tap on the already selected slot within
     * the system double-tap timeout acts on it.
     */
    private fun onSlotTap(slot: Int) {
        if (slot !in 0 until maxSlots()) return
        val now = SystemClock.uptimeMillis()
        // The tap that selected the slot is also recorded, so it can count as the first half of a
        // double tap.
        val isDoubleTap = slot == lastTapSlot &&
            now - lastTapAtMs <= ViewConfiguration.getDoubleTapTimeout()
        lastTapSlot = slot
        lastTapAtMs = now
        // Changing the selection consumes the tap even if it was quick.
        if (selectedSlot != slot) {
            selectedSlot = slot
            page = selectedSlot / SLOTS_PER_PAGE
            refresh()
            return
        }
        // A single tap on the already selected slot does nothing.
        if (!isDoubleTap) return
        // An occupied slot logs in unless loading. An empty slot shows a lock message if locked,
        // and otherwise asks the caller to create a character there.
        bySlot[slot]?.let { if (!loading) callbacks.onLogin(it) }
            ?: if (isSlotLocked(slot)) {
                Toast.makeText(context, "This character slot is locked. Use a Character Slot Ticket to unlock it.", Toast.LENGTH_SHORT).show()
            } else {
                callbacks.onAddCharacter(slot)
            }
    }

    /**
     * Does nothing when the selected slot is empty.
     */
    private fun onOkClicked() {
        val ch = bySlot[selectedSlot] ?: return
        callbacks.onLogin(ch)
    }

    /**
     * Rejects locked slots with a toast before asking the caller to create a character.
     */
    private fun onMakeClicked() {
        if (isSlotLocked(selectedSlot)) {
            Toast.makeText(context, "This character slot is locked. Use a Character Slot Ticket to unlock it.", Toast.LENGTH_SHORT).show()
            return
        }
        callbacks.onAddCharacter(selectedSlot)
    }

    /**
     * Works only when the selected slot holds a character. The legacy protocol asks for
     * confirmation first, the other protocol goes straight to proceedDelete.
     */
    private fun onDeleteClicked() {
        val ch = bySlot[selectedSlot] ?: return
        // The fallback text is used when the message table has no entry for this ID.
        if (ProtocolCodec.usesLegacyCharDelete) {
            confirmBox.show(
                MsgStringTable.get(msgTable, MSG_DELETE_CHARACTER, "Are you sure that you want to delete this character?"),
                onOk = { proceedDelete(ch) },
                onCancel = { }
            )
        } else {
            proceedDelete(ch)
        }
    }

    /**
     * Legacy protocol: goes straight to the e-mail or birthdate prompt. Otherwise deletion has two
     * stages: with no reservation (deleteDate 0) it asks the caller to reserve.
     */
    private fun proceedDelete(ch: CharacterInfo) {
        if (ProtocolCodec.usesLegacyCharDelete) {
            showEmailDialog(ch)
            return
        }
        // deleteDate is compared against the current time in epoch seconds.
        if (ch.deleteDate != 0L) {
            val nowSec = System.currentTimeMillis() / 1000
            // While the reservation time is still in the future, only a notice is shown and the
            // flow stops.
            if (ch.deleteDate > nowSec) {
                noticeBox.show("Deleting is not yet possible. Please wait until the scheduled time.", {}, okOnly = false)
                return
            }
            // Once the reservation time has passed, the final confirmation prompt opens.
            showEmailDialog(ch)
            return
        }
        // No reservation exists yet, so the caller is asked to make one.
        callbacks.onDeleteReserve(ch)
    }

    /**
     * Opens the input overlay with a birthdate or e-mail prompt, chosen by the client setting.
     * Submitting goes to onEmailSubmitted, and cancelling does nothing.
     */
    private fun showEmailDialog(ch: CharacterInfo) {
        // Read on every call, so a change to the setting applies to the next prompt.
        val birthdate = ClientUi.charDelConfirmUsesBirthdate()
        val msg = when {
            birthdate -> "Date of Birth (YYMMDD)"
            else -> MsgStringTable.get(msgTable, MSG_DELETE_EMAIL, "E-mail Address (Case Sensitive).")
        }
        emailBox.show(msg, { email -> onEmailSubmitted(ch, email) }, {})
    }

    /**
     * Checks the input, then starts the countdown. Only when the countdown completes is the caller
     * asked to delete, with the text as it was typed.
     */
    private fun onEmailSubmitted(ch: CharacterInfo, email: String) {
        val birthdate = ClientUi.charDelConfirmUsesBirthdate()
        // Empty input shows the prompt as a notice, whose OK reopens the input dialog.
        if (email.isEmpty()) {
            val msg = if (birthdate) "Date of Birth (YYMMDD)" else MsgStringTable.get(msgTable, MSG_DELETE_EMAIL, "E-mail Address (Case Sensitive).")
            noticeBox.show(msg, { showEmailDialog(ch) }, okOnly = false)
            return
        }
        // In birthdate mode, the normalised value must be exactly six characters; otherwise the
        // user is prompted again.
        if (birthdate && CharDeletePackets.normalizeBirthdateYymmdd(email).length != 6) {
            noticeBox.show("Enter birthdate as YYMMDD (6 digits).", { showEmailDialog(ch) }, okOnly = false)
            return
        }
        // Marking the flow active before the countdown disables every button through
        // updateButtons.
        pendingDeleteChar = ch
        deleteFlowActive = true
        updateButtons()
        // Cancelling the countdown resets the flow. Completing it leaves the flow active until
        // setCharacters or consumeLobbyError clears it.
        countdownBox.show(
            onComplete = { callbacks.onDeleteConfirm(ch, email) },
            onCancel = { clearDeleteFlow() }
        )
    }

    /**
     * Resets the delete flow, hides the countdown and re-enables the buttons. Safe to call when no
     * countdown is showing, as long as dismiss tolerates that.
     */
    private fun clearDeleteFlow() {
        deleteFlowActive = false
        pendingDeleteChar = null
        countdownBox.dismiss()
        updateButtons()
    }

    /**
     * True if any of the four overlays is showing; used by isBusy.
     */
    private fun overlaysVisible(): Boolean =
        confirmBox.visibility == View.VISIBLE || emailBox.visibility == View.VISIBLE ||
            countdownBox.visibility == View.VISIBLE || noticeBox.visibility == View.VISIBLE

    /**
     * Replaces the roster, cancels all pending avatar renders, and forces every slot to re-render
     * by clearing the keys. It then chooses the selection: a valid focusSlot wins, otherwise the
     * lowest occupied slot when the current one is out of range or empty.
     */
    override fun setCharacters(
        list: List<CharacterInfo>,
        focusSlot: Int?,
        openCharSlots: Int
    ) {
        // Capture before replacing [characters]; clearDeleteFlow below resets pendingDeleteChar.
        val pendingDeleteGone = pendingDeleteChar != null &&
            list.none { it.charId == pendingDeleteChar!!.charId }
        // Sets of character IDs before and after. They are compared to see whether the roster
        // stayed the same.
        val previousIds = characters.map { it.charId }.toSet()
        val nextIds = list.map { it.charId }.toSet()
        // True when both sets hold the same IDs, even if the order or the slots differ.
        val isFullReplace = previousIds == nextIds
        // Every page position is cancelled here, not only the changed ones, because
        // renderedAvatarKeys is cleared below.
        for (i in avatarJobs.indices) {
            avatarJobs[i]?.cancel()
            avatarJobs[i] = null
        }
        // Close the delete flow when the pending character is gone or the roster changed.
        if (deleteFlowActive && (pendingDeleteGone || !isFullReplace)) {
            clearDeleteFlow()
        }
        // Stored before the selection logic, because the selection reads bySlot and maxSlots.
        characters = list
        bySlot = list.associateBy { it.slot }
        // Negative counts become 0, which locks every slot.
        this.openCharSlots = openCharSlots.coerceAtLeast(0)
        // Empty keys make refresh start a new render for each occupied slot.
        renderedAvatarKeys.fill("")
        // Example: with slots 4 and 7 filled, no focus and selectedSlot 2 empty, the selection
        // moves to slot 4, which is on page 1.
        when {
            focusSlot != null && focusSlot in 0 until maxSlots() -> selectedSlot = focusSlot
            selectedSlot !in 0 until maxSlots() ||
                (bySlot[selectedSlot] == null && list.isNotEmpty()) -> {
                // With an empty list and a selection out of range, the selection falls back to
                // slot 0.
                selectedSlot = list.minByOrNull { it.slot }?.slot?.coerceIn(0, maxSlots() - 1) ?: 0
            }
        }
        page = selectedSlot / SLOTS_PER_PAGE
        refresh()
    }

    /**
     * Locked means the slot index is at or past the open-slot count. Occupied slots are still
     * shown as normal.
     */
    private fun isSlotLocked(slot: Int): Boolean = slot >= openCharSlots

    /**
     * Refreshes the whole panel only when loading ends. The button state is updated on every call.
     */
    override fun setLoading(loading: Boolean) {
        val wasLoading = this.loading
        this.loading = loading
        if (wasLoading && !loading) {
            refresh()
        }
        updateButtons()
    }

    override fun currentSelectedSlot(): Int = selectedSlot

    /**
     * Busy during loading, throughout the delete flow, or while any overlay is visible.
     */
    override fun isBusy(): Boolean = loading || deleteFlowActive || overlaysVisible()

    /**
     * Claims a lobby error only during the delete flow and only if the message has text. In that
     * case it ends the flow and shows the message, and returns true so the caller does not show it
     * again.
     */
    override fun consumeLobbyError(message: String): Boolean {
        if (!deleteFlowActive) return false
        if (!message.isNullOrBlank()) {
            clearDeleteFlow()
            noticeBox.show(message, {}, okOnly = false)
            return true
        }
        return false
    }

    /**
     * Redraws the whole window from the current state. Callers may change selectedSlot beforehand,
     * and the page is clamped from it here.
     */
    internal fun refresh() {
        // Clamped to the page range, so a selection past the last page still shows a valid page.
        page = (selectedSlot / SLOTS_PER_PAGE).coerceIn(0, pageCount() - 1)
        // Position of the selection within its page. It drives where the highlight box sits.
        val indicatorSlot = (selectedSlot % SLOTS_PER_PAGE).coerceIn(0, SLOTS_PER_PAGE - 1)
        val boxLp = boxSelect.layoutParams as LayoutParams
        // The box sits 5 units left of the slot's left edge. Example: position 1 gives 224-5 = 219
        // units.
        boxLp.leftMargin = px(SLOT_LEFT[indicatorSlot] + BOX_LEFT_OFFSET)
        boxLp.topMargin = px(BOX_TOP)
        boxSelect.layoutParams = boxLp

        for (i in 0 until SLOTS_PER_PAGE) {
            val slotView = slotSprites[i]
            val lock = lockIcons[i]
            // Absolute slot shown at this position. Positions past maxSlots on the last page are
            // cleared and disabled.
            val slot = page * SLOTS_PER_PAGE + i
            // Positions past the last slot cancel their render, clear their key and image, and
            // hide the lock.
            if (slot >= maxSlots()) {
                avatarJobs[i]?.cancel()
                avatarJobs[i] = null
                renderedAvatarKeys[i] = ""
                slotView.setImageDrawable(null)
                slotView.isEnabled = false
                lock.visibility = View.GONE
            } else {
                slotView.isEnabled = true
                val ch = bySlot[slot]
                // The lock badge shows only on empty locked slots.
                lock.visibility = if (ch == null && isSlotLocked(slot)) View.VISIBLE else View.GONE
                // The key stays empty for an empty slot, matching the cleared state.
                val cacheKey = ch?.let { avatarCacheKey(it) } ?: ""
                when {
                    ch == null -> {
                        avatarJobs[i]?.cancel()
                        avatarJobs[i] = null
                        renderedAvatarKeys[i] = ""
                        slotView.setImageBitmap(null)
                    }
                    // A new render starts only when the look-affecting fields changed or the view
                    // has no image, so repeated refreshes do not redraw unchanged avatars.
                    cacheKey != renderedAvatarKeys[i] || slotView.drawable == null -> {
                        renderedAvatarKeys[i] = cacheKey
                        avatarJobs[i]?.cancel()
                        // The bitmap is built on IO. The result is dropped when it is null or when
                        // the position has since been given a different key, so a slow render
                        // cannot overwrite a newer one.
                        avatarJobs[i] = scope.launch {
                            val bitmap = withContext(Dispatchers.IO) { renderSlotAvatar(ch) }
                            if (bitmap != null && renderedAvatarKeys[i] == cacheKey) {
                                slotView.setImageBitmap(bitmap)
                            }
                        }
                    }
                }
            }
        }

        // The page label is hidden and emptied when there is only one page.
        val pages = pageCount()
        pageTv.visibility = if (pages > 1) View.VISIBLE else View.GONE
        pageTv.text = if (pages > 1) "${page + 1} / $pages" else ""

        // Counts every character in the roster against the slot total, across all pages.
        slotCountTv.text = "${characters.size} / ${maxSlots()}"

        // Stat fields show the selected character, and are blanked when the slot is empty.
        val ch = bySlot[selectedSlot]
        if (ch == null) {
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
            statName.text = ch.name
            statJob.text = JobNames.display(ch.jobId)
            statLvl.text = ch.baseLevel.toString()
            statExp.text = ch.jobLevel.toString()
            statHp.text = ch.hp.toString()
            statSp.text = ch.sp.toString()
            statMap.text = MapNameTable.display(mapNames, ch.mapName)
            statStr.text = ch.str.toString()
            statAgi.text = ch.agi.toString()
            statVit.text = ch.vit.toString()
            statInt.text = ch.intStat.toString()
            statDex.text = ch.dex.toString()
            statLuk.text = ch.luk.toString()
        }

        updateButtons()
    }

    /**
     * Derives visibility and the enabled look of every button from the selection, the lock state,
     * and the busy flags (loading or delete flow).
     */
    internal fun updateButtons() {
        // Overlay visibility is not part of this flag; it only covers loading and the delete flow.
        val busy = loading || deleteFlowActive
        val ch = bySlot[selectedSlot]
        // Locked counts only for empty slots; an occupied slot above the open count stays usable.
        val locked = ch == null && isSlotLocked(selectedSlot)
        // The delete host is visible only for occupied slots, and then shows the bitmap or the
        // fallback depending on deleteArtLoaded.
        deleteHost.visibility = if (ch != null) View.VISIBLE else View.GONE
        deleteBtn.visibility = if (ch != null && deleteArtLoaded) View.VISIBLE else View.GONE
        deleteFallback.visibility = if (ch != null && !deleteArtLoaded) View.VISIBLE else View.GONE
        deleteHost.isEnabled = !busy
        deleteBtn.setEnabledVisual(ch != null && !busy)
        deleteFallback.isEnabled = !busy
        deleteFallback.alpha = if (busy) 0.5f else 1f
        // OK for occupied slots and Make for empty unlocked ones; an empty locked slot shows
        // neither.
        okBtn.visibility = if (ch != null) View.VISIBLE else View.GONE
        makeBtn.visibility = if (ch == null && !locked) View.VISIBLE else View.GONE
        okBtn.setEnabledVisual(ch != null && !busy)
        makeBtn.setEnabledVisual(ch == null && !locked && !busy)
        cancelBtn.setEnabledVisual(!busy)
        arrowLeft.setEnabledVisual(!busy)
        arrowRight.setEnabledVisual(!busy)
    }

    /**
     * Joins the fields that change the drawn sprite into one colon-separated key. Any change in
     * them gives a new key, and refresh then renders again.
     */
    private fun avatarCacheKey(ch: CharacterInfo): String = buildString {
        append(ch.charId); append(':')
        append(ch.jobId); append(':')
        append(ch.effectState); append(':')
        append(ch.sex); append(':')
        append(ch.hair); append(':')
        append(ch.hairColor); append(':')
        append(ch.clothesColor); append(':')
        append(ch.headBottom); append(':')
        append(ch.headMid); append(':')
        append(ch.headTop); append(':')
        append(ch.robe); append(':')
        append(ch.weapon); append(':')
        append(ch.shield); append(':')
        // Only whether a delete date is set matters, because that switches the pose and the scale,
        // not the date itself.
        append(ch.deleteDate != 0L)
    }

    /**
     * Builds the slot bitmap from the first frame of the standing pose, or the sitting pose
     * (action 2) when a deletion is reserved. Returns null when neither the strip nor the fallback
     * load yields a frame.
     */
    internal fun renderSlotAvatar(ch: CharacterInfo): Bitmap? {
        val slotW = px(SLOT_W)
        val slotH = px(SLOT_H)
        val deleting = ch.deleteDate != 0L
        // Delete-reserved characters are drawn sitting (action 2) and scaled down.
        val action = if (deleting) 2 else 0
        // Action 2 for delete-reserved characters, 0 otherwise; the last two arguments are both 0.
        val strip = avatars.animationStrip(ch, action, 0, 0)
        // Falls back to the plain avatar load when no animation strip is available.
        val rawBase = strip?.frames?.firstOrNull()
            ?: avatars.load(ch, 0)
            ?: return null
        // Uses the strip's foot padding when a strip exists. Otherwise it estimates 12% of the
        // frame height, for example 12 pixels for a 100-pixel frame.
        val footInsetPx = if (strip != null) strip.bodyFootPadPx else rawBase.height * 0.12f
        // Loads a falcon frame for the same action only when the effect state has the falcon flag.
        val falconFrame = if (EffectState.hasFalcon(ch.effectState)) {
            avatars.pathActionStrip(
                JobSprites.falconSprPath(ch.jobId),
                JobSprites.falconActPath(ch.jobId),
                action, 0, 0
            )?.frames?.firstOrNull()
        } else {
            null
        }
        // The returned base may be a new bitmap that combines the frame and the falcon, with its
        // own padding.
        val (base, basePadPx) = PaperdollFit.withFalcon(rawBase, footInsetPx, falconFrame)
        // Example: a delete-reserved sprite is scaled by 0.92×0.637 ≈ 0.586, and a normal one by
        // 0.92.
        val slotScale = if (deleting) 0.92f * DELETE_SIT_SCALE else 0.92f
        val fitted = PaperdollFit.toSlot(
            base, basePadPx, slotW, slotH, px(FOOT_INSET), slotScale,
            avatars.loadShadow(),
            ShadowTable.size(MountTable.displayJob(ch.jobId, ch.effectState))
        )
        // Recycles only a bitmap created by withFalcon. The original frame is left as it is, in
        // case it is shared.
        if (base !== rawBase) base.recycle()
        return fitted
    }

    /**
     * Layout values are in classic window units and pass through px. Asset paths are relative to
     * the texture loader.
     */
    companion object {
        const val PREFIX = "login_interface"
        const val WINDOW_BMP = "$PREFIX/win_select.bmp"
        const val BOX_BMP = "$PREFIX/box_select.bmp"
        /**
         * Size of the classic window, which the scale is fitted to.
         */
        const val WIN_W = 576
        const val WIN_H = 342
        const val BOX_W = 139
        const val BOX_H = 144
        const val BOX_TOP = 40
        const val SLOT_W = 126
        const val SLOT_H = 132
        const val SLOT_TOP = 44
        /**
         * Fixed number of slot views. It must match the length of SLOT_LEFT.
         */
        const val SLOTS_PER_PAGE = 3
        /**
         * Left edge of each page position; the positions are 164 and 162 units apart.
         */
        val SLOT_LEFT = intArrayOf(60, 224, 386)
        const val PAGE_LEFT = 275
        const val PAGE_TOP = 185
        /**
         * Shifts the highlight box left of the slot so the wider box frames the sprite.
         */
        const val BOX_LEFT_OFFSET = -5
        const val INFO_LEFT = 16
        const val INFO_TOP = 204
        const val BTN_W = 42
        const val BTN_H = 20
        const val BTN_SIDE = 4
        const val OK_RIGHT = 50
        const val BTN_BOTTOM = 4
        const val CANCEL_RIGHT = 4
        const val SLOT_INFO_TOP = 195
        const val SLOT_INFO_RIGHT = 10
        const val ARROW_SIZE = 13
        const val ARROW_LEFT = 40
        const val ARROW_RIGHT = 40
        const val ARROW_TOP = 105
        /**
         * Message table indices, each passed to MsgStringTable.get together with a fallback text.
         */
        const val MSG_DELETE_CHARACTER = 19
        const val MSG_DELETE_EMAIL = 300
        const val MSG_DELETE_FAIL = 301
        const val MSG_DELETE_GENERIC = 356
        private const val FOOT_INSET = 10
        /**
         * Density the classic units are based on. At density 1.5 and scale 1, one unit equals one
         * pixel.
         */
        private const val DENSITY_REF = 1.5f
        private const val DELETE_SIT_SCALE = 0.637f

        /**
         * Reports assets as present when the window image file can be found. Other images are not
         * checked.
         */
        fun hasAssets(textures: UiTextureLoader): Boolean =
            textures.resolveFile(WINDOW_BMP) != null

    }
}
