package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import net.telvetra.client.net.QuestPackets
import net.telvetra.client.net.QuestStore
import net.telvetra.client.sprite.QuestInfoRepository

/**
 * Quest window: every quest of the bound [QuestStore] with its title, summary and hunt counters;
 * a tapped quest shows its description. The check box of a row switches the quest between the
 * active list and the others through [onSetActive].
 */
class QuestOverlay(
    context: Context,
    private val questInfo: QuestInfoRepository,
    private val onSetActive: (questId: Int, active: Boolean) -> Unit,
) : FrameLayout(context) {

    private var store: QuestStore? = null
    private var lastSeq = -1
    private var openQuestId = 0

    private val titleChrome = RoWindowChrome.titleBar(context, "Quest", PANEL_W) { dismiss() }
    private val list = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(6), css(4), css(6), css(4))
    }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        elevation = css(10).toFloat()
        isClickable = true
        addView(titleChrome.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(30)))
        addView(ScrollView(context).apply {
            addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(LIST_H)))
    }

    init {
        visibility = View.GONE
        addView(panel, LayoutParams(css(PANEL_W), LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** The character's quests; null empties the window. */
    fun bind(store: QuestStore?) {
        if (this.store === store) return
        this.store = store
        lastSeq = -1
        refresh()
    }

    /** Rebuilds when the quest store's revision ([seq]) changed. */
    fun updateFromSeq(seq: Int) {
        if (seq == lastSeq) return
        lastSeq = seq
        if (visibility == View.VISIBLE) refresh()
    }

    /** Opens the window; a [questId] other than 0 shows that quest's description. */
    fun show(questId: Int = 0) {
        if (questId != 0) openQuestId = questId
        questInfo.ensureLoaded()
        visibility = View.VISIBLE
        bringToFront()
        refresh()
    }

    fun dismiss() {
        visibility = View.GONE
    }

    fun toggle() {
        if (visibility == View.VISIBLE) dismiss() else show()
    }

    /** Back key: closes the window when it is open. */
    fun handleBack(): Boolean {
        if (visibility != View.VISIBLE) return false
        dismiss()
        return true
    }

    /** Touches outside the panel pass through to the views below. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (visibility != View.VISIBLE) return false
        if (ev.actionMasked == MotionEvent.ACTION_DOWN &&
            !(ev.x >= panel.left && ev.x < panel.right && ev.y >= panel.top && ev.y < panel.bottom)
        ) {
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun refresh() {
        list.removeAllViews()
        val quests = store?.snapshot().orEmpty()
        if (quests.isEmpty()) {
            list.addView(text("-", 11, 0xFF666666.toInt()))
            return
        }
        // Active quests first, each group by quest id.
        for (q in quests.sortedBy { if (it.active == 1) 0 else 1 }) list.addView(row(q))
    }

    private fun row(q: QuestPackets.Quest): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, css(3), 0, css(3))
        isClickable = true
        val info = questInfo.get(q.questId)
        val title = info.title.ifBlank { null } ?: QuestPackets.displayTitle(q.questId)
        val active = q.active == 1
        val check = RoWindowChrome.checkbox(context, title, active) { on -> onSetActive(q.questId, on) }
        addView(check.root)
        if (info.summary.isNotBlank()) addView(text(info.summary, 10, 0xFF444444.toInt()))
        for (h in q.hunts) {
            val name = h.mobName.ifBlank { "#${h.mobId}" }
            addView(text("$name ${h.huntCount}/${h.maxCount}", 10, 0xFF2A5AA0.toInt()))
        }
        if (openQuestId == q.questId && info.description.isNotBlank()) {
            addView(text(info.description, 10, Color.BLACK).apply {
                setPadding(css(4), css(2), css(4), css(2))
                setBackgroundColor(0xFFF2F2F2.toInt())
            })
        }
        setOnClickListener {
            openQuestId = if (openQuestId == q.questId) 0 else q.questId
            refresh()
        }
    }

    private fun text(value: String, sizeDp: Int, color: Int) = TextView(context).apply {
        text = value
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(sizeDp).toFloat())
        includeFontPadding = false
    }

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    companion object {
        private const val PANEL_W = 260
        private const val LIST_H = 280
    }
}
