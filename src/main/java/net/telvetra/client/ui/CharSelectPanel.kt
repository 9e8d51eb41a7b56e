/*
 * Builds and drives a character selection window: a paged grid of character slot cards, a stats
 * pane for the selected slot and a footer with Delete, Reserve, Cancel and OK buttons. The host
 * pushes data in through setCharacters and setLoading, and the panel reports login, create and
 * delete requests back through the callbacks object. Every change of characters, page or selection
 * goes through refresh, which redraws the current page's cards, starts background avatar renders
 * keyed per card, fills the stats pane and resets the footer buttons. Swipes, page dots and taps
 * change page and selectedSlot. Deletion runs through confirmation and e-mail overlays stacked
 * above the panel, and a main-thread ticker redraws scheduled delete times while any character has
 * one.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.LinearLayout.HORIZONTAL
import android.widget.LinearLayout.VERTICAL
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isGone
import androidx.core.view.isVisible

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.R
import net.telvetra.client.data.ClientInfoParser
import net.telvetra.client.data.MapNameTable
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.EffectState
import net.telvetra.client.net.ProtocolCodec
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.sprite.JobNames
import net.telvetra.client.sprite.JobSprites
import net.telvetra.client.sprite.MountTable
import net.telvetra.client.sprite.PaperdollFit
import net.telvetra.client.sprite.ShadowTable
import net.telvetra.client.ui.RoWindowChrome.CharacterCardState

/**
 * All background work (the shadow preload, the map-name table load and each avatar render) is
 * launched in scope. msgTable is only read through MsgStringTable.get with an English fallback, so
 * the empty default still yields readable dialog text.
 */
class CharSelectPanel(
        context: Context,
        private val textures: UiTextureLoader,
        private val avatars: AvatarRepository,
        private val dataStore: RemoteDataStore,
        private val scope: CoroutineScope,
        private val msgTable: List<String> = emptyList(),
        private val callbacks: CharSelectPanelCallbacks
) : FrameLayout(context), CharSelectPanelView {
        /** Alias of [CharSelectPanelCallbacks]. */
        interface Callbacks : CharSelectPanelCallbacks

        /**
         * Read once at construction and never updated, so the grid shape, window size and stats
         * placement chosen from it stay fixed for this panel's lifetime.
         */
        private val isLandscape: Boolean =
                resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels

        /**
         * Kept in the order the host supplied; only used for counting and for the pending-delete
         * check that drives the ticker.
         */
        private var characters: List<CharacterInfo> = emptyList()
        /**
         * Slot number to character, rebuilt on every setCharacters. A duplicate slot in the list
         * keeps the last entry. Every per-slot lookup in the panel goes through this map.
         */
        private var bySlot: Map<Int, CharacterInfo> = emptyMap()
        /**
         * Slots at or above this index are locked. Int.MAX_VALUE means nothing is locked until
         * setCharacters supplies a real count.
         */
        private var openCharSlots: Int = Int.MAX_VALUE
        /**
         * Assigned in init after the main panel is added, so all three overlays sit above it in
         * the FrameLayout's drawing order.
         */
        private lateinit var confirmBox: AdaptiveMsgBoxPanel
        private lateinit var emailBox: TalkBoxInputOverlay
        private lateinit var noticeBox: AdaptiveMsgBoxPanel
        /**
         * True only between Delete being pressed on a character with no scheduled deletion and the
         * next exit. It swaps the footer to Reserve and Cancel and blocks login.
         */
        private var deleteMode = false
        /**
         * Mirrors the host's setLoading flag. While true, the footer buttons and tap-to-login are
         * disabled.
         */
        private var loading = false

        // Horizontal swipe → next / previous page.
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

        /**
         * Position of the ACTION_DOWN that started the current gesture, compared against each
         * ACTION_MOVE to decide whether to take over the gesture.
         */
        private var downX = 0f
        private var downY = 0f
        /**
         * Set once a horizontal drag passes touchSlop. From then on onInterceptTouchEvent keeps
         * returning true, so the rest of the gesture reaches onTouchEvent and the gesture detector
         * instead of the slot cards.
         */
        private var interceptingSwipe = false
        /**
         * Ensures at most one page turn per gesture. It is reset on every down, up and cancel.
         */
        private var swipeConsumed = false

        // Last tapped slot and time, for double-tap login.
        private var lastTapSlot = -1
        /**
         * Uptime timestamp of the last slot tap, compared with ViewConfiguration's double-tap
         * timeout in onSlotTap.
         */
        private var lastTapAtMs = 0L
        /**
         * The listener reads page, pageCount and density, which are declared further down. This
         * works because onFling only runs on touch events after construction has finished.
         */
        private val gestureDetector =
                GestureDetector(
                        context,
                        object : GestureDetector.SimpleOnGestureListener() {
                                // Returning true from onDown makes the detector keep tracking the
                                // gesture, so onFling can fire later.
                                override fun onDown(e: MotionEvent): Boolean = true

                                override fun onFling(
                                        e1: MotionEvent?,
                                        e2: MotionEvent,
                                        velocityX: Float,
                                        velocityY: Float
                                ): Boolean {
                                    // Without the starting down event there is no horizontal
                                    // distance to measure, so the fling is ignored.
                                    val down = e1 ?: return false
                                    if (swipeConsumed) return false
                                    val dx = e2.x - down.x
                                    val dy = e2.y - down.y
                                    // The motion must be mostly horizontal. For example, dy = 100
                                    // px needs |dx| of at least 120 px, otherwise the vertical
                                    // movement is left to the stats ScrollView.
                                    if (abs(dx) < abs(dy) * 1.2f) return false
                                    val thresholdPx = SWIPE_MIN_DP * density
                                    // Either enough distance or enough speed turns the page. At
                                    // density 3 the distance threshold is 48 × 3 = 144 px, so a
                                    // 100 px flick still counts if it moves faster than 400 px/s
                                    // horizontally.
                                    if (abs(dx) < thresholdPx && abs(velocityX) < SWIPE_MIN_VEL) return false
                                    // With a single page there is nothing to switch to, and the
                                    // fling is not marked as consumed.
                                    if (pageCount <= 1) return false
                                    // Dragging leftwards (negative dx) goes to the next page.
                                    // setPage clamps the index, so flinging past either end stays
                                    // on the first or last page.
                                    setPage(if (dx < 0f) page + 1 else page - 1)
                                    swipeConsumed = true
                                    return true
                                }
                        }
                )

        /**
         * Landscape uses a 4 × 3 grid and portrait a 3 × 3 grid. slotCards, the labels, buttons,
         * lock icons and avatar jobs are all sized from these values.
         */
        private val slotCols = if (isLandscape) LANDSCAPE_COLS else PORTRAIT_COLS
        private val slotRows = if (isLandscape) LANDSCAPE_ROWS else PORTRAIT_ROWS

        /**
         * Number of card views. They are reused for every page, so card index i shows slot page ×
         * slotsPerPage + i.
         */
        private val slotsPerPage = slotCols * slotRows

        /**
         * Rounded-up page count, at least 1. For example, with maxChars 15 this gives (15 + 8) / 9
         * = 2 pages in portrait and (15 + 11) / 12 = 2 in landscape. It also sizes pageDots.
         */
        private val pageCount =
                ((ProtocolCodec.maxChars + slotsPerPage - 1) / slotsPerPage).coerceAtLeast(1)

        private val panel: LinearLayout

        /**
         * Used here only for the fling distance threshold and the 8-unit margin in scale. View
         * sizes go through dp instead.
         */
        private val density = resources.displayMetrics.density

        /**
         * cardRows holds one horizontal row per grid row. refresh can hide a row through this
         * array without rebuilding the grid.
         */
        private val slotCards = Array(slotsPerPage) { LinearLayout(context) }
        private val cardRows = Array(slotRows) { LinearLayout(context) }

        /**
         * One ImageView per card. refresh fills it with the result of that card's avatar render
         * job.
         */
        private val slotSprites = Array(slotsPerPage) { ImageView(context) }
        private val nameLabels =
                Array(slotsPerPage) {
                        TextView(context).apply {
                                setTextColor(0xFF000000.toInt())
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(10).toFloat())
                                typeface = Typeface.DEFAULT_BOLD
                                gravity = Gravity.CENTER
                                includeFontPadding = false
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                                isVisible = false
                        }
                }
        /** Fits the classic window size into the screen, minus a small margin. */
        private val scale =
                resources.displayMetrics.widthPixels.toFloat().let { w ->
                        val h = resources.displayMetrics.heightPixels.toFloat()
                        // Worked example: a portrait display of 1080 × 2340 px at density 2.75
                        // gives min((1080 − 22) / 420, (2340 − 22) / 760) = min(2.52, 3.05) =
                        // 2.52, which is then clamped to 2.2. The result only feeds px and
                        // therefore the avatar bitmap size.
                        val winW = if (isLandscape) WIN_W_LANDSCAPE else WIN_W_PORTRAIT
                        val winH = if (isLandscape) WIN_H_LANDSCAPE else WIN_H_PORTRAIT
                        (minOf(
                                        (w - density * 8f).coerceAtLeast(1f) / winW,
                                        (h - density * 8f).coerceAtLeast(1f) / winH,
                                ))
                                .coerceIn(0.7f, 2.2f)
                }

        /** Scheduled delete time drawn over the sprite. */
        private val deleteLabels =
                Array(slotsPerPage) {
                        // Blue bold text with a drop shadow, so the time stays readable over the
                        // sprite. Up to two lines are allowed, and only refreshDeleteLabels sets
                        // the text and visibility.
                        TextView(context).apply {
                                setTextColor(0xFF2080E0.toInt())
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(9).toFloat())
                                typeface = Typeface.DEFAULT_BOLD
                                gravity = Gravity.CENTER
                                includeFontPadding = false
                                setShadowLayer(2f, 0f, 1f, 0xCC000000.toInt())
                                maxLines = 2
                                isVisible = false
                        }
                }
        /**
         * Shown only on empty, unlocked slots. The slot number is worked out when the button is
         * clicked, from the current page and the card index.
         */
        private val addButtons =
                Array(slotsPerPage) { i ->
                        RoWindowChrome.iconButton(context, "+", 24) {
                                        // The slot is selected first, so the stats pane and
                                        // highlight follow the tap even when the slot turns out to
                                        // be locked.
                                        val slot = page * slotsPerPage + i
                                        selectSlot(slot)
                                        // Locked slots cannot be created.
                                        if (isSlotLocked(slot)) {
                                                // A locked slot never reaches onAddCharacter; the
                                                // user only gets this short notice.
                                                Toast.makeText(
                                                                context,
                                                                "This character slot is locked. Use a Character Slot Ticket to unlock it.",
                                                                Toast.LENGTH_SHORT
                                                        )
                                                        .show()
                                        } else {
                                                callbacks.onAddCharacter(slot)
                                        }
                                }
                                .apply {
                                        setTextColor(0xFF8AA0B4.toInt())
                                        typeface = Typeface.DEFAULT
                                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16).toFloat())
                                        background =
                                                GradientDrawable().apply {
                                                        setColor(0xFFF4F8FC.toInt())
                                                        setStroke(dp(1), 0xFFC8D4E0.toInt())
                                                        cornerRadius = dp(3).toFloat()
                                                }
                                }
        }

        /** Per-slot lock icon shown for slots at or beyond [openCharSlots]. */
        private val lockIcons = Array(slotsPerPage) {
                // Made non-clickable so a tap on the icon reaches the card's own click listener
                // and still selects the slot.
                ImageView(context).apply {
                        setImageResource(R.drawable.ic_char_slot_lock)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        isVisible = false
                        isClickable = false
                }
        }
        /**
         * One dot per page, with the first dot filled at start. refresh redraws all backgrounds
         * with dotDrawable so that only the current page's dot is filled.
         */
        private val pageDots =
                Array(pageCount) { i ->
                        RoWindowChrome.pageDot(context, i == 0, 9)
                }

        /**
         * Text comes from currentCountLabel: the whole-account total in landscape, filled/total
         * for the current page in portrait.
         */
        private val countTv =
                TextView(context).apply {
                        setTextColor(0xFF444444.toInt())
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(11).toFloat())
                        includeFontPadding = false
                        gravity = Gravity.CENTER_VERTICAL
                }

        /**
         * Six value views per column, matched by index to LEFT_LABELS and RIGHT_LABELS in
         * buildStats and filled in the same order in refresh.
         */
        private val leftVals = Array(6) { statValueTv() }
        private val rightVals = Array(6) { statValueTv() }
        private val mapVal = statValueTv()

        /**
         * The title bar's close action simply forwards to callbacks.onClose; the panel does not
         * hide itself.
         */
        private val titleChrome =
                RoWindowChrome.titleBar(
                        context,
                        "Select Character",
                        1,
                        showHelp = false,
                ) {
                        callbacks.onClose()
                }

        /**
         * Delete has three outcomes, depending on the protocol and the character's scheduled
         * deletion; see onDeleteClicked.
         */
        private val btnDelete =
                RoWindowChrome.button(context, "Delete") {
                        onDeleteClicked()
                }
        /**
         * Only visible in delete mode. It asks the host to schedule deletion of the selected
         * character, and does nothing when the slot is empty.
         */
        private val btnReserve =
                RoWindowChrome.button(context, "Reserve") {
                        bySlot[selectedSlot]?.let { callbacks.onDeleteReserve(it) }
                }

        /**
         * Either cancels an already scheduled deletion through the host or just leaves delete
         * mode; see onCancelClicked.
         */
        private val btnCancelDel =
                RoWindowChrome.button(context, "Cancel") { onCancelClicked() }

        /**
         * Login with the selected slot's character. An empty slot does nothing, and
         * updateFooterButtons disables the button while loading or in delete mode.
         */
        private val btnLogin =
                RoWindowChrome.button(context, "OK") {
                        bySlot[selectedSlot]?.let { callbacks.onLogin(it) }
                }

        /**
         * Per-card render job and the cache key of the avatar that job was started for. An empty
         * key means the card currently shows no avatar, so any character's key triggers a new
         * render.
         */
        private val avatarJobs = arrayOfNulls<Job>(slotsPerPage)
        private val renderedAvatarKeys = Array(slotsPerPage) { "" }
        private var selectedSlot = 0
        private var page = 0

        /** Map code → display name (from `mapnametable.txt`); read by the info pane. */
        @Volatile private var mapNames: Map<String, String> = emptyMap()

        /** Refreshes the delete labels once per second while any character is pending deletion. */
        private val tickHandler = Handler(Looper.getMainLooper())
        /**
         * Reposts itself every 1000 ms only while the view is attached and at least one character
         * has a non-zero deleteDate. Detaching or clearing all deletions ends the chain on its
         * next run.
         */
        private val tickRunnable =
                object : Runnable {
                        override fun run() {
                                refreshDeleteLabels()
                                // refreshDeleteLabels runs first, so even the final run clears
                                // labels for characters whose deletion was just cancelled.
                                if (isAttachedToWindow && characters.any { it.deleteDate != 0L }) {
                                        tickHandler.postDelayed(this, 1_000)
                                }
                        }
                }

        /**
         * Locale.US keeps digits and formatting independent of the device language, while the
         * device time zone makes the shown time local.
         */
        private val deleteDateFormat =
                SimpleDateFormat("M/d HH:mm", Locale.US).apply { timeZone = TimeZone.getDefault() }

        init {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

                // The root lets touches pass through to its children; only the cards and buttons
                // are clickable.
                isClickable = false
                val m = dp(4)

                // Outer window frame. It holds the title bar, the body and, inside the body, the
                // slot grid and the stats column.
                panel =
                        LinearLayout(context).apply {
                                orientation = LinearLayout.VERTICAL
                                background =
                                        RoWindowChrome.panelBackground(dp(1).coerceAtLeast(1))
                        }

                // A margin of 4 units at the sides and 2 at the top and bottom keeps the frame's
                // border off the screen edge.
                addView(
                        panel,
                        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                                setMargins(m, dp(2), m, dp(2))
                        }
                )

                titleChrome.root.layoutParams =
                        LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                RoWindowChrome.css(context, 30),
                        )
                panel.addView(titleChrome.root)

                // White body that lays out the slots and stats side by side in landscape and
                // stacked in portrait. It takes all height left below the title through weight 1.
                val body =
                        LinearLayout(context).apply {
                                orientation = if (isLandscape) HORIZONTAL else VERTICAL
                                setBackgroundColor(0xFFFFFFFF.toInt())
                        }
                panel.addView(
                        body,
                        LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                0,
                                1f
                        )
                )

                val slotsCol =
                        LinearLayout(context).apply {
                                orientation = VERTICAL
                                setPadding(dp(6), dp(6), dp(if (isLandscape) 4 else 6), dp(4))
                        }
                // In landscape the slot grid gets weight 1.75 against 0.9 for the stats, so
                // roughly two thirds of the width. Portrait splits the height 1.55 to 0.85
                // instead.
                if (isLandscape) {
                        body.addView(slotsCol, LinearLayout.LayoutParams(0, MATCH_PARENT, 1.75f))
                } else {
                        // Portrait: slots on top, stats below
                        body.addView(slotsCol, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.55f))
                }
                // buildSlots fills slotsCol with the card grid and the page bar. It reuses the
                // preallocated card arrays, so it must run only after those fields are
                // initialized, which declaration order guarantees.
                buildSlots(slotsCol)

                // Vertical divider between the slot grid and the stats column (landscape) or a
                // horizontal
                // divider between the stacked slots/stats (portrait).
                if (isLandscape) {
                        body.addView(
                                View(context).apply {
                                        setBackgroundColor(0xFFD0D8E0.toInt())
                                },
                                LinearLayout.LayoutParams(dp(1), MATCH_PARENT).apply {
                                        topMargin = dp(6)
                                        bottomMargin = dp(6)
                                }
                        )
                } else {
                        body.addView(
                                View(context).apply {
                                        setBackgroundColor(0xFFD0D8E0.toInt())
                                },
                                LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply {
                                        marginStart = dp(8)
                                        marginEnd = dp(8)
                                }
                        )
                }

                // Stats column: a scrollable stats pane that takes the free height, with the
                // footer buttons fixed below it.
                val stats =
                        LinearLayout(context).apply { orientation = VERTICAL }
                if (isLandscape) {
                        body.addView(stats, LinearLayout.LayoutParams(0, MATCH_PARENT, 0.9f))
                } else {
                        // Portrait: stats take remaining height below the slots, scrollable
                        body.addView(stats, LinearLayout.LayoutParams(MATCH_PARENT, 0, 0.85f))
                }
                // isFillViewport lets a short stats pane stretch to the full height. Overscroll
                // effects only appear when the stats actually overflow.
                val statsScroll =
                        ScrollView(context).apply {
                                isFillViewport = true
                                overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
                        }
                statsScroll.addView(
                        buildStats(),
                        FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                )
                stats.addView(statsScroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

                // Delete and Reserve sit at the left, followed by Cancel. The weighted empty View
                // pushes OK to the right edge.
                val footerH = dp(26)
                val footer =
                        RoWindowChrome.footer(context, 8, 8).apply {
                                orientation = HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL
                        }
                footer.addView(
                        btnDelete,
                        LinearLayout.LayoutParams(
                                dp(BTN_W_SM_DP),
                                footerH
                        )
                )
                footer.addView(
                        btnReserve,
                        LinearLayout.LayoutParams(dp(BTN_W_MD_DP), footerH).apply {
                                marginStart = dp(6)
                        }
                )
                footer.addView(
                        btnCancelDel,
                        LinearLayout.LayoutParams(dp(BTN_W_MD_DP), footerH).apply {
                                marginStart = dp(6)
                        }
                )
                footer.addView(
                        View(context),
                        LinearLayout.LayoutParams(0, 0, 1f)
                )
                footer.addView(
                        btnLogin,
                        LinearLayout.LayoutParams(dp(BTN_W_MD_DP), footerH)
                )
                stats.addView(footer, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                // Reserve and Cancel start hidden. updateFooterButtons decides their visibility on
                // the first refresh.
                btnReserve.isGone = true
                btnCancelDel.isGone = true

                // Starts loading the shadow on the IO dispatcher as soon as the panel exists.
                // renderSlotAvatar calls loadShadow again for each avatar it draws.
                scope.launch(Dispatchers.IO) { avatars.loadShadow() }

                // Full-screen confirmation/input overlays above the panel
                confirmBox = AdaptiveMsgBoxPanel(context, textures, scope)
                // Order matters here: confirmBox, then emailBox, then noticeBox are added last, so
                // they draw on top of the panel and each other in that order.
                emailBox = TalkBoxInputOverlay(context)
                noticeBox = AdaptiveMsgBoxPanel(context, textures, scope)
                addView(
                        confirmBox,
                        LayoutParams(MATCH_PARENT, MATCH_PARENT)
                )
                addView(
                        emailBox,
                        LayoutParams(MATCH_PARENT, MATCH_PARENT)
                )
                addView(
                        noticeBox,
                        LayoutParams(MATCH_PARENT, MATCH_PARENT)
                )

                // mapnametable.txt drives the info-pane Map codename → human zone name.
                scope.launch {
                        // Loads the map name table off the main thread, then refreshes so the Map
                        // row shows display names. Until then, and whenever the file is missing or
                        // unreadable, the table is empty.
                        mapNames =
                                withContext(Dispatchers.IO) {
                                        val f = dataStore.ensureFile("mapnametable.txt")
                                        if (f == null) {
                                                // Without the file there is nothing to map.
                                                emptyMap()
                                        } else {
                                                // A read failure is caught and produces an empty
                                                // table, not an exception.
                                                val raw =
                                                        runCatching { f.readBytes() }.getOrNull()
                                                                ?: return@withContext emptyMap()
                                                MapNameTable.parse(ClientInfoParser.decodeXmlBytes(raw))
                                        }
                                }
                        refresh()
                }
        }

        /**
         * Converts the classic window's design units into bitmap pixels using scale. For example,
         * SPRITE_W 79.2 at scale 2.2 gives 174 px.
         */
        private fun px(size: Float) = (size * scale).toInt()
        /**
         * Size helper used by all view dimensions in this panel; it defers entirely to
         * RoWindowChrome.css.
         */
        private fun dp(v: Int) = RoWindowChrome.css(context, v)

        /**
         * Lays out the preallocated cards row by row and adds the page bar below them. Called once
         * from init; the removeAllViews on each row keeps repeated calls from duplicating cards.
         */
        private fun buildSlots(host: LinearLayout) {
                val gridCol =
                        LinearLayout(context).apply {
                                orientation = VERTICAL
                        }
                for (row in 0 until slotRows) {
                        val rowLl = cardRows[row].apply {
                                orientation = HORIZONTAL
                                gravity = Gravity.CENTER
                                removeAllViews()
                        }
                        for (col in 0 until slotCols) {
                                // Card index within the page, row-major: in the 4-column landscape
                                // grid, row 1, column 2 is index 6.
                                val slotIdx = row * slotCols + col
                                val avatar = slotSprites[slotIdx].apply {
                                    scaleType = ImageView.ScaleType.FIT_CENTER
                                    adjustViewBounds = false
                                }
                                // Stacks the sprite, the centred add button and the lock icon,
                                // with the delete time pinned to the top. clipChildren keeps
                                // sprites that overflow the cell inside the card.
                                val avatarHost =
                                        FrameLayout(context).apply {
                                            clipChildren = true
                                            addView(avatar, LayoutParams(MATCH_PARENT, MATCH_PARENT))
                                            addView(
                                                    addButtons[slotIdx],
                                                    LayoutParams(dp(ADD_SIZE_DP), dp(ADD_SIZE_DP)).apply {
                                                        gravity = Gravity.CENTER
                                                    }
                                            )
                                            addView(
                                                    lockIcons[slotIdx],
                                                    LayoutParams(dp(28), dp(28)).apply {
                                                        gravity = Gravity.CENTER
                                                    }
                                            )
                                            addView(
                                                    deleteLabels[slotIdx],
                                                    LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                                                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                                                        topMargin = dp(2)
                                                    }
                                            )
                                        }
                                val card =
                                        slotCards[slotIdx].apply {
                                            orientation = VERTICAL
                                            gravity = Gravity.CENTER_HORIZONTAL
                                            isClickable = true
                                            // The slot number is worked out at click time from the
                                            // current page, so the same card addresses different
                                            // slots after a page change.
                                            setOnClickListener { onSlotTap(page * slotsPerPage + slotIdx) }
                                            setPadding(dp(2), dp(2), dp(2), dp(2))
                                            RoWindowChrome.applyCharacterCard(this, context, CharacterCardState.Empty)
                                            addView(avatarHost, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                                            addView(
                                                    nameLabels[slotIdx],
                                                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                                                        topMargin = dp(1); bottomMargin = dp(1)
                                                    }
                                            )
                                        }
                                // Equal weights give every card the same width; cards after the
                                // first get a 3-unit gap.
                                rowLl.addView(card, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                                            marginStart = if (col == 0) 0 else dp(3)
                                        })
                        }
                        gridCol.addView(
                                rowLl,
                                LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
                                    if (row > 0) topMargin = dp(3)
                                }
                        )
                }
                // The grid takes all height left above the page bar.
                host.addView(gridCol, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

                val pageBar =
                        LinearLayout(context).apply {
                                orientation = if (isLandscape) HORIZONTAL else VERTICAL
                                gravity = Gravity.CENTER
                                setPadding(0, dp(4), 0, dp(2))
                        }
                // Page dots appear only when there is more than one page. Landscape puts dots and
                // count in one row; portrait puts the count below a centred row of fixed-size
                // dots.
                if (pageCount > 1) {
                        if (isLandscape) {
                                pageDots.forEachIndexed { i, dot ->
                                    pageBar.addView(dot)
                                    dot.setOnClickListener { setPage(i) }
                                }
                                pageBar.addView(
                                        countTv,
                                        LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                                            marginStart = dp(8)
                                        }
                                )
                        } else {
                                val dotsWrap =
                                        LinearLayout(pageBar.context).apply {
                                            orientation = HORIZONTAL
                                            gravity = Gravity.CENTER
                                        }
                                pageDots.forEachIndexed { i, dot ->
                                    dotsWrap.addView(
                                            dot,
                                            LinearLayout.LayoutParams(dp(9), dp(9)).apply {
                                                marginStart = if (i == 0) 0 else dp(6)
                                            }
                                    )
                                    dot.setOnClickListener { setPage(i) }
                                }
                                pageBar.addView(
                                        dotsWrap,
                                        LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                                )
                                pageBar.addView(
                                        countTv,
                                        LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                                            topMargin = dp(4)
                                        }
                                )
                        }
                } else {
                        pageBar.addView(countTv, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
                }
                host.addView(pageBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        /**
         * Two stat columns separated by a thin rule. The left column (weight 1.35) holds the name
         * to SP rows plus Map, the right column (weight 1) holds the six base stats.
         */
        private fun buildStats(): LinearLayout {
                val pane =
                        LinearLayout(context).apply {
                                orientation = VERTICAL
                                setPadding(dp(10), dp(8), dp(10), dp(4))
                        }
                val row =
                        LinearLayout(context).apply {
                                orientation = HORIZONTAL
                        }
                val left =
                        LinearLayout(context).apply {
                                orientation = LinearLayout.VERTICAL

                                // Relies on LEFT_LABELS and leftVals having the same length; a
                                // longer label array would index past the six value views.
                                for (i in LEFT_LABELS.indices) addView(statRow(LEFT_LABELS[i], leftVals[i]))

                                addView(statRow("Map", mapVal))
                        }
                val right =
                        LinearLayout(context).apply {
                                orientation = LinearLayout.VERTICAL

                                for (i in RIGHT_LABELS.indices) addView(statRow(RIGHT_LABELS[i], rightVals[i]))
                        }
                row.addView(left, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.35f))
                row.addView(
                        View(context).apply { setBackgroundColor(0xFFE0E6EC.toInt()) },
                        LinearLayout.LayoutParams(dp(1), MATCH_PARENT).apply {
                                marginStart = dp(6); marginEnd = dp(6)
                        }
                )
                row.addView(right, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                pane.addView(row)
                return pane
        }

        /**
         * A bold label of at least 56 units wide, followed by the value view, which takes the rest
         * of the row and wraps to two lines at most.
         */
        private fun statRow(label: String, value: TextView): LinearLayout {
                val row =
                        LinearLayout(context).apply {
                                orientation = HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL
                                minimumHeight = dp(18)
                        }
                row.addView(
                        TextView(row.context).apply {
                                text = label
                                setTextColor(0xFF444444.toInt())
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(11).toFloat())
                                typeface = Typeface.DEFAULT_BOLD
                                includeFontPadding = false
                                minWidth = dp(56)
                        }
                )
                row.addView(value, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                return row
        }

        /**
         * Replaces the whole character set. It selects a slot, moves to that slot's page, leaves
         * delete mode, redraws everything and restarts the delete-time ticker.
         */
        override fun setCharacters(list: List<CharacterInfo>, focusSlot: Int?, openCharSlots: Int) {
                characters = list
                bySlot = list.associateBy { it.slot }
                // Negative counts are clamped to 0, which locks every slot.
                this.openCharSlots = openCharSlots.coerceAtLeast(0)
                val maxSlots = ProtocolCodec.maxChars
                // Selection order: a valid focusSlot wins. Otherwise, if the current selection is
                // out of range or empty while characters exist, the lowest occupied slot is
                // chosen. For example, characters in slots 3 and 7 with slot 0 selected move the
                // selection to 3. An empty list keeps the current slot.
                selectedSlot =
                        when {
                                focusSlot != null && focusSlot in 0 until maxSlots -> focusSlot
                                selectedSlot !in 0 until maxSlots ||
                                        (bySlot[selectedSlot] == null && list.isNotEmpty()) -> {
                                        list.minByOrNull { it.slot }?.slot ?: 0
                                }
                                else -> selectedSlot
                        }
                // Page holding the selection. For example, slot 10 with 9 slots per page gives
                // page 1.
                page = (selectedSlot / slotsPerPage).coerceIn(0, pageCount - 1)
                // Leaving delete mode also resets the footer, so stale Reserve/Cancel buttons do
                // not survive a new character list.
                exitDeleteMode()
                refresh()
                scheduleDeleteTicks()
        }

        /** True when [slot] is at or beyond the open character slots (no character allowed). */
        private fun isSlotLocked(slot: Int): Boolean = slot >= openCharSlots

        /**
         * Only the footer depends on loading, so the grid is not redrawn.
         */
        override fun setLoading(loading: Boolean) {
                this.loading = loading
                updateFooterButtons()
        }

        override fun currentSelectedSlot(): Int = selectedSlot

        override fun isBusy(): Boolean = loading

        /**
         * The ticker only runs while attached. Re-attaching restarts it if any deletion is still
         * scheduled.
         */
        override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                scheduleDeleteTicks()
        }

        /**
         * Removes the pending tick so the handler does not keep the runnable queued after detach.
         */
        override fun onDetachedFromWindow() {
                tickHandler.removeCallbacks(tickRunnable)
                super.onDetachedFromWindow()
        }

        /**
         * Lets children handle taps until a clearly horizontal drag appears, then steals the
         * gesture for paging.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                when (ev.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            downX = ev.x
                            downY = ev.y
                            interceptingSwipe = false
                            swipeConsumed = false
                            // The detector must see the down event here, because after
                            // interception it only gets events through onTouchEvent. Without it
                            // onFling would get no starting event.
                            gestureDetector.onTouchEvent(ev)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = abs(ev.x - downX)
                            val dy = abs(ev.y - downY)
                            // The drag must exceed the system touch slop and be more horizontal
                            // than vertical. A vertical drag is left to the stats ScrollView and a
                            // small jitter stays a tap.
                            if (!interceptingSwipe && dx > touchSlop && dx > dy) {
                                // Horizontal drag past the touch slop: take it over for the page swipe.
                                interceptingSwipe = true
                                // Returning true sends ACTION_CANCEL to the child under the
                                // finger, so a swipe that started on a card does not also count as
                                // a tap.
                                return true
                            }
                        }
                        // Gesture over: both flags reset so the next gesture starts fresh.
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_UP -> {
                            interceptingSwipe = false
                            swipeConsumed = false
                        }
                }
                // On every other event the current intercept state is returned, so the gesture
                // stays with this view once it has been taken over.
                return interceptingSwipe
        }

        /**
         * Always returns true so this view keeps receiving the rest of a gesture it has taken
         * over.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(event)
                return true
        }

        private fun statValueTv(): TextView =
                TextView(context).apply {
                    setTextColor(0xFF000000.toInt())
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(11).toFloat())
                    includeFontPadding = false
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                }

        /**
         * Filled blue with a darker border for the current page, pale grey otherwise. refresh
         * assigns a new drawable to every dot on each redraw.
         */
        private fun dotDrawable(filled: Boolean): GradientDrawable =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (filled) 0xFF5AA0D0.toInt() else 0xFFE8EEF4.toInt())
                    setStroke(dp(1).coerceAtLeast(1), if (filled) 0xFF2E6A9A.toInt() else 0xFFB0B0B0.toInt())
                }

        /**
         * Switches page and keeps the selection on it: if the selected slot is not on the new
         * page, the first occupied slot there is chosen, or the page's first slot when the page is
         * empty.
         */
        private fun setPage(p: Int) {
                page = p.coerceIn(0, pageCount - 1)
                val start = page * slotsPerPage
                // The last page can be partial. With maxChars 15 and 9 per page, page 1 covers
                // slots 9 to 14.
                val end = (start + slotsPerPage).coerceAtMost(ProtocolCodec.maxChars)
                if (selectedSlot !in start until end) {
                        selectedSlot = (start until end).firstOrNull { bySlot.containsKey(it) } ?: start
                }
                exitDeleteMode()
                refresh()
        }

        /**
         * Out-of-range slots are ignored. Otherwise the page follows the slot, with no clamp,
         * since a valid slot always maps to a valid page.
         */
        private fun selectSlot(slot: Int) {
                if (slot !in 0 until ProtocolCodec.maxChars) return
                selectedSlot = slot
                page = slot / slotsPerPage
                exitDeleteMode()
                refresh()
        }

        /**
         * The first tap on a slot that is not selected only selects it. A quick second tap on the
         * already-selected slot logs in with its character (not while in delete mode or loading).
         */
        private fun onSlotTap(slot: Int) {
                // Double-tap detection for login. Taps on different slots never pair up, because
                // lastTapSlot must match.
                if (slot !in 0 until ProtocolCodec.maxChars) return
                val now = SystemClock.uptimeMillis()
                // The tap is paired with the previous one only when both hit the same slot within
                // the system double-tap timeout. With a 300 ms timeout, taps at 0 and 250 ms pair
                // up, while taps at 0 and 400 ms do not.
                val rapidDoubleTap =
                        slot == lastTapSlot && now - lastTapAtMs <= ViewConfiguration.getDoubleTapTimeout()
                lastTapSlot = slot
                lastTapAtMs = now
                // The selecting tap is still recorded above, so a quick second tap on the newly
                // selected slot logs in.
                if (selectedSlot != slot) {
                    // Not the current selection: this tap only selects it.
                    selectSlot(slot)
                    return
                }
                // A slow repeat tap on the selected slot does nothing. An empty slot has nothing
                // to log in.
                if (!rapidDoubleTap) return
                val ch = bySlot[slot] ?: return
                // Delete mode and loading block login by tap, matching the disabled OK button in
                // updateFooterButtons.
                if (deleteMode || loading) return
                callbacks.onLogin(ch)
        }

        /**
         * Delete mode needs a character in the selected slot; on an empty slot the call is
         * ignored.
         */
        private fun enterDeleteMode() {
                if (bySlot[selectedSlot] == null) return
                deleteMode = true
                updateFooterButtons()
        }

        private fun exitDeleteMode() {
                deleteMode = false
                updateFooterButtons()
        }

        /**
         * With the legacy protocol Delete goes straight to confirmation. Otherwise a character
         * with no scheduled deletion enters delete mode (to Reserve), and one with a schedule can
         * be confirmed only after its time.
         */
        private fun onDeleteClicked() {
                val ch = bySlot[selectedSlot] ?: return
                if (ProtocolCodec.usesLegacyCharDelete) {
                    showConfirmDeleteDialog(ch)
                    return
                }
                // deleteDate is in epoch seconds, so the current time is divided by 1000 before
                // comparing.
                if (ch.deleteDate != 0L) {
                    val now = System.currentTimeMillis() / 1000L
                    // Still before the scheduled time: only an OK notice is shown, and no callback
                    // fires.
                    if (ch.deleteDate > now) {
                        noticeBox.show(
                                "Deleting is not yet possible. Please wait until the scheduled time.",
                                onOk = {},
                                okOnly = true,
                        )
                        return
                    }
                    // The scheduled time has been reached, so the final confirmation and e-mail
                    // prompt follow.
                    showConfirmDeleteDialog(ch)
                    return
                }
                enterDeleteMode()
        }

        /**
         * For a character with a scheduled deletion, Cancel asks the host to cancel it. Otherwise
         * Cancel just leaves delete mode.
         */
        private fun onCancelClicked() {
                val ch = bySlot[selectedSlot]
                if (ch != null && ch.deleteDate != 0L) {
                    callbacks.onDeleteCancel(ch)
                    return
                }
                exitDeleteMode()
        }

        /**
         * Chooses one of three footer layouts from the selected character and deleteMode, then
         * enables OK only for an occupied slot when not loading and not in delete mode.
         */
        private fun updateFooterButtons() {
                val ch = bySlot[selectedSlot]
                when {
                    // A scheduled deletion takes precedence over deleteMode: Delete (confirm) and
                    // Cancel are shown, both enabled unless loading.
                    ch != null && ch.deleteDate != 0L -> {
                        btnDelete.isVisible = true
                        btnReserve.isGone = true
                        btnCancelDel.isVisible = true
                        RoWindowChrome.setButtonEnabled(context, btnDelete, !loading)
                        RoWindowChrome.setButtonEnabled(context, btnCancelDel, !loading)
                    }
                    // Delete mode on a character with no scheduled deletion: Reserve replaces
                    // Delete, and Cancel leaves the mode.
                    deleteMode -> {
                        btnDelete.isGone = true
                        btnReserve.isVisible = true
                        btnCancelDel.isVisible = true
                        RoWindowChrome.setButtonEnabled(context, btnReserve, ch != null && !loading)
                        RoWindowChrome.setButtonEnabled(context, btnCancelDel, !loading)
                    }
                    else -> {
                        // Normal state: only Delete is shown, and it is enabled only when the
                        // selected slot holds a character.
                        btnDelete.isVisible = true
                        btnReserve.isGone = true
                        btnCancelDel.isGone = true
                        RoWindowChrome.setButtonEnabled(context, btnDelete, ch != null && !loading)
                    }
                }
                RoWindowChrome.setButtonEnabled(
                        context,
                        btnLogin,
                        ch != null && !loading && !deleteMode,
                )
        }

        /**
         * First step of the final delete: message 19 of the table, or the English fallback. OK
         * leads on to the e-mail prompt and Cancel does nothing.
         */
        private fun showConfirmDeleteDialog(ch: CharacterInfo) {
                confirmBox.show(
                        MsgStringTable.get(msgTable, 19,
                                "Are you sure that you want to delete this character?"),
                        onOk = { showEmailDialog(ch) },
                        onCancel = {},
                )
        }

        /**
         * Second step: the e-mail entered, limited to 40 characters, is passed with the character
         * to onDeleteConfirm. The panel itself does not check the address.
         */
        private fun showEmailDialog(ch: CharacterInfo) {
                emailBox.show(
                        title = "Message",
                        message = MsgStringTable.get(msgTable, 300,
                                "Please enter your email address."),
                        hint = MsgStringTable.get(msgTable,
                                301,
                                "E-mail Address (Case Sensitive)."),
                        maxChars = 40,
                        onSubmit = { email -> callbacks.onDeleteConfirm(ch, email) },
                        onCancel = {},
                )
        }

        /** Start/stop the 1 Hz delete-label ticker based on whether any char is pending deletion. */
        private fun scheduleDeleteTicks() {
                // Removing first keeps two tick chains from running at once when this is called
                // repeatedly.
                tickHandler.removeCallbacks(tickRunnable)
                // While detached nothing is scheduled; onAttachedToWindow calls this again.
                if (!isAttachedToWindow) return
                if (characters.any { it.deleteDate != 0L }) tickHandler.post(tickRunnable)
        }

        /** Shows each pending-delete character's scheduled delete time over its slot. */
        private fun refreshDeleteLabels() {
                // Uses the same card-to-slot mapping as refresh, so labels follow page changes.
                val start = page * slotsPerPage
                for (i in 0 until slotsPerPage) {
                        val slotNum = start + i
                        val tv = deleteLabels[i]
                        // Cards past maxChars on the last page never show a time.
                        if (slotNum >= ProtocolCodec.maxChars) {
                            tv.isGone = true
                            tv.text = ""
                            continue
                        }
                        val ch = bySlot[slotNum]
                        // Empty slots and characters without a scheduled deletion get no label.
                        if (ch == null || ch.deleteDate == 0L) {
                            tv.isGone = true
                            tv.text = ""
                            continue
                        }
                        tv.isVisible = true
                        // deleteDate is epoch seconds and is multiplied by 1000 for Date, then
                        // shown in the M/d HH:mm pattern in local time.
                        tv.text = deleteDateFormat.format(Date(ch.deleteDate * 1000))
                }
        }

        /**
         * Central redraw: count label, page dots, each card for the current page, row visibility,
         * delete labels, the stats pane and, last, the footer buttons.
         */
        private fun refresh() {
                countTv.text = currentCountLabel()
                // Dot i is filled only when i equals the current page.
                pageDots.forEachIndexed { i, dot -> dot.background = dotDrawable(i == page) }
                val start = page * slotsPerPage
                for (i in 0 until slotsPerPage) {
                        val slotNum = start + i
                        val card = slotCards[i]
                        val av = slotSprites[i]
                        val addBtn = addButtons[i]
                        val name = nameLabels[i]
                        // Cards past maxChars on a partial last page stay in place, dimmed to 55%
                        // and emptied, so the grid keeps its shape. Any render in flight for them
                        // is cancelled.
                        if (slotNum >= ProtocolCodec.maxChars) {
                            card.isVisible = true
                            card.alpha = 0.55f
                            RoWindowChrome.applyCharacterCard(card, context, CharacterCardState.Empty)
                            avatarJobs[i]?.cancel()
                            avatarJobs[i] = null
                            renderedAvatarKeys[i] = ""
                            av.setImageDrawable(null)
                            av.isGone = true
                            addBtn.isGone = true
                            lockIcons[i].isGone = true
                            name.isGone = true
                            name.text = ""
                            deleteLabels[i].isGone = true
                            continue
                        }
                        card.isVisible = true
                        card.alpha = 1f
                        val ch = bySlot[slotNum]
                        // Card state: Empty for no character, Selected for the selected slot, Idle
                        // otherwise.
                        val isSelected = slotNum == selectedSlot
                        val cardState =
                                when {
                                    ch == null -> CharacterCardState.Empty
                                    isSelected -> CharacterCardState.Selected
                                    else -> CharacterCardState.Idle
                                }
                        RoWindowChrome.applyCharacterCard(card, context, cardState)
                        // Empty for an empty slot, which matches the cleared renderedAvatarKeys
                        // entry and avoids starting a render.
                        val key = ch?.let { avatarCacheKey(it) }.orEmpty()
                        if (ch == null) {
                            avatarJobs[i]?.cancel()
                            avatarJobs[i] = null
                            renderedAvatarKeys[i] = ""
                            av.setImageDrawable(null)
                            av.isGone = true
                            // An empty slot shows the add button when it is open and the lock icon
                            // when its index is at or beyond openCharSlots.
                            val locked = isSlotLocked(slotNum)
                            addBtn.isVisible = !locked
                            lockIcons[i].isVisible = locked
                            name.isGone = true
                            name.text = ""
                            deleteLabels[i].isGone = true
                            continue
                        }
                        av.isVisible = true
                        addBtn.isGone = true
                        lockIcons[i].isGone = true
                        name.isVisible = true
                        name.text = ch.name
                        // A new render starts only when the avatar's key changed, so a refresh
                        // that leaves the character's look unchanged keeps the bitmap it already
                        // shows.
                        if (key != renderedAvatarKeys[i]) {
                            renderedAvatarKeys[i] = key
                            avatarJobs[i]?.cancel()
                            // The previous job for this card is cancelled before the new one
                            // starts, so at most one render per card is in flight.
                            avatarJobs[i] =
                                    scope.launch {
                                        // Rendering runs on the IO dispatcher. A null result only
                                        // logs the character's appearance fields and leaves the
                                        // card's current image in place.
                                        val bmp = withContext(Dispatchers.IO) { renderSlotAvatar(ch) }
                                        if (bmp == null) {
                                            Log.w(
                                                "CharSelect",
                                                "avatar missing slot=${ch.slot} job=${ch.jobId} sex=${ch.sex} " +
                                                        "hair=${ch.hair} weapon=${ch.weapon} \u2014 check data CDN sprites"
                                            )
                                        }
                                        // The bitmap is only applied when this card still expects
                                        // the same key and still shows the same slot. This drops
                                        // results that arrive after a page change or a newer
                                        // render.
                                        if (bmp != null &&
                                                        renderedAvatarKeys[i] == key &&
                                                        page * slotsPerPage + i == slotNum
                                        ) {
                                            av.setImageBitmap(bmp)
                                        }
                                    }
                        }
                }

                for (row in 0 until slotRows) {
                    val firstOnRow = row * slotCols + start
                    // A row is shown when its first slot index lies within the current page's span
                    // of slots; landscape shows every row.
                    val showRow =
                            if (isLandscape) true else firstOnRow < start + slotsPerPage
                    cardRows[row].isGone = !showRow
                }
                refreshDeleteLabels()
                val ch = bySlot[selectedSlot]
                // An empty selected slot clears every stat value, including Map.
                if (ch == null) {
                    leftVals.forEach { it.text = "" }
                    rightVals.forEach { it.text = "" }
                    mapVal.text = ""
                } else {
                    // Values are written in the same order as LEFT_LABELS: Name, Job, Base Lv, Job
                    // Lv, HP, SP.
                    leftVals[0].text = ch.name
                    leftVals[1].text = JobNames.display(ch.jobId)
                    leftVals[2].text = ch.baseLevel.toString()
                    leftVals[3].text = ch.jobLevel.toString()
                    leftVals[4].text = ch.hp.toString()
                    leftVals[5].text = ch.sp.toString()

                    // Order matches RIGHT_LABELS: STR, AGI, VIT, INT, DEX, LUK.
                    rightVals[0].text = ch.str.toString()
                    rightVals[1].text = ch.agi.toString()
                    rightVals[2].text = ch.vit.toString()
                    rightVals[3].text = ch.intStat.toString()
                    rightVals[4].text = ch.dex.toString()
                    rightVals[5].text = ch.luk.toString()

                    // Map code name resolved to a display name through mapnametable.txt.
                    mapVal.text = MapNameTable.display(mapNames, ch.mapName)
                }
                // Runs last, so the footer sees the selectedSlot and character map that the redraw
                // above used.
                updateFooterButtons()
        }

        /**
         * Landscape shows all characters against maxChars. Portrait counts only the current page:
         * with maxChars 15, page 1 gives a total of 6, and two characters in slots 9 to 14 show "2
         * / 6".
         */
        private fun currentCountLabel(): String {
                if (isLandscape) {
                    return "${characters.size} / ${ProtocolCodec.maxChars}"
                }
                val start = page * slotsPerPage
                val pageTotal = (ProtocolCodec.maxChars - start).coerceIn(0, slotsPerPage)
                // Only reached when the page starts at or past maxChars.
                if (pageTotal <= 0) return "0 / 0"
                val pageFilled =
                        (0 until pageTotal).count { bySlot.containsKey(start + it) }
                return "$pageFilled / $pageTotal"
        }

        /**
         * Joins every field that changes the avatar's appearance, plus whether a deletion is
         * scheduled, because that switches the rendered action. Any difference between two keys
         * starts a new render in refresh.
         */
        private fun avatarCacheKey(ch: CharacterInfo): String =
        "${ch.charId}:${ch.jobId}:${ch.effectState}:${ch.sex}:${ch.hair}:${ch.hairColor}:" +
                "${ch.clothesColor}:${ch.headBottom}:${ch.headMid}:${ch.headTop}:${ch.robe}:${ch.weapon}:" +
                "${ch.shield}:${ch.deleteDate != 0L}"

        /**
         * Runs on the IO dispatcher from refresh. It takes the first frame of the character's
         * animation strip, or a single loaded frame, adds a falcon when the effect state has one,
         * then fits the result with a shadow into a cell of SPRITE_W × SPRITE_H scaled by scale.
         * Returns null when no body frame can be loaded.
         */
        private fun renderSlotAvatar(ch: CharacterInfo): Bitmap? {
                val cellW = px(SPRITE_W)
                val cellH = px(SPRITE_H)
                val pending = ch.deleteDate != 0L
                // Action index 2 is used for a character with a scheduled deletion and 0
                // otherwise. The same index is passed for the falcon strip so both layers match.
                val action = if (pending) 2 else 0
                val strip = avatars.animationStrip(ch, action, 0, 0)
                val body = strip?.frames?.firstOrNull() ?: avatars.load(ch, 0) ?: return null
                // Foot padding comes from the strip when there is one; a single loaded frame uses
                // 12% of its height instead. For example, a 100 px frame gets 12 px.
                val bodyFoot = strip?.bodyFootPadPx ?: body.height * 0.12f
        val falconFrame =
                if (EffectState.hasFalcon(ch.effectState)) {
                    avatars
                            .pathActionStrip(
                                    JobSprites.falconSprPath(ch.jobId),
                                    JobSprites.falconActPath(ch.jobId),
                                    action,
                                    0,
                                    0,
                            )
                            ?.frames
                            ?.firstOrNull()
                } else {
                    null
                }
        // The combined bitmap and its foot position. When no falcon is drawn this may be the body
        // bitmap itself, which the identity check further down relies on.
        val (full, fullFoot) = PaperdollFit.withFalcon(body, bodyFoot, falconFrame)
        // Vertical placement factor for PaperdollFit.toSlot, with separate values for characters
        // with and without a scheduled deletion.
        val vPos =
                if (pending) 0.58604f else 0.92f
                // The shadow's size comes from ShadowTable, looked up by the job returned from
                // MountTable.displayJob for this job and effect state.
                val out =
                        PaperdollFit.toSlot(
                                full,
                                fullFoot,
                                cellW,
                                cellH,
                                px(FOOT_INSET),
                                vPos,
                                avatars.loadShadow(),
                                ShadowTable.size(MountTable.displayJob(ch.jobId, ch.effectState))
                        )
                // Only an intermediate bitmap built by withFalcon is recycled, after toSlot has
                // used it; the body frame is never recycled here.
                if (full !== body) full.recycle()
                return out
        }

        /**
         * Sizes in design units scaled by scale (SPRITE_W, SPRITE_H, FOOT_INSET), in dp units
         * through dp (ADD_SIZE_DP, BTN_* widths), and the classic window sizes used to compute
         * scale.
         */
        companion object {
                private const val SPRITE_W = 79.2f
                private const val SPRITE_H = 126f
                private const val FOOT_INSET = 14f
                private const val ADD_SIZE_DP = 26
                private const val BTN_W_MD_DP = 72
                private const val WIN_W_PORTRAIT = 420f

                private const val WIN_H_PORTRAIT = 760f
                private const val PORTRAIT_COLS = 3
                private const val PORTRAIT_ROWS = 3

                private val LEFT_LABELS = arrayOf("Name", "Job", "Base Lv", "Job Lv", "HP", "SP")
                private val RIGHT_LABELS = arrayOf("STR", "AGI", "VIT", "INT", "DEX", "LUK")

                /**
                 * Together with the portrait values these fix slotsPerPage at 12 in landscape and
                 * 9 in portrait.
                 */
                private const val LANDSCAPE_COLS = 4
                private const val LANDSCAPE_ROWS = 3
                private const val WIN_W_LANDSCAPE = 960f
                private const val WIN_H_LANDSCAPE = 420f
                private const val BTN_W_SM_DP = 64
                /**
                 * SWIPE_MIN_VEL is in pixels per second as reported by GestureDetector.
                 * SWIPE_MIN_DP is multiplied by display density in onFling.
                 */
                private const val SWIPE_MIN_VEL = 400f
                private const val SWIPE_MIN_DP = 48f
                private const val DELETE_SIT_SCALE = 0.637f
        }
}
