/*
 * Calls applyEp5Chrome directly and does no availability check of its own.
 */
package net.telvetra.client.ui

suspend fun NpcDialogOverlay.ensureEp5ChromeWhenAvailable() {
    applyEp5Chrome()
}
