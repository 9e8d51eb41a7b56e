package net.telvetra.client

/**
 * When invitePromptOverlay is null, the message is never shown.
 */
private suspend fun MainActivity.showEmblemReadError() {
    invitePromptOverlay?.showOk("Could not read image.")
}
