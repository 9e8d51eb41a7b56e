package net.telvetra.client.screens

import kotlinx.coroutines.flow.update
import net.telvetra.client.net.MapLiveState
import net.telvetra.client.net.PendingServerMove

/**
 * Follows a [PendingServerMove] to its map server. On success the map result is
 * stored and the live state is moved to the new map and position; on failure the
 * connection message is shown. Always clears [LoginViewModel.followingServerMove],
 * on either outcome.
 */
internal suspend fun LoginViewModel.followMapServerMove(
    move: PendingServerMove,
    live: MapLiveState,
) {
    try {
        repository.followServerMove(move, _state.value.host)
            .onSuccess { result ->
                _state.update {
                    // Position comes from the move result; the move is done.
                    it.copy(
                        mapEnter = result,
                        mapLive = live.copy(
                            mapName = result.mapName,
                            x = result.x,
                            y = result.y,
                            pendingServerMove = null,
                        ),
                    )
                }
            }
            .onFailure { f ->
                val msg = repository.connectionMessage(f, "Map server move failed")
                _state.update {
                    it.copy(error = msg)
                }
            }
    } finally {
        // Cleared in finally so a throw or coroutine cancellation during the move still resets the
        // flag.
        followingServerMove = false
    }
}
