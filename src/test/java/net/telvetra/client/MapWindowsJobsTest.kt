package net.telvetra.client

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import net.telvetra.client.render.MapGlView
import net.telvetra.client.render.NavigationGroundController
import net.telvetra.client.render.SkillCylinderFx
import net.telvetra.client.render.SkillFxController
import net.telvetra.client.data.TownInfoEntry
import net.telvetra.client.ui.Ep5WorldMapOverlay
import net.telvetra.stubs.GameStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MainActivity's map windows against the stand-ins, behind the licence check: the
 * character is played from the lobby (field01, cell 20,20) with the stand-in's skills (18 a wall on the ground,
 * 19 a bolt on a monster, 3 skill points; 40, 228 and 279 open the item lists, 27 the warp portal for an acolyte)
 * and its quest (3 Blobs).
 */
@RunWith(RobolectricTestRunner::class)
class MapWindowsJobsTest {
    private val game = GameStub(mapOf("tester" to "secret")).start()
    private val h = AppHarness(game.loginPort)

    @After
    fun tearDown() {
        h.stop()
        game.stop()
    }

    /** Clicks the row that shows [text]: the nearest clickable view around its label. */
    private fun MainActivity.clickRow(text: String) {
        assertTrue(text, h.waitFor { h.find(this, text) != null })
        var v: View = h.find(this, text)!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        h.idle()
    }

    private fun MainActivity.blob() = viewModel.mapSession!!.entities.snapshot().first { it.name == "Blob" }

    private inline fun <reified T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun skillTreeListsTheServersSkillsRaisesOneAndCastsOnAMonsterAndTheGround() {
        val a = h.enterMap()
        val session = a.viewModel.mapSession!!
        a.skillOverlay!!.show()
        assertTrue(h.waitFor { h.find(a, "Skill 18") != null && h.find(a, "Skill 19") != null })
        h.click(a, "+")
        h.click(a, "Apply")
        assertTrue(h.waitFor { session.skills.get(18)?.level == 2 && session.skills.skillPoints == 2 })

        // A target skill waits for the tap on the monster, which the map view turns into the cast.
        a.clickRow("Skill 19")
        h.click(a, "Use")
        assertEquals(MapGlView.PendingTargetSkill(19, 1), a.glView.pendingTargetSkill)
        val blob = a.blob()
        a.glView.onTargetSkillCast!!(19, 1, blob.id)
        assertTrue(h.waitFor { a.blob().hp == blob.maxHp - 8 })

        a.clickRow("Skill 18")
        h.click(a, "Use")
        assertEquals(MapGlView.PendingGroundSkill(18, 2), a.glView.pendingGroundSkill)
        a.glView.onGroundSkillCast!!(18, 2, 22, 22)
        assertTrue(h.waitFor { session.skillUnits.snapshot().map { it.x }.sorted() == (20..24).toList() })
        // The map view finds the unit on a cell (a trap-targeted skill's tap).
        assertEquals(session.skillUnits.snapshot().first { it.x == 22 }.unitId, a.glView.resolveTrapUnitAt!!(22, 22))
    }

    @Test
    fun aFarWallWalksIntoRangeThenLaysItsUnitsEachRunningItsOwnFire() {
        val a = h.enterMap()
        val session = a.viewModel.mapSession!!
        a.glView.onGroundSkillCast!!(18, 1, 30, 30)
        assertTrue(h.waitFor { session.skillUnits.snapshot().map { it.x }.sorted() == (29..31).toList() })
        assertTrue(a.viewModel.state.value.mapLive!!.let { it.x > 20 && it.y > 20 })
        val str = a.strFxController!!.field<Collection<Any>>("live")
        assertTrue(h.waitFor { session.skillUnits.snapshot().all { u -> str.any { it.field<Long>("unitKey") == u.unitId } } })
    }

    @Test
    fun theItemListsOpenOnTheirSkillsAndTheWarpPortalLeadsToTheChosenMap() {
        val a = h.enterMap(job = 4)
        val session = a.viewModel.mapSession!!
        val bag = session.inventory
        assertTrue(h.waitFor { session.groundItems.snapshot().any { it.itemId == 1101 } })
        session.pickup(session.groundItems.snapshot().first { it.itemId == 1101 }.id)
        assertTrue(h.waitFor { bag.firstBagStack(1101)?.identified == false })
        a.skillOverlay!!.show()
        a.clickRow("Skill 40")
        h.click(a, "Use")
        a.clickRow(a.itemInfo.itemName(bag.firstBagStack(1101)!!))
        assertTrue(h.waitFor { bag.firstBagStack(1101)?.identified == true })

        a.clickRow("Skill 228")
        h.click(a, "Use")
        a.clickRow(a.itemInfo.displayName(545, true))
        // The recipe's material is shown and Make confirms it.
        assertTrue(h.waitFor { h.find(a, "1 " + a.itemInfo.displayName(501, true)) != null })
        assertTrue(bag.firstBagStack(545) == null)
        h.click(a, "Make")
        assertTrue(h.waitFor { bag.firstBagStack(545)?.amount == 1 && bag.firstBagStack(501)?.amount == 4 })

        a.clickRow("Skill 279")
        h.click(a, "Use")
        a.skillOverlay!!.dismiss()
        a.clickRow(a.skillInfo.displayName(19))
        assertTrue(h.waitFor { session.statusIcons.get(AUTOSPELL_ICON) != null })

        // The portal's cell waits for the chosen map; walking onto it goes there.
        a.skillOverlay!!.show()
        a.clickRow("Skill 27")
        h.click(a, "Use")
        a.glView.onGroundSkillCast!!(27, 1, 22, 20)
        h.click(a, "field02")
        assertTrue(h.waitFor { session.skillUnits.snapshot().any { it.x == 22 && it.y == 20 } })
        // The open portal shows its cylinder while it stands.
        val cylinders = a.glView.field<SkillFxController>("skillFx").field<Collection<SkillCylinderFx.Pulse>>("cylinders")
        assertTrue(h.waitFor { cylinders.any { it.kind == SkillCylinderFx.Kind.PORTAL } })
        a.player.requestMoveTo(22, 20, ignoreUiBlock = true)
        assertTrue(h.waitFor { a.loadedMapName == "field02" })
        assertTrue(h.waitFor { cylinders.none { it.kind == SkillCylinderFx.Kind.PORTAL } })
    }

    @Test
    fun questWindowListsTheHuntAndItsCountRisesWhenTheMonsterDies() {
        val a = h.enterMap()
        a.clickRow("Blob ( 0 / 3 )")
        assertTrue(h.waitFor { h.find(a, "Blob 0/3") != null })
        a.viewModel.mapSession!!.walkTo(23, 20)
        assertTrue(h.waitFor { a.viewModel.state.value.mapLive!!.x == 23 })
        a.viewModel.mapSession!!.attack(a.blob().id, continuous = true)
        assertTrue(h.waitFor { h.find(a, "Blob 1/3") != null })
    }

    @Test
    fun navigationFindsTheNpcOnTheOtherMapAndRoutesOverTheWarp() {
        val a = h.enterMap()
        a.player.requestMoveTo(30, 20, ignoreUiBlock = true)
        assertTrue(h.waitFor { a.loadedMapName == "field02" && a.attachedKey != null })
        a.navigation!!.show()
        a.navigation!!.searchInput.setText("Guide")
        h.click(a, "Search")
        a.clickRow("Stand-in Field (18,22)")
        h.click(a, "Go")
        val ground = a.glView.field<NavigationGroundController>("navigationGround")
        assertTrue(h.waitFor { a.boundNaviRouteMap == "field02" })
        assertTrue(ground.markers.last().isDest)
        assertEquals(20 to 35, ground.markers.last().let { it.cellX to it.cellY })
        // Over the warp the route goes on from field01 to the NPC.
        a.player.requestMoveTo(20, 35, ignoreUiBlock = true)
        assertTrue(h.waitFor { a.boundNaviRouteMap == "field01" })
        assertEquals(18 to 22, ground.markers.last().let { it.cellX to it.cellY })
        // Picking a result again ends the running route and takes its arrows away.
        a.clickRow("Stand-in Field (18,22)")
        assertTrue(h.waitFor { ground.markers.isEmpty() && a.boundNaviRouteMap == null })
    }

    @Test
    fun miniMapShowsTheMapWithItsTownMarkersAndATapOpensTheWorldMap() {
        val a = h.enterMap()
        val mini = a.miniMap!!
        assertTrue(h.waitFor { mini.field<List<TownInfoEntry>>("markers").isNotEmpty() })
        assertEquals(listOf("Guide", "To field02"), mini.field<List<TownInfoEntry>>("markers").map { it.name })
        assertEquals("field01", mini.field<String>("mapName"))
        assertEquals(View.VISIBLE, mini.visibility)
        mini.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertTrue(h.waitFor { h.find(a, "World Map") != null })
        // The data host's world map shows with field01's section lit; a tap on field02's section routes there.
        val world = (0 until a.mapHost.childCount).map(a.mapHost::getChildAt).filterIsInstance<Ep5WorldMapOverlay>().single()
        val image = world.field<ImageView>("mapView")
        assertTrue(h.waitFor { image.drawable != null && world.field<View>("highlight").visibility == View.VISIBLE })
        val close = world.field<Any>("titleBar").field<List<ImageView>>("buttons").single()
        assertTrue(h.waitFor { close.drawable.intrinsicWidth > 0 }) // the title bar's close mark shows
        val x = 96f * image.width / image.drawable.intrinsicWidth
        val y = 32f * image.height / image.drawable.intrinsicHeight
        image.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, y, 0))
        assertTrue(h.waitFor { a.boundNaviRouteMap == "field01" })
    }

    private companion object {
        /** The Auto Spell status icon. */
        const val AUTOSPELL_ICON = 65
    }
}
