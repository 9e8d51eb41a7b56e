/*
 * Shows an OK prompt saying the image could not be read, but only if the overlay exists.
 */
package net.telvetra.client

internal suspend fun MainActivity.showEmblemReadError() {
    invitePromptOverlay?.showOk("Could not read image.")
}
