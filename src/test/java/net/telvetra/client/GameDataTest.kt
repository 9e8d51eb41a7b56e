/*
 * Uses GameDataGen to write update manifests, GRF archives and THOR patches under the harness's
 * host root, then launches MainActivity and taps its offers. The results are read from three
 * places: the host's request log, the activity's job fields and patchesReady flag, and files
 * reached through dataStore. cancelDuring uses the host's hold latch to show that an update or a
 * download can be cancelled while in flight and offered again. apk builds a real update package
 * with aapt so the installer hand-off can be checked.
 */
package net.telvetra.client

import android.content.Intent
import net.telvetra.stubs.GameDataGen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread

/** App update, game data download or streaming, THOR patches; through MainActivity's boot. */
@RunWith(RobolectricTestRunner::class)
class GameDataTest {
    private val h = AppHarness()

    @After
    fun tearDown() = h.stop()

    @Test
    fun newerVersionIsOfferedAndUpdateHandsTheApkToTheInstaller() {
        // Version 130 is above the versionCode 129 that apk() replaces in the app's manifest, so
        // the update counts as newer.
        GameDataGen.writeUpdate(h.root, h.app.packageName, 130, mandatory = false, apk = apk(130))
        val activity = h.launch().get()
        // The first start is cancelled. The second tap must then run to the end and start the
        // installer.
        cancelDuring(activity, "Update")
        assertTrue(activity.appUpdateJob!!.isCancelled)
        h.click(activity, "Update")
        // The install intent starts only after the APK is downloaded, so it is polled for.
        assertTrue(h.waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun anOptionalUpdateCanBeSkippedAMandatoryOneNot() {
        GameDataGen.writeUpdate(h.root, h.app.packageName, 130, mandatory = true, apk = apk(130))
        val mandatory = h.launch()
        assertTrue(h.waitFor { h.find(mandatory.get(), "Update") != null })
        // A mandatory update shows no Skip button at all.
        assertNull(h.find(mandatory.get(), "Skip"))
        // Destroyed before the manifest is rewritten, so the next launch reads the optional offer.
        mandatory.pause().stop().destroy()

        GameDataGen.writeUpdate(h.root, h.app.packageName, 130, mandatory = false, apk = apk(130))
        val optional = h.launch().get()
        h.click(optional, "Skip")
        assertTrue(h.waitFor { h.find(optional, "Game resources") != null })
    }

    @Test
    fun downloadMountsTheGrfsSkippingOneTheHostLacks() {
        GameDataGen.writeGrfs(h.root, mapOf("data.grf" to listOf("data\\texture\\only_in_grf.txt" to "from grf".toByteArray())))
        // DATA.INI also names a GRF the host never serves. The download must skip it, so only
        // data.grf ends up installed.
        File(h.root, "DATA.INI").appendText("1=missing.grf\n")
        val activity = h.launch().get()
        cancelDuring(activity, "Download")
        assertTrue(activity.resourceInstallJob!!.isCancelled)
        h.click(activity, "Download")
        assertTrue(h.waitFor { activity.patchesReady })
        assertEquals(listOf("data.grf"), activity.dataStore.installedGrfs().map { it.name })
        // The entry was stored as data\texture\... in the GRF. ensureFile takes the path below
        // data/ with forward slashes.
        assertEquals("from grf", activity.dataStore.ensureFile("texture/only_in_grf.txt")!!.readText())
    }

    @Test
    fun streamingReadsFilesFromTheDataHost() {
        File(h.root, "data/texture/streamed.txt").apply { parentFile!!.mkdirs() }.writeText("from host")
        val activity = h.launch().get()
        h.click(activity, "Stream")
        assertTrue(h.waitFor { activity.patchesReady })
        var text: String? = null
        // In stream mode ensureFile may fetch from the host. The test thread is Robolectric's main
        // looper thread, so the read runs on a worker thread that is joined before the check.
        thread { text = activity.dataStore.ensureFile("texture/streamed.txt")?.readText() }.join()
        assertEquals("from host", text)
    }

    @Test
    fun newPatchesAreAppliedOnceAndTheProgressMovesOn() {
        val nested = GameDataGen.grf(listOf("data\\merged.txt" to "merged".toByteArray()))
        // p1 adds added.txt, and its null entry deletes gone.txt. p2 uses merge = true to merge
        // the nested GRF's merged.txt into data.grf.
        GameDataGen.writePatches(h.root, listOf(
            "p1.thor" to GameDataGen.thor(listOf("data\\added.txt" to "new".toByteArray(), "data\\gone.txt" to null)),
            "p2.thor" to GameDataGen.thor(listOf("data.grf" to nested), merge = true),
        ))
        val activity = h.launch().get()
        val data = activity.dataStore.cacheRoot()
        // gone.txt is created before patching so that its deletion can be seen.
        File(data, "gone.txt").apply { parentFile!!.mkdirs() }.writeText("old")
        h.click(activity, "Stream")
        assertTrue(h.waitFor { activity.patchesReady })
        assertEquals("new", File(data, "added.txt").readText())
        assertFalse(File(data, "gone.txt").exists())
        assertEquals("merged", File(data, "merged.txt").readText())
        // The progress file ends at 2, one count for each patch applied.
        assertEquals("2", File(activity.dataStore.filesRoot(), Config.resolvePatchProgressFile()).readText().trim())

        // Counts from before a second check: the patch list must be fetched again, but no .thor
        // file may be.
        val thorRequests = h.host.requests.count { it.endsWith(".thor") }
        val lists = h.host.requests.count { it.endsWith("plist.txt") }
        activity.startPatchCheck()
        assertTrue(h.waitFor { h.host.requests.count { it.endsWith("plist.txt") } > lists && h.find(activity, "Retry") == null })
        assertEquals(thorRequests, h.host.requests.count { it.endsWith(".thor") })
    }

    @Test
    fun aBrokenPatchIsReported() {
        // Bytes that are no valid THOR archive, so applying fails and patchesReady stays false.
        GameDataGen.writePatches(h.root, listOf("bad.thor" to "not a patch".toByteArray()))
        val activity = h.launch().get()
        h.click(activity, "Stream")
        assertTrue(h.waitFor { h.find(activity, "Update failed") != null })
        assertFalse(activity.patchesReady)
    }

    /** Taps [start] and Cancel while the host holds the download back; the offer with [start] comes back. */
    private fun cancelDuring(activity: MainActivity, start: String) {
        assertTrue(h.waitFor { h.find(activity, start) != null })
        // While the latch is set, the host holds the transfer back, so Cancel lands mid-download.
        // The latch is cleared and released afterwards so that later requests pass.
        val hold = java.util.concurrent.CountDownLatch(1).also { h.host.hold = it }
        h.find(activity, start)!!.performClick()
        h.find(activity, "Cancel")!!.performClick()
        h.host.hold = null
        hold.countDown()
        assertTrue(h.waitFor { h.find(activity, start) != null })
    }

    /** The app's own manifest and resources linked by aapt as version [versionCode]: an update APK. */
    private fun apk(versionCode: Int): ByteArray {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        // A replace that finds no "129" changes nothing, and the package is then built with the
        // app's own version.
        manifest.writeText(File("src/main/AndroidManifest.xml").readText()
            .replace("android:versionCode=\"129\"", "android:versionCode=\"$versionCode\""))
        val apk = File(dir, "update.apk")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        // A non-zero aapt exit fails the test here instead of returning a missing file.
        check(aapt.waitFor() == 0)
        return apk.readBytes().also { dir.deleteRecursively() }
    }
}
