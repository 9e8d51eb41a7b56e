package net.telvetra.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.stubs.HostStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Jobs 1 and 2: boot (backdrop, music, the master's service list) and choosing a service, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    private lateinit var host: HostStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        host = HostStub(File("stubs/host")).start()
        HostRun.pointAppAt(app, host)
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        MasterApiClient.active = null
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun bootFetchesBackdropAndMusicAndListsTheMastersServices() {
        val activity = launch().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertTrue(waitFor { textView(activity.window.decorView, "Stand-in Classic") != null })
        assertTrue(textView(activity.window.decorView, "Stand-in Renewal") != null)
        assertTrue(waitFor { "/BGM/01.mp3" in host.requests })
        assertTrue(host.requests.any { it.endsWith("/login/landscape/login.png") })
        assertEquals(MainActivity.AuthScreen.Service, activity.authScreen)
        assertTrue(activity.subscriptionGatePassed)
    }

    @Test
    fun choosingAServiceAppliesItsProfileAndShowsTheLoginPanel() {
        val activity = launch().get()
        assertTrue(waitFor { textView(activity.window.decorView, "Stand-in Classic") != null })
        textView(activity.window.decorView, "Stand-in Classic")!!.performClick()
        textView(activity.window.decorView, "OK")!!.performClick()
        idle()
        assertEquals(MainActivity.AuthScreen.Login, activity.authScreen)
        assertEquals(20041215, Config.activePacketVer)
        assertEquals("127.0.0.1", activity.viewModel.state.value.host)
        assertEquals("6900", activity.viewModel.state.value.port)
    }

    @Test
    fun unreachableMasterFallsBackToTheCachedConfigElseSaysSo() {
        val first = launch()
        assertTrue(waitFor { textView(first.get().window.decorView, "Stand-in Classic") != null })
        first.pause().stop().destroy()
        host.stop()
        MasterApiClient.active = null
        val cached = launch().get()
        assertTrue(waitFor { textView(cached.window.decorView, "Stand-in Classic") != null })

        app.getSharedPreferences("telvetra_master", 0).edit().remove("config_cache").commit()
        MasterApiClient.active = null
        val none = launch().get()
        assertTrue(waitFor { textView(none.window.decorView, "Cannot reach master server") != null })
    }

    /** Starts the app as the launcher does: the manifest's launcher activity. */
    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitFor(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun textView(view: View, text: String): TextView? = when {
        !view.isShown -> null
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }
}
