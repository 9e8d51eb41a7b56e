package net.telvetra.client.ui

import android.view.View
import android.view.ViewGroup

/** Brings HUD windows to the front of their parent. */
object HudZOrder {
    fun raise(window: View?) {
        // Passing null is a no-op.
        val target  = window ?: return
        val content = topLevelHudView(target)
        (content.parent as? ViewGroup)?.bringChildToFront(content)
    }

    /** Walks up through single-child wrappers as long as the wrapper's parent
     *  holds at least four children. */
    private fun topLevelHudView(window: View): View {
        var current = window
        var parent  = current.parent as? ViewGroup

        // The identity check requires that the sole child is the view being climbed from.
        while (parent != null &&
            parent.childCount == 1 &&
            parent.getChildAt(0) === current
        ) {
            val grandParent = parent.parent as? ViewGroup ?: break
            // The climb stops under a parent with fewer than four children, leaving the current
            // view as the one raised.
            if (grandParent.childCount < 4) break
            current = parent
            parent  = grandParent
        }
        return current
    }
}
