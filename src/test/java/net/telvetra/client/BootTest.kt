/*
 * Launches MainActivity through a fresh AppHarness for each test and checks three things: what
 * boot fetches and lists, what choosing a service sets up, and how a lost master is handled. Boot
 * should request the music track and the landscape login backdrop, and show the master's services.
 * Choosing a service should switch to the login panel and apply that service's packet version,
 * host and port. Without a master, boot should fall back to the cached config, or show an error
 * once that cache is removed.
 */
package net.telvetra.client

import androidx.lifecycle.Lifecycle
import net.telvetra.client.data.master.MasterApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Boot (backdrop, music, the master's service list) and choosing a service, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val h = AppHarness()

    @After
    fun tearDown() = h.stop()

    @Test
    fun bootFetchesBackdropAndMusicAndListsTheMastersServices() {
        val activity = h.launch().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // The service list appears only after the master answers, so the first name is polled for,
        // and the second is then expected to be on screen already.
        assertTrue(h.waitFor { h.find(activity, "Stand-in Classic") != null })
        assertTrue(h.find(activity, "Stand-in Renewal") != null)
        // The music request may come after the list is drawn, so it is polled for. The backdrop
        // request is only checked in the log.
        assertTrue(h.waitFor { "/BGM/01.mp3" in h.host.requests })
        assertTrue(h.host.requests.any { it.endsWith("/login/landscape/login.png") })
        assertEquals(MainActivity.AuthScreen.Service, activity.authScreen)
        assertTrue(activity.subscriptionGatePassed)
    }

    @Test
    fun choosingAServiceAppliesItsProfileAndShowsTheLoginPanel() {
        val activity = h.launch().get()
        h.click(activity, "Stand-in Classic")
        h.click(activity, "OK")
        assertEquals(MainActivity.AuthScreen.Login, activity.authScreen)
        assertEquals(20041215, Config.activePacketVer)
        assertEquals("127.0.0.1", activity.viewModel.state.value.host)
        assertEquals("6900", activity.viewModel.state.value.port)
    }

    @Test
    fun unreachableMasterFallsBackToTheCachedConfigElseSaysSo() {
        val first = h.launch()
        assertTrue(h.waitFor { h.find(first.get(), "Stand-in Classic") != null })
        // The first activity is torn down before the host stops, and the next launch then finds no
        // master.
        first.pause().stop().destroy()
        h.host.stop()
        // Cleared so that the next launch does not keep using the client from the run before.
        MasterApiClient.active = null
        val cached = h.launch().get()
        assertTrue(h.waitFor { h.find(cached, "Stand-in Classic") != null })

        // commit() writes at once, so this launch has neither a master nor a cached config.
        h.app.getSharedPreferences("telvetra_master", 0).edit().remove("config_cache").commit()
        MasterApiClient.active = null
        val none = h.launch().get()
        assertTrue(h.waitFor { h.find(none, "Cannot reach master server") != null })
    }
}
