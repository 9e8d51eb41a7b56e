package net.telvetra.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import net.telvetra.client.net.InventoryStore
import net.telvetra.client.sprite.ItemInfoRepository
import net.telvetra.client.ui.BattlePadOverlay

/**
 * Background work for battle item slots: wait for [ItemInfoRepository], load missing icons,
 * then update [BattlePadOverlay].
 */
internal suspend fun MainActivity.refreshBattleItemSlotsLoop(
  itemInfo: ItemInfoRepository?,
  missing: List<Int>,
  store: InventoryStore?,
  pad: BattlePadOverlay,
  ids: IntArray,
) {
  try {
    itemInfo?.ensureLoaded()
    var spins = 0
    // Polls at most 200 × 50 ms, about 10 s, for item info to become ready.
    while (itemInfo != null && !itemInfo.isReady() && spins < 200) {
      delay(50)
      spins++
    }
    if (itemInfo == null) return
    if (!itemInfo.isReady()) {
      // Item info never became ready: refresh slots without loading icons.
      withContext(Dispatchers.Main) {
        if (battleItemCharId > 0L) {
          pad.setItemSlots(buildBattleItemSlotUi(ids, store))
        }
      }
      return
    }
    for (id in missing) {
      if (battleItemIconCache.containsKey(id)) continue
      if (!itemInfo.hasInfo(id)) continue
      val inv = store?.firstBagStack(id)
      // With no bag stack, the item is treated as identified for its resource name.
      val identified = inv?.identified ?: true
      val stem = itemInfo.resourceName(id, identified)
      var icon = uiTextures.loadItemIcon(stem, fallbackApple = false)
      if (icon == null) {
        icon = uiTextures.awaitItemStem(stem, maxWaitMs = 8_000L)
      }
      // Stamped whether or not an icon was found.
      battleItemIconTriedAtMs[id] = System.currentTimeMillis()
      if (icon != null) {
        battleItemIconCache[id] = icon
        battleItemAppleFallback.remove(id)
      } else {
        // With no plain icon, the apple fallback is kept instead, and it may itself be null.
        battleItemAppleFallback[id] = uiTextures.loadItemIcon(stem, fallbackApple = true)
      }
    }
    withContext(Dispatchers.Main) {
      if (battleItemCharId > 0L) {
        pad.setItemSlots(buildBattleItemSlotUi(ids, store))
      }
    }
  } finally {
    // Runs on every return path, including the early ones, so the loading flag is cleared.
    withContext(NonCancellable + Dispatchers.Main) {
      battleItemIconsLoading = false
    }
  }
}
