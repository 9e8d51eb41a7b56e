package net.telvetra.client.ui

import android.graphics.Bitmap
import kotlinx.coroutines.coroutineScope

/** Loads the character-select chrome art (background, box, delete button) in parallel. */
internal suspend fun Ep5CharSelectPanel.loadArtScoped(): Triple<Bitmap?, Bitmap?, Bitmap?> = coroutineScope {
    // Waits for all three loads and cancels the others if one throws.
    loadArtBitmaps(this)
}
