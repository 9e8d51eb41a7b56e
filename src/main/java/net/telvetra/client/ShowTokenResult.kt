/*
 * Shows the message in the bar's working state; a null bar is ignored.
 */
package net.telvetra.client

import net.telvetra.client.ui.GoogleAuthStatusBar

internal fun showTokenResult(bar: GoogleAuthStatusBar?, message: String) {
    bar?.showWorking(message)
}
