/*
 * Shows the login-background progress message and raises the overlay; a null overlay does nothing.
 */
package net.telvetra.client

import net.telvetra.client.ui.LoginDownloadStatusBar

internal fun showLoginBackgroundPreparing(overlay: LoginDownloadStatusBar?) {
    overlay?.showPreparingLoginBackground()
    overlay?.bringToFront()
}
