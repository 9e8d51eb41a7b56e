package net.telvetra.client.ui

/** Prefetches the marker type icons. */
internal fun toggleMarkerTypePopupPrefetch(overlay: NavigationOverlay) {
    // Only prefetches icons; this never shows or toggles the popup.
    overlay.prefetchMarkerTypeIcons()
}
