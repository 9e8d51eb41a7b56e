/*
 * Shows the title music preparing message and brings the overlay to the front; a null overlay
 * skips both.
 */
package net.telvetra.client

import net.telvetra.client.ui.LoginDownloadStatusBar

internal suspend fun showLoginBgmPreparing(overlay: LoginDownloadStatusBar?) {
    overlay?.showPreparingTitleBgm()
    overlay?.bringToFront()
}
