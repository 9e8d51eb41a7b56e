/*
 * Builds a two-tab window that shows either the current party or the friend list from a bound
 * SocialSession and turns button presses into the caller's callbacks. bind, the show methods and
 * every row tap end in refresh, which clears the list column and lets fillParty or fillFriends
 * rebuild the rows, the title, the header, and which of the seven footer buttons are visible and
 * enabled. The selected party member (by account id) and the selected friend (by name) live in
 * fields that the fill methods clear when the entry disappears, and the action methods check them
 * against the session again before calling out. applyEp5Chrome can be called after construction to
 * replace the title bar, tile the footer and switch the EXP radio icons to loaded bitmaps.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.telvetra.client.R
import net.telvetra.client.net.PartyPackets
import net.telvetra.client.net.SocialPackets
import net.telvetra.client.net.SocialSession

/**
 * Party and friends window (menu "friend"). The party tab lists the members of the current
 * party (leader first, map, HP bar) with the EXP sharing mode and the create / invite / setup /
 * leave actions; the friend tab lists the friends of [SocialSession]. Both read the session
 * bound with [bind] and are redrawn by [refresh]. Classic grey chrome until [applyEp5Chrome]
 * swaps in the Ep5 title bar, footer strip and radio art.
 */
class PartyOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onCreate: () -> Unit,
    private val onInvite: () -> Unit,
    private val onSetup: () -> Unit,
    private val onLeave: () -> Unit,
    private val onExpel: (PartyPackets.Member) -> Unit,
    private val onWhisper: (String) -> Unit,
    private val onRemoveFriend: (SocialPackets.FriendEntry) -> Unit,
    private val resolveMsg: (Int, String) -> String = { _, fb -> fb },
) : FrameLayout(context) {

    // refresh passes Tab.ordinal to applyTabSelection as an index into tabs, so the enum order
    // must match the order of partyTab and friendTab.
    private enum class Tab { PARTY, FRIEND }

    private var session: SocialSession? = null
    private var tab = Tab.PARTY
    // 0 means no member is selected; it is compared with member account ids and with the session's
    // own accountId.
    private var selectedAid = 0L
    // Friends are selected by name rather than by entry object, so the selection survives each new
    // snapshot.
    private var selectedFriend: String? = null
    // Set to true by the first applyEp5Chrome and never reset; setRadio looks for bitmaps only
    // once it is true.
    private var ep5 = false
    private val scale = Ep5UiScale.forHud(context)

    private fun css(v: Int): Int = RoWindowChrome.css(context, v)

    // PANEL_W is passed here as the width and to the Ep5 title as classicWidth, matching the panel
    // width set in init.
    private val classicTitle = RoWindowChrome.titleBar(context, "Party", widthDp = PANEL_W, showMinimize = false) { dismiss() }
    // Null until applyEp5Chrome runs; setTitle updates it together with the classic title.
    private var ep5Title: Ep5TitleBar? = null

    private val partyTab = RoWindowChrome.horizontalTab(context, "Party") { showPartyTab() }
    private val friendTab = RoWindowChrome.horizontalTab(context, "Friends") { showFriendTab() }
    private val tabs = listOf(partyTab, friendTab)

    private val header = TextView(context).apply {
        setTextColor(TEXT)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        maxLines = 1
        setPadding(css(8), css(5), css(8), css(3))
    }
    // The rows are rebuilt in full on every refresh; the scroll view keeps the list at the fixed
    // height LIST_H.
    private val listCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val listScroll = ScrollView(context).apply { addView(listCol) }

    // setRadio draws these icons, either as loaded bitmaps or as plain ovals.
    private val expEachIcon = ImageView(context)
    private val expEvenIcon = ImageView(context)
    private val expRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(css(8), css(3), css(8), css(3))
        addView(smallLabel(resolveMsg(292, "How to share EXP")))
        addView(expEachIcon, LinearLayout.LayoutParams(css(RADIO), css(RADIO)).apply { marginStart = css(6) })
        addView(smallLabel(resolveMsg(287, "Each Take").trim()))
        addView(expEvenIcon, LinearLayout.LayoutParams(css(RADIO), css(RADIO)).apply { marginStart = css(6) })
        addView(smallLabel(resolveMsg(288, "Even Share")))
    }

    private val btnCreate = RoWindowChrome.button(context, "Create", 11) { onCreate() }
    private val btnInvite = RoWindowChrome.button(context, "Invite", 11) { onInvite() }
    private val btnSetup = RoWindowChrome.button(context, "Setup", 11) { onSetup() }
    private val btnLeave = RoWindowChrome.button(context, "Leave", 11) { onLeave() }
    private val btnExpel = RoWindowChrome.button(context, "Expel", 11) { expelSelected() }
    private val btnWhisper = RoWindowChrome.button(context, "Whisper", 11) { whisperSelected() }
    private val btnRemove = RoWindowChrome.button(context, "Remove", 11) { removeSelectedFriend() }

    // All seven buttons live in one footer and fillParty and fillFriends set their visibility, so
    // a new button needs handling in both methods.
    private val footer = RoWindowChrome.footer(context, 6, 4).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        listOf(btnCreate, btnInvite, btnSetup, btnExpel, btnLeave, btnWhisper, btnRemove).forEach {
            addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, css(BTN_H)).apply {
                marginStart = css(4)
            })
            it.setPadding(css(6), 0, css(6), 0)
        }
    }

    // The classic title root is the panel's first child until applyEp5Chrome hands it to
    // replaceTitleBar.
    private val panel = PartyOverlayPanel(context).apply {
        orientation = LinearLayout.VERTICAL
        background = RoWindowChrome.panelBackground(css(1))
        elevation = css(8).toFloat()
        addView(classicTitle.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(TITLE_H)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(css(6), css(4), css(6), 0)
            tabs.forEach { addView(it, LinearLayout.LayoutParams(0, css(22), 1f)) }
        })
        addView(header)
        addView(listScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(LIST_H)))
        addView(expRow)
        addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    init {
        visibility = View.GONE
        addView(panel, LayoutParams(css(PANEL_W), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        RoWindowChrome.attachFocusOpacity(panel)
        // FIT_XY stretches any loaded radio bitmap to fill the RADIO square.
        listOf(expEachIcon, expEvenIcon).forEach { it.scaleType = ImageView.ScaleType.FIT_XY }
    }

    /** True while the window is on screen. */
    val isShowing: Boolean get() = visibility == View.VISIBLE

    /** Reads party and friend rows from [session] from now on (null clears the lists). */
    fun bind(session: SocialSession?) {
        // Refreshes even while the window is hidden, so the lists are current when it opens; a
        // null session gives empty lists and the not-in-party state.
        this.session = session
        refresh()
    }

    /** Opens the window on the party tab. */
    fun showPartyTab() {
        tab = Tab.PARTY
        open()
    }

    /** Opens the window on the friend tab. */
    fun showFriendTab() {
        tab = Tab.FRIEND
        open()
    }

    /** Opens the party tab, or closes the window when it is already open. */
    fun toggle() {
        // toggle always opens on the party tab, whatever tab was shown last.
        if (isShowing) dismiss() else showPartyTab()
    }

    /** Hides the window and drops the selection. */
    fun dismiss() {
        visibility = View.GONE
        // Clearing both selections means a reopened window starts with no row highlighted and with
        // Expel, Whisper and Remove disabled.
        selectedAid = 0L
        selectedFriend = null
    }

    /** Redraws the open tab from the bound session (after a party or friend event). */
    fun refresh() {
        // The redraw is complete: every row view is removed and created again from the session.
        RoWindowChrome.applyTabSelection(context, tabs, tab.ordinal)
        listCol.removeAllViews()
        when (tab) {
            Tab.PARTY -> fillParty()
            Tab.FRIEND -> fillFriends()
        }
    }

    /** Whether the Ep5 party art (title strip or message button strip) can be read. */
    fun skinChromeReady(): Boolean =
        Ep5HudAssets.hasBasicInfo(textures) ||
            textures.resolveFile("basic_interface/titlebar_mid.bmp") != null ||
            textures.resolveFile("basic_interface/mesbtn_mid.bmp") != null

    /**
     * Swaps the classic title bar for the Ep5 one and loads the footer strip and the radio art.
     * A repeat call reloads the art.
     */
    fun applyEp5Chrome(textures: UiTextureLoader = this.textures, scope: CoroutineScope = this.scope) {
        // The first call builds the Ep5 title from the text now on the classic title and replaces
        // the classic bar; later calls keep that bar and only reload its art.
        val bar = ep5Title
        if (bar == null) {
            val tb = Ep5OverlayChrome.makeEp5Title(
                context, textures, scope, scale,
                title = classicTitle.title.text.toString(),
                onClose = { dismiss() },
                classicWidth = PANEL_W,
            )
            ep5Title = tb
            Ep5OverlayChrome.replaceTitleBar(panel, classicTitle.root, tb.root)
        } else {
            bar.reloadArt()
        }
        // Set before the radio bitmaps arrive, so setRadio keeps drawing ovals until their tags
        // exist.
        ep5 = true
        Ep5OverlayChrome.tiledBackground(
            context, textures, scope, footer,
            "basic_interface/btnbar_mid2.bmp", "basic_interface/btnbar_mid.bmp",
        )
        // The loads hop to IO and come back to the scope's (main) context, where the tags are set.
        scope.launch {
            // Only the second load gets refreshRadios as its callback, which repaints both icons
            // from whatever tags are set by then.
            loadRadioBitmaps(expEachIcon, null, textures)
            loadRadioBitmaps(expEvenIcon, { refreshRadios() }, textures)
        }
    }

    // Shows, raises and focuses the window, then refills the current tab, so every open rebuilds
    // it from the session.
    private fun open() {
        visibility = View.VISIBLE
        HudZOrder.raise(this)
        panel.requestFocus()
        refresh()
    }

    // Writes both title bars, so the text is right whichever one is attached.
    private fun setTitle(text: String) {
        classicTitle.title.text = text
        ep5Title?.setTitle(text)
    }

    private fun fillParty() {
        // The session is read once into s; without a session, members is empty and inParty is
        // false.
        val s = session
        val members = s?.snapshotMembers().orEmpty()
        val inParty = s?.hasParty == true
        // For a party "Alpha" with three members the header reads "Alpha (3/N)", where N is
        // PartyPackets.MAX_PARTY.
        setTitle(if (inParty) "Party - ${s?.partyName}" else "Party")
        header.text = if (inParty) "${s?.partyName} (${members.size}/${PartyPackets.MAX_PARTY})" else "You are not in a party."
        // Drops a selection whose member is no longer in the party.
        if (members.none { it.aid == selectedAid }) selectedAid = 0L
        for (m in members) listCol.addView(memberRow(m))
        val leader = s?.isPartyLeader == true
        // Outside a party only Create shows; a party member sees Setup and Leave, and a leader
        // also sees Invite and Expel.
        btnCreate.visibility = if (inParty) View.GONE else View.VISIBLE
        btnInvite.visibility = if (inParty && leader) View.VISIBLE else View.GONE
        btnSetup.visibility = if (inParty) View.VISIBLE else View.GONE
        btnExpel.visibility = if (inParty && leader) View.VISIBLE else View.GONE
        btnLeave.visibility = if (inParty) View.VISIBLE else View.GONE
        btnWhisper.visibility = View.GONE
        btnRemove.visibility = View.GONE
        // Expel is greyed when nothing is selected or when the selection is the user's own
        // account.
        RoWindowChrome.setButtonEnabled(context, btnExpel, selectedAid != 0L && selectedAid != s?.accountId)
        expRow.visibility = if (inParty) View.VISIBLE else View.GONE
        // The radios read expShare from the session, so each party redraw updates them.
        refreshRadios()
    }

    private fun fillFriends() {
        val friends = session?.snapshotFriendEntries().orEmpty()
        setTitle("Friends")
        header.text = "Friends (${friends.size})"
        // If the selected friend is gone from the session the selection is cleared, which disables
        // Whisper and Remove below.
        if (friends.none { it.name == selectedFriend }) selectedFriend = null
        for (f in friends) {
            // A tap stores the friend's name and redraws, which rebuilds this row in its
            // highlighted state.
            listCol.addView(RoWindowChrome.listRow(context, f.name, f.name == selectedFriend) {
                selectedFriend = f.name
                refresh()
            })
        }
        // This tab hides every party action and the EXP row.
        listOf(btnCreate, btnInvite, btnSetup, btnExpel, btnLeave).forEach { it.visibility = View.GONE }
        btnWhisper.visibility = View.VISIBLE
        btnRemove.visibility = View.VISIBLE
        RoWindowChrome.setButtonEnabled(context, btnWhisper, selectedFriend != null)
        RoWindowChrome.setButtonEnabled(context, btnRemove, selectedFriend != null)
        expRow.visibility = View.GONE
    }

    private fun memberRow(m: PartyPackets.Member): View {
        // A selected row shows a bold name and a fill colour.
        val selected = m.aid == selectedAid
        val name = TextView(context).apply {
            // The leader gets a star prefix; offline members are greyed and show "(offline)" in
            // place of their map.
            text = if (m.leader) "★ ${m.name}" else m.name
            setTextColor(if (m.online) TEXT else TEXT_OFFLINE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(12).toFloat())
            typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            maxLines = 1
        }
        val map = TextView(context).apply {
            text = if (m.online) m.displayMap else "(offline)"
            setTextColor(TEXT_OFFLINE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
            maxLines = 1
        }
        // An HpBar is built for every member, but the check below decides whether it is added.
        val hp = HpBar(context).apply { set(m.hp, m.maxHp) }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(css(8), css(3), css(8), css(3))
            if (selected) background = GradientDrawable().apply { setColor(SELECTED_FILL) }
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(map)
            })
            // HP is only known for members whose HP the server reported (same map).
            if (m.maxHp > 0L) addView(hp, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, css(4)).apply {
                topMargin = css(2)
            })
            isClickable = true
            // A tap selects the member by account id and redraws the whole tab, so the new row
            // comes out highlighted and Expel's enabled state is worked out again.
            setOnClickListener {
                selectedAid = m.aid
                refresh()
            }
        }
    }

    private fun refreshRadios() {
        // Even Share is on when the session's expShare equals PartyPackets.EXP_SHARE, and any
        // other value lights Each Take; a missing session counts as 0.
        val even = (session?.expShare ?: 0) == PartyPackets.EXP_SHARE
        setRadio(expEachIcon, !even)
        setRadio(expEvenIcon, even)
    }

    private fun setRadio(icon: ImageView, on: Boolean) {
        // A bitmap is used only in Ep5 mode and only when the tag holds a Bitmap; otherwise a
        // filled or white oval with a rim is drawn.
        val bmp = if (ep5) icon.getTag(if (on) R.id.party_radio_on else R.id.party_radio_off) as? Bitmap else null
        if (bmp != null) {
            // The background is cleared so an oval left from an earlier fallback does not show
            // behind the bitmap.
            icon.background = null
            icon.setImageBitmap(bmp)
        } else {
            icon.setImageDrawable(null)
            icon.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (on) RADIO_ON else 0xFFFFFFFF.toInt())
                setStroke(css(1), RADIO_RIM)
            }
        }
    }

    private fun expelSelected() {
        // Reads the member from the session again, so a member who left after the tap is ignored,
        // and refuses to expel the user's own account.
        val s = session ?: return
        val m = s.member(selectedAid) ?: return
        if (m.aid == s.accountId) return
        Log.d(TAG, "expel ${m.name}")
        onExpel(m)
    }

    private fun whisperSelected() {
        selectedFriend?.let { onWhisper(it) }
    }

    private fun removeSelectedFriend() {
        // Finds the entry by name in a fresh snapshot and clears the selection before the
        // callback, so the selection does not point at the removed friend.
        val name = selectedFriend ?: return
        val entry = session?.snapshotFriendEntries()?.firstOrNull { it.name == name } ?: return
        selectedFriend = null
        onRemoveFriend(entry)
    }

    private fun smallLabel(text: String) = TextView(context).apply {
        this.text = text
        setTextColor(TEXT)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
        includeFontPadding = false
        setPadding(css(3), 0, 0, 0)
    }

    /** Thin red-on-grey HP gauge. */
    private class HpBar(context: Context) : View(context) {
        private val fill = android.graphics.Paint().apply { color = 0xFFD03030.toInt() }
        private var ratio = 0f

        fun set(hp: Long, maxHp: Long) {
            // Example: hp 30 of maxHp 120 gives 0.25, a quarter-width fill; hp above max clamps to
            // 1, and maxHp 0 gives an empty bar.
            ratio = if (maxHp > 0L) (hp.toFloat() / maxHp).coerceIn(0f, 1f) else 0f
            setBackgroundColor(0xFFC8C8C8.toInt())
            invalidate()
        }

        override fun onDraw(canvas: android.graphics.Canvas) {
            super.onDraw(canvas)
            // The grey background set in set shows to the right of the red fill.
            canvas.drawRect(0f, 0f, width * ratio, height.toFloat(), fill)
        }
    }

    // Sizes are css units passed through css; the colours are ARGB ints.
    private companion object {
        const val TAG = "PartyOverlay"
        const val PANEL_W = 260
        const val TITLE_H = 22
        const val LIST_H = 180
        const val BTN_H = 22
        const val RADIO = 12
        const val TEXT = 0xFF000000.toInt()
        const val TEXT_OFFLINE = 0xFF808080.toInt()
        const val SELECTED_FILL = 0xFFD6E6F6.toInt()
        const val RADIO_ON = 0xFF4A7AA8.toInt()
        const val RADIO_RIM = 0xFF8C96A0.toInt()
    }
}
