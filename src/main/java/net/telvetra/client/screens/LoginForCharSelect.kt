package net.telvetra.client.screens

import net.telvetra.client.data.LoginRepository

// login(host, port, username, password).
suspend internal fun LoginViewModel.loginForCharSelect(current: LoginUiState, port: Int?): Result<LoginRepository.LoginAccept> =
    repository.login(current.host.trim(), port, current.username.trim(), current.password)
