package net.telvetra.client

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import net.telvetra.client.net.ItemCraftPackets
import net.telvetra.client.net.VendingPackets
import net.telvetra.client.ui.ChangeCartOverlay
import net.telvetra.client.ui.Ep5InputBoxOverlay
import net.telvetra.stubs.GameStub
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 33-39 through MainActivity against the stand-ins, behind the licence check: a merchant (job 5, who starts
 * with 1000 zeny, 10 jellopies, a guard, a card and a cart) is played on field01 and deals with its NPCs and vendor.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantJobsTest {
    private val game = GameStub(mapOf("tester" to "secret")).start()
    private val h = AppHarness(game.loginPort)
    private lateinit var a: MainActivity
    private val session get() = a.viewModel.mapSession!!

    @Before
    fun enter() {
        a = h.enterMap(job = 5)
    }

    @After
    fun tearDown() {
        h.stop()
        game.stop()
    }

    /** The id of the actor named [name] once it is in sight. */
    private fun actor(name: String): Long {
        assertTrue(h.waitFor { session.entities.snapshot().any { it.name == name } })
        return session.entities.snapshot().first { it.name == name }.id
    }

    private fun item(itemId: Int) = session.inventory.snapshot().firstOrNull { it.itemId == itemId }

    private fun zeny() = a.viewModel.state.value.mapLive!!.zeny

    /** The first shown view under [v] that [pred] accepts. */
    private fun first(v: View, pred: (View) -> Boolean): View? = when {
        !v.isShown -> null
        pred(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { first(v.getChildAt(it), pred) }
        else -> null
    }

    /** The last shown view under [v] that [pred] accepts. */
    private fun last(v: View, pred: (View) -> Boolean): View? = when {
        !v.isShown -> null
        v is ViewGroup -> (v.childCount - 1 downTo 0).firstNotNullOfOrNull { last(v.getChildAt(it), pred) } ?: v.takeIf(pred)
        else -> v.takeIf(pred)
    }

    /** Waits for the text [s] shown under [root]. */
    private fun text(root: View, s: String): View {
        assertTrue("no \"$s\"", h.waitFor { first(root) { it is TextView && it.text.toString() == s } != null })
        return first(root) { it is TextView && it.text.toString() == s }!!
    }

    private fun click(root: View, s: String) {
        text(root, s).performClick()
        h.idle()
    }

    /** Clicks the shop's button [s]: the last one shown, as the shop's title reads the same. */
    private fun submit(root: View, s: String) {
        text(root, s)
        last(root) { it is TextView && it.text.toString() == s }!!.performClick()
        h.idle()
    }

    /** Types [s] into the text field shown under [root]. */
    private fun type(root: View, s: String) {
        assertTrue(h.waitFor { first(root) { it is EditText } != null })
        (first(root) { it is EditText } as EditText).setText(s)
    }

    /** A tap on the list row that shows [s] (the shop's rows take touches, not clicks). */
    private fun tapRow(root: View, s: String) {
        val row = text(root, s).parent.parent as View
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        h.idle()
    }

    /** Types [n] into the shared amount box and confirms it. */
    private fun amount(n: String) {
        val box = (0 until a.mapHost.childCount).map(a.mapHost::getChildAt).filterIsInstance<Ep5InputBoxOverlay>().single()
        type(box, n)
        (first(box) { it is EditText } as EditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    @Test
    fun theGuideTalksThroughItsMenuANumberAndANameToTheEnd() {
        val dialog = a.npcDialogOverlay!!
        a.glView.onTalkNpc!!(actor("Guide"))
        click(dialog, "Next")
        click(dialog, "Play a number game")
        type(dialog, "21")
        click(dialog, "OK")
        text(dialog, "21 doubled is 42. And your name?")
        type(dialog, "Alba")
        click(dialog, "OK")
        text(dialog, "Nice to meet you, Alba. Your number was 21.")
        click(dialog, "Close")
        assertFalse(dialog.isShown)
    }

    @Test
    fun theToolDealerSellsAPotionForZenyAndBuysTheJellopies() {
        val shop = a.npcStoreOverlay!!
        assertTrue(h.waitFor { zeny() == 1000L && item(909) != null })
        val potions = item(501)?.amount ?: 0
        a.glView.onTalkNpc!!(actor("Tool Dealer"))
        click(shop, "Buy")
        tapRow(shop, "50 z")
        submit(shop, "Buy")
        assertTrue(h.waitFor { zeny() == 950L && item(501)?.amount == potions + 1 })

        a.glView.onTalkNpc!!(actor("Tool Dealer"))
        click(shop, "Sell")
        tapRow(shop, "3 z  x10")
        submit(shop, "Sell")
        assertTrue(h.waitFor { zeny() == 980L && item(909) == null })

        // 30 potions cost more than the 980 zeny left.
        a.glView.onTalkNpc!!(actor("Tool Dealer"))
        click(shop, "Buy")
        (text(shop, "Amount").parent as View).performClick()
        tapRow(shop, "50 z")
        amount("30")
        submit(shop, "Buy")
        text(shop, "Purchase failed (1)")
        assertTrue(zeny() == 980L && item(501)?.amount == potions + 1)
    }

    @Test
    fun theKafraKeepsTheJellopiesAndGivesThemBack() {
        val storage = a.storageOverlay!!
        a.glView.onTalkNpc!!(actor("Kafra"))
        assertTrue(h.waitFor { storage.isShown })
        // An amount of 0 moves one.
        storage.offerFromInventory(item(909)!!.index)
        type(storage, "0")
        click(storage, "OK")
        assertTrue(h.waitFor { item(909)?.amount == 9 && session.storage.snapshot().singleOrNull()?.amount == 1 })
        storage.offerFromInventory(item(909)!!.index)
        click(storage, "OK")
        assertTrue(h.waitFor { item(909) == null && session.storage.snapshot().single().amount == 10 })
        storage.offerMoveToInventory(session.storage.snapshot().single().index)
        click(storage, "OK")
        assertTrue(h.waitFor { item(909)?.amount == 10 && session.storage.snapshot().isEmpty() })
    }

    @Test
    fun theJellopiesGoIntoTheCartAndBack() {
        val cart = a.cartOverlay!!
        assertTrue(h.waitFor { item(909) != null })
        cart.show()
        // The cart's amount prompt lies over the windows beside it, on the map host.
        cart.offerFromInventory(item(909)!!.index)
        click(a.mapHost, "OK")
        assertTrue(h.waitFor { item(909) == null && session.cart.snapshot().single().amount == 10 })
        cart.offerMoveToInventory(session.cart.snapshot().single().index)
        click(a.mapHost, "OK")
        assertTrue(h.waitFor { item(909)?.amount == 10 && session.cart.snapshot().isEmpty() })

        // The cart picker (the Change Cart skill opens it) sends the second type; the server's state carries it.
        val picker = (0 until a.mapHost.childCount).map(a.mapHost::getChildAt).filterIsInstance<ChangeCartOverlay>().single()
        picker.show(99)
        first(picker) { it is FrameLayout && it.hasOnClickListeners() && (it.parent as? LinearLayout)?.indexOfChild(it) == 1 }!!
            .performClick()
        assertTrue(h.waitFor { a.viewModel.state.value.mapLive!!.effectState and 0x80 != 0 })
    }

    @Test
    fun theVendorsShopIsBrowsedAndTwoPotionsBought() {
        val shop = a.vendingShopOverlay!!
        assertTrue(h.waitFor { item(501) != null && item(909) != null })
        val potions = item(501)!!.amount
        a.glView.onOpenPlayerShop!!(actor("Vendor"), VendingPackets.ShopKind.VENDING)
        (text(shop, "40 z  x20").parent as View).performClick()
        amount("2")
        click(shop, "Buy")
        assertTrue(h.waitFor { item(501)?.amount == potions + 2 && zeny() == 920L })
        text(shop, "The deal has been completed.")
    }

    @Test
    fun theMarketSearchListsTheVendorsGoods() {
        a.playerMarketOverlay!!.show()
        text(a.playerMarketOverlay!!, "2 found")
    }

    @Test
    fun aCardGoesIntoTheGuard() {
        assertTrue(h.waitFor { item(4001) != null && item(2101) != null })
        session.send(ItemCraftPackets.buildUseCard(item(4001)!!.index))
        (text(a.itemSelectionOverlay!!, a.itemInfo.itemName(item(2101)!!)).parent as View).performClick()
        assertTrue(h.waitFor { item(4001) == null })
        assertFalse(a.itemSelectionOverlay!!.isShowing)
    }
}
