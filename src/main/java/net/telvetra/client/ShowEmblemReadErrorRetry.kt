/*
 * Shows the same unreadable-image prompt as the non-retry variant and does nothing without an
 * overlay.
 */
package net.telvetra.client

internal suspend fun MainActivity.showEmblemReadErrorRetry() {
    invitePromptOverlay?.showOk("Could not read image.")
}
