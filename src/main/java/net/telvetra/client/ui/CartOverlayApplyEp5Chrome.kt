package net.telvetra.client.ui

import android.view.Gravity
import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CartOverlay.applyEp5Chrome(textures: UiTextureLoader, overlay: CartOverlay, scale: Ep5UiScale) {
        // Decode off the main thread, then touch the views on the UI thread.
        val grip = withContext(Dispatchers.IO) { textures.loadCi("btn_resize.bmp") }
        // A missing texture leaves the grip's current image and layout untouched.
        if (grip != null) {
            withContext(Dispatchers.Main) {
                overlay.ep5ResizeGrip.setImageBitmap(grip)
                // 13×13 scaled pixels, pinned bottom-right; the gravity only applies inside a
                // FrameLayout parent.
                overlay.ep5ResizeGrip.layoutParams = FrameLayout.LayoutParams(
                    scale.px(13), scale.px(13),
                    Gravity.END or Gravity.BOTTOM,
                )
            }
        }
    }
