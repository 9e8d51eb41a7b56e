/*
 * Connects a session to the character server at an index, using the UI state's host with
 * whitespace trimmed.
 */
package net.telvetra.client.screens

import net.telvetra.client.data.LoginRepository
import net.telvetra.client.model.SessionInfo

suspend internal fun LoginViewModel.connectCharServerAtCall(
    session: SessionInfo,
    index: Int,
    current: LoginUiState,
): Result<LoginRepository.CharLobby> =
    repository.connectCharServer(session, index, current.host.trim())
