/*
 * Builds the map's trade, storage and NPC windows, wiring each one's callbacks to packet builders
 * that go out through whichever map session is current, and stores each window in a MainActivity
 * field so other code can reach it. All windows are stacked full-screen on mapHost. A listener
 * rebinds their inventory, storage and cart stores each time the session changes. Two coroutines
 * in the lifecycle scope then drive them: one follows the view-model state to open, repaint and
 * close the storage and to sync the cart, and the other routes each map event to the window or
 * windows that handle it.
 */
package net.telvetra.client

import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.telvetra.client.net.AutoSpellListEvent
import net.telvetra.client.net.AutoSpellPackets
import net.telvetra.client.net.CartPackets
import net.telvetra.client.net.ItemCraftEvent
import net.telvetra.client.net.ItemCraftPackets
import net.telvetra.client.net.MapClient
import net.telvetra.client.net.NpcDialogEvent
import net.telvetra.client.net.NpcDialogPackets
import net.telvetra.client.net.PlayerMarketPackets
import net.telvetra.client.net.PlayerMarketUiEvent
import net.telvetra.client.net.ShopPackets
import net.telvetra.client.net.ShopUiEvent
import net.telvetra.client.net.SkillPackets
import net.telvetra.client.net.StoragePackets
import net.telvetra.client.net.VendingPackets
import net.telvetra.client.net.VendingUiEvent
import net.telvetra.client.sprite.ProduceRecipeRepository
import net.telvetra.client.ui.CartOverlay
import net.telvetra.client.ui.ChangeCartOverlay
import net.telvetra.client.ui.Ep5InputBoxOverlay
import net.telvetra.client.ui.ItemSelectionOverlay
import net.telvetra.client.ui.NpcDialogOverlay
import net.telvetra.client.ui.NpcStoreOverlay
import net.telvetra.client.ui.PlayerMarketOverlay
import net.telvetra.client.ui.StorageOverlay
import net.telvetra.client.ui.TalkBoxInputOverlay
import net.telvetra.client.ui.VendingSetupOverlay
import net.telvetra.client.ui.VendingShopOverlay
import net.telvetra.client.ui.WarpMenuOverlay

/**
 * The NPC and merchant windows on the map: the NPC talk box, the NPC shop, the storage, the cart and its type
 * picker, vending (setup, another player's shop, the signs over shops), the player market, and the item pickers
 * (identify, cards, produce, arrows, auto spell) with the warp portal menu. Their requests go to the map session;
 * they follow its stores through [MainActivity.mapSessionListeners], the live state's storage and cart counters
 * and the session's map events.
 */
internal fun MainActivity.installMerchantWindows() {
    val match = FrameLayout.LayoutParams.MATCH_PARENT
    val scope = lifecycleScope
    // The session is looked up on every call, so callbacks built once here reach whichever session
    // is current; with no session, the safe call skips the send.
    val send = { packet: ByteArray -> viewModel.mapSession?.send(packet) }
    // One input box serves both the NPC store and the vending shop.
    val amountBox = Ep5InputBoxOverlay(this, uiTextures, scope)
    // The same max value fills both numeric arguments of show, and the chosen amount goes to onOk.
    val askAmount = { name: String, max: Int, onOk: (Int) -> Unit -> amountBox.show(name, max, max, onOk) }

    val dialog = NpcDialogOverlay(
        this, uiTextures, scope,
        onNext = { id -> send(NpcDialogPackets.buildNext(id)) },
        onClose = { id -> send(NpcDialogPackets.buildClose(id)) },
        onMenu = { id, choice -> send(NpcDialogPackets.buildChooseMenu(id, choice)) },
        onInputNumber = { id, value -> send(NpcDialogPackets.buildInputNumber(id, value)) },
        onInputText = { id, text -> send(NpcDialogPackets.buildInputText(id, text)) },
    )
    // Set before any event can arrive, so later code finds the dialog through the field.
    npcDialogOverlay = dialog
    val talkBox = TalkBoxInputOverlay(this)
    talkBoxInputOverlay = talkBox
    val store = NpcStoreOverlay(
        this, uiTextures, scope, itemInfo,
        onDealType = { id, sell -> send(ShopPackets.buildSelectDealType(id, sell)) },
        onBuy = { lines -> send(ShopPackets.buildBuy(lines)) },
        onSell = { lines -> send(ShopPackets.buildSell(lines)) },
        onCashBuy = { lines, kafraPoints -> send(ShopPackets.buildCashBuy(lines, kafraPoints)) },
        onSellToBuyingStore = { aid, storeId, lines -> send(VendingPackets.buildTradeBuyingStore(aid, storeId, lines)) },
        onAskAmount = askAmount,
        onShowItemInfo = { itemId -> itemInfoOverlay?.showItemId(itemId) },
    )
    npcStoreOverlay = store
    val storage = StorageOverlay(
        this, uiTextures, itemInfo, scope,
        onMoveToBody = { index, amount -> send(StoragePackets.buildMoveStorageToBody(index, amount)) },
        onMoveFromBody = { index, amount -> send(StoragePackets.buildMoveBodyToStorage(index, amount)) },
        onCloseStorage = { send(StoragePackets.buildCloseStorage()) },
    )
    storageOverlay = storage
    // A cart item dropped on the screen moves to the inventory only if the point lies inside the
    // inventory window and the cart accepts the offer; because of &&, no offer is made for a drop
    // outside.
    val cart = CartOverlay(
        this, uiTextures, itemInfo, scope,
        onMoveToBody = { index, amount -> send(CartPackets.buildMoveCartToBody(index, amount)) },
        onMoveFromBody = { index, amount -> send(CartPackets.buildMoveBodyToCart(index, amount)) },
        onTryInventoryDrop = { index, x, y ->
            inventoryOverlay?.containsScreenPoint(x, y) == true && cartOverlay?.offerMoveToInventory(index) == true
        },
    )
    // The drop callback above reads this field, which is assigned here before any drop can happen.
    cartOverlay = cart
    // Not kept in a field; it opens only through the Change Cart skill event below, and the chosen
    // type goes straight to the server.
    val changeCart = ChangeCartOverlay(this, dataStore, uiTextures, scope) { type -> send(CartPackets.buildChangeCart(type)) }
    // Cancelling sends the same open-store request with the cancel result, an empty title and no
    // offers.
    val vendingSetup = VendingSetupOverlay(
        this, uiTextures, scope, itemInfo,
        onOpen = { title, offers -> send(VendingPackets.buildReqOpenStore2(VendingPackets.RESULT_OPEN, title, offers)) },
        onCancel = { send(VendingPackets.buildReqOpenStore2(VendingPackets.RESULT_CANCEL, "", emptyList())) },
    )
    vendingSetupOverlay = vendingSetup
    val vendingShop = VendingShopOverlay(
        this, uiTextures, scope, itemInfo,
        onBuy = { aid, venderId, lines -> send(VendingPackets.buildPurchaseFromMc(aid, venderId, lines)) },
        onAskAmount = askAmount,
        onCloseShop = { send(VendingPackets.buildCloseStore()) },
    )
    vendingShopOverlay = vendingShop
    // A tap on a player's shop sign asks for the seller's item list when the shop is a vending
    // one, and otherwise asks for that player's buying store.
    glView.onOpenPlayerShop = { aid, kind ->
        send(if (kind == VendingPackets.ShopKind.VENDING) VendingPackets.buildReqBuyFromMc(aid) else VendingPackets.buildReqClickBuyingStore(aid))
    }
    val market = PlayerMarketOverlay(
        this, uiTextures, scope, itemInfo,
        onQuery = { type, page, category, sort, name ->
            send(PlayerMarketPackets.buildQuery(type, page, category = category, sort = sort, name = name))
        },
        onCheckout = { lines -> send(PlayerMarketPackets.buildCheckout(lines)) },
    )
    playerMarketOverlay = market
    // The picker also gets a produce recipe repository read from the app's assets and the skill
    // info.
    val selection = ItemSelectionOverlay(
        this, uiTextures, scope, itemInfo, ProduceRecipeRepository(assets), skillInfo,
        onIdentify = { index -> send(ItemCraftPackets.buildIdentify(index)) },
        onCancelIdentify = { send(ItemCraftPackets.buildIdentifyCancel()) },
        onInsertCard = { card, equip -> send(ItemCraftPackets.buildInsertCard(card, equip)) },
        onProduce = { itemId, materials -> send(ItemCraftPackets.buildProduceMix(itemId, materials)) },
        onMakeArrow = { itemId -> send(ItemCraftPackets.buildMakingArrow(itemId)) },
        onAutoSpell = { skillId -> send(AutoSpellPackets.buildSelectAutoSpell(skillId)) },
    )
    itemSelectionOverlay = selection
    // Its destinations and pick callback are supplied later by the WarpList event.
    val warpMenu = WarpMenuOverlay(this)
    warpMenuOverlay = warpMenu

    // Added in this order, so later views draw above earlier ones; the amount box is last and
    // therefore sits over the store and vending shop that open it.
    for (v in listOf(dialog, store, storage, cart, changeCart, vendingSetup, vendingShop, market, selection,
        warpMenu, talkBox, amountBox)) {
        mapHost.addView(v, FrameLayout.LayoutParams(match, match))
    }

    // Each map session brings its own stores; null when the session ends.
    mapSessionListeners += { client: MapClient? ->
        store.bindInventory(client?.inventory)
        storage.bind(client?.storage)
        storage.bindInventory(client?.inventory)
        cart.bind(client?.cart)
        cart.bindInventory(client?.inventory)
        vendingSetup.bindCart(client?.cart)
        selection.bindInventory(client?.inventory)
    }

    // The storage opens with the server's count and closes with its close; the stores' counters repaint them.
    scope.launch {
        // Remembers the last seen storage flag, so show runs once per opening instead of on every
        // state update.
        var open = false
        viewModel.state.collect { s ->
            val live = s.mapLive ?: return@collect
            if (live.storageOpen) {
                storage.setCountLabel(live.storageCount, live.storageMax)
                // Example: a flag going from false to true shows the window; from true to true it
                // refreshes the label and resyncs; from true to false it dismisses the window
                // below; from false to false it does nothing.
                if (!open) storage.show() else storage.syncIfNeeded()
            } else if (open) {
                storage.dismiss()
            }
            open = live.storageOpen
            // Runs on every state update that has live map state, whatever the storage flag is.
            cart.syncIfNeeded()
        }
    }

    scope.launch {
        // Events whose type matches no branch are ignored.
        viewModel.mapEvents.collect { e ->
            when (e) {
                is NpcDialogEvent -> dialog.handle(e)
                is ShopUiEvent -> store.handle(e)
                is VendingUiEvent -> {
                    // The cart count label and the shop signs are handled here before the event is
                    // passed to the windows; a null shopSigns drops the sign update.
                    when (e) {
                        is VendingUiEvent.CartCount -> cart.setCountLabel(e.itemCount, e.maxCount, e.weight, e.maxWeight)
                        is VendingUiEvent.SignAppear -> shopSigns?.put(e.entry)
                        is VendingUiEvent.SignDisappear -> shopSigns?.remove(e.aid)
                        // The own stall: open, the player stands still and sends nothing.
                        VendingUiEvent.SetupAck -> player.setOwnShopOpen(true)
                        // A close clears the own-shop flag that the setup acknowledgement set.
                        VendingUiEvent.Close -> player.setOwnShopOpen(false)
                        else -> Unit
                    }
                    // Every vending event, including those already handled above, is passed on to
                    // all three vending-related windows.
                    store.handle(e)
                    vendingSetup.handle(e)
                    vendingShop.handle(e)
                }
                is PlayerMarketUiEvent -> market.handle(e)
                is ItemCraftEvent -> selection.handle(e)
                is AutoSpellListEvent -> selection.showAutoSpell(e)
                // The warp portal's destinations; the pick (or "cancel") goes back to the server.
                is SkillPackets.WarpList -> warpMenu.show("Please select a destination.", e.skillId, e.maps) { map ->
                    send(SkillPackets.buildSelectWarpPoint(e.skillId, map))
                }
                // The Change Cart skill run by the server opens the cart picker.
                is SkillPackets.SkillEntry -> if (e.skillId == SkillPackets.MC_CHANGECART) {
                    // The cart picker receives the current base level, or 1 when there is no live
                    // map state.
                    changeCart.show(viewModel.state.value.mapLive?.baseLevel ?: 1)
                }
            }
        }
    }
}
