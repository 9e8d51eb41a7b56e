/*
 * Forwards clicks on an inventory item view to CartOverlay.handleItemClick, with the item, anchor
 * view and shared drag and long-press flags.
 */
package net.telvetra.client.ui

import android.view.View
import kotlin.jvm.internal.Ref
import net.telvetra.client.net.InventoryPackets

class CartOverlayClickListener(
    private val dragging: Ref.BooleanRef,
    private val longFired: Ref.BooleanRef,
    private val overlay: CartOverlay,
    private val item: InventoryPackets.InvItem,
    private val anchor: View,
) : View.OnClickListener {
    /**
     * The flags are mutable shared holders, so it reads their values at click time rather than at
     * construction.
     */
    override fun onClick(view: View) = CartOverlay.handleItemClick(dragging, longFired, overlay, item, anchor, view)
}
