/*
 * Tells the user through the invite prompt overlay that the emblem must be 24×24.
 */
package net.telvetra.client

internal suspend fun MainActivity.showEmblemSizeError() {
    invitePromptOverlay?.showOk("Emblem must be a 24×24 image.")
}
