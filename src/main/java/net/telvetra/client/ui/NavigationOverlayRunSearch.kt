/*
 * Runs a navigation search by handing the query and search type to the overlay's repository.
 */
package net.telvetra.client.ui

import net.telvetra.client.data.NaviSearchResult
import net.telvetra.client.data.NavigationRepository

/**
 * Returns the repository's results as they are, with no filtering or sorting here.
 */
internal fun runSearch(
    overlay: NavigationOverlay,
    query: String,
    type: NavigationRepository.SearchType,
): List<NaviSearchResult> = overlay.repo.search(query, type)
