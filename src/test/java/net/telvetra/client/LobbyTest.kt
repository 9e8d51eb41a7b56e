/*
 * Tests the login and the character lobby against GameStub, which has three accounts: tester,
 * pinned with PIN 4321, and an account derived from a Google token. Most tests call view model
 * methods directly and wait on LoginUiState through MainActivity.await, and only tap panels where
 * the panel flow itself is under test. The master refuses play, so the Connect button ends at
 * not_licensed, and tests that need a session call login() as the play check would.
 * deleteDelaySeconds = 0 lets a reserved deletion be confirmed at once, and the email is what
 * confirmDelete must match.
 */
package net.telvetra.client

import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import kotlinx.coroutines.runBlocking
import net.telvetra.client.screens.LoginUiState
import net.telvetra.stubs.GameStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest

/**
 * The login and lobby against the game stand-in, through MainActivity's view model. They begin behind the licence check
 * (the stand-in master refuses play): they call `viewModel.login()` as OnLoginPlayCheck does when play is allowed.
 */
@RunWith(RobolectricTestRunner::class)
class LobbyTest {
    /** What the host stand-in issues for the Google token "token-1": user and password from its SHA-256. */
    private val google = MessageDigest.getInstance("SHA-256").digest("token-1".toByteArray())
        .joinToString("") { "%02x".format(it) }
    /**
     * The Google account's name is "g_" plus the first 10 hex characters of the digest, and its
     * password is the next 16 characters (indices 10 to 25).
     */
    private val game = GameStub(mapOf("tester" to "secret", "pinned" to "secret",
        "g_" + google.take(10) to google.substring(10, 26)), pincodes = mapOf("pinned" to "4321"),
        deleteDelaySeconds = 0, email = "t@example.org").start()
    private val h = AppHarness(game.loginPort)

    @After
    fun tearDown() {
        h.stop()
        game.stop()
    }

    /**
     * Uses the harness to log in, with "secret" as the default password, which every account here
     * shares.
     */
    private fun login(user: String, password: String = "secret") = h.login(user, password)

    private fun MainActivity.await(cond: (LoginUiState) -> Boolean) = h.await(this, cond)

    @Test
    fun theLoginButtonRunsThePlayCheckWhichTheStandInMasterRefuses() {
        val activity = h.launch().get()
        h.click(activity, "Stand-in Renewal")
        h.click(activity, "OK")
        h.click(activity, "Connect")
        // Connect runs the play check, and the master's refusal shows as its reason.
        assertTrue(h.waitFor { h.find(activity, "Service unavailable (not_licensed)") != null })
        assertEquals(false, activity.viewModel.state.value.loggedIn)
    }

    @Test
    fun theGoogleLobbyReportsNoSignInHereAndAnExchangedTokenLogsIn() {
        val config = File(h.root, "master/telvetra.json")
        // Turning google_auth on in the master config makes the chosen service open the Google
        // lobby instead of the login panel.
        config.writeText(config.readText().replace("\"google_auth\": false", "\"google_auth\": true"))
        val activity = h.launch().get()
        h.click(activity, "Stand-in Renewal")
        h.click(activity, "OK")
        assertEquals(MainActivity.AuthScreen.GoogleAuth, activity.authScreen)
        assertTrue(h.waitFor { h.find(activity, "Google Sign-In is not configured for this build") != null })

        // A suspend call, so it is run blocking on the test thread.
        runBlocking { activity.signInWithGoogleToken("token-1") }
        val user = activity.viewModel.state.value.username
        assertTrue(user.startsWith("g_"))
        assertTrue(activity.viewModel.state.value.rememberMe)
        // The exchanged token fills in the game stub's login port, as well as the user name and
        // rememberMe.
        assertEquals(game.loginPort.toString(), activity.viewModel.state.value.port)
        assertTrue(h.waitFor { h.find(activity, "Service unavailable (not_licensed)") != null })

        // The login (as OnLoginPlayCheck runs it when play is allowed) keeps the issued account: the next Google
        // lobby signs in with it, without asking for a token.
        activity.viewModel.login()
        // Reaching server select means the login succeeded, and the account it used is the one
        // remembered for the next launch.
        activity.await { it.awaitingServerSelect }
        val next = h.launch().get()
        h.click(next, "Stand-in Renewal")
        h.click(next, "OK")
        assertTrue(h.waitFor { h.find(next, "Signed in as $user") != null })
        assertEquals(user, next.viewModel.state.value.username)
    }

    @Test
    fun loginListsTheCharServersAndAWrongPasswordIsRefused() {
        val ok = login("tester")
        ok.await { it.awaitingServerSelect }
        // Both character servers that the game stub announces are listed in order.
        assertEquals(listOf("Stand-in", "Stand-in 2"), ok.viewModel.state.value.charServers.map { it.name })

        val refused = login("tester", "guess")
        refused.await { it.error != null }
        assertTrue(refused.viewModel.state.value.error!!.startsWith("Incorrect Password"))
    }

    @Test
    fun choosingACharServerOpensItsLobbyWhereCharactersAreCreatedAndListed() {
        val activity = login("tester")
        activity.await { it.awaitingServerSelect }
        // The game data is ready only after the login: the Select Server panel comes then. Its Cancel logs out to
        // the login panel.
        h.click(activity, "Stream")
        // Cancel on Select Server logs out. The test then logs in again to reach the list.
        h.click(activity, "Cancel")
        assertTrue(h.waitFor { h.find(activity, "Connect") != null })
        assertEquals(false, activity.viewModel.state.value.awaitingServerSelect)
        activity.viewModel.login()
        h.click(activity, "Stand-in 2")
        h.click(activity, "OK")
        activity.await { it.loggedIn }
        assertEquals(1, activity.viewModel.state.value.selectedCharServerIndex)
        // The create panel takes the account's sex, whatever the one before chose.
        h.click(activity, "+")
        h.click(activity, "Female")
        h.click(activity, "Cancel")
        h.click(activity, "+")
        assertEquals(activity.viewModel.state.value.session!!.sex, activity.createCharPanel!!.snapshot().sex)
        activity.viewModel.createCharacter("Alba", 0, 2, 3, 0, 1, 5, 5, 5, 5, 5, 5)
        activity.await { it.characters.isNotEmpty() }
        assertEquals(listOf("Alba" to 0), activity.viewModel.state.value.characters.map { it.name to it.slot })

        // The same name in another slot is refused by the server with the error below.
        activity.viewModel.createCharacter("Alba", 1, 2, 3, 0, 1, 5, 5, 5, 5, 5, 5)
        activity.await { it.error != null }
        assertEquals("Character name already exists", activity.viewModel.state.value.error)
    }

    @Test
    fun thePincodeIsAskedAndAWrongOneRefused() {
        val activity = login("pinned")
        activity.await { it.awaitingServerSelect }
        h.click(activity, "Stream")
        assertTrue(h.waitFor { activity.patchesReady })
        activity.viewModel.chooseCharServer(0)
        activity.await { it.loggedIn && it.needsPincode }
        val hint = h.find(activity, activity.getString(R.string.pincode_hint))!!
        // The PIN box is the only EditText next to the hint text in its parent.
        val pin = (hint.parent as ViewGroup).children.filterIsInstance<EditText>().single()
        assertTrue(pin.isShown)
        assertTrue(listOf(hint, pin).all { (it.background as? ColorDrawable)?.color == 0xCC141414.toInt() }) // dark backings
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, pin.inputType)
        // A wrong PIN makes the create call fail with an error. Choosing the server again brings a
        // state without that error, and then the right PIN lets the create go through.
        activity.viewModel.setPincode("9999")
        activity.viewModel.createCharacter("Pinny", 0, 1, 1, 0, 1, 5, 5, 5, 5, 5, 5)
        activity.await { it.error != null }
        activity.viewModel.chooseCharServer(0)
        activity.await { it.loggedIn && it.error == null }
        activity.viewModel.setPincode("4321")
        activity.viewModel.createCharacter("Pinny", 0, 1, 1, 0, 1, 5, 5, 5, 5, 5, 5)
        activity.await { it.characters.size == 1 }
    }

    @Test
    fun aCharacterIsReservedCancelledAndDeletedWithTheEmail() {
        val activity = login("tester")
        activity.await { it.awaitingServerSelect }
        activity.viewModel.chooseCharServer(0)
        activity.await { it.loggedIn }
        activity.viewModel.createCharacter("Gone", 0, 1, 1, 0, 1, 5, 5, 5, 5, 5, 5)
        activity.await { it.characters.size == 1 }
        val vm = activity.viewModel
        vm.reserveDelete(vm.state.value.characters[0])
        // deleteDate is non-zero while a deletion is reserved and 0 again once it is cancelled.
        activity.await { it.characters[0].deleteDate != 0L }
        vm.cancelDelete(vm.state.value.characters[0])
        activity.await { it.characters[0].deleteDate == 0L }
        vm.reserveDelete(vm.state.value.characters[0])
        activity.await { it.characters[0].deleteDate != 0L }
        // An email that does not match is refused, and the character stays.
        vm.confirmDelete(vm.state.value.characters[0], "wrong@example.org")
        activity.await { it.error != null }
        assertNotEquals(0, vm.state.value.characters.size)
        // The error is cleared first. With a delete delay of 0, the right email then removes the
        // character at once.
        vm.clearLobbyError()
        vm.confirmDelete(vm.state.value.characters[0], "t@example.org")
        activity.await { it.characters.isEmpty() }
    }
}
