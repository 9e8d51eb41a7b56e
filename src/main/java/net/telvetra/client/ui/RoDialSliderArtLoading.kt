package net.telvetra.client.ui

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load the right bar texture on the IO dispatcher, then apply all bars on the main thread. */
internal suspend fun RoDialSlider.loadArtBars(
    leftRef: Ref.ObjectRef<Bitmap?>,
    midRef: Ref.ObjectRef<Bitmap?>,
    rightRef: Ref.ObjectRef<Bitmap?>
) {
    // Only the right bar is loaded here; left and mid are read from whatever their refs already
    // hold.
    rightRef.element = withContext(Dispatchers.IO) { loadBarRight() }

    // Runs only after the IO load returns, so applySlider receives the new right bitmap.
    withContext(Dispatchers.Main) {
        applySlider(leftRef.element, midRef.element, rightRef.element)
    }
}
