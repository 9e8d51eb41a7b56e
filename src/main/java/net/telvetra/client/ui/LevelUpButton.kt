package net.telvetra.client.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout

/**
 * HUD button offered after a level up while status points are left to spend. A tap hides it
 * and calls [onOpen] (MainActivity opens the status window there).
 */
class LevelUpButton(
    context: Context,
    private val onOpen: () -> Unit,
) : FrameLayout(context) {

    private val button = RoWindowChrome.button(context, "Level Up!", 12) {
        dismiss()
        onOpen()
    }

    init {
        // Starts hidden; show() offers it.
        visibility = GONE
        addView(
            button,
            LayoutParams(RoWindowChrome.css(context, 72), RoWindowChrome.css(context, 24), Gravity.CENTER),
        )
    }

    /** Shows the button above its siblings. */
    fun show() {
        visibility = VISIBLE
        bringToFront()
    }

    /** Hides the button. */
    fun dismiss() {
        visibility = GONE
    }
}
