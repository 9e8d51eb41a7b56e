/*
 * Dismisses the login music status overlay and does nothing when it is null.
 */
package net.telvetra.client

import net.telvetra.client.ui.LoginDownloadStatusBar

internal suspend fun dismissLoginBgmOverlay(overlay: LoginDownloadStatusBar?) {
    overlay?.dismiss()
}
