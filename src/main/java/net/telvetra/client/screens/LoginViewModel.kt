package net.telvetra.client.screens

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.data.CredentialStore
import net.telvetra.client.data.LoginRepository
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.MapEnterResult
import net.telvetra.client.model.SessionInfo
import net.telvetra.client.net.ChatRoomPackets
import net.telvetra.client.net.MapClient
import net.telvetra.client.net.VendingPackets

/**
 * One daemon thread runs auth I/O in submission order and does not keep the process alive.
 */
private val authIo = Executors.newSingleThreadExecutor { r ->
    Thread(r, "auth-io").apply { isDaemon = true }
}.asCoroutineDispatcher()

/**
 * The login flow's state for the screens: service host, credentials, session, char servers, characters and
 * the map entered. MainActivity collects [state] and renders it.
 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {
    internal val _state = MutableStateFlow(LoginUiState())

    /** Current login state. */
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /** The login server of the chosen service. */
    fun selectService(host: String, port: Int, registrationWeb: String?) =
        _state.update { it.copy(host = host, port = port.toString(), registrationWeb = registrationWeb) }

    fun setUsername(value: String) = _state.update { it.copy(username = value) }

    fun setPassword(value: String) = _state.update { it.copy(password = value) }

    fun setRememberMe(checked: Boolean) = _state.update { it.copy(rememberMe = checked) }

    fun setPincode(value: String) = _state.update { it.copy(pincode = value) }

    /** The login and char servers of the chosen service. */
    internal val repository = LoginRepository()

    /** Saved login details ("remember me"). */
    private val credentials = CredentialStore(application)

    init {
        val saved = credentials.load()
        _state.update {
            it.copy(username = saved.username, password = saved.password, pincode = saved.pincode,
                rememberMe = saved.remember)
        }
    }

    /**
     * Logs in with the state's host, port and credentials. With several char servers the choice is left to
     * the user ([chooseCharServer]); with one, its lobby is entered.
     */
    fun login() {
        val current = _state.value
        if (current.loading) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            withContext(authIo) { loginAttempt(current, current.port.trim().toIntOrNull()) }.fold(
                onSuccess = { accepted ->
                    credentials.save(current.host, current.port, current.username.trim(), current.password,
                        current.pincode, current.rememberMe)
                    val servers = accepted.session.charServers
                    if (servers.size > 1) {
                        _state.update {
                            it.copy(loading = false, session = accepted.session, charServers = servers,
                                awaitingServerSelect = true, selectedCharServerIndex = 0)
                        }
                    } else {
                        enterCharServer(accepted.session, 0)
                    }
                },
                onFailure = { fail(it, "Login failed") },
            )
        }
    }

    /** Enters the lobby of char server [index] of the login's list. */
    fun chooseCharServer(index: Int) {
        val session = _state.value.session ?: return
        _state.update { it.copy(loading = true, error = null, selectedCharServerIndex = index) }
        viewModelScope.launch { enterCharServer(session, index) }
    }

    private suspend fun enterCharServer(session: SessionInfo, index: Int) {
        withContext(authIo) { connectCharServerAtCall(session, index, _state.value) }.fold(
            onSuccess = { lobby ->
                _state.update {
                    it.copy(loading = false, session = session, charServers = session.charServers,
                        awaitingServerSelect = false, selectedCharServerIndex = index, characters = lobby.characters,
                        needsPincode = lobby.needsPincode, openCharSlots = lobby.openCharSlots, loggedIn = true)
                }
            },
            onFailure = { fail(it, "Cannot connect to the char server") },
        )
    }

    /** Creates a character in [slot]; the pincode goes along when it has four digits. */
    fun createCharacter(
        name: String, slot: Int, hairStyle: Int, hairColor: Int, jobId: Int, sex: Int,
        str: Int, agi: Int, vit: Int, int: Int, dex: Int, luk: Int,
    ) = lobbyCall("Character creation failed") {
        createCharacterCall(name, slot, hairStyle, hairColor, jobId, sex, str, agi, vit, int, dex, luk, _state.value)
    }

    /** Reserves [character] for deletion (the countdown starts). */
    fun reserveDelete(character: CharacterInfo) = lobbyCall("Deletion failed") { reserveDeleteCall(character) }

    fun cancelDelete(character: CharacterInfo) = lobbyCall("Deletion failed") { cancelDeleteCall(character) }

    /** Deletes [character] for good, confirmed with the account's e-mail (or birthdate). */
    fun confirmDelete(character: CharacterInfo, email: String) =
        lobbyCall("Deletion failed") { confirmDeleteWithEmailCall(character, email) }

    private fun lobbyCall(failure: String, call: suspend LoginViewModel.() -> Result<List<CharacterInfo>>) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            withContext(authIo) { call() }.fold(
                onSuccess = { chars -> _state.update { it.copy(loading = false, characters = chars) } },
                onFailure = { fail(it, failure) },
            )
        }
    }

    // ── Map session ─────────────────────────────────────────────────────────

    /** True while a move to another map server is being followed. */
    internal var followingServerMove = false

    private var mapJob: Job? = null

    /**
     * The map session while a character is on the map: its stores, [MapClient.events], the
     * queues the map view polls and the requests (walk, attack, pickup, `send(codec.build…)`).
     */
    val mapSession: MapClient? get() = repository.mapClient

    private val _mapEvents = MutableSharedFlow<Any>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** The map session's [MapClient.events], carried on across moves to another map server. */
    val mapEvents: SharedFlow<Any> = _mapEvents.asSharedFlow()

    /**
     * Enters the map with [character] (0x0066 on the char server, then the map server). The state
     * gets [LoginUiState.mapEnter] and then follows the session in [LoginUiState.mapLive].
     */
    fun selectCharacter(character: CharacterInfo) {
        if (_state.value.loading) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            withContext(authIo) { selectCharacterResult(this@LoginViewModel, character, _state.value) }.fold(
                onSuccess = { startMapSession(it) },
                onFailure = { fail(it, "Cannot enter the map") },
            )
        }
    }

    /** The vending and buying-store signs of the current map. */
    fun shopSignSnapshot(): List<VendingPackets.ShopEntry> = mapSession?.shopSignSnapshot().orEmpty()

    /** The chat-room signs of the current map. */
    fun chatRoomSignSnapshot(): List<ChatRoomPackets.RoomSign> = mapSession?.chatRoomSignSnapshot().orEmpty()

    /** Leaves the map for character select (0x00B2 1); the lobby follows the server's answer. */
    fun backToCharSelect() {
        mapSession?.restart(toCharSelect = true) ?: returnToLobby()
    }

    /** Respawns at the save point after death (0x00B2 0). */
    fun respawn() {
        mapSession?.restart(toCharSelect = false)
    }

    /** Logs out: leaves the map (0x018A) and the char server, back to the login screen. */
    fun logout() {
        mapSession?.quit()
        endMapSession()
        repository.closeAll()
        _state.update {
            it.copy(loading = false, loggedIn = false, session = null, charServers = emptyList(),
                awaitingServerSelect = false, characters = emptyList(), mapEnter = null, mapLive = null)
        }
    }

    /** Runs the session of [repository]'s map client: the read loop, the live state and its end. */
    private fun startMapSession(enter: MapEnterResult) {
        val client = repository.mapClient ?: return
        mapJob?.cancel()
        _state.update { it.copy(loading = false, mapEnter = enter, mapLive = client.live.value) }
        mapJob = viewModelScope.launch {
            val mirror = launch { client.live.collect { live -> if (live != null) _state.update { it.copy(mapLive = live) } } }
            val forward = launch { client.events.collect { _mapEvents.emit(it) } }
            val end = withContext(Dispatchers.IO) { runCatching { client.readLoop() } }
            mirror.cancel()
            forward.cancel()
            if (repository.mapClient !== client) return@launch
            val live = client.live.value
            _state.update { it.copy(mapLive = live) }
            val move = live?.pendingServerMove
            when {
                end.isFailure -> mapLost(end.exceptionOrNull()!!)
                move != null && !followingServerMove -> {
                    followingServerMove = true
                    withContext(authIo) { followMapServerMove(move, live) }
                    val next = repository.mapClient
                    val moved = _state.value.mapEnter
                    if (next != null && next !== client && moved != null) startMapSession(moved)
                    else mapLost(IllegalStateException(_state.value.error ?: "Map server move failed"))
                }
                else -> returnToLobby() // 0x00B3 (character select) or 0x018B (quit)
            }
        }
    }

    private fun endMapSession() {
        mapJob?.cancel()
        mapJob = null
        repository.closeMap()
    }

    /** Back to character select: the map session ends and the char server is entered again. */
    private fun returnToLobby() {
        endMapSession()
        val session = _state.value.session ?: return
        _state.update { it.copy(loading = true, mapEnter = null, mapLive = null) }
        viewModelScope.launch { enterCharServer(session, _state.value.selectedCharServerIndex) }
    }

    /** The connection to the map server was lost: the alert is shown and the account logged out. */
    private fun mapLost(t: Throwable) {
        Log.w(TAG, "map session lost", t)
        endMapSession()
        repository.closeAll()
        _state.update {
            it.copy(loading = false, loggedIn = false, mapEnter = null, mapLive = null,
                alertMessage = repository.connectionMessage(t, "Disconnected from the map server"))
        }
    }

    override fun onCleared() {
        repository.closeAll()
    }

    private fun fail(t: Throwable, fallback: String) {
        Log.w(TAG, fallback, t)
        _state.update { it.copy(loading = false, error = repository.connectionMessage(t, fallback)) }
    }

    fun clearAlert() = _state.update { it.copy(alertMessage = null) }

    fun clearLobbyError() = _state.update { it.copy(error = null) }

    private companion object {
        const val TAG = "LoginViewModel"
    }
}
