package net.telvetra.client

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.render.CombatFxController
import net.telvetra.client.ui.BasicInfoOverlay
import net.telvetra.stubs.GameStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A character played from MainActivity into the map stand-in's field01 (start cell 20,20;
 * Blob at 24,20, Beetle at 26,24, apples at 21,18, warps at 30,20 and 10,30 to field02, 20,35 back to field01).
 */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    private val game = GameStub(mapOf("tester" to "secret")).start()
    private val h = AppHarness(game.loginPort)

    @After
    fun tearDown() {
        h.stop()
        game.stop()
    }

    private fun MainActivity.live() = viewModel.mapSession!!.live.value!!
    private fun MainActivity.actor(name: String) = viewModel.mapSession!!.entities.snapshot().firstOrNull { it.name == name }
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Walks to [x],[y] as a tap does and waits for the server's position there. */
    private fun MainActivity.walkTo(x: Int, y: Int) {
        player.requestMoveTo(x, y, ignoreUiBlock = true)
        val there = h.waitFor { live().x == x && live().y == y }
        assertTrue("not at $x,$y: ${live().x},${live().y}", there)
    }

    @Test
    fun enteringTheMapLoadsItsWorldAndShowsItsMonsters() {
        val a = h.enterMap()
        assertEquals("field01", a.loadedMapName)
        assertEquals(40, a.currentWorld!!.gat.width)
        assertEquals(20, a.live().x)
        assertTrue(h.waitFor { a.actor("Blob") != null })
    }

    @Test
    fun walkingMovesThePlayerAndBringsTheFarMonsterIntoSight() {
        val a = h.enterMap()
        a.walkTo(23, 21)
        assertTrue(h.waitFor { a.actor("Beetle") != null })
        // The walk stick: a finger drawn sideways and held walks the player on, cell after cell.
        val t = SystemClock.uptimeMillis()
        a.glView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        a.glView.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 400f, 200f, 0))
        assertTrue(h.waitFor { maxOf(kotlin.math.abs(a.live().x - 23), kotlin.math.abs(a.live().y - 21)) >= 4 })
        a.glView.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 400f, 200f, 0))
    }

    @Test
    fun attackingTheBlobKillsIt() {
        val a = h.enterMap()
        a.walkTo(22, 20)
        assertTrue(h.waitFor { a.actor("Blob") != null })
        val blob = a.actor("Blob")!!
        // The battle pad's ATK on the Blob two cells off: the server finds it too far, the player steps up and hits.
        (h.find(a, "ATK")!!.parent as View).performClick()
        assertTrue(h.waitFor { a.live().x == 23 && a.actor("Blob")!!.hp < blob.maxHp })
        assertTrue(a.player.field("attackWallStartMs") as Long > 0L) // the server's attack swings the avatar
        // The hit shows its combat numbers.
        val combatFx = a.glView.field("combatFx") as CombatFxController
        assertTrue(h.waitFor { (combatFx.field("active") as Collection<*>).isNotEmpty() })
        // Dead, it lingers as long as it takes to come back: dying counts as gone.
        val gone = h.waitFor {
            val blob = a.actor("Blob")?.takeUnless { it.dying } ?: return@waitFor true
            a.player.requestAttack(blob.id, blob.x, blob.y)
            false
        }
        assertTrue(gone)
        // The kill's exp fills the EXP bar.
        assertTrue(h.waitFor { BasicInfoOverlay.formatExpPct(a.live().baseExp, a.live().baseExpNext) != "0.0%" })
        // The Beetle hits back until the player dies: the death menu shows, and a walk request moves nothing.
        val died = h.waitFor {
            val beetle = a.actor("Beetle") ?: return@waitFor false
            a.player.requestAttack(beetle.id, beetle.x, beetle.y)
            a.live().hp == 0L && h.find(a, "Return to Save Point") != null
        }
        assertTrue(died)
        val at = a.live().x to a.live().y
        a.player.requestMoveTo(22, 20, ignoreUiBlock = true)
        repeat(20) { h.idle(); Thread.sleep(20) }
        assertEquals(at, a.live().x to a.live().y)
        // Back at the save point alive, the player walks again.
        h.click(a, "Return to Save Point")
        assertTrue(h.waitFor {
            a.live().hp > 0 && a.live().x == 20 && a.live().y == 20 && a.attachedKey != null &&
                h.find(a, "Return to Save Point") == null
        })
        a.walkTo(22, 20)
    }

    @Test
    fun sittingAndStandingShowOnTheAvatar() {
        val a = h.enterMap()
        a.glView.onSitStand!!(true)
        assertTrue(h.waitFor { a.player.isSitting })
        a.glView.onSitStand!!(false)
        assertTrue(h.waitFor { !a.player.isSitting })
    }

    @Test
    fun pickingUpTheApplesPutsThemInTheBag() {
        val a = h.enterMap()
        a.walkTo(20, 18)
        val session = a.viewModel.mapSession!!
        assertTrue(h.waitFor { session.groundItems.snapshot().any { it.itemId == 512 } })
        val apples = session.groundItems.snapshot().first { it.itemId == 512 }
        a.player.requestPickup(apples.id, apples.x, apples.y)
        assertTrue(h.waitFor { session.inventory.firstBagStack(512)?.amount == 3 })
    }

    @Test
    fun warpsChangeTheMapOnTheSameServerAndMoveToTheOtherServer() {
        val a = h.enterMap()
        a.player.requestMoveTo(30, 20, ignoreUiBlock = true)
        assertTrue(h.waitFor { a.loadedMapName == "field02" })
        assertEquals(game.mapPort, a.live().connectPort)
        a.player.requestMoveTo(20, 35, ignoreUiBlock = true)
        assertTrue(h.waitFor { a.loadedMapName == "field01" })
        a.player.requestMoveTo(10, 30, ignoreUiBlock = true)
        assertTrue(h.waitFor { a.loadedMapName == "field02" && a.live().connectPort == game.mapPort2 })
        // Return to save point: back on field01 at its save point.
        a.viewModel.respawn()
        assertTrue(h.waitFor { a.loadedMapName == "field01" && a.live().x == 20 && a.live().y == 20 })
    }

    @Test
    fun backToCharacterSelectShowsTheLobbyAndLoggingOutLeavesIt() {
        val a = h.enterMap()
        a.viewModel.backToCharSelect()
        h.await(a) { it.mapEnter == null && it.characters.isNotEmpty() }
        assertTrue(h.waitFor { a.charSelectPanel!!.isShown })
        a.viewModel.logout()
        assertTrue(h.waitFor { !a.viewModel.state.value.loggedIn && !a.charSelectPanel!!.isShown })
    }

    @Test
    fun aLostMapServerLogsOutAndLeavesTheMap() {
        val a = h.enterMap()
        game.stop()
        // The stand-in master never allows play, so the collector clears the disconnect alert instead of showing it.
        val out = h.waitFor { !a.viewModel.state.value.loggedIn && a.viewModel.state.value.alertMessage == null && !a.glView.isShown }
        assertTrue(a.viewModel.state.value.toString(), out)
        assertEquals(null, a.viewModel.mapSession)
        // The licence exit dialog stays (its own box, which the state's alert does not close) until its OK.
        val exit = "Service unavailable (${MasterApiClient.getBlockReason() ?: "unavailable"})"
        assertTrue(h.waitFor { h.find(a, exit) != null })
        h.idle()
        assertTrue(h.find(a, exit) != null)
    }
}
