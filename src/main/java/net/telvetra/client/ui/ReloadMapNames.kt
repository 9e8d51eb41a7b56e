/*
 * Reloading map names simply delegates to the panel's refresh call.
 */
package net.telvetra.client.ui

internal suspend fun Ep5CharSelectPanel.reloadMapNames() {
    refresh()
}
