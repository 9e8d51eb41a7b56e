package net.telvetra.client.ui

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sellRowApplyIcon(
    icon: ImageView,
    itemId: Int,
    overlay: VendingSetupOverlay,
    identified: Boolean,
) {
    // Loading runs on IO; the view calls below need the caller on main.
    val bmp = withContext(Dispatchers.IO) { overlay.sellRowLoadBmp(itemId, identified) }
    // The view may have been reused for another item while the icon was loading.
    if (icon.tag != itemId) return
    // No bitmap leaves a grey placeholder.
    if (bmp != null) icon.setImageDrawable(BitmapDrawable(overlay.resources, bmp))
    else icon.setBackgroundColor(0xFFCCCCCC.toInt())
}
