/*
 * Enters the map through the harness with GameStub's tester account. It opens item windows from
 * the basic-info menu and works them with taps, double-taps, edit boxes and raw touch events. Each
 * result is checked both in the session's inventory or ground items and in the texts the overlays
 * show. The View.text and View.edit helpers search depth-first and only through shown views, so
 * windows that are closed or hidden never match. Replies from the game stub arrive asynchronously,
 * so every check polls with h.waitFor.
 */
package net.telvetra.client

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import net.telvetra.client.net.SocialPackets
import net.telvetra.client.ui.AdaptiveOptionOverlay
import net.telvetra.client.ui.Ep5OptionOverlay
import net.telvetra.client.ui.GameOptionPrefs
import net.telvetra.stubs.GameStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The item windows on the map against the game stand-in (a new character starts with 5 potions, a knife and a
 * shirt, 48 status points and 40 HP). They begin behind the licence check, as the map entry does.
 */
@RunWith(RobolectricTestRunner::class)
class ItemJobsTest {
    /**
     * The game stub starts first because the harness needs its login port. tearDown stops the
     * harness before the game.
     */
    private val game = GameStub(mapOf("tester" to "secret")).start()
    private val h = AppHarness(game.loginPort)
    private lateinit var a: MainActivity

    @After
    fun tearDown() {
        h.stop()
        game.stop()
    }

    private fun enter() {
        a = h.enterMap()
        // Three stacks: the potions, the knife and the shirt.
        assertTrue(h.waitFor { a.viewModel.mapSession?.inventory?.snapshot()?.size == 3 })
    }

    /** Opens window [label] from the basic-info menu. */
    private fun menu(label: String) {
        h.click(a, "≡")
        (h.find(a, label)!!.parent as View).performClick()
        h.idle()
    }

    private fun View.text(t: String): TextView? = when {
        !isShown -> null
        this is TextView && text.toString() == t -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).text(t) }
        else -> null
    }

    private fun View.edit(): EditText? = when {
        !isShown -> null
        this is EditText -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).edit() }
        else -> null
    }

    /** Double-taps the cell of [window] that shows [t]. */
    private fun doubleTap(window: View, t: String) {
        // Two clicks in a row count as a double-tap on that cell.
        repeat(2) { (window.text(t)!!.parent as View).performClick() }
        h.idle()
    }

    private fun amount(itemId: Int) = a.viewModel.mapSession!!.inventory.amountOf(itemId)

    @Test
    fun basicInfoShowsTheServersPointsAndAStatGoesUp() {
        enter()
        assertTrue(h.waitFor { h.find(a, "HP  40 / 40") != null })
        assertTrue(h.waitFor { h.find(a, "Weight : 85 / 800   Zeny : 0") != null })
        menu("Status")
        // The first "+" raises the first stat from 1 to 2. Status points fall from 48 to 46, which
        // the window then shows.
        a.statusOverlay!!.text("+")!!.performClick()
        assertTrue(h.waitFor { a.viewModel.state.value.mapLive?.statusSheet?.str == 2 })
        assertTrue(h.waitFor { a.statusOverlay!!.text("46") != null })
    }

    @Test
    fun anItemIsUsedAndDroppedFromTheInventory() {
        enter()
        menu("Item")
        // "5" is the amount on the potion stack, item 501. Using one leaves 4.
        doubleTap(a.inventoryOverlay!!, "5")
        assertTrue(h.waitFor { amount(501) == 4 && a.inventoryOverlay!!.text("4") != null })

        // Opens the amount box for the potion stack. An amount of 0 is refused and the box stays
        // up, while 3 drops three and leaves 1 in the bag.
        a.inventoryOverlay!!.promptDrop(a.viewModel.mapSession!!.inventory.firstBagStack(501)!!.index)
        val box = a.mapHost.edit()!!
        box.setText("0")
        box.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(box.isShown)
        box.setText("3")
        box.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(h.waitFor { amount(501) == 1 })
        assertTrue(h.waitFor { a.viewModel.mapSession!!.groundItems.snapshot().any { it.itemId == 501 && it.count == 3 } })
    }

    @Test
    fun theKnifeIsEquippedAndTakenOffInTheEquipmentWindow() {
        enter()
        menu("Equipment")
        val equipment = a.equipmentOverlay!!
        assertTrue(equipment.text("Weapon") != null)
        menu("Item")
        h.click(a, "Eqp")
        // On the Eqp tab, the cell with amount "1" is the item that gets equipped here.
        doubleTap(a.inventoryOverlay!!, "1")
        assertTrue(h.waitFor { equipment.text("Weapon") == null })
        assertEquals(2L, a.viewModel.mapSession!!.inventory.equipped().single().wearState)
        menu("Item")
        // Double-tapping the worn slot takes the item off, and the empty "Weapon" slot label comes
        // back.
        doubleTap(equipment, "Item")
        assertTrue(h.waitFor { equipment.text("Weapon") != null })
        assertTrue(a.viewModel.mapSession!!.inventory.equipped().isEmpty())
        // Check equipment of the player standing at 22,18: the window shows his.
        val vendor = a.viewModel.mapSession!!.entities.snapshot().first { it.name == "Vendor" }
        // Asks the server for the Vendor's equipment. The same window then shows it under his
        // name.
        a.viewModel.mapSession!!.send(SocialPackets.buildViewEquip(vendor.id)!!)
        assertTrue(h.waitFor { equipment.text("Vendor's Equipment") != null })
    }

    @Test
    fun anItemHotkeyUsesItsItem() {
        enter()
        menu("Item")
        (a.inventoryOverlay!!.text("5")!!.parent as View).performLongClick()
        h.click(a, "Hotkey")
        menu("Item")
        assertTrue(h.waitFor { a.hotkeyOverlay!!.text("5") != null })
        val icon = a.hotkeyOverlay!!.text("5")!!.parent as View
        val t = SystemClock.uptimeMillis()
        // A DOWN followed 50 ms later by an UP at the same point acts as a tap on the hotkey icon.
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertTrue(h.waitFor { amount(501) == 4 && a.hotkeyOverlay!!.text("4") != null })
    }

    @Test
    fun anOptionIsKeptAndASkinChangeReloadsTheHudArt() {
        enter()
        menu("Option")
        (h.find(a, "opaque")!!.parent as View).performClick()
        assertTrue(GameOptionPrefs(a).windowsOpaque)
        // The BGM box (the first "on") turns the map's music off at once.
        val media = a.bgm.javaClass.getDeclaredField("media").apply { isAccessible = true }
        assertTrue(h.waitFor { media.get(a.bgm) != null })
        (h.find(a, "on")!!.parent as View).performClick()
        assertTrue(h.waitFor { media.get(a.bgm) == null })
        // A skin on disk that brings the EP5 window art: the change reloads the HUD art, which takes it up.
        File(a.dataStore.cacheRoot(), "skin/blue").apply { mkdirs() }
            .let { File("stubs/host/data/texture/placeholder/ground.bmp").copyTo(File(it, "basewin_bg.bmp")) }
        // The skin folder holds basewin_bg.bmp. After the reload, the option overlay's first child
        // becomes the EP5 variant.
        a.uiTextures.applySkin("blue")
        val options = a.mapHost.children.filterIsInstance<AdaptiveOptionOverlay>().single()
        assertTrue(h.waitFor { options.getChildAt(0) is Ep5OptionOverlay })
    }
}
