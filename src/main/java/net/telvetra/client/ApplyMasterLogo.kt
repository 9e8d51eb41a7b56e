/*
 * Fetches the logo bitmap on the IO dispatcher, then shows it in the given view.
 */
package net.telvetra.client

import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.telvetra.client.data.master.BrandingHelper

internal suspend fun applyMasterLogo(logoView: ImageView, logoUrl: String?) {
    val bitmap = withContext(Dispatchers.IO) {
        BrandingHelper.downloadBitmap(logoUrl)
    }
    // With no bitmap, the view is hidden rather than left showing stale content.
    if (bitmap == null) {
        logoView.visibility = View.GONE
        return
    }
    logoView.setImageBitmap(bitmap)
    logoView.visibility = View.VISIBLE
}
