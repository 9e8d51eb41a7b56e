package net.telvetra.client.render

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import net.telvetra.client.HostRun
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.net.SkillFxEvent
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.sprite.SkillEffectRepository
import net.telvetra.client.world.GatFile
import net.telvetra.client.world.GndFile
import net.telvetra.client.world.MapWorld
import net.telvetra.client.world.RswFile
import net.telvetra.stubs.HostStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.math.hypot

/** Without GL: walking, attacking, cast effects and a tap on the map view. */
@RunWith(RobolectricTestRunner::class)
class RenderJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = HostStub(File("stubs/host")).start().also { HostRun.pointAppAt(app, it) }
    private val dataStore = RemoteDataStore(app)

    @After
    fun tearDown() = host.stop()

    /** A flat map of [w]×[h] cells (5 world units each) where only [open] cells can be walked on. */
    private fun world(w: Int, h: Int, open: (Int, Int) -> Boolean = { _, _ -> true }): MapWorld {
        val types = IntArray(w * h) { i -> if (open(i % w, i / w)) GatFile.TYPE_WALKABLE else GatFile.TYPE_NON_WALKABLE }
        val gat = GatFile(w, h, Array(w * h) { FloatArray(4) }, types)
        return MapWorld("test", emptyList(), emptyList(), RswFile.Water(0f), gat, w / 2, h / 2)
    }

    private val novice = CharacterInfo(
        charId = 1, name = "n", slot = 0, baseLevel = 1, jobLevel = 1, jobId = 0, hair = 1, hairColor = 0,
        clothesColor = 0, zeny = 0, hp = 1, maxHp = 1, sp = 1, maxSp = 1, str = 1, agi = 1, vit = 1,
        intStat = 1, dex = 1, luk = 1, mapName = "test", sex = 1,
    )

    /** A controller on [world] at ([x],[y]); the cells it asks the server to walk to go into [sent]. */
    private fun player(world: MapWorld, x: Int, y: Int, sent: MutableList<Pair<Int, Int>>): PlayerController =
        PlayerController(AvatarRepository(dataStore)).apply {
            attach(world, novice, x, y)
            onMove = { cx, cy -> sent += cx to cy }
        }

    /**
     * Runs [pc] for up to [ms] in 30 ms frames. A stand-in server acknowledges each requested
     * cell on the next frame, as the walk-ok reply does. Returns the cells stepped onto.
     */
    private fun run(pc: PlayerController, sent: List<Pair<Int, Int>>, ms: Long, stop: () -> Boolean = { false }): List<Pair<Int, Int>> {
        val stepped = ArrayList<Pair<Int, Int>>()
        var acked = 0
        var server = pc.currentCell()
        var t = 0L
        while (t < ms && !stop()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            t += 30
            while (acked < sent.size) {
                val to = sent[acked++]
                pc.syncServer(to.first, to.second, false, server.first, server.second)
                server = to
            }
            pc.update(SystemClock.uptimeMillis(), 0f)
            val cell = pc.logicalCellX() to pc.logicalCellY()
            if (stepped.lastOrNull() != cell) stepped += cell
        }
        return stepped
    }

    @Test
    fun walksAlongTheFoundPathAndAsksTheServerForAtMostFourteenCellsAtATime() {
        // A corridor east along y = 2, then south along x = 20: one path only, 28 steps long.
        val world = world(24, 16) { x, y -> (y == 2 && x in 2..20) || (x == 20 && y in 2..12) }
        val path = PlayerController.findPath(world.gat, 2, 2, 20, 12)!!.map { it[0] to it[1] }
        assertEquals(28, path.size)
        val sent = ArrayList<Pair<Int, Int>>()
        val pc = player(world, 2, 2, sent)

        assertTrue(pc.requestMoveTo(20, 12))
        assertEquals(path[13], sent.first())
        val stepped = run(pc, sent, 8000)

        assertEquals(path, stepped)
        assertEquals(20 to 12, pc.currentCell())
        assertEquals(20 to 12, sent.last())
        // Every request lies on the path, further on than the one before and at most 14 steps on.
        var last = -1
        for (cell in sent) {
            val i = path.indexOf(cell)
            assertTrue("$cell after step $last", i > last && i - last <= 14)
            last = i
        }
    }

    @Test
    fun attackOnAMonsterOutOfRangeWalksIntoRangeFirst() {
        val world = world(16, 16)
        val sent = ArrayList<Pair<Int, Int>>()
        val pc = player(world, 2, 2, sent)
        val attacks = ArrayList<Long>()
        var attackedFrom: Pair<Int, Int>? = null
        pc.onAttack = { gid, _ -> attacks += gid; attackedFrom = pc.currentCell() }

        pc.requestAttack(500L, 10, 5)
        assertTrue(attacks.isEmpty())
        assertTrue(sent.isNotEmpty())
        run(pc, sent, 6000) { attacks.isNotEmpty() }

        assertEquals(listOf(500L), attacks)
        val from = attackedFrom!!
        // The server's range check: Euclidean distance less 0.1, truncated, within range 1.
        assertTrue("attacked from $from", (hypot((from.first - 10).toDouble(), (from.second - 5).toDouble()) - 0.1).toInt() <= 1)
        assertEquals(from, sent.last())
    }

    @Test
    fun castEventShowsACastBarOverTheCasterUntilTheSkillGoesOff() {
        val sfx = SkillFxController(dataStore, SkillEffectRepository(), CombatFxController(dataStore))
        sfx.resolveWorldPos = { aid -> if (aid == 100L) floatArrayOf(10f, -2f, 20f) else floatArrayOf(30f, 0f, 40f) }

        sfx.handle(SkillFxEvent(SkillFxEvent.Kind.ACK, skillId = 19, srcId = 100L, targetId = 200L, delayTime = 1000))
        val now = System.currentTimeMillis()
        assertTrue(sfx.isCasting(100L, now))
        assertFalse(sfx.isCasting(200L, now))
        val bars = sfx.castBarBillboards(now)
        assertEquals(1, bars.size)
        val bar = bars[0]
        assertEquals(CompanionLayout.companionId(100L, 7), bar.id)
        assertEquals(listOf(10f, -2f, 20f), listOf(bar.x, bar.y, bar.z))
        assertNotNull(bar.bitmap)

        // The skill going off ends the cast and its bar.
        sfx.handle(SkillFxEvent(SkillFxEvent.Kind.BEFORE_HIT, skillId = 19, srcId = 100L, targetId = 200L))
        assertFalse(sfx.isCasting(100L))
        assertTrue(sfx.castBarBillboards(System.currentTimeMillis()).isEmpty())
    }

    @Test
    fun tapOnTheGroundAsksToWalkToThatCell() {
        val world = world(20, 20) // 100×100 world units
        val sent = ArrayList<Pair<Int, Int>>()
        val pc = player(world, 2, 2, sent)
        val view = MapGlView(app)
        view.setWorld(world, false)
        view.setController(pc)
        // The camera matrix is built only while GL draws a frame; give the renderer a top-down one
        // that maps a 100×100 px viewport onto the 100×100 world (screen x → world x, y → z).
        val renderer = MapGlView::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(view)
        fun field(name: String) = MapRenderer::class.java.getDeclaredField(name).apply { isAccessible = true }
        fun set(name: String, v: Any) = field(name).set(renderer, v)
        val mvp = field("mvp").get(renderer) as FloatArray
        mvp[0] = 0.02f; mvp[12] = -1f; mvp[9] = -0.02f; mvp[13] = 1f; mvp[6] = 1f; mvp[15] = 1f
        set("vpW", 100f)
        set("vpH", 100f)

        val t = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 62f, 37f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 62f, 37f, 0))
        // The pick runs on the GL thread, the move back on the main thread.
        val deadline = System.currentTimeMillis() + 5000
        while (sent.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(12 to 7), sent)
    }

    @Test
    fun waterRepeatsItsTextureEveryFiveCells() {
        val cubes = Array(6) { GndFile.Cube(FloatArray(4) { 1f }, 0, -1, -1) }
        val mesh = GndFile(6, 1, emptyList(), emptyList(), cubes, GndFile.Lightmap(0, 8, 8, ByteArray(0))).buildWaterMesh(1f)
        // A cell is 6 vertices of 8 floats, u being each vertex's fourth: cell 5 runs from 0 to 0.2 again.
        assertEquals(listOf(0f, 0.2f), listOf(mesh[5 * 48 + 3], mesh[5 * 48 + 8 + 3]))
    }
}
