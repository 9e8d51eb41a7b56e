/*
 * Every overlay is reached through a nullable property, so any overlay that does not exist yet is
 * skipped instead of failing. The first five overlays get the activity's shared UI textures, its
 * lifecycle scope and titles from the message table. The remaining overlays switch with no
 * arguments.
 */
package net.telvetra.client

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import net.telvetra.client.data.MsgStringTable

/**
 * Switches the existing overlays to the Episode 5 chrome (skin textures
 * plus titles from the message string table). The NPC store and guild
 * overlays follow only when [ClientUi.useEp5NpcStore] and
 * [ClientUi.useEp5Guild] are set.
 */
internal class PromoteHudEp5Chrome(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope passed in here goes unused. The overlays are given activity.lifecycleScope, so any
     * work they start with it follows the activity's lifecycle rather than this coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        activity.basicInfo?.reloadSkinArt()
        activity.inventoryOverlay?.applyEp5Chrome(
            textures = activity.uiTextures, scope = activity.lifecycleScope,
            title = MsgStringTable.get(activity.msgTable, MsgStringTable.MSG_INVENTORY, "Inventory"),
        )
        activity.cartOverlay?.applyEp5Chrome(
            textures = activity.uiTextures, scope = activity.lifecycleScope,
            title = MsgStringTable.get(activity.msgTable, 222, "Cart Items"),
        )
        activity.storageOverlay?.applyEp5Chrome(
            textures = activity.uiTextures, scope = activity.lifecycleScope,
            title = MsgStringTable.get(activity.msgTable, MsgStringTable.MSG_ITEM_INVENTORY, "Item Inventory"),
        )
        activity.equipmentOverlay?.applyEp5Chrome(
            textures = activity.uiTextures, scope = activity.lifecycleScope,
            title = MsgStringTable.get(activity.msgTable, MsgStringTable.MSG_EQUIPMENT, "Equipment"),
        )
        // Only the skill overlay gets two extra labels. The skill point fallback keeps a %d
        // placeholder for a number.
        activity.skillOverlay?.applyEp5Chrome(
            tex = activity.uiTextures, scope = activity.lifecycleScope,
            title = MsgStringTable.get(activity.msgTable, MsgStringTable.MSG_SKILL_TREE, "Skill Tree"),
            skillPointLabel = MsgStringTable.get(activity.msgTable, MsgStringTable.MSG_SKILL_POINT, "Skill Point : %d"),
            passiveLabel = MsgStringTable.get(activity.msgTable, MsgStringTable.MSG_PASSIVE, "Passive"),
        )
        // These four overlays switch chrome with no textures, scope or title passed in.
        activity.partyOverlay?.applyEp5Chrome()
        activity.tradeOverlay?.applyEp5Chrome()
        activity.vendingSetupOverlay?.applyEp5Chrome()
        activity.vendingShopOverlay?.applyEp5Chrome()
        if (ClientUi.useEp5NpcStore) {
            activity.npcStoreOverlay?.applyEp5Chrome()
        }
        // Both guild overlays switch together under the single useEp5Guild flag.
        if (ClientUi.useEp5Guild) {
            activity.guildOverlay?.applyEp5Chrome()
            activity.guildHelperOverlay?.applyEp5Chrome()
        }
    }
}
