package net.telvetra.client.ui

/**
 * Whether the party overlay skin chrome is ready.
 *
 * @see PartyOverlay.skinChromeReady
 */
internal fun PartyOverlay.skinChromeReadyJob(): Boolean = skinChromeReady()
