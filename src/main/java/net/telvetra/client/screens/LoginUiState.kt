/*
 * Holds one immutable snapshot of what the login screen shows: connection fields and credentials,
 * char-server choice, the character list, the pincode step and map entry.
 */
package net.telvetra.client.screens

import net.telvetra.client.model.CharServerInfo
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.MapEnterResult
import net.telvetra.client.model.SessionInfo
import net.telvetra.client.net.MapLiveState

/**
 * Every field is a val, so any change means building a new instance, for example with the
 * data-class copy. Host and port stay strings as typed. A fresh state starts with null details and
 * empty lists.
 */
data class LoginUiState(
    val host: String = "203.0.113.10",
    val port: String = "6900",
    val username: String = "",
    val password: String = "",
    val pincode: String = "",
    val rememberMe: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val alertMessage: String? = null,
    val session: SessionInfo? = null,
    val charServers: List<CharServerInfo> = emptyList(),
    val awaitingServerSelect: Boolean = false,
    val selectedCharServerIndex: Int = 0,
    val characters: List<CharacterInfo> = emptyList(),
    val openCharSlots: Int = 12,
    val needsPincode: Boolean = false,
    val loggedIn: Boolean = false,
    val mapEnter: MapEnterResult? = null,
    val mapLive: MapLiveState? = null,
    val registrationWeb: String? = null,
)
