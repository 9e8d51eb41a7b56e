/*
 * Receives the panel's outcome: either a chosen server index or a cancellation.
 */
package net.telvetra.client.ui

interface ServerSelectPanelCallbacks {
    fun onServerChosen(index: Int)
    fun onCancel()
}
