/*
 * Builds the map HUD's character and item windows, points their callbacks at packet sends through
 * the current map session, and stacks them on mapHost. After that it keeps them in step in three
 * ways. A session listener rebinds them to each session's stores. A collector compares the live
 * state with the last values it pushed and updates only what changed. A map-event collector shows
 * item, card and equipment notices. The back key, UI skin changes and the arrival of the EP5
 * window art are hooked here as well. Every overlay is built and stored before a listener or
 * collector reaches it.
 */
package net.telvetra.client

import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.audio.AudioSettings
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.model.ItemObtainEvent
import net.telvetra.client.model.MapActor
import net.telvetra.client.net.CartPackets
import net.telvetra.client.net.CharStatusPackets
import net.telvetra.client.net.EmotionPackets
import net.telvetra.client.net.InventoryPackets
import net.telvetra.client.net.InventoryStore
import net.telvetra.client.net.ItemCraftPackets
import net.telvetra.client.net.LocalEquipLook
import net.telvetra.client.net.MapClient
import net.telvetra.client.net.SkillPackets
import net.telvetra.client.net.SocialPackets
import net.telvetra.client.net.SocialUiEvent
import net.telvetra.client.net.StoragePackets
import net.telvetra.client.render.DefaultAttackGate
import net.telvetra.client.sprite.EmotionSpriteCache
import net.telvetra.client.ui.AdaptiveBasicInfoOverlay
import net.telvetra.client.ui.AdaptiveEquipmentOverlay
import net.telvetra.client.ui.AdaptiveGameOptionOverlay
import net.telvetra.client.ui.AdaptiveInventoryOverlay
import net.telvetra.client.ui.AdaptiveOptionOverlay
import net.telvetra.client.ui.AdaptiveStatusOverlay
import net.telvetra.client.ui.BasicInfoOverlay
import net.telvetra.client.ui.BattleItemSlotPrefs
import net.telvetra.client.ui.BattlePadOverlay
import net.telvetra.client.ui.CardGetOverlay
import net.telvetra.client.ui.EquipmentOverlay
import net.telvetra.client.ui.GameOptionOverlay
import net.telvetra.client.ui.GameOptionPrefs
import net.telvetra.client.ui.HotkeyOverlay
import net.telvetra.client.ui.InventoryOverlay
import net.telvetra.client.ui.ItemInfoOverlay
import net.telvetra.client.ui.ItemObtainOverlay
import net.telvetra.client.ui.LevelUpButton
import net.telvetra.client.ui.StatusIconsOverlay

private const val TAG = "ItemWindows"

/**
 * The HUD's character and item windows on the map: basic info (its menu opens the windows), status with the
 * level-up button, inventory, equipment, item info, the item- and card-obtained notices, the hotkeys, the battle
 * pad, the status icons, the escape menu (game options; on the back key) and the option window (menu "option"). Their
 * requests go to the map session; they follow its stores through [MainActivity.mapSessionListeners], its
 * [MainActivity.viewModel]'s live state and its map events.
 */
internal fun MainActivity.installItemWindows() {
    val match = FrameLayout.LayoutParams.MATCH_PARENT
    val wrap = FrameLayout.LayoutParams.WRAP_CONTENT
    val scope = lifecycleScope
    // The BGM reapplies its settings whenever they change; when the effective effect volume drops
    // to zero, every sound already playing is stopped rather than left to finish.
    val audio = AudioSettings(this).apply {
        listener = object : AudioSettings.Listener {
            override fun onBgmChanged() = bgm.applySettings()
            override fun onEffectChanged() { if (effectiveEffectVolume() == 0f) sounds.stopAll() }
        }
    }
    // The saved game options are applied to the UI textures before any window below is built.
    val gamePrefs = GameOptionPrefs(this).apply { applyToRuntime(uiTextures) }
    // These lambdas read viewModel.mapSession each time they run, so a callback always reaches the
    // session that is current then, not the one at install time.
    val session = { viewModel.mapSession }
    // With no session or no live state yet, the account id is 0L.
    val accountId = { viewModel.mapSession?.live?.value?.accountId ?: 0L }
    // A null packet is dropped. With no session, send does nothing.
    val send = { packet: ByteArray? -> if (packet != null) viewModel.mapSession?.send(packet) }
    val toast = { text: String -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
    val options = AdaptiveOptionOverlay(this, uiTextures, dataStore, audio, gamePrefs, scope)

    // Unknown ids do nothing. "friend" and "party" toggle the same overlay, and "chat" flips the
    // chat box's visibility directly instead of calling a toggle.
    val openMenu: (String) -> Unit = { id ->
        Log.d(TAG, "menu $id")
        when (id) {
            "info" -> statusOverlay?.toggle()
            "option" -> options.show()
            "item" -> inventoryOverlay?.toggle()
            "equip" -> equipmentOverlay?.toggle()
            "skill" -> skillOverlay?.toggle()
            "map" -> navigation?.toggle()
            "chat" -> chatBox?.let { it.isVisible = !it.isVisible }
            "friend", "party" -> partyOverlay?.toggle()
            "quest" -> questOverlay?.toggle()
            "guild" -> openGuildWindow()
            "market" -> playerMarketOverlay?.toggle()
        }
    }
    // Shown when the inventory or equipment window refuses a drop while the equipment window is
    // open.
    val dropBlocked = { toast("Close the equipment window to drop items.") }
    // Yields true only when the point is inside the equipment window and equipFromInventory
    // reports success. A missing window or a miss yields false, so the caller treats the drop as
    // not handled.
    val equipDrop = { index: Int, x: Float, y: Float ->
        equipmentOverlay?.takeIf { it.containsScreenPoint(x, y) }?.equipFromInventory(index) == true
    }

    // The trailing lambda places a menu shortcut onto the hotkey bar.
    basicInfo = AdaptiveBasicInfoOverlay(this, uiTextures, scope, openMenu) { id -> hotkeyOverlay?.addMenu(id) }
    // Each stat raise goes out as its own status-change packet. Closing the window needs no extra
    // work here.
    statusOverlay = AdaptiveStatusOverlay(this, uiTextures, scope,
        onStatusUp = { stat -> send(CharStatusPackets.buildStatusChange(stat)) }, onClose = {})
    // Tapping the level-up button opens the status window, where the new points are spent.
    levelUpButton = LevelUpButton(this) { statusOverlay?.show() }
    itemInfoOverlay = ItemInfoOverlay(this, uiTextures, itemInfo, scope)
    // Screen drops are turned into hotkey-local coordinates by subtracting the hotkey overlay's
    // screen position. For example, an overlay at (0, 80) and a drop at (300, 500) give (300,
    // 420). The storage and cart handlers each return whether their window took the drop.
    val inventory = InventoryOverlay(
        this, uiTextures, itemInfo, scope,
        onUse = { index -> send(InventoryPackets.buildUseItem(index, accountId())) },
        onEquip = { index, loc -> send(InventoryPackets.buildWearEquip(index, loc)) },
        onDrop = { index, amount -> send(InventoryPackets.buildThrowItem(index, amount)) },
        onUseCard = { index -> send(ItemCraftPackets.buildUseCard(index)) },
        onUnequip = { index -> send(InventoryPackets.buildTakeOffEquip(index)) },
        onShowItemInfo = { index -> itemInfoOverlay?.showItem(index) },
        onDragHighlight = { loc -> equipmentOverlay?.setDragHighlight(loc) },
        onDragEnd = { equipmentOverlay?.clearDragHighlight() },
        onClose = {},
        onPlaceHotkey = { itemId, x, y ->
            val at = IntArray(2).also { hotkeyOverlay?.getLocationOnScreen(it) }
            hotkeyOverlay?.addOrMove(itemId, x - at[0], y - at[1])
        },
        onPlaceHotkeyDock = { itemId -> hotkeyOverlay?.addToDock(itemId) },
        onTryStorageDrop = { index, x, y ->
            (storageOverlay?.containsScreenPoint(x, y) == true).also { into ->
                val item = session()?.inventory?.get(index)
                // The return value is only whether the point lies inside the storage window. The
                // whole stack's amount is sent, and nothing is sent when the slot is empty.
                if (into && item != null) send(StoragePackets.buildMoveBodyToStorage(index, item.amount))
            }
        },
        onReceiveFromStorage = { index ->
            session()?.storage?.get(index)?.let { send(StoragePackets.buildMoveStorageToBody(index, it.amount)) }
        },
        onMoveToStorage = { index, amount -> send(StoragePackets.buildMoveBodyToStorage(index, amount)) },
        hasStorage = { viewModel.state.value.mapLive?.storageOpen == true },
        onTryCartDrop = { index, x, y -> cartOverlay?.takeIf { it.containsScreenPoint(x, y) }?.offerFromInventory(index) == true },
        onReceiveFromCart = { index -> cartOverlay?.offerMoveToInventory(index) },
        onMoveToCart = { index, amount -> send(CartPackets.buildMoveBodyToCart(index, amount)) },
        hasCart = { viewModel.state.value.mapLive?.hasPushCart() == true },
        isEquipmentOpen = { equipmentOverlay?.isShown == true },
        onDropBlockedByEquipWin = dropBlocked,
        onTryEquipDrop = equipDrop,
    )
    // The activity field lets the menus and the skin reload reach the window. The local val keeps
    // a non-null handle for the code below.
    inventoryOverlay = inventory
    val equipment = EquipmentOverlay(
        this, uiTextures, itemInfo, avatars, scope,
        onUnequip = { index -> send(InventoryPackets.buildTakeOffEquip(index)) },
        onEquip = { index, loc -> send(InventoryPackets.buildWearEquip(index, loc)) },
        onShowItemInfo = { index -> itemInfoOverlay?.showItem(index) },
        onToggleShowEquip = { on -> send(SocialPackets.buildConfig(SocialPackets.CONFIG_SHOW_EQUIP, if (on) 1 else 0)) },
        onOpenCart = { cartOverlay?.toggle() },
        onDropBlockedByEquipWin = dropBlocked,
        onClose = {},
    )
    equipmentOverlay = equipment
    // The message table is read each time it is needed, so a table loaded later is still used.
    itemObtain = ItemObtainOverlay(this, uiTextures, itemInfo, scope) { msgTable }
    // The card notice plays its sound through its own player, which follows the same audio
    // settings.
    cardGet = CardGetOverlay(this, uiTextures, itemInfo, scope, WavSoundPlayer(dataStore, audio))
    hotkeyOverlay = HotkeyOverlay(
        this, uiTextures, itemInfo, skillInfo, EmotionSpriteCache(dataStore), scope,
        onUse = { index -> send(InventoryPackets.buildUseItem(index, accountId())) },
        onEquip = { index, loc -> send(InventoryPackets.buildWearEquip(index, loc)) },
        onUseSkill = { skillId, level, inf -> useSkill(skillId, level, inf) },
        onUseEmotion = { emotion -> send(EmotionPackets.buildRequest(emotion)) },
        onOpenMenu = openMenu,
        onPromptDrop = { index -> inventoryOverlay?.promptDrop(index) },
    )
    // Attack order: no monster in range means nothing happens. A slotted skill is cast on the
    // target when the gate accepts its SP cost against the current SP. Otherwise a plain attack is
    // requested with approach on.
    battlePadOverlay = BattlePadOverlay(
        this, skillInfo, scope,
        onAttack = { skill ->
            val target = nearestMonster()
            when {
                target == null -> Unit
                // An unknown skill costs 0, and missing live state counts as -1 SP in the gate's
                // check.
                skill != null && DefaultAttackGate.shouldUseSkill(session()?.skills?.get(skill.skillId)?.spCost ?: 0,
                    session()?.live?.value?.sp ?: -1L) -> send(SkillPackets.buildUseSkill(skill.skillId, skill.level, target.id))
                else -> player.requestAttack(target.id, target.x, target.y, true)
            }
        },
        onUseItem = { itemId ->
            session()?.inventory?.firstBagStack(itemId)?.let { send(InventoryPackets.buildUseItem(it.index, accountId())) }
        },
        onAssignItem = { slot, index ->
            val prefs = BattleItemSlotPrefs(this)
            val ids = prefs.load(battleItemCharId)
            ids[slot] = if (index < 0) 0 else session()?.inventory?.get(index)?.itemId ?: 0
            prefs.save(battleItemCharId, ids)
            refreshBattleItemSlots()
        },
    )
    // The status icons overlay reads its icon art from the data store.
    statusIconsOverlay = StatusIconsOverlay(this, dataStore, scope)
    // Resurrection and returning to the save point both call respawn. The "Settings" entry opens
    // the option window, and any other stub label only shows a toast.
    gameOptions = AdaptiveGameOptionOverlay(this, uiTextures, audio, scope, object : GameOptionOverlay.Callbacks {
        override fun onResurrection() = viewModel.respawn()
        override fun onReturnSavePoint() = viewModel.respawn()
        override fun onCharacterSelect() = viewModel.backToCharSelect()
        override fun onExitToWindows() = viewModel.logout()
        override fun onStub(label: String) = if (label == "Settings") options.show() else toast(label)
    })

    // A FrameLayout draws later children on top. This order keeps the status icons at the bottom
    // and the escape menu (gameOptions) above everything else.
    mapHost.addView(statusIconsOverlay, FrameLayout.LayoutParams(match, match))
    mapHost.addView(hotkeyOverlay, FrameLayout.LayoutParams(match, match))
    mapHost.addView(battlePadOverlay, FrameLayout.LayoutParams(wrap, wrap, Gravity.BOTTOM or Gravity.END))
    mapHost.addView(basicInfo, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.START))
    mapHost.addView(levelUpButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.BOTTOM or Gravity.START))
    mapHost.addView(itemObtain, FrameLayout.LayoutParams(match, match))
    mapHost.addView(statusOverlay, FrameLayout.LayoutParams(match, match))
    // The inventory and equipment windows are added through their adaptive wrappers, not directly.
    mapHost.addView(AdaptiveInventoryOverlay(this, inventory, uiTextures, scope), FrameLayout.LayoutParams(match, match))
    mapHost.addView(AdaptiveEquipmentOverlay(this, equipment, uiTextures, scope), FrameLayout.LayoutParams(match, match))
    mapHost.addView(itemInfoOverlay, FrameLayout.LayoutParams(match, match))
    mapHost.addView(cardGet, FrameLayout.LayoutParams(match, match))
    mapHost.addView(options, FrameLayout.LayoutParams(match, match))
    mapHost.addView(gameOptions, FrameLayout.LayoutParams(match, match))

    // Each map session brings its own stores; null when the session ends.
    mapSessionListeners += { client: MapClient? ->
        val charId = client?.live?.value?.charId
        inventory.bind(client?.inventory)
        equipment.bind(client?.inventory)
        client?.let { itemInfoOverlay?.bind(it.inventory) }
        hotkeyOverlay?.setCharacter(charId)
        hotkeyOverlay?.bind(client?.inventory)
        hotkeyOverlay?.bindSkills(client?.skills)
        hotkeyOverlay?.bindStatus(client?.statusIcons)
        statusIconsOverlay?.bind(client?.statusIcons)
        battlePadOverlay?.setCharacter(charId)
        battlePadOverlay?.bindStatus(client?.statusIcons)
        battleItemCharId = charId ?: 0L
        if (client != null) refreshBattleItemSlots()
    }

    // These locals remember what was last pushed to each window, so each state emission only
    // touches windows whose data changed.
    scope.launch {
        var info: BasicInfoOverlay.State? = null
        var sheet: CharStatusPackets.Sheet? = null
        var look: LocalEquipLook? = null
        var level = 0
        var seqs = emptyList<Int>()
        var dead = false
        // Emissions without live map state are skipped, so the cached values survive between
        // sessions.
        viewModel.state.collect { s ->
            val live = s.mapLive ?: return@collect
            // The character-select entry supplies a name and HP/SP when the live state has not
            // reported them yet.
            val ch = s.characters.firstOrNull { it.charId == live.charId }
            // A negative live value means not yet known and falls back to the character entry,
            // then to 0. For example, live hp -1 with an entry hp of 4500 shows 4500.
            val next = BasicInfoOverlay.State(
                name = live.name.ifBlank { ch?.name.orEmpty() }, jobId = live.jobId, baseLevel = live.baseLevel,
                jobLevel = live.jobLevel, baseExp = live.baseExp, baseExpNext = live.baseExpNext, jobExp = live.jobExp,
                jobExpNext = live.jobExpNext, hp = live.hp.takeIf { it >= 0 } ?: ch?.hp ?: 0,
                maxHp = live.maxHp.takeIf { it >= 0 } ?: ch?.maxHp ?: 0,
                sp = live.sp.takeIf { it >= 0 } ?: ch?.sp?.toLong() ?: 0,
                maxSp = live.maxSp.takeIf { it >= 0 } ?: ch?.maxSp?.toLong() ?: 0,
                zeny = live.zeny, weight = live.weight, maxWeight = live.maxWeight,
            )
            // The inventory's weight display is refreshed together with the basic info, only when
            // the built state differs.
            if (next != info) {
                info = next
                basicInfo?.update(next)
                inventory.updateWeight(live.weight, live.maxWeight)
            }
            if (live.statusSheet != sheet) {
                sheet = live.statusSheet
                statusOverlay?.update(live.statusSheet)
            }
            // The button appears only when the level rises from a known earlier level and status
            // points remain. Because level starts at 0, the first emission never shows it. For
            // example, 10 → 11 with 3 points shows it, but 0 → 11 does not.
            if (level in 1 until live.baseLevel && live.statusSheet.statusPoint > 0) levelUpButton?.show()
            level = live.baseLevel
            // The equipment window's appearance is rebuilt only when the derived equip look
            // differs from the last one.
            if (live.toEquipLook() != look) {
                look = live.toEquipLook()
                equipment.updateAppearance(ch, live.toEquipLook())
            }
            // Effect and cart state are pushed on every emission.
            equipment.setAttachmentState(live.effectState, live.cartType)
            // Inventory, skill and status-icon sequence counters. When any of them moves, the
            // inventory-driven and skill-driven windows reread their stores.
            val nextSeqs = listOf(live.inventorySeq, live.skillSeq, live.statusIconSeq)
            if (nextSeqs != seqs) {
                // The battle slots are recounted only when the inventory counter moves. The empty
                // starting list makes this true on the first emission.
                if (nextSeqs[0] != seqs.getOrNull(0)) refreshBattleItemSlots()
                seqs = nextSeqs
                inventory.updateFromSeq(live.inventorySeq)
                equipment.updateFromSeq(live.inventorySeq)
                hotkeyOverlay?.updateFromSeq(live.inventorySeq)
                hotkeyOverlay?.updateFromSkillSeq(live.skillSeq)
            }
            // The status-icon counter goes to both overlays on every emission, even when the list
            // above did not change.
            hotkeyOverlay?.updateFromStatusSeq(live.statusIconSeq)
            statusIconsOverlay?.updateFromSeq(live.statusIconSeq)
            // Death opens the escape menu in its death layout and lays the player down; coming back to life undoes both.
            if (live.hp == 0L && !dead) { gameOptions?.showDeathEscape(); player.die() }
            else if (live.hp > 0L && dead) { gameOptions?.clearDeathMode(); player.reviveIfDead() }
            // The flag records whether HP is exactly 0, so the death menu and the revive run only
            // on a change between dead and alive.
            dead = live.hp == 0L
        }
    }

    // Item-obtained events feed both notices. An equipment view of another player opens the
    // equipment window titled with message 1361.
    scope.launch {
        viewModel.mapEvents.collect { e ->
            when (e) {
                is ItemObtainEvent -> {
                    itemObtain?.show(e)
                    cardGet?.show(e)
                }
                is SocialUiEvent.EquipView ->
                    equipment.showOther(e.view, MsgStringTable.get(msgTable, 1361, "%s's Equipment"))
                is SocialUiEvent.ShowEquip -> equipment.setShowEquip(e.enabled)
            }
        }
    }

    // The back key on the map closes the window on top, else opens the escape menu.
    onBackPressedDispatcher.addCallback(this) {
        // Off the map, the callback disables itself and dispatches again so the next handler gets
        // the key. Without disabling, the dispatch would land back here endlessly. It is
        // re-enabled afterwards.
        if (!mapHost.isShown) {
            isEnabled = false
            onBackPressedDispatcher.onBackPressed()
            isEnabled = true
            return@addCallback
        }
        // Short-circuit order: escape menu, then option window, then the basic info's windows. The
        // first one that closes something ends the chain. Only when none does is the escape menu
        // opened.
        val closed = gameOptions?.handleBack() == true || options.handleBack() || basicInfo?.handleBack() == true
        if (!closed) gameOptions?.showEscape()
    }

    // Skins change the HUD art; the EP5 art, once it is there, switches the windows to its chrome.
    uiTextures.addOnSkinChangedListener(ReloadHudSkinArtAction(this))
    // promote runs once at install and again whenever a file whose path contains "basewin_bg"
    // becomes ready. The readiness check runs on IO, and the flag keeps the chrome switch to a
    // single time.
    var promoted = false
    val promote = {
        scope.launch {
            if (!promoted && withContext(Dispatchers.IO) { promoteHudEp5ReadyCheck(this@installItemWindows) }) {
                promoted = true
                PromoteHudEp5Chrome(this@installItemWindows).invoke(this)
            }
        }
    }
    promote()
    dataStore.addOnFileReadyListener { rel -> if (rel.contains("basewin_bg", ignoreCase = true)) runOnUiThread { promote() } }
}

/** What the battle pad's item slots show: [ids] with their icons and the amounts in [store]. */
internal fun MainActivity.buildBattleItemSlotUi(ids: IntArray, store: InventoryStore?): List<BattlePadOverlay.ItemSlot> =
    ids.map { id ->
        BattlePadOverlay.ItemSlot(id, battleItemIconCache[id] ?: battleItemAppleFallback[id], store?.amountOf(id) ?: 0)
    }

/** Shows the battle pad's saved item slots now, and loads the icons it lacks in the background. */
private fun MainActivity.refreshBattleItemSlots() {
    // Without a battle pad there is nothing to refresh.
    val pad = battlePadOverlay ?: return
    val store = viewModel.mapSession?.inventory
    val ids = BattleItemSlotPrefs(this).load(battleItemCharId)
    // The slots are shown at once with whatever icons are cached, before any loading starts.
    pad.setItemSlots(buildBattleItemSlotUi(ids, store))
    // An id of 0 marks an empty slot. Ids that already have an icon, or whose load was already
    // tried, are not fetched again.
    val missing = ids.filter { it > 0 && !battleItemIconCache.containsKey(it) && !battleItemIconTriedAtMs.containsKey(it) }
    // Only one icon loader runs at a time. A refresh during a load only redraws the slots.
    if (missing.isEmpty() || battleItemIconsLoading) return
    battleItemIconsLoading = true
    // The loader gets this call's store and slot ids, so a later slot change is not seen by it.
    lifecycleScope.launch(Dispatchers.IO) { refreshBattleItemSlotsLoop(itemInfo, missing, store, pad, ids) }
}

/** The nearest living monster in sight of the own character, or null. */
private fun MainActivity.nearestMonster(): MapActor? {
    val client = viewModel.mapSession ?: return null
    val me = client.live.value ?: return null
    // Distance is the larger of the x and y cell gaps. For example, monsters at offsets (3, 1) and
    // (2, 2) score 3 and 2, so the second is chosen. Monsters with 0 HP are skipped.
    return client.entities.snapshot().filter { it.objectType == MONSTER && it.hp != 0L }
        .minByOrNull { maxOf(kotlin.math.abs(it.x - me.x), kotlin.math.abs(it.y - me.y)) }
}


/** Reloads the skin art of the HUD windows after the UI skin changed. */
internal fun MainActivity.reloadHudSkinArt() {
    // Every HUD window with a skin is reloaded. The option windows have no field, so they are
    // found among mapHost's children.
    basicInfo?.reloadSkinArt()
    statusOverlay?.reloadSkinArt()
    inventoryOverlay?.reloadSkinArt()
    equipmentOverlay?.reloadSkinArt()
    storageOverlay?.reloadSkinArt()
    cartOverlay?.reloadSkinArt()
    skillOverlay?.reloadSkinArt()
    gameOptions?.reloadSkinArt()
    chatBox?.reloadSkinArt()
    chatRoomOverlay?.reloadSkinArt()
    chatRoomCreateOverlay?.reloadSkinArt()
    partyHelperOverlay?.reloadSkinArt()
    guildCompanionOverlay?.reloadSkinArt()
    vendingSetupOverlay?.reloadSkinArt()
    navigation?.reloadSkinArt()
    mapHost.children.filterIsInstance<AdaptiveOptionOverlay>().forEach { it.reloadSkinArt() }
}

/**
 * Object type compared in nearestMonster to pick monsters.
 */
private const val MONSTER = 5
