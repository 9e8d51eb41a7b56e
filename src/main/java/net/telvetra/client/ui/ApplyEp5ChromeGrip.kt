package net.telvetra.client.ui

import android.view.Gravity
import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StorageOverlay.applyEp5ChromeGrip(textures: UiTextureLoader, scale: Ep5UiScale) {
    // Decode the bitmap on IO so the main thread is never blocked.
    val gripBm = withContext(Dispatchers.IO) { textures.loadCi("btn_resize.bmp") }
    if (gripBm != null) {
        withContext(Dispatchers.Main) {
            ep5ResizeGrip.setImageBitmap(gripBm)
            // If the image is missing, the grip keeps its current image and layout. When present,
            // it is 13 scaled units square, pinned to the bottom-end corner.
            ep5ResizeGrip.layoutParams = FrameLayout.LayoutParams(
                scale.px(13),
                scale.px(13),
                Gravity.BOTTOM or Gravity.END,
            )
        }
    }
}
