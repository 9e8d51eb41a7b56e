/*
 * Bundles the main activity, the map view and sixteen overlays into one callable that a layout
 * holder invokes with its new panel size. The callback keeps no state beyond the references it
 * gets at construction. Each call passes them unchanged, in a fixed order, to
 * MainActivity.handleLayoutChanged along with the three measurements. Because it implements
 * Function3 directly, it can be passed wherever a (Float, Float, Int) -> Unit is expected.
 */
package net.telvetra.client

import net.telvetra.client.render.MapGlView
import net.telvetra.client.ui.AdaptiveBasicInfoOverlay
import net.telvetra.client.ui.AdaptiveStatusOverlay
import net.telvetra.client.ui.BattlePadOverlay
import net.telvetra.client.ui.ChatBoxOverlay
import net.telvetra.client.ui.EquipmentOverlay
import net.telvetra.client.ui.HotkeyOverlay
import net.telvetra.client.ui.InventoryOverlay
import net.telvetra.client.ui.ItemInfoOverlay
import net.telvetra.client.ui.ItemObtainOverlay
import net.telvetra.client.ui.ItemSelectionOverlay
import net.telvetra.client.ui.MiniMapOverlay
import net.telvetra.client.ui.NavigationOverlay
import net.telvetra.client.ui.NpcDialogOverlay
import net.telvetra.client.ui.SkillOverlay
import net.telvetra.client.ui.StatusIconsOverlay
import net.telvetra.client.ui.WarpMenuOverlay

/**
 * Forwards layout size changes, together with the overlays they affect,
 * to MainActivity's layout handler.
 */
class MainActivityLayoutCallback(
    private val activity: MainActivity,
    private val miniMap: MiniMapOverlay,
    private val navigation: NavigationOverlay,
    private val chatBox: ChatBoxOverlay,
    private val mapView: net.telvetra.client.render.MapGlView,
    private val itemObtain: ItemObtainOverlay,
    private val npcDialog: NpcDialogOverlay,
    private val itemSelection: ItemSelectionOverlay,
    private val itemInfo: ItemInfoOverlay,
    private val warpMenu: WarpMenuOverlay,
    private val basicInfo: net.telvetra.client.ui.AdaptiveBasicInfoOverlay,
    private val adaptiveStatus: AdaptiveStatusOverlay,
    private val inventory: InventoryOverlay,
    private val hotkey: HotkeyOverlay,
    private val battlePad: BattlePadOverlay,
    private val equipment: EquipmentOverlay,
    private val skill: SkillOverlay,
    private val statusIcons: StatusIconsOverlay,
) : Function3<Float, Float, Int, Unit> {
    /**
     * Panel width and height arrive in dp while the holder height is in pixels, and all three are
     * forwarded without conversion.
     */
    override fun invoke(panelWidthDp: Float, panelHeightDp: Float, holderHeightPx: Int) {
        // Width and height are both Float, so swapping them would still compile; keep this order
        // matched to the handler's parameters.
        MainActivity.handleLayoutChanged(
            activity, miniMap, navigation, chatBox, mapView, 
            itemObtain, npcDialog, itemSelection, itemInfo, warpMenu, basicInfo, adaptiveStatus, inventory, hotkey, battlePad, equipment, skill, statusIcons,
            panelWidthDp, panelHeightDp, holderHeightPx,
        )
    }
}
