/*
 * Plays social features through MainActivity, which AppHarness logs in to a GameStub server given
 * two accounts. Every test enters the map as the hero, and most call friend() to put a second map
 * client on the same map, whose decoded events land in heard. Tests act through the hero's views
 * or send packets from the second client, then check the other side. Packets travel
 * asynchronously, so every outcome is polled with h.waitFor instead of read at once. The helpers
 * at the end find edit fields, shown texts and rows by walking the view tree depth-first.
 */
package net.telvetra.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import net.telvetra.client.model.ChatEvent
import net.telvetra.client.net.ChatPackets
import net.telvetra.client.net.ChatRoomPackets
import net.telvetra.client.net.EmotionPackets
import net.telvetra.client.net.SocialPackets
import net.telvetra.client.net.SocialUiEvent
import net.telvetra.client.net.TradePackets
import net.telvetra.client.sprite.Emotions
import net.telvetra.stubs.GameStub
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Social play through MainActivity against the stand-ins, behind the licence check: "Hero" is played from the lobby
 * (AppHarness.enterMap); "Friend", the other player, is a second map client on the same map.
 */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    private val game = GameStub(mapOf("tester" to "secret", "other" to "secret")).start()
    private val h = AppHarness(game.loginPort)

    /** What the other player's client received. */
    private val heard = CopyOnWriteArrayList<Any>()

    /**
     * The harness, which holds the client connections, is stopped before the stub server it
     * connects to.
     */
    @After
    fun tearDown() {
        h.stop()
        game.stop()
    }

    @Test
    fun chatIsHeardByTheOtherPlayerAndShowsInTheBoxAndAsABubble() {
        val a = h.enterMap()
        val bubbles = CopyOnWriteArrayList<Pair<Long, String>>()
        val poll = a.glView.pollDialogEvents!!
        // The wrapper still calls the original poll, so the map view keeps its bubbles, and it
        // copies each batch so the test can see them without reading rendered frames.
        a.glView.pollDialogEvents = { poll().also { bubbles.addAll(it) } } // what the map view's frames take to draw
        val f = friend()
        a.type("hello")
        // The second client decodes public chat as "Name : text" and tags it PUBLIC, so an equal
        // ChatEvent must arrive in heard.
        assertTrue(h.waitFor { ChatEvent("Hero : hello", ChatEvent.PUBLIC) in heard })
        f.send(ChatPackets.buildSay("Friend", "hi there"))
        assertTrue(a.chatShows("Friend : hi there"))
        assertTrue(h.waitFor { bubbles.any { it.second == "Friend : hi there" } })
    }

    @Test
    fun aWhisperReachesItsTargetAndAnIgnoredSenderIsTurnedAway() {
        val a = h.enterMap()
        val f = friend()
        // A non-empty to fills the chat box's name field, which makes the message a whisper to
        // that player.
        a.type("psst", to = "Friend")
        assertTrue(h.waitFor { heard.any { it is ChatEvent && it.text == "(From Hero) : psst" } })
        f.send(ChatPackets.buildWhisper("Hero", "hey"))
        assertTrue(a.chatShows("(From Friend) : hey"))
        a.longPressFriend()
        h.click(a, "Reject Whispering")
        a.type("done") // Hero's packets go out in order: once Friend hears this, the ignore is in
        assertTrue(h.waitFor { ChatEvent("Hero : done", ChatEvent.PUBLIC) in heard })
        f.send(ChatPackets.buildWhisper("Hero", "again"))
        // The server answers the ignored whisper on Friend's side with this line, not on the
        // hero's.
        assertTrue(h.waitFor { heard.any { it is ChatEvent && it.text == "Your whisper was ignored." } })
        // chatShows polls, so this false result comes only after waitFor has stopped without
        // seeing the line.
        assertFalse(a.chatShows("(From Friend) : again"))
    }

    @Test
    fun slashWherePrintsTheMapAndTheCell() {
        val a = h.enterMap()
        a.type("/where")
        // enterMap puts the hero on field01 at cell 20,20, which /where prints after the map's
        // display name and file.
        assertTrue(a.chatShows("Stand-in Field(field01.gat) : 20, 20"))
    }

    @Test
    fun anEmotionPickedInTheEmotionWindowShowsOverThePlayer() {
        val a = h.enterMap()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // past the window's 2 s repeat guard
        val drawn = CopyOnWriteArrayList<EmotionPackets.Notify>()
        val poll = a.glView.pollEmotionEvents!!
        a.glView.pollEmotionEvents = { poll().also { drawn.addAll(it) } } // what the map view's frames take to draw
        h.click(a, "☺")
        val emotion = Emotions.pickerList.first()
        a.window.decorView.clickText { it == "/" + emotion.command } // the label's cell takes the tap
        val me = a.viewModel.state.value.mapLive!!.accountId
        // A Notify carries the account id and the emotion type, so only the hero's own emotion
        // with the picked type matches.
        assertTrue(h.waitFor { EmotionPackets.Notify(me, emotion.type) in drawn })
    }

    @Test
    fun aChatRoomIsMadeAndTheOtherPlayerTalksInIt() {
        val a = h.enterMap()
        val f = friend()
        a.type("/chat")
        val create = a.chatRoomCreateOverlay!!
        // edits returns fields in tree order, so the room window's first field is the title and
        // its second the password.
        val (title, password) = edits(create)
        title.setText("Meet here")
        repeat(3) { create.clickText { it.toIntOrNull() != null } } // the limit: 20, 2, 3, 5
        create.clickText { it == "Private" }
        password.setText("pw")
        h.click(a, "OK")
        // The room is open on the hero's side and its sign has reached the second client, so the
        // sign can be read there.
        assertTrue(h.waitFor { a.chatRoomOverlay!!.isOpen && f.chatRoomSignSnapshot().isNotEmpty() })
        val sign = f.chatRoomSignSnapshot().first()
        assertTrue("$sign", sign.maxCount == 5 && sign.isPrivate)
        f.send(ChatRoomPackets.buildEnter(sign.roomId, "pw"))
        // A count of 2 means the hero and Friend are both in the room, so Friend's password was
        // accepted.
        assertTrue(h.waitFor { a.chatRoomOverlay!!.count == 2 })
        f.send(ChatPackets.buildSay("Friend", "hi room"))
        assertTrue(h.waitFor { texts(a.chatRoomOverlay!!).contains("Friend : hi room") })

        // The hero's own room still has a sign until the room is closed; closing it must remove
        // the sign.
        assertTrue(a.chatRooms!!.signOf(sign.roomId) != null)
        f.send(ChatRoomPackets.buildExit())
        a.chatRoomOverlay!!.close()
        assertTrue(h.waitFor { a.chatRooms!!.signOf(sign.roomId) == null })

        // Friend now makes a private room with the same password, and its sign must reach the
        // hero's view model.
        f.send(ChatRoomPackets.buildCreate(5, ChatRoomPackets.TYPE_PRIVATE, "pw", "Friend's room"))
        assertTrue(h.waitFor { a.viewModel.chatRoomSignSnapshot().isNotEmpty() })
        val other = a.viewModel.chatRoomSignSnapshot().first()
        a.glView.onOpenChatRoom!!(other.aid, other.roomId, other.isPrivate, other.title) // a tap on its sign
        // The password prompt is a one-field talk box, so its first edit field takes the password.
        edits(a.talkBoxInputOverlay!!).first().setText("pw")
        h.click(a, "OK")
        assertTrue(h.waitFor { a.chatRoomOverlay!!.count == 2 })
    }

    @Test
    fun aPartyIsMadeAndTheOtherPlayerInvitedIntoIt() {
        val a = h.enterMap()
        val f = friend()
        a.partyOverlay!!.showPartyTab()
        h.click(a, "Create")
        edits(a.partyHelperOverlay!!).first().setText("Team")
        // The ○ mark is an unchosen option; the click turns on item sharing before OK creates the
        // party.
        h.click(a, "○ Party Share")
        h.click(a, "OK")
        a.type("/invite Friend")
        assertTrue(h.waitFor { heard.any { it is SocialUiEvent.PartyInvite } })
        f.send(SocialPackets.buildPartyInviteAck(heard.filterIsInstance<SocialUiEvent.PartyInvite>().first().grid, true))
        // "(2/12)" shows two members, so Friend's accepting answer went through the server.
        assertTrue(h.waitFor { h.find(a, "Team (2/12)") != null && h.find(a, "Friend") != null })
        assertTrue(h.waitFor { f.social.itemPickup == 1 }) // what the new member's Setup shows
        h.click(a, "Setup")
        // Setup now shows the sharing option chosen, with the ◉ mark.
        assertTrue(h.find(a, "◉ Party Share") != null)
    }

    @Test
    fun aFriendRequestAcceptedInThePromptFillsTheFriendList() {
        val a = h.enterMap()
        val f = friend()
        f.send(SocialPackets.buildAddFriend("Hero"))
        assertTrue(h.waitFor { h.find(a, "Friend wants to be your friend.") != null })
        h.click(a, "OK")
        a.partyOverlay!!.showFriendTab()
        assertTrue(h.waitFor { h.find(a, "Friends (1)") != null && h.find(a, "Friend") != null })
    }

    @Test
    fun aGuildIsFoundedAndAPositionRenamed() {
        val a = h.enterMap()
        h.click(a, "≡")
        a.window.decorView.clickText { it == "Guild" } // the menu's Guild
        assertTrue(a.guildCompanionOverlay!!.isShown)
        // /guild with a name founds the guild; the bare /guild on the next line opens the guild
        // window.
        a.type("/guild Knights")
        assertTrue(h.waitFor { a.viewModel.mapSession!!.social.hasGuild })
        a.type("/guild")
        h.click(a, "Positions")
        // The positions show as editable names; "Position 2" is index 1 in guildPosition, so the
        // index counts from zero.
        assertTrue(h.waitFor { edits(a.guildOverlay!!).any { it.text.toString() == "Position 2" } })
        edits(a.guildOverlay!!).first { it.text.toString() == "Position 2" }.setText("Captain")
        h.click(a, "Apply")
        assertTrue(h.waitFor { a.viewModel.mapSession!!.social.guildPosition(1)?.name == "Captain" })
    }

    @Test
    fun aDealHandsAnItemToTheOtherPlayer() {
        val a = h.enterMap()
        val f = friend()
        val session = a.viewModel.mapSession!!
        // The apple lies on the map's ground from the start; picking it up gives the hero
        // something to trade.
        assertTrue(h.waitFor { session.groundItems.snapshot().any { it.itemId == APPLE } })
        session.pickup(session.groundItems.snapshot().first { it.itemId == APPLE }.id)
        assertTrue(h.waitFor { session.inventory.snapshot().any { it.itemId == APPLE } })

        a.longPressFriend()
        h.click(a, "Request a deal with Friend")
        assertTrue(h.waitFor { heard.any { it is SocialUiEvent.TradeInvite } })
        f.send(SocialPackets.buildTradeAck(3))
        assertTrue(h.waitFor { texts(a.tradeOverlay!!).contains("Deal with Friend (Lv 1)") })
        assertTrue(h.waitFor { texts(a.tradeOverlay!!).any { it.endsWith(" x3") } })
        // Tapping the apple's row in the deal window offers it, which reaches Friend as a
        // TradePartnerOffer.
        a.tradeOverlay!!.clickText { it.endsWith(" x3") }
        assertTrue(h.waitFor { heard.any { it is SocialUiEvent.TradePartnerOffer && it.item.itemId == APPLE } })
        h.click(a, "OK")
        f.send(TradePackets.buildConclude())
        // Two "Locked" labels show that both sides have concluded, which Trade needs before it can
        // be committed.
        assertTrue(h.waitFor { texts(a.tradeOverlay!!).count { it == "Locked" } == 2 })
        h.click(a, "Trade")
        f.send(TradePackets.buildCommit())
        // The whole stack of 3 arrives in Friend's bag, and the hero's bag must end with no apple.
        assertTrue(h.waitFor { f.inventory.snapshot().any { it.itemId == APPLE && it.amount == 3 } })
        assertTrue(h.waitFor { session.inventory.snapshot().none { it.itemId == APPLE } })
    }

    @Test
    fun followingTheOtherPlayerWalksUpBesideItAndAfterIt() {
        val a = h.enterMap()
        val f = friend()
        val live = { a.viewModel.state.value.mapLive!! }
        // Moving away first means the follow has to walk the hero back to Friend.
        a.player.requestMoveTo(25, 20, ignoreUiBlock = true)
        assertTrue(h.waitFor { live().x == 25 })
        a.longPressFriend()
        h.click(a, "Follow Friend")
        // Beside means within one cell on each axis: from (21,19) to (20,20) gives max(1, 1) = 1,
        // which counts.
        val beside = { x: Int, y: Int -> maxOf(Math.abs(live().x - x), Math.abs(live().y - y)) <= 1 }
        // Friend stands at 20,20, so following walks the hero from 25,20 up beside it.
        assertTrue(h.waitFor { beside(20, 20) })
        f.walkTo(20, 26)
        // After Friend walks to 20,26 the hero keeps following and ends beside that cell too.
        assertTrue(h.waitFor { beside(20, 26) })
    }

    /** The other player ("Friend"), its events in [heard]. */
    private fun friend() = h.friend(game.loginPort, 0, heard)

    /**
     * The other player as the map shows it (a player with Friend's look in MapEntityStore), long-pressed: the map
     * view's long press ends in onEntityContextMenu with the picked actor, which opens the player menu.
     */
    private fun MainActivity.longPressFriend() {
        val store = viewModel.mapSession!!.entities
        assertTrue(h.waitFor { store.snapshot().any { it.name == "Friend" } })
        val other = store.snapshot().first { it.name == "Friend" }
        // The actor must carry Friend's look (a player object with job 0, hair 1 and sex 1) so the
        // right one is long-pressed.
        assertTrue("$other", other.objectType == 0 && other.jobId == 0 && other.hair == 1 && other.sex == 1)
        // The map view's long press ends in this callback, so the test calls it with the picked
        // actor to open the player menu.
        glView.onEntityContextMenu!!(other.id, other.name, 0L, 10f, 10f)
        h.idle()
    }

    /** Types [text] into the chat box's message field ([to] in its name field) and sends it. */
    private fun MainActivity.type(text: String, to: String = "") {
        // The chat box holds two edit fields in tree order: the name field first, then the message
        // field.
        val (nick, message) = edits(chatBox!!)
        nick.setText(to)
        message.setText(text)
        // The send action on the message field sends it as the keyboard's Send would.
        message.onEditorAction(EditorInfo.IME_ACTION_SEND)
        h.idle()
    }

    private fun MainActivity.chatShows(line: String) = h.waitFor { line in texts(chatBox!!) }

    /**
     * Unlike texts, this collects hidden fields as well, depth-first, so indexes stay fixed while
     * parts of a window are hidden.
     */
    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Hidden subtrees give nothing, so a line counts only while it can be seen.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clicks the shown row of [v] holding a text that [match]es. */
    private fun View.clickText(match: (String) -> Boolean) {
        // Depth-first over shown views, this returns the first TextView whose text matches,
        // skipping hidden subtrees.
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && match(v.text.toString()) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The !! fails the test at once when no shown text matches; a click needs no wait of its
        // own, but its effects do.
        val hit = find(this)!!
        (if (hit.isClickable) hit else hit.parent as View).performClick()
        h.idle()
    }

    private companion object {
        /**
         * The item id of the ground item the deal test picks up and hands over.
         */
        const val APPLE = 512
    }
}
