package net.telvetra.client.screens

import net.telvetra.client.data.LoginRepository

// connectCharServer(session, index, host).
suspend internal fun LoginViewModel.connectAcceptedCharServer(accepted: LoginRepository.LoginAccept, serverIndex: Int, current: LoginUiState): Result<LoginRepository.CharLobby> =
    repository.connectCharServer(accepted.session, serverIndex, current.host.trim())
