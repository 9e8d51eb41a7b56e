package net.telvetra.client

import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.stubs.GameStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 13-16, 18, 19: a character played from MainActivity into the map stand-in's field01 (start cell 20,20;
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
    }

    @Test
    fun attackingTheBlobKillsIt() {
        val a = h.enterMap()
        a.walkTo(23, 20)
        assertTrue(h.waitFor { a.actor("Blob") != null })
        val gone = h.waitFor {
            val blob = a.actor("Blob") ?: return@waitFor true
            a.player.requestAttack(blob.id, blob.x, blob.y)
            false
        }
        assertTrue(gone)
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
