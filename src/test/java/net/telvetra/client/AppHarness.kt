package net.telvetra.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.telvetra.client.data.LoginRepository
import net.telvetra.client.data.MissingResourceTracker
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.net.MapClient
import net.telvetra.stubs.HostStub
import net.telvetra.client.screens.LoginUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Starts the app from the manifest against a host stand-in serving a copy of stubs/host plus what a test adds;
 * its services point at [gamePort].
 */
class AppHarness(gamePort: Int = 6900) {
    val root: File = Files.createTempDirectory("host").toFile().also { File("stubs/host").copyRecursively(it) }
    val host = HostStub(root, gamePort).start()
    val app get() = RuntimeEnvironment.getApplication()

    init {
        HostRun.pointAppAt(app, host)
        // An hour long, so the looped music never restarts within a test (the shadow player doubles its events then).
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        MasterApiClient.active = null
        // A fetch the last case's app had in flight when its host stopped leaves its path skipped for a while.
        MissingResourceTracker.clear()
        // The external files dir is a Robolectric static that an earlier case's app, still fetching, can make again in
        // its own case's temp dir after the reset; each case's app gets its own.
        ShadowEnvironment.setExternalStoragePublicDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-files"))
        // The map view asks for a frame every frame: an unpaused Choreographer moves the clock on each one, so time
        // would run away inside one idle. Paused, frames come as the looper's clock is moved.
        ShadowChoreographer.setPaused(true)
    }

    fun stop() {
        host.stop()
        root.deleteRecursively()
    }

    /** Starts the app as the launcher does: the manifest's launcher activity. */
    fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the main looper until [cond] holds (true) or 15 s pass (false). */
    fun waitFor(ms: Long = 15_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The shown TextView (or button) of [activity] whose text is [text]. */
    fun find(activity: MainActivity, text: String): TextView? = find(activity.window.decorView, text)

    private fun find(view: View, text: String): TextView? = when {
        !view.isShown -> null
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits for [text] on screen and clicks it. */
    fun click(activity: MainActivity, text: String) {
        check(waitFor { find(activity, text) != null }) { "no \"$text\" on screen: ${texts(activity.window.decorView)}" }
        find(activity, text)!!.performClick()
        idle()
    }

    /** Boots, chooses the first service and logs [user] in behind the play check (as OnLoginPlayCheck does). */
    fun login(user: String, password: String = "secret"): MainActivity {
        val activity = launch().get()
        click(activity, "Stand-in Renewal")
        click(activity, "OK")
        activity.viewModel.setUsername(user)
        activity.viewModel.setPassword(password)
        activity.viewModel.login()
        return activity
    }

    /** Runs the main looper until the view model's state satisfies [cond] with nothing loading. */
    fun await(activity: MainActivity, cond: (LoginUiState) -> Boolean) = assertTrue(activity.viewModel.state.value.toString(),
        waitFor { cond(activity.viewModel.state.value) && !activity.viewModel.state.value.loading })

    /** Logs [user] in, enters the first char server, makes a character of [job] and plays it until its map is loaded. */
    fun enterMap(user: String = "tester", job: Int = 0): MainActivity {
        val activity = login(user)
        click(activity, "Stream")
        assertTrue(waitFor { activity.patchesReady })
        await(activity) { it.awaitingServerSelect }
        activity.viewModel.chooseCharServer(0)
        await(activity) { it.loggedIn }
        activity.viewModel.createCharacter("Hero", 0, 1, 1, job, 1, 5, 5, 5, 5, 5, 5)
        await(activity) { it.characters.isNotEmpty() }
        activity.viewModel.selectCharacter(activity.viewModel.state.value.characters[0])
        // The map's load is the longest wait; a busy machine can take more than the usual 15 s.
        val loaded = waitFor(45_000) { activity.loadedMapName != null && activity.attachedKey != null }
        assertTrue("map not loaded: ${activity.viewModel.state.value}", loaded)
        return activity
    }

    /** The other player: account "other" makes "Friend" of [job] and enters the map; its events go into [heard]. */
    fun friend(loginPort: Int, job: Int, heard: MutableList<Any>): MapClient {
        val repo = LoginRepository()
        val session = repo.login("127.0.0.1", loginPort, "other", "secret").getOrThrow().session
        repo.connectCharServer(session, 0, "127.0.0.1").getOrThrow()
        val ch = repo.createCharacter("Friend", 0, 1, 1, job, 1, 5, 5, 5, 5, 5, 5, null).getOrThrow().first()
        repo.selectAndEnterMap(ch, "127.0.0.1", null).getOrThrow()
        val client = repo.mapClient!!
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { client.events.collect { heard += it } }
        thread(isDaemon = true) { runCatching { client.readLoop() } }
        return client
    }
}
