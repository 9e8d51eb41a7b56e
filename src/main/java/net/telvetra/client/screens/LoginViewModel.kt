package net.telvetra.client.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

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
}
