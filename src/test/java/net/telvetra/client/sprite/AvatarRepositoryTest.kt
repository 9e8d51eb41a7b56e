/*
 * Loads character sprites from a HostStub serving stubs/host and checks the rendered strip, action
 * info and shadow. It also checks that missing sprites give null rather than an exception, and how
 * the job tables map job ids. Each test gets a fresh host, with the application pointed at it, and
 * a new repository over a fresh RemoteDataStore. The tracker of missing paths is cleared first, so
 * earlier failures are not skipped here.
 */
package net.telvetra.client.sprite

import net.telvetra.client.HostRun
import net.telvetra.client.data.MissingResourceTracker
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.EffectState
import net.telvetra.stubs.HostStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Character sprites fetched from the data stand-in (stubs/host/data/sprite) and rendered. */
@RunWith(RobolectricTestRunner::class)
class AvatarRepositoryTest {
    /**
     * Both fields are set in setUp before every test.
     */
    private lateinit var host: HostStub
    private lateinit var avatars: AvatarRepository

    @Before
    fun setUp() {
        // Paths that an earlier test's lobby failed to fetch (its host stopped) are skipped for a while: not here.
        MissingResourceTracker.clear()
        // The host is started before the application is pointed at it.
        host = HostStub(File("stubs/host")).start()
        HostRun.pointAppAt(RuntimeEnvironment.getApplication(), host)
        avatars = AvatarRepository(RemoteDataStore(RuntimeEnvironment.getApplication()))
    }

    @After
    fun tearDown() = host.stop()

    /** Data lookups block on the network, which the store refuses on the main thread. */
    private fun <T> offMain(block: () -> T): T {
        // Each call uses its own single-thread executor, which is shut down in finally so no
        // thread outlives the call.
        val io = Executors.newSingleThreadExecutor()
        try {
            // get waits at most 20 seconds; a timeout throws TimeoutException, and an error thrown
            // inside the block comes back wrapped in ExecutionException.
            return io.submit(block).get(20, TimeUnit.SECONDS)
        } finally {
            io.shutdown()
        }
    }

    /**
     * Only the job id varies between calls; the other stats are fixed placeholders with an empty
     * map name.
     */
    private fun novice(jobId: Int = 0) = CharacterInfo(
        charId = 1, name = "n", slot = 0, baseLevel = 1, jobLevel = 1, jobId = jobId, hair = 1, hairColor = 0,
        clothesColor = 0, zeny = 0, hp = 1, maxHp = 1, sp = 1, maxSp = 1, str = 1, agi = 1, vit = 1,
        intStat = 1, dex = 1, luk = 1, mapName = "", sex = 1,
    )

    @Test
    fun rendersTheCharacterStripFromTheDataStandIn() {
        val strip = offMain { avatars.animationStrip(novice(), 0, 0, 0) }
        assertNotNull(strip)
        val frame = strip!!.frames.first()
        // Body 48 px plus the head's 16 px above it, plus the raster padding.
        assertTrue(frame.height >= 64)
        assertTrue("/data/sprite/인간족/몸통/남/초보자_남.spr" in host.requests)
        val info = offMain { avatars.actionInfo(novice(), 0, 0) }
        assertEquals(1, info!!.frameCount)
        assertNotNull(offMain { avatars.loadShadow() })
    }

    @Test
    fun aMissingSpriteGivesNullNotAThrow() {
        // The stand-in has no thief (job 6) body and no falcon.
        assertNull(offMain { avatars.animationStrip(novice(jobId = 6), 0, 0, 0) })
        // An effect path the host does not serve gives null here as well.
        assertNull(offMain { avatars.pathActionStrip("sprite/이펙트/매.spr", "sprite/이펙트/매.act", 0, 0, 0) })
        // An NPC id with no sprite entry gives a null path.
        assertNull(NpcSprites.sprPath(999_999))
    }

    @Test
    fun mountTableMapsARidingKnight() {
        // A job of 7 with the riding state displays as job 13, and with no state (0) it stays 7.
        assertEquals(13, MountTable.displayJob(7, EffectState.RIDING))
        assertEquals(7, MountTable.displayJob(7, 0))
        // With the madogear state, job 4058 displays as 4086.
        assertEquals(4086, MountTable.displayJob(4058, EffectState.MADOGEAR))
    }

    @Test
    fun transcendentThirdJobsLookLikeTheirClass() {
        // Each pair of jobs shares a body sprite stem.
        assertEquals(JobSprites.bodyStem(4054), JobSprites.bodyStem(4060))
        assertEquals(JobSprites.bodyStem(4066), JobSprites.bodyStem(4073))
        assertEquals(14, WeaponAction.weaponBaseJob(4073))
        // Riding also maps 4073, giving 4083.
        assertEquals(4083, MountTable.displayJob(4073, EffectState.RIDING))
    }
}
