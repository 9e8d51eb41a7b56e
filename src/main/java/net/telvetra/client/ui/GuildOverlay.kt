/*
 * Renders the guild window by rebuilding its content and footer from the bound session's snapshots
 * each time refresh runs, with one fill routine per tab. Selecting a tab first reports that tab's
 * menu id to onRequestMenu, then redraws from whatever the session holds at that moment. The
 * Positions tab edits a local draft that survives refreshes: it is seeded from the session when
 * empty, cleared on bind, on dismiss and when the tab is selected again, and sent whole by Apply
 * only when marked dirty. Only the master gets editable notice and position fields, and the member
 * buttons follow the session's invite and expel checks.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.net.GuildEmblemStore
import net.telvetra.client.net.GuildPackets
import net.telvetra.client.net.SocialSession

/**
 * Guild window: tabs for the guild's info and notice, its members, the position table (names,
 * tax and rights, edited as a draft and sent with Apply), the guild skills and the expulsion
 * list. Reads the [SocialSession] bound with [bind]; opening a tab asks the server for that
 * menu through [onRequestMenu], and [refresh] redraws after a guild event. Invite, leave and expel
 * open the guild helper (which asks for the name or the reason) through their callbacks. Classic chrome until
 * [applyEp5Chrome] swaps in the Ep5 title bar and footer strip.
 */
class GuildOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onRequestMenu: (type: Int) -> Unit,
    private val onInvite: () -> Unit,
    private val onLeave: () -> Unit,
    private val onExpel: (member: GuildPackets.Member) -> Unit,
    private val onChangePositions: (List<GuildPackets.Rank>) -> Unit,
    private val onSkillUp: (skillId: Int) -> Unit,
    private val onNotice: (subject: String, body: String) -> Unit,
    private val onPickEmblem: () -> Unit,
) : FrameLayout(context) {

    /**
     * Each tab carries the menu id sent through onRequestMenu; its ordinal is also the index of
     * its tab view.
     */
    private enum class Tab(val label: String, val menu: Int) {
        INFO("Info", GuildPackets.MENU_INFO),
        MEMBERS("Members", GuildPackets.MENU_MEMBERS),
        POSITIONS("Positions", GuildPackets.MENU_POSITIONS),
        SKILLS("Skills", GuildPackets.MENU_SKILLS),
        EXPEL("Expelled", GuildPackets.MENU_EXPEL),
    }

    private var session: SocialSession? = null
    private var tab = Tab.INFO
    /**
     * Account id of the highlighted member row; 0 means no member is selected.
     */
    private var selectedAid = 0L
    private var ep5Title: Ep5TitleBar? = null
    private val scale = Ep5UiScale.forHud(context)

    /** Position rows being edited on the Positions tab; sent by Apply. */
    internal val positionDraft: MutableList<GuildPackets.Rank> = ArrayList()

    /** True once a draft row differs from what the server last sent. */
    internal var positionsDirty = false

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    private val classicTitle = RoWindowChrome.titleBar(context, "Guild", widthDp = PANEL_W, showMinimize = false) { dismiss() }
    /**
     * Built in Tab.entries order, so refresh can highlight the current tab by tab.ordinal.
     */
    private val tabViews: List<TextView> = Tab.entries.map { t ->
        RoWindowChrome.horizontalTab(context, t.label) { selectTab(t) }
    }
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(css(8), css(6), css(8), css(6))
    }
    private val footer = RoWindowChrome.footer(context, 6, 4).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
    }

    private val panel = GuildOverlayPanel(context, this).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        elevation = css(8).toFloat()
        addView(classicTitle.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(22)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(css(4), css(4), css(4), 0)
            tabViews.forEach { addView(it, LinearLayout.LayoutParams(0, css(22), 1f)) }
        })
        // The content scrolls inside a fixed CONTENT_H height, so long member lists do not grow
        // the window.
        addView(ScrollView(context).apply { addView(content) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(CONTENT_H)))
        addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    init {
        visibility = View.GONE
        addView(panel, LayoutParams(css(PANEL_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        RoWindowChrome.attachFocusOpacity(panel)
    }

    /** True while the window is on screen. */
    val isShowing: Boolean get() = visibility == View.VISIBLE

    /** Reads the guild from [session] from now on (null empties the window). */
    fun bind(session: SocialSession?) {
        this.session = session
        // A draft from the previous session is dropped before the redraw.
        positionDraft.clear()
        positionsDirty = false
        refresh()
    }

    /** Opens the window on its info tab. */
    fun show() {
        visibility = View.VISIBLE
        HudZOrder.raise(this)
        panel.requestFocus()
        // Reopening always returns to Info and asks for that menu again.
        selectTab(Tab.INFO)
    }

    /** Opens the window, or closes it when it is already open. */
    fun toggle() {
        if (isShowing) dismiss() else show()
    }

    /** Hides the window; an unsent position draft is dropped. */
    fun dismiss() {
        visibility = View.GONE
        // Cleared here, so the next visit to Positions starts again from the session's list.
        positionDraft.clear()
        positionsDirty = false
        selectedAid = 0L
    }

    /** Swaps the classic title bar for the Ep5 one and tiles the footer strip; a repeat call reloads the art. */
    fun applyEp5Chrome() {
        val bar = ep5Title
        if (bar != null) {
            bar.reloadArt()
        } else {
            // The caption comes from the classic bar's current text, so the Ep5 bar starts with
            // the last title that was set.
            val tb = Ep5OverlayChrome.makeEp5Title(
                context, textures, scope, scale,
                title = classicTitle.title.text.toString(),
                onClose = { dismiss() },
                classicWidth = PANEL_W,
            )
            ep5Title = tb
            Ep5OverlayChrome.replaceTitleBar(panel, classicTitle.root, tb.root)
        }
        Ep5OverlayChrome.tiledBackground(
            context, textures, scope, footer,
            "basic_interface/btnbar_mid2.bmp", "basic_interface/btnbar_mid.bmp",
        )
    }

    /** Redraws the open tab (after a guild event). A position draft being edited is kept. */
    fun refresh() {
        // The highlight is applied before the early return, so the tab row stays correct even when
        // there is no guild.
        RoWindowChrome.applyTabSelection(context, tabViews, tab.ordinal)
        // Both areas are rebuilt from scratch; every fill routine expects to start with them
        // empty.
        content.removeAllViews()
        footer.removeAllViews()
        val s = session
        // With no session, or no guild, only the message shows and the footer stays empty.
        if (s == null || !s.hasGuild) {
            setTitle("Guild")
            content.addView(line("You are not in a guild."))
            return
        }
        setTitle(s.guildName)
        when (tab) {
            Tab.INFO -> fillInfo(s)
            Tab.MEMBERS -> fillMembers(s)
            Tab.POSITIONS -> fillPositions(s)
            Tab.SKILLS -> fillSkills(s)
            Tab.EXPEL -> fillExpulsions(s)
        }
    }

    /** True when [ev] (in [root]'s coordinates) lands on an edit field, which then keeps the focus. */
    internal fun touchOnEditText(root: View, ev: MotionEvent): Boolean {
        // Uses raw screen coordinates and compares them with each view's on-screen rectangle, so
        // root's own position does not matter.
        val x = ev.rawX.toInt()
        val y = ev.rawY.toInt()
        // Searches depth-first. A view counts only if it is shown and lies under the point: an
        // EditText is a hit, a group is a hit if any child is, and anything else misses. A view
        // that fails the first two checks cuts off its whole subtree.
        fun hit(v: View): Boolean {
            if (!v.isShown) return false
            val loc = IntArray(2)
            v.getLocationOnScreen(loc)
            val r = Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
            if (!r.contains(x, y)) return false
            if (v is EditText) return true
            if (v is ViewGroup) for (i in 0 until v.childCount) if (hit(v.getChildAt(i))) return true
            return false
        }
        return hit(root)
    }

    private fun selectTab(t: Tab) {
        tab = t
        // Selecting Positions again discards an unsent draft, so fillPositions reseeds it from the
        // session.
        if (t == Tab.POSITIONS) {
            positionDraft.clear()
            positionsDirty = false
        }
        // The request goes out before the redraw, and the redraw meanwhile shows the session's
        // current data.
        onRequestMenu(t.menu)
        refresh()
    }

    private fun setTitle(text: String) {
        classicTitle.title.text = text
        ep5Title?.setTitle(text)
    }

    private fun fillInfo(s: SocialSession) {
        val emblem = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            background = RoWindowChrome.slotFrame(context)
            // When no emblem is stored, the slot frame stays empty.
            GuildEmblemStore.get(s.myGuildId)?.let { setImageBitmap(it) }
        }
        content.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(emblem, LinearLayout.LayoutParams(css(EMBLEM), css(EMBLEM)))
            addView(line(s.guildName, bold = true).apply { setPadding(css(8), 0, 0, 0) })
        })
        content.addView(line("Level: ${s.guildLevel}"))
        content.addView(line("Master: ${s.guildMasterName}"))
        content.addView(line("Members: ${s.guildUserNum} / ${s.guildMaxUserNum}"))
        content.addView(line("Average level: ${s.guildAvgLevel}"))
        // Integer percent: 250 of 1000 gives 25, and a max of 0 shows 0 instead of dividing by
        // zero.
        val pct = if (s.guildMaxExp > 0L) s.guildExp * 100 / s.guildMaxExp else 0L
        content.addView(line("EXP: ${s.guildExp} / ${s.guildMaxExp} ($pct%)"))
        content.addView(line("Tax points: ${s.guildPoint}"))
        if (s.guildLand.isNotBlank()) content.addView(line("Territory: ${s.guildLand}"))

        content.addView(line("Notice", bold = true).apply { setPadding(0, css(8), 0, css(2)) })
        val subject = noticeField(s.guildNoticeSubject, 60)
        val body = noticeField(s.guildNoticeBody, 120).apply {
            isSingleLine = false
            minLines = 2
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        // Only the master may change the notice; others read it.
        subject.isEnabled = s.isGuildMaster
        body.isEnabled = s.isGuildMaster
        content.addView(subject)
        content.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = css(4)
        })

        if (s.isGuildMaster) {
            footerButton("Emblem") { onPickEmblem() }
            // The fields are read when the button is pressed, so edits made since the last redraw
            // are sent.
            footerButton("Save notice") {
                onNotice(subject.text?.toString().orEmpty(), body.text?.toString().orEmpty())
            }
        } else {
            footerButton("Leave") { onLeave() }
        }
    }

    private fun fillMembers(s: SocialSession) {
        val members = s.snapshotGuildMembers()
        // A selected member who is no longer in the list is deselected, so Expel cannot target
        // them.
        if (members.none { it.aid == selectedAid }) selectedAid = 0L
        for (m in members) {
            val label = "${m.name}  Lv ${m.level}  ${m.positionName}"
            // Clicking a row selects it and redraws the whole tab to move the highlight.
            val row = RoWindowChrome.listRow(context, label, m.aid == selectedAid) {
                selectedAid = m.aid
                refresh()
            }
            if (!m.online) row.setTextColor(TEXT_OFFLINE)
            content.addView(row)
        }
        val selected = members.firstOrNull { it.aid == selectedAid }
        if (s.canExpelGuildMembers()) {
            val expel = footerButton("Expel") { selected?.let { onExpel(it) } }
            // Expel shows for anyone allowed to expel, but stays disabled unless a member is
            // selected, that member is not this account and is not the master.
            RoWindowChrome.setButtonEnabled(context, expel, selected != null && selected.aid != s.accountId && !selected.master)
        }
        if (s.canInviteGuildMembers()) footerButton("Invite") { onInvite() }
        // Only non-masters get Leave here, as on the Info tab.
        if (!s.isGuildMaster) footerButton("Leave") { onLeave() }
    }

    private fun fillPositions(s: SocialSession) {
        // Refreshes keep an existing draft, so later session data does not overwrite edits; only
        // an empty draft is reseeded and marked clean.
        if (positionDraft.isEmpty()) {
            positionDraft.addAll(s.snapshotGuildPositions())
            positionsDirty = false
        }
        // Non-masters see the same rows with every control disabled, and no Apply button.
        val editable = s.isGuildMaster
        content.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(line("Position", bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(line("Tax %", bold = true), LinearLayout.LayoutParams(css(TAX_W), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(line("Invite", bold = true), LinearLayout.LayoutParams(css(RIGHT_W), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(line("Expel", bold = true), LinearLayout.LayoutParams(css(RIGHT_W), ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        positionDraft.forEachIndexed { i, r ->
            val name = RoWindowChrome.textField(context).apply {
                setText(r.name)
                filters = arrayOf(InputFilter.LengthFilter(GuildPackets.NAME_LEN - 1))
                isEnabled = editable
                addTextChangedListener(PositionNameWatcher(i, this@GuildOverlay))
            }
            val tax = RoWindowChrome.textField(context).apply {
                setText(r.payRate.toString())
                inputType = InputType.TYPE_CLASS_NUMBER
                // Limits the tax field to two digits and a numbers-only keyboard.
                filters = arrayOf(InputFilter.LengthFilter(2))
                isEnabled = editable
                addTextChangedListener(PositionRankWatcher(i, this@GuildOverlay))
            }
            // The watchers and checkboxes capture the row index rather than the row, because an
            // edit replaces the draft entry with a copy.
            val invite = rightBox(i, GuildPackets.RIGHT_INVITE, r.canInvite, editable)
            val expel = rightBox(i, GuildPackets.RIGHT_EXPEL, r.canExpel, editable)
            content.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, css(2), 0, css(2))
                addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(tax, LinearLayout.LayoutParams(css(TAX_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = css(4) })
                addView(invite.root, LinearLayout.LayoutParams(css(RIGHT_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = css(4) })
                addView(expel.root, LinearLayout.LayoutParams(css(RIGHT_W), ViewGroup.LayoutParams.WRAP_CONTENT))
            })
        }
        if (editable) {
            footerButton("Apply") {
                // Apply with no changes does nothing; after sending, the flag is cleared but the
                // draft is kept, so the rows keep showing the sent values.
                if (positionsDirty) {
                    positionsDirty = false
                    onChangePositions(positionDraft.toList())
                }
            }
        }
    }

    /**
     * Checkbox for one right bit of a draft row; an index no longer in the draft (after bind,
     * dismiss or selecting the tab again) is ignored.
     */
    private fun rightBox(index: Int, bit: Int, on: Boolean, editable: Boolean): RoWindowChrome.CheckBox =
        RoWindowChrome.checkbox(context, "", on) { checked ->
            if (index !in positionDraft.indices) return@checkbox
            val r = positionDraft[index]
            // Sets or clears one bit. Example: mode 1 with bit 16 checked becomes 17; unchecking a
            // bit that is already clear leaves the mode unchanged, and then neither the draft nor
            // the dirty flag is touched.
            val mode = if (checked) r.mode or bit else r.mode and bit.inv()
            if (mode != r.mode) {
                positionDraft[index] = r.copy(mode = mode)
                positionsDirty = true
            }
        }.also { it.root.isEnabled = editable; it.root.isClickable = editable }

    private fun fillSkills(s: SocialSession) {
        content.addView(line("Skill points: ${s.guildSkillPoints}", bold = true))
        for (sk in s.snapshotGuildSkills()) {
            val icon = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // The skill id is stored on the icon as its tag before the asynchronous load, and
                // applySkillBitmap receives the same id with the bitmap.
                tag = sk.skillId
                setBackgroundColor(0xFFE0E0E0.toInt())
            }
            // The icon path is the trimmed, lowercased skill name under item/; a blank name skips
            // loading and leaves the grey fill.
            val stem = sk.skillName.trim().lowercase()
            if (stem.isNotEmpty()) {
                scope.launch {
                    val bmp = withContext(Dispatchers.IO) { textures.loadCi("item/$stem.bmp") }
                    applySkillBitmap(icon, sk.skillId, bmp)
                }
            }
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, css(2), 0, css(2))
                addView(icon, LinearLayout.LayoutParams(css(ICON), css(ICON)))
                addView(line("${sk.skillName}  Lv ${sk.level}").apply { setPadding(css(6), 0, 0, 0) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The + button appears only for an upgradable skill, while the guild has points
                // and the viewer is the master.
                if (sk.upgradable && s.guildSkillPoints > 0 && s.isGuildMaster) {
                    addView(RoWindowChrome.button(context, "+", 11) { onSkillUp(sk.skillId) },
                        LinearLayout.LayoutParams(css(22), css(20)))
                }
            }
            content.addView(row)
        }
    }

    private fun fillExpulsions(s: SocialSession) {
        val list = s.snapshotGuildExpulsions()
        // An empty list shows a single message instead of rows.
        if (list.isEmpty()) content.addView(line("Nobody has been expelled."))
        for (e in list) {
            content.addView(line(e.name, bold = true))
            // Blank reasons are skipped; other reasons are indented under the name.
            if (e.reason.isNotBlank()) content.addView(line("  ${e.reason}"))
        }
    }

    private fun footerButton(label: String, onClick: () -> Unit): TextView =
        RoWindowChrome.button(context, label, 11, onClick).also {
            it.setPadding(css(8), 0, css(8), 0)
            // Buttons are appended in call order to a footer aligned to the end, so the last one
            // added sits rightmost.
            footer.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, css(22)).apply {
                marginStart = css(4)
            })
        }

    private fun noticeField(text: String, maxLen: Int): EditText = RoWindowChrome.textField(context).apply {
        setText(text)
        filters = arrayOf(InputFilter.LengthFilter(maxLen))
    }

    private fun line(text: String, bold: Boolean = false) = TextView(context).apply {
        this.text = text
        setTextColor(TEXT)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        setPadding(0, css(1), 0, css(1))
    }

    private companion object {
        const val PANEL_W = 320
        const val CONTENT_H = 240
        const val EMBLEM = 24
        const val ICON = 24
        const val TAX_W = 44
        const val RIGHT_W = 40
        const val TEXT = 0xFF000000.toInt()
        const val TEXT_OFFLINE = 0xFF808080.toInt()
    }
}
