package net.telvetra.client.ui

import android.view.View

/** Skip layout work when the overlay is not on screen. */
internal fun SkillOverlay.refreshIfVisible() {
    // A hidden overlay stays stale until refresh() runs again.
    if (visibility == View.VISIBLE) refresh()
}
