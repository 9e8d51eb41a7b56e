package net.telvetra.client.data

import net.telvetra.stubs.GameStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginRepositoryTest {
    private val stub = GameStub(mapOf("tester" to "secret")).start()
    private val repo = LoginRepository()

    @After
    fun stop() = stub.stop()

    @Test
    fun logsInOpensTheLobbyAndCreatesCharacters() {
        val accept = repo.login("127.0.0.1", stub.loginPort, "tester", "secret").getOrThrow()
        assertEquals(listOf(stub.charPort), accept.session.charServers.map { it.port })

        val lobby = repo.connectCharServer(accept.session, 0, "127.0.0.1").getOrThrow()
        assertEquals(emptyList<Any>(), lobby.characters)
        assertFalse(lobby.needsPincode)

        val list = repo.createCharacter("Alba", 0, 2, 3, 0, 1, 5, 5, 5, 5, 5, 5, null).getOrThrow()
        assertEquals(listOf("Alba" to 0), list.map { it.name to it.slot })
        assertEquals(2, list[0].hair)
        assertEquals(3, list[0].hairColor)

        val dup = repo.createCharacter("Alba", 1, 2, 3, 0, 1, 5, 5, 5, 5, 5, 5, null)
        assertEquals("Character name already exists", dup.exceptionOrNull()?.message)
    }

    @Test
    fun wrongPasswordIsRefusedWithTheServersReason() {
        val result = repo.login("127.0.0.1", stub.loginPort, "tester", "guess")
        val msg = repo.connectionMessage(result.exceptionOrNull()!!, "fallback")
        assertTrue(msg, msg.startsWith("Incorrect Password"))
    }
}
