package net.telvetra.client.screens

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.data.CredentialStore
import net.telvetra.client.data.LoginRepository
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.SessionInfo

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

    private fun fail(t: Throwable, fallback: String) {
        Log.w(TAG, fallback, t)
        _state.update { it.copy(loading = false, error = repository.connectionMessage(t, fallback)) }
    }

    fun logout() {}

    fun selectCharacter(c: CharacterInfo) {}

    fun clearAlert() = _state.update { it.copy(alertMessage = null) }

    fun clearLobbyError() = _state.update { it.copy(error = null) }

    private companion object {
        const val TAG = "LoginViewModel"
    }
}
