/*
 * Logs in using the trimmed host and username, the password as typed, and the optional port.
 */
package net.telvetra.client.screens

import net.telvetra.client.data.LoginRepository

internal suspend fun LoginViewModel.loginAttempt(current: LoginUiState, port: Int?): Result<LoginRepository.LoginAccept> =
    repository.login(current.host.trim(), port, current.username.trim(), current.password)
