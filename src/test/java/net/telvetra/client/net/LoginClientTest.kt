/*
 * Starts a game stub holding one account and logs in twice. An unknown id is refused with code 0,
 * and a known id with a wrong password is refused with code 1. The cast fails the test if any
 * other result comes back.
 */
package net.telvetra.client.net

import net.telvetra.client.model.LoginResult
import net.telvetra.stubs.GameStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginClientTest {
    @Test
    fun unknownIdAndWrongPasswordCarryTheServersCode() {
        val stub = GameStub(mapOf("tester" to "secret")).start()
        try {
            val client = LoginClient()
            assertEquals(0L, (client.login("127.0.0.1", stub.loginPort, "nobody", "x") as LoginResult.Refused).code)
            assertEquals(1L, (client.login("127.0.0.1", stub.loginPort, "tester", "x") as LoginResult.Refused).code)
        } finally {
            // The stub is stopped in finally so its ports are freed even when an assertion fails.
            stub.stop()
        }
    }
}
