package net.telvetra.client.ui

/**
 * Applies the Ep5 chrome with its default arguments.
 *
 * @see PartyOverlay.applyEp5Chrome
 */
internal fun PartyOverlay.applyEp5ChromeJob() {
    // Called with no arguments, so every parameter takes its declared default.
    applyEp5Chrome()
}
