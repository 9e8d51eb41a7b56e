package net.telvetra.client

import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import net.telvetra.client.net.ItemCraftPackets
import net.telvetra.client.net.SkillPackets
import net.telvetra.client.net.VendingPackets
import net.telvetra.client.net.VendingUiEvent
import net.telvetra.client.ui.ChangeCartOverlay
import net.telvetra.client.ui.Ep5InputBoxOverlay
import net.telvetra.client.ui.ItemDragHelper
import net.telvetra.stubs.GameStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Merchant play through MainActivity against the stand-ins, behind the licence check: a merchant (job 5, base level
 * 50, who starts with 1000 zeny, 500 cash points, 10 jellopies, a guard, a card and a cart) is played on field01
 * and deals with its NPCs and vendor; "Friend", another merchant, is a second map client on the same map.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantJobsTest {
    private val game = GameStub(mapOf("tester" to "secret", "other" to "secret")).start()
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

    /** Uses skill [id] from the skill window. */
    private fun useSkill(id: Int) {
        a.skillOverlay!!.show()
        var row = text(a.mapHost, "Skill $id")
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        h.idle()
        click(a.mapHost, "Use")
    }

    /** A drag of [payload] started and dropped on [v] at its point ([x], [y]), as the framework hands them. */
    private fun drop(v: View, payload: ItemDragHelper.Payload, x: Float, y: Float) {
        val obtain = DragEvent::class.java.declaredMethods.filter { it.name == "obtain" }.maxBy { it.parameterCount }
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP)) {
            var ints = 0
            var floats = 0
            val args = obtain.parameterTypes.map { t ->
                when (t) {
                    Int::class.java -> if (ints++ == 0) action else 0
                    Float::class.java -> when (floats++) { 0 -> x; 1 -> y; else -> 0f }
                    Boolean::class.java -> false
                    Any::class.java -> payload
                    else -> null
                }
            }
            v.dispatchDragEvent(obtain.invoke(null, *args.toTypedArray()) as DragEvent)
        }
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
        assertTrue(h.waitFor { item(909) == null && session.cart.snapshot().singleOrNull()?.amount == 10 })
        // Dragged from the cart onto the bag, the amount asked for comes back.
        val bag = a.inventoryOverlay!!.apply { show() }
        h.idle()
        val at = IntArray(2).also { cart.getLocationOnScreen(it) }
        val (x, y) = (0 until a.mapHost.width step 4).flatMap { x -> (0 until a.mapHost.height step 4).map { x + at[0] to it + at[1] } }
            .first { (x, y) -> bag.containsScreenPoint(x.toFloat(), y.toFloat()) && !cart.containsScreenPoint(x.toFloat(), y.toFloat()) }
        drop(cart, ItemDragHelper.Payload.FromCart(session.cart.snapshot().single().index), (x - at[0]).toFloat(), (y - at[1]).toFloat())
        (last(a.mapHost) { it is EditText } as EditText).setText("4")
        last(a.mapHost) { it is TextView && it.text.toString() == "OK" }!!.performClick()
        assertTrue(h.waitFor { item(909)?.amount == 4 && session.cart.snapshot().single().amount == 6 })

        // Change Cart's auto-run opens the cart picker, which offers the second type at base level 50; the server's
        // state carries the type picked. The use costs its 3 SP once (the auto-run isn't cast again).
        val picker = (0 until a.mapHost.childCount).map(a.mapHost::getChildAt).filterIsInstance<ChangeCartOverlay>().single()
        val sp = a.viewModel.state.value.mapLive!!.sp
        useSkill(SkillPackets.MC_CHANGECART)
        assertTrue(h.waitFor { picker.isShown })
        first(picker) { it is FrameLayout && it.hasOnClickListeners() && (it.parent as? LinearLayout)?.indexOfChild(it) == 1 }!!
            .performClick()
        assertTrue(h.waitFor { a.viewModel.state.value.mapLive!!.effectState and 0x80 != 0 })
        assertTrue(a.viewModel.state.value.mapLive!!.sp == sp - 3)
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
        // The rest costs 960 zeny, more than the 920 left: the refusal stays shown.
        (text(shop, "40 z  x18").parent as View).performClick()
        amount("18")
        (text(shop, "8 z  x30").parent as View).performClick()
        amount("30")
        click(shop, "Buy")
        text(shop, "Purchase failed (1)")

        // Vending puts the jellopies of the cart up in a stall, whose sign the other player sees and buys from.
        val f = friend()
        a.cartOverlay!!.apply { show() }.offerFromInventory(item(909)!!.index)
        click(a.mapHost, "OK")
        assertTrue(h.waitFor { session.cart.snapshot().singleOrNull()?.amount == 10 })
        // An amount typed past Int's range is the whole line.
        stall("Jelly Stall", "(10)", typed = "3000000000")
        text(shop, "Sold: 0 z")
        val me = a.viewModel.state.value.mapLive!!.accountId
        assertTrue(h.waitFor { f.shopSignSnapshot().any { it.aid == me && it.title == "Jelly Stall" } })
        f.send(VendingPackets.buildReqBuyFromMc(me))
        assertTrue(h.waitFor { heard.any { it is VendingUiEvent.VendList && it.list.aid == me } })
        val stall = heard.filterIsInstance<VendingUiEvent.VendList>().first { it.list.aid == me }.list
        assertEquals(10, stall.items.single().amount)
        f.send(VendingPackets.buildPurchaseFromMc(me, stall.venderId, listOf(VendingPackets.PurchaseLine(stall.items.single().index, 4))))
        assertTrue(h.waitFor { f.inventory.snapshot().any { it.itemId == 909 && it.amount == 14 } })
        text(shop, "Sold: 120 z")
        assertTrue(h.waitFor { zeny() == 1040L && session.cart.snapshot().single().amount == 6 })
        // Close shop ends the stall and closes "My shop".
        click(shop, "Close shop")
        assertTrue(h.waitFor { !shop.isShowing && f.shopSignSnapshot().none { it.aid == me } })

        // A stall of the novice shirt, which the stand-in doesn't sell, is refused: the setup comes back saying so.
        a.cartOverlay!!.apply { show() }.offerFromInventory(item(2301)!!.index)
        assertTrue(h.waitFor { session.cart.snapshot().any { it.itemId == 2301 } })
        stall("Shirt Stall", "(1)")
        text(a.vendingSetupOverlay!!, "Shop not opened (1)")
    }

    /**
     * Vending: the cart's line whose name ends with [amount] goes up at 30 z in a stall named [title], with [typed], when
     * given, typed as its amount.
     */
    private fun stall(title: String, amount: String, typed: String? = null) {
        useSkill(SkillPackets.MC_VENDING)
        val setup = a.vendingSetupOverlay!!
        text(setup, "Items for sale: 0 / 3")
        val row = first(setup) { it is TextView && it.text.endsWith(amount) }!!.parent as ViewGroup
        row.getChildAt(0).performClick()
        typed?.let { (row.getChildAt(3) as EditText).apply { requestFocus() }.setText(it) }
        (first(setup) { it is EditText } as EditText).setText(title)
        (row.getChildAt(4) as EditText).apply { requestFocus() }.setText("30")
        submit(setup, "OK")
    }

    @Test
    fun theMenusMarketListsTheVendorsGoodsAndChecksOneOut() {
        val market = a.playerMarketOverlay!!
        assertTrue(h.waitFor { item(501) != null && zeny() == 1000L })
        val potions = item(501)!!.amount
        click(a.mapHost, "≡")
        assertTrue(h.find(a, "Cash Shop") == null)
        (text(a.mapHost, "Market").parent as View).performClick()
        text(market, "2 found")
        (text(market, "40 z  x20").parent as View).performClick()
        click(market, "Add")
        click(market, "Checkout")
        assertTrue(h.waitFor { item(501)?.amount == potions + 1 && zeny() == 960L })
        // The checkout's result stays shown over the new list.
        text(market, "40 z  x19")
        text(market, "Bought 1, failed 0")
    }

    @Test
    fun theCashDealerSellsAPotionForCashPoints() {
        val shop = a.npcStoreOverlay!!
        assertTrue(h.waitFor { item(501) != null && zeny() == 1000L })
        val potions = item(501)!!.amount
        a.glView.onTalkNpc!!(actor("Cash Dealer"))
        text(shop, "Total 0  (Cash 500, Kafra 0)")
        tapRow(shop, "50 z")
        submit(shop, "Buy")
        assertTrue(h.waitFor { item(501)?.amount == potions + 1 })
        a.glView.onTalkNpc!!(actor("Cash Dealer"))
        text(shop, "Total 0  (Cash 450, Kafra 0)")
        assertTrue(zeny() == 1000L)
    }

    /** What the other player's client received. */
    private val heard = CopyOnWriteArrayList<Any>()

    /** The other player, the merchant ("Friend"), its events in [heard]. */
    private fun friend() = h.friend(game.loginPort, 5, heard)

    @Test
    fun aCardGoesIntoTheGuard() {
        assertTrue(h.waitFor { item(4001) != null && item(2101) != null })
        session.send(ItemCraftPackets.buildUseCard(item(4001)!!.index))
        (text(a.itemSelectionOverlay!!, a.itemInfo.itemName(item(2101)!!)).parent as View).performClick()
        assertTrue(h.waitFor { item(4001) == null })
        assertFalse(a.itemSelectionOverlay!!.isShowing)
    }
}
