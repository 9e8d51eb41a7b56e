package net.telvetra.client.data

import android.util.Log
import net.telvetra.client.Config
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.LoginResult
import net.telvetra.client.model.MapEnterResult
import net.telvetra.client.model.SessionInfo
import net.telvetra.client.net.CharClient
import net.telvetra.client.net.ConnectionErrors
import net.telvetra.client.net.LoginClient
import net.telvetra.client.net.MapClient
import net.telvetra.client.net.PendingServerMove
import net.telvetra.client.net.ProtocolCodec

/**
 * The account's way through the login, char and map servers: login, char-server lobby, character
 * create and delete, entering the map and following map-server moves. It keeps the open char
 * session and the map session ([mapClient]) between calls. Every call blocks on the network, so
 * callers run it off the main thread.
 */
class LoginRepository(
    private val msgTable: List<String> = emptyList(),
) {
    /** A login the server accepted. */
    data class LoginAccept(val session: SessionInfo)

    /** The char-server lobby: the account's characters and whether a pincode must be entered. */
    data class CharLobby(
        val characters: List<CharacterInfo>,
        val needsPincode: Boolean,
        val openCharSlots: Int,
    )

    @Volatile
    private var charSession: CharClient.Session? = null

    /** The map session entered last ([selectAndEnterMap], [followServerMove]); null before or after. */
    @Volatile
    var mapClient: MapClient? = null
        private set

    /** The session and character the map session was entered with (for server moves). */
    @Volatile
    private var entered: Pair<SessionInfo, CharacterInfo>? = null

    /**
     * Logs [user] in at [host]:[port] (the default login port when null). A refusal fails with
     * the server's message.
     */
    fun login(host: String, port: Int?, user: String, pass: String): Result<LoginAccept> = runCatching {
        val answer = LoginClient(msgTable).login(host, port ?: Config.DEFAULT_LOGIN_PORT, user, pass)
        when (answer) {
            is LoginResult.Success -> LoginAccept(answer.session)
            is LoginResult.Refused -> error(answer.message)
            is LoginResult.GepardInfo -> error(answer.message)
            is LoginResult.Error -> throw answer.cause ?: IllegalStateException(answer.message)
        }
    }.onFailure { Log.w(TAG, "login failed: ${it.message}") }

    /**
     * Opens the char session on server [index] of [session], reaching it through [host] (the
     * login host stands in for the address the login server announced), and closes any earlier one.
     */
    fun connectCharServer(session: SessionInfo, index: Int, host: String): Result<CharLobby> = runCatching {
        val server = session.charServers.getOrNull(index) ?: error("No char server at index $index")
        charSession?.close()
        charSession = null
        val opened = CharClient(msgTable).openSession(server, session, connectHost = host.ifBlank { server.ip })
        charSession = opened
        val chars = opened.characters
        CharLobby(chars, opened.pincode?.needsInput == true, ProtocolCodec.maxChars)
    }.onFailure { Log.w(TAG, "char server failed: ${it.message}") }

    /**
     * Creates a character in [slot]. The create packet (0x0A39) carries no stats, so [str]..[luk]
     * stay with the server's defaults. [pin] answers a pending pincode first.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createCharacter(
        name: String,
        slot: Int,
        hairStyle: Int,
        hairColor: Int,
        jobId: Int,
        sex: Int,
        str: Int,
        agi: Int,
        vit: Int,
        int: Int,
        dex: Int,
        luk: Int,
        pin: String?,
    ): Result<List<CharacterInfo>> = withSession { s ->
        if (pin != null) s.ensurePincode(pin)
        s.createCharacter(name, slot, hairStyle, hairColor, jobId, sex)
        s.characters
    }

    /** Reserves [charId] for deletion; the list shows its delete date. */
    fun reserveDelete(charId: Long): Result<List<CharacterInfo>> = withSession { it.reserveDelete(charId) }

    /** Cancels the pending deletion of [charId]. */
    fun cancelDelete(charId: Long): Result<List<CharacterInfo>> = withSession { it.cancelDelete(charId) }

    /** Deletes [charId] for good, confirmed with the account's [email]. */
    fun confirmDeleteWithEmail(charId: Long, email: String): Result<List<CharacterInfo>> =
        withSession { it.confirmDeleteWithEmail(charId, email) }

    /**
     * Selects [info] on the char server (0x0066 → 0x0071), answering a pending pincode with [pin]
     * first, and enters its map server, reached through [host] (as for the char server) unless
     * blank. On success the char session is closed and [mapClient] is the new map session.
     */
    fun selectAndEnterMap(info: CharacterInfo, host: String, pin: String?): Result<MapEnterResult> = withSession { s ->
        if (pin != null) s.ensurePincode(pin)
        val zone = s.selectCharacter(info.slot)
        val result = enterMap(s.sessionInfo, info, host.ifBlank { zone.ip }, zone.port, zone.mapName)
        s.close()
        charSession = null
        result
    }

    /**
     * Follows a move to another map server ([move], from 0x0092) with the character entered last;
     * the new server is reached through [host] unless blank.
     */
    fun followServerMove(move: PendingServerMove, host: String): Result<MapEnterResult> = runCatching {
        val (session, character) = entered ?: error("no map session to move")
        enterMap(session, character, host.ifBlank { move.ip }, move.port, move.mapName)
    }.onFailure { Log.w(TAG, "map server move failed: ${it.message}") }

    private fun enterMap(session: SessionInfo, info: CharacterInfo, host: String, port: Int, mapName: String): MapEnterResult {
        closeMap()
        val client = MapClient(host, port, session, info, mapName, msgTable)
        val result = client.enter()
        mapClient = client
        entered = session to info
        return result
    }

    /** Closes the map session, if any. */
    fun closeMap() {
        mapClient?.close()
        mapClient = null
    }

    /** Closes the map and char sessions (log out). */
    fun closeAll() {
        closeMap()
        charSession?.close()
        charSession = null
        entered = null
    }

    /** A short text for the user about [t], or [fallback]. */
    fun connectionMessage(t: Throwable, fallback: String): String =
        ConnectionErrors.userMessage(t, fallback, msgTable)

    private fun <T> withSession(block: (CharClient.Session) -> T): Result<T> = runCatching {
        val s = charSession ?: error("char session is closed")
        block(s)
    }.onFailure { Log.w(TAG, "char request failed: ${it.message}") }

    private companion object {
        const val TAG = "LoginRepository"
    }
}
