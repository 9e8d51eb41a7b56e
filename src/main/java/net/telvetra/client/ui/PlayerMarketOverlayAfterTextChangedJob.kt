package net.telvetra.client.ui

import kotlinx.coroutines.delay

/**
 * Debounced name filter: after 350 ms resets to the first page, collapses the expanded entry
 * and re-queries.
 */
internal suspend fun PlayerMarketOverlay.afterTextChangedJob() {
    // Cancelling this job during the delay skips the reset and query.
    delay(350L)
    page = 0; expandedKey = null
    requestQuery()
}
