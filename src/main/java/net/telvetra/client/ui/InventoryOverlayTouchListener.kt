/*
 * Routes touch events on one inventory item's view to the overlay's shared handler.
 */
package net.telvetra.client.ui

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import net.telvetra.client.net.InventoryPackets

/**
 * The Ref boxes are mutable, so the handler can update drag-start coordinates and the moved flag
 * and read them on later events.
 */
class InventoryOverlayTouchListener(
    private val startX: Ref.FloatRef,
    private val startY: Ref.FloatRef,
    private val moved: Ref.BooleanRef,
    private val layout: FrameLayout,
    private val overlay: InventoryOverlay,
    private val item: InventoryPackets.InvItem,
) : View.OnTouchListener {
    /**
     * Returning true tells Android the event was consumed.
     */
    override fun onTouch(
        view: View,
        event: MotionEvent,
    ): Boolean = overlay.handleItemTouch(startX, startY, moved, layout, item, view, event)
}
