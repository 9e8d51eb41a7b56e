/*
 * Shows the player's active quests and their hunt counts as a drawer pinned near the top-left edge
 * that slides sideways so that only its tab icon stays on screen when collapsed. bind and
 * updateFromSeq decide when refresh should rebuild the rows from the store snapshot and quest
 * info. onLayout and fitScrollHeight then keep the drawer's slide offset and list height in line
 * with its size. expanded, collapseAfterLayout and autoHideRunnable hold the shared open or closed
 * state. Tapping the tab toggles the drawer, each touch restarts the auto-hide timer, and touches
 * that start outside the drawer reach the views underneath.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.net.QuestPackets
import net.telvetra.client.net.QuestStore
import net.telvetra.client.sprite.QuestInfoRepository

/**
 * Top-left pull-out quest / hunt-count HUD.
 *
 * Collapsed: only the quest-book tab at the left edge stays visible. Tap it → slide open.
 * After a short delay the list slides back behind the edge; tap the tab again to reopen.
 */
class QuestStatusOverlay(
    context: Context,
    private val questInfo: QuestInfoRepository,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onOpenQuest: (questId: Int) -> Unit = {},
) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    // Converts dp to pixels and truncates; for example, 105 dp at density 2.0 gives 210 px.
    private fun dp(v: Int) = (v * density).toInt()
    // Returns raw pixels rather than an sp unit, which is why outlineLabel sets text size with
    // COMPLEX_UNIT_PX.
    private fun sp(v: Float) = v * density

    // Holds one row per active quest; refresh clears and refills it.
    private val listCol = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(4), dp(2), dp(6), dp(2))
    }
    private val scroller = ScrollView(context).apply {
        isFillViewport = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isVerticalScrollBarEnabled = true
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        addView(listCol, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
    }
    // Sits to the right of the scroller inside the drawer, so sliding the drawer left by the
    // scroller's width leaves only this icon in view.
    private val tab = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        alpha = 0.85f
        isClickable = true
        isFocusable = true
        adjustViewBounds = true
        setOnClickListener { toggleDrawer() }
    }
    // Clickable so that touches inside the drawer are consumed here instead of falling through the
    // gaps between rows.
    private val drawer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = true
    }

    // The source that refresh reads; bind is its only setter.
    private var store: QuestStore? = null
    private var lastSeq = -1
    private var lastInfoSeq = -1
    private var hadQuests = false
    // Starts true so the first refresh with quests shows the list open before the auto-hide timer
    // closes it.
    private var expanded = true
    // True while an auto-hide is pending, so onLayout keeps the drawer fully shown until the timer
    // fires.
    private var collapseAfterLayout = false
    private var autoHideRunnable: Runnable? = null
    private val baseTopMarginPx = dp(105)

    init {
        // The root takes no touches itself; dispatchTouchEvent decides what it handles.
        isClickable = false
        isFocusable = false
        setBackgroundColor(Color.TRANSPARENT)
        val tabSize = dp(32)
        drawer.addView(scroller, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        drawer.addView(tab, LinearLayout.LayoutParams(tabSize, tabSize).apply {
            gravity = Gravity.TOP
        })
        addView(drawer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.START or Gravity.TOP
            topMargin = baseTopMarginPx
            marginStart = dp(0)
        })
        loadPeekIcon()
    }

    // Moves the drawer below an open menu whose bottom edge is at screen y bottomOnScreen, with
    // loc[1] converting it to this view's coordinates. Example: overlay top at 40, menu bottom
    // 300, gap 8 gives a margin of 268. The margin never goes below baseTopMarginPx.
    fun clearBelowScreenY(bottomOnScreen: Int, menuOpen: Boolean, gapPx: Int = dp(4)) {
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        val margin = if (menuOpen) {
            (bottomOnScreen - loc[1] + gapPx).coerceAtLeast(baseTopMarginPx)
        } else {
            baseTopMarginPx
        }
        val lp = drawer.layoutParams as? LayoutParams ?: return
        if (lp.topMargin == margin) return
        lp.topMargin = margin
        drawer.layoutParams = lp
        post { fitScrollHeight() }
    }

    private fun loadPeekIcon() {
        // The three texture paths are tried in order on the IO dispatcher, and the first non-null
        // bitmap is set back on the scope's own context.
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                textures.load("menu_icon/bt_quest.bmp")
                    ?: textures.load("ro_menu_icon/quest_1.bmp")
                    ?: textures.load("basic_interface/quest1.bmp")
            }
            tab.setImageBitmap(bmp)
        }
    }

    fun bind(store: QuestStore?) {
        // Uses an identity check, so binding the same store again does not rebuild the rows.
        if (this.store === store) return
        this.store = store
        // Resetting both sequence values makes the next updateFromSeq call refresh even if it
        // repeats numbers seen with the old store.
        lastSeq = -1
        lastInfoSeq = -1
        refresh()
    }

    // infoSeq defaults to the stored value, so a call with only seq refreshes only when seq
    // changes.
    fun updateFromSeq(seq: Int, infoSeq: Int = lastInfoSeq) {
        if (seq == lastSeq && infoSeq == lastInfoSeq) return
        lastSeq = seq
        lastInfoSeq = infoSeq
        refresh()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Layout can change the scroller width, so a collapsed drawer is re-docked at once to the
        // new width and any running slide is dropped.
        if (!expanded) {
            drawer.animate().cancel()
            applyDock(collapsedDx())
        } else if (collapseAfterLayout) {
            applyDock(0f)
        }
        // Posted so the list height is fitted after this layout pass has set the drawer's
        // position.
        drawer.post { fitScrollHeight() }
    }

    private fun fitScrollHeight() {
        // Worked example at density 2: parent height 1000 and drawer top 210 give maxH = 1000 -
        // 210 - 32 = 758. Content measured at 900 px is capped at 758, and the floor of 144 px
        // applies only when little room is left.
        val parentH = (parent as? View)?.height?.takeIf { it > 0 } ?: height
        if (parentH <= 0) return
        val drawerTop = drawer.top + drawer.translationY
        val maxH = (parentH - drawerTop - dp(16)).toInt().coerceAtLeast(dp(72))
        // Measures rows against the same 148 dp width cap that outlineLabel uses, with unlimited
        // height, to get the natural list height.
        listCol.measure(
            MeasureSpec.makeMeasureSpec(dp(148), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val needed = listCol.measuredHeight.coerceAtLeast(dp(24))
        val h = needed.coerceAtMost(maxH)
        val lp = scroller.layoutParams ?: return
        if (lp.height != h) {
            lp.height = h
            scroller.layoutParams = lp
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false lets touches reach views underneath when they start outside the drawer,
        // or outside the tab while collapsed.
        if (visibility != View.VISIBLE || drawer.visibility != View.VISIBLE) return false
        // When collapsed only the tab takes touches, so the hidden list area stays pass-through.
        val target = if (expanded) drawer else tab
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !touchHits(target, ev)) return false
        when (ev.actionMasked) {
            // A touch inside the hit area stops any pending auto-hide so the drawer does not close
            // while it is in use.
            MotionEvent.ACTION_DOWN -> {
                cancelAutoHide()
                collapseAfterLayout = false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> if (expanded) scheduleAutoHide()
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun refresh() {
        listCol.removeAllViews()
        // Only quests whose active flag is 1 are listed; a null store counts as having no quests.
        val quests = store?.snapshot().orEmpty().filter { it.active == 1 }
        if (quests.isEmpty()) {
            cancelAutoHide()
            drawer.animate().cancel()
            drawer.visibility = View.GONE
            // Resetting expanded and hadQuests makes the next non-empty list count as first, so it
            // opens unanimated and then auto-hides.
            expanded = true
            hadQuests = false
            return
        }
        val first = !hadQuests
        hadQuests = true
        for (q in quests) {
            val info = questInfo.get(q.questId)
            // A blank title from the repository falls back to QuestPackets.displayTitle for the
            // id.
            val title = info.title.ifBlank { null } ?: QuestPackets.displayTitle(q.questId)
            // The summary wins; if it is blank, the first line of the description is used, and the
            // subtitle is skipped when that is blank too.
            val subtitle = info.summary.ifBlank {
                info.description.lineSequence().firstOrNull().orEmpty()
            }
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(2), 0, dp(4))
                isClickable = true
                isFocusable = true
                setOnClickListener { onOpenQuest(q.questId) }
                addView(outlineLabel(title, TITLE_COLOR, TITLE_SP, bold = true))
                if (subtitle.isNotBlank()) {
                    addView(outlineLabel(subtitle, BODY_COLOR, BODY_SP, bold = false))
                }
                for (h in q.hunts) {
                    // Each hunt renders as "name ( count / max )", for example "Monster ( 3 / 10
                    // )" when the mob name is blank.
                    val name = h.mobName.ifBlank { "Monster" }
                    addView(outlineLabel(
                        "$name ( ${h.huntCount} / ${h.maxCount} )",
                        BODY_COLOR,
                        BODY_SP,
                        bold = false,
                    ))
                }
            }
            listCol.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        drawer.visibility = View.VISIBLE
        if (first) {
            setExpanded(true, animate = false)
            scheduleAutoHide()
        } else {
            // Later refreshes keep the user's open or closed state; a collapsed drawer is
            // re-docked after layout because the new rows may change its width.
            drawer.post { if (!expanded) applyDock(collapsedDx()) }
        }
    }

    private fun toggleDrawer() {
        setExpanded(!expanded, animate = true)
        if (expanded) scheduleAutoHide()
    }

    private fun setExpanded(expand: Boolean, animate: Boolean) {
        expanded = expand
        collapseAfterLayout = false
        cancelAutoHide()
        drawer.animate().cancel()
        // Collapsing moves left by the scroller width, for example -296 px when it is 148 dp wide
        // at density 2, leaving the tab at the left edge.
        val target = if (expand) 0f else collapsedDx()
        if (!animate) {
            applyDock(if (expand) 0f else collapsedDx())
            return
        }
        // Opening uses SLIDE_MS and closing uses AUTO_HIDE_MS, so the slide back behind the edge
        // is slower.
        drawer.animate()
            .translationX(target)
            .setDuration(if (expand) SLIDE_MS else AUTO_HIDE_MS)
            .start()
    }

    private fun collapsedDx(): Float {
        val w = when {
            // Falls back to the list width before the scroller has been laid out, and to the 148
            // dp row cap before either has a width.
            scroller.width > 0 -> scroller.width
            listCol.width > 0 -> listCol.width
            else -> dp(148)
        }
        return -w.toFloat()
    }

    private fun applyDock(slideX: Float) {
        drawer.translationX = slideX
        // Vertical offset is always cleared; the vertical position comes only from the top margin.
        drawer.translationY = 0f
    }

    private fun scheduleAutoHide() {
        cancelAutoHide()
        // Set before posting, so layouts during the wait keep the drawer open.
        collapseAfterLayout = true
        val r = Runnable {
            autoHideRunnable = null
            // Checked when the timer fires, because the list may have emptied or the user may have
            // closed the drawer since it was posted.
            if (drawer.visibility == View.VISIBLE && expanded) {
                setExpanded(false, animate = true)
            }
        }
        autoHideRunnable = r
        drawer.postDelayed(r, AUTO_HIDE_DELAY_MS)
    }

    private fun cancelAutoHide() {
        // Only the callback stored in autoHideRunnable is removed, so at most one timer is
        // pending.
        autoHideRunnable?.let { drawer.removeCallbacks(it) }
        autoHideRunnable = null
    }

    private fun outlineLabel(text: String, color: Int, sizeSp: Float, bold: Boolean): TextView =
        HudOutlineText(context).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(sizeSp))
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            includeFontPadding = false
            setLineSpacing(0f, 0.92f)
            // The 148 dp cap matches the width used by fitScrollHeight and collapsedDx.
            maxWidth = dp(148)
            gravity = Gravity.START
            // Zero offset with a radius of 1.4 dp draws a black halo around the glyphs.
            setShadowLayer(1.4f * density, 0f, 0f, Color.BLACK)
        }

    private fun touchHits(target: View, ev: MotionEvent): Boolean {
        val loc = IntArray(2)
        // Screen coordinates include the drawer's current translation, so the hit box follows the
        // sliding position and is compared with rawX and rawY.
        target.getLocationOnScreen(loc)
        val rx = ev.rawX
        val ry = ev.rawY
        val left = loc[0]
        val top = loc[1]
        // Bounds are half-open: x must be from left up to, but not including, left + width.
        return rx >= left && rx < left + target.width &&
            ry >= top && ry < top + target.height
    }

    companion object {
        /**
         * Colors are opaque ARGB values converted to the Int that setTextColor expects.
         */
        private const val TITLE_COLOR = 0xFFFFE040.toInt()
        private const val BODY_COLOR = 0xFFFFFFFF.toInt()
        private const val TITLE_SP = 10f
        private const val BODY_SP = 9f
        private const val SLIDE_MS = 280L
        /**
         * Time in milliseconds that the drawer stays open after opening or after the last touch
         * ends.
         */
        private const val AUTO_HIDE_DELAY_MS = 1_800L
        private const val AUTO_HIDE_MS = 650L
    }
}
