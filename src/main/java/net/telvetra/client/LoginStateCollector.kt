/*
 * Mirrors each emitted LoginUiState onto the login widgets and onto shared MainActivity fields,
 * re-applying every visibility from scratch on each emission. It first updates the credentials,
 * spinner, inline error and alert dialog. It then handles server selection and picks one of three
 * branches: logged in and on a map, logged in at the character lobby, or logged out. State that
 * must outlive a single emission lives on MainActivity and is read and reset here: createPending,
 * createSlot, loadedMapName, loadingMapName, currentWorld and the bound-map keys. Every branch
 * that shows a session does nothing but prepareLoginBootShell until patchesReady is true; emission
 * touches Views, so it must run on the main thread.
 */
package net.telvetra.client

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector
import net.telvetra.client.MainActivity.AuthScreen
import net.telvetra.client.data.master.MasterApiClient
import net.telvetra.client.render.MapGlView
import net.telvetra.client.screens.LoginUiState
import net.telvetra.client.ui.AdaptiveLoginPanel

/**
 * Collects [LoginUiState] and switches [MainActivity] between the auth screens, the character
 * lobby and the map view.
 */
internal class LoginStateCollector(
    private val pinInput: EditText,
    private val loginPanel: AdaptiveLoginPanel,
    private val authProgressBar: ProgressBar,
    private val authErrorView: TextView,
    private val mainActivity: MainActivity,
    private val authLayout: FrameLayout,
    private val pinHintView: TextView,
    private val rootLayout: LinearLayout,
    private val errorView: TextView,
    private val progressBar: ProgressBar,
    private val lobbyLayout: FrameLayout,
    private val mapHostLayout: FrameLayout,
    private val glView: MapGlView,
) : FlowCollector<LoginUiState> {

    override suspend fun emit(state: LoginUiState) {
        // setText fires any TextWatcher and moves the cursor, so the PIN field is written only
        // when its text differs from the state's pincode.
        if (pinInput.text.toString() != state.pincode) {
            pinInput.setText(state.pincode)
        }
        loginPanel.setCredentials(state.username, state.password, state.rememberMe)
        loginPanel.setRegisterAvailable(!state.registrationWeb.isNullOrBlank())
        // The panel spinner covers only the credential phase. For example, loading=true with
        // awaitingServerSelect=false and loggedIn=false turns it on, while the same loading during
        // server selection leaves it off.
        loginPanel.setLoading(state.loading && !state.awaitingServerSelect && !state.loggedIn)
        // Shown while loading on the login or server-select screens; once logged in and past
        // server selection, the lobby progressBar below takes over.
        authProgressBar.visibility =
            if ((state.awaitingServerSelect || !state.loggedIn) && state.loading) View.VISIBLE
            else View.GONE
        // Equivalent to (!loggedIn || awaitingServerSelect) && error != null && alertMessage ==
        // null, so a pending alert always hides the inline error. With loggedIn=true,
        // awaitingServerSelect=false and error="x", this view is hidden and the lobby errorView
        // shows the text instead.
        authErrorView.visibility =
            if ((!state.loggedIn && !state.awaitingServerSelect || state.awaitingServerSelect) &&
                state.error != null && state.alertMessage == null
            ) View.VISIBLE else View.GONE
        // The text is written even when the view is hidden; a null error becomes an empty string.
        authErrorView.text = state.error ?: ""

        val alert = state.alertMessage
        if (alert != null) {
            // When play is blocked, the alert is cleared in the view model and the exit dialog
            // replaces the disconnect alert. A null block reason falls back to "unavailable".
            if (!MasterApiClient.isPlayAllowed()) {
                mainActivity.viewModel.clearAlert()
                mainActivity.showSubscriptionExitDialog(
                    MasterApiClient.getBlockReason() ?: "unavailable",
                )
            } else {
                MainActivity.showDisconnectAlert(mainActivity, alert)
            }
        } else {
            // With no alert in the state, a still-visible alert box is dismissed, so the dialog
            // tracks the state rather than staying up on its own.
            mainActivity.alertBox?.let { box ->
                if (box.visibility == View.VISIBLE) box.dismiss()
            }
        }

        // Server selection needs a session. Before patches are ready, only the boot shell is
        // prepared. The first emission switches to the Server screen; later ones push the list and
        // selected index straight into serverPanel.
        if (state.awaitingServerSelect && state.session != null) {
            if (!mainActivity.patchesReady) {
                mainActivity.prepareLoginBootShell()
            } else {
                mainActivity.googleAuthBar?.hideBar()
                authLayout.visibility = View.VISIBLE
                mainActivity.updateSkinOverrides(mapActive = false, sessionActive = true)
                mainActivity.ensureLobbyPanels()
                if (mainActivity.authScreen != AuthScreen.Server) {
                    mainActivity.showAuthScreen(AuthScreen.Server)
                } else {
                    mainActivity.serverPanel?.setServers(state.charServers)
                    mainActivity.serverPanel?.setSelectedIndex(state.selectedCharServerIndex)
                }
            }
        }

        // A Google-auth error is shown only once loading has finished and no alert is pending, so
        // it does not flash during a request.
        if (mainActivity.authScreen == AuthScreen.GoogleAuth &&
            !state.loading &&
            state.error != null &&
            state.alertMessage == null
        ) {
            mainActivity.googleAuthBar?.showError(state.error ?: "")
        }

        // From here on, a logged-in state with a session is applied. The early return leaves the
        // whole lobby and map setup for an emission that arrives after patchesReady is true.
        if (state.loggedIn && state.session != null) {
            if (!mainActivity.patchesReady) {
                mainActivity.prepareLoginBootShell()
                return
            }
            authLayout.visibility = View.GONE
            // Being on a map is derived only from mapEnter being non-null; mapLive alone does not
            // count.
            val inMap = state.mapEnter != null
            mainActivity.updateSkinOverrides(mapActive = inMap, sessionActive = state.loggedIn)
            mainActivity.ensureLobbyPanels()
            // The PIN prompt appears only in the lobby when the server asks for it, and its input
            // is disabled while a request is loading.
            val showPin = state.needsPincode && !inMap
            pinHintView.visibility = if (showPin) View.VISIBLE else View.GONE
            pinInput.visibility = if (showPin) View.VISIBLE else View.GONE
            pinInput.isEnabled = showPin && !state.loading

            rootLayout.setPadding(0, 0, 0, 0)

            // charSelectPanel may take the error for its own dialog. In that case the lobby error
            // is cleared in the view model and the inline errorView stays empty. For example,
            // lobbyErr="x" with consumeLobbyError returning true gives GONE and "".
            val lobbyErr = state.error
            val consumedByDialog = lobbyErr != null &&
                (mainActivity.charSelectPanel?.consumeLobbyError(lobbyErr) == true)
            if (consumedByDialog) {
                mainActivity.viewModel.clearLobbyError()
            }
            errorView.visibility =
                if (!inMap && lobbyErr != null && !consumedByDialog) View.VISIBLE else View.GONE
            errorView.text = if (consumedByDialog || lobbyErr == null) "" else lobbyErr
            progressBar.visibility = if (!inMap && state.loading) View.VISIBLE else View.GONE

            // A pending create is resolved on the first emission that is not loading, and
            // createPending is cleared first so later emissions skip this check. Success needs no
            // error, a list longer than charsBeforeCreate, and createSlot >= 0. For example,
            // charsBeforeCreate=2, three characters and createSlot=1 highlight slot 1 and reset
            // createSlot to -1. Any failure keeps the create panel open.
            var createHighlightSlot: Int? = null
            if (mainActivity.createPending && !state.loading) {
                mainActivity.createPending = false
                if (state.error != null ||
                    state.characters.size <= mainActivity.charsBeforeCreate ||
                    mainActivity.createSlot < 0
                ) {
                    mainActivity.ensureLobbyPanels()
                    lobbyLayout.visibility = View.VISIBLE
                    mainActivity.charSelectPanel?.visibility = View.GONE
                    mainActivity.createCharPanel?.visibility = View.VISIBLE
                } else {
                    createHighlightSlot = mainActivity.createSlot
                    mainActivity.createSlot = -1
                    mainActivity.showCharSelectLobby()
                }
            }
            // createHighlightSlot is non-null only on the emission that finished a successful
            // create, so the highlight is passed once.
            if (!inMap) {
                mainActivity.charSelectPanel?.setCharacters(
                    state.characters,
                    createHighlightSlot,
                    mainActivity.effectiveOpenCharSlots(state),
                )
                // seen is local, so a map shared by two characters is prefetched once per
                // emission, but the same maps are requested again on every later lobby emission.
                // Blank normalized names are skipped.
                val seen = mutableSetOf<String>()
                for (c in state.characters) {
                    val mapName = mainActivity.normalizeMapName(c.mapName)
                    if (mapName.isNotBlank() && seen.add(mapName)) {
                        mainActivity.prefetchMapAssets(mapName)
                    }
                }
            }
            mainActivity.charSelectPanel?.setLoading(state.loading)
            mainActivity.createCharPanel?.setLoading(state.loading)

            val entered = state.mapEnter
            // Entering a map drops any pending create and hides the lobby before the map surfaces
            // are shown.
            if (entered != null) {
                mainActivity.ensureGameplayData()
                mainActivity.createPending = false
                mainActivity.createSlot = -1
                lobbyLayout.visibility = View.GONE
                // Live map data, when present, takes priority over the entry packet for both the
                // map name and the cell position.
                val live = state.mapLive
                // Strip the file extension and any NUL padding from the map name.
                val mapName = (live?.mapName ?: entered.mapName)
                    .substringBeforeLast('.')
                    .substringBefore('\u0000')
                    .trim()
                mapHostLayout.visibility = View.VISIBLE
                glView.visibility = View.VISIBLE
                // Resuming the GL view here pairs with the onPause calls in both branches that
                // leave the map.
                glView.onResume()
                mainActivity.miniMap?.setPrefsEnabled(mainActivity.clientOptionPrefs.minimapEnabled)

                // If no character matches the entered charId, the first character in the list is
                // used and a warning is logged. An empty list leaves ourChar null, and the
                // controller is then not attached.
                val matchedChar = state.characters.firstOrNull { it.charId == entered.charId }
                val ourChar = matchedChar ?: state.characters.firstOrNull()
                if (matchedChar == null && ourChar != null) {
                    Log.w(
                        "MainActivity",
                        "no char matches entered id ${entered.charId} " +
                            "(list=${state.characters.map { it.charId }}) — using '${ourChar.name}'",
                    )
                }

                // The resolved cell is stored on MainActivity, whatever the outcome of the attach
                // check below.
                val cellX = live?.x ?: entered.x
                val cellY = live?.y ?: entered.y
                mainActivity.lastMapCellX = cellX
                mainActivity.lastMapCellY = cellY

                // Per-map bindings and map-scoped dialogs are reset only when the target differs
                // from both the loaded and the loading map. Repeated emissions for the same map,
                // including one still loading, keep them, and ensureMapLoaded is still called on
                // every emission.
                if (mapName != mainActivity.loadedMapName && mapName != mainActivity.loadingMapName) {
                    mainActivity.attachedKey = null
                    mainActivity.boundMiniMapKey = null
                    mainActivity.boundTownInfoMap = null
                    mainActivity.boundNaviRouteMap = null
                    mainActivity.npcDialogOverlay?.clear()
                    mainActivity.npcStoreOverlay?.dismiss()
                    mainActivity.storageOverlay?.dismiss(false)
                    mainActivity.closeMerchantUi()
                }
                mainActivity.ensureMapLoaded(mapName, ourChar)

                // The character is attached only when currentWorld already holds this map,
                // normalized the same way and compared without case, and no load is in progress.
                // Otherwise this emission attaches nothing and binds no minimap.
                val world = mainActivity.currentWorld
                if (world != null &&
                    world.mapName.substringBeforeLast('.').substringBefore('\u0000').trim()
                        .equals(mapName, ignoreCase = true) &&
                    mainActivity.loadingMapName == null
                ) {
                    if (ourChar != null) mainActivity.attachController(world, ourChar, cellX, cellY)
                    mainActivity.bindMiniMap(mapName, world)
                }
                // The view model's current shop and chat-room signs are put into the overlays
                // again on each map emission.
                mainActivity.shopSigns?.let { c ->
                    for (sign in mainActivity.viewModel.shopSignSnapshot()) {
                        c.put(sign)
                    }
                }
                mainActivity.chatRooms?.let { c ->
                    for (sign in mainActivity.viewModel.chatRoomSignSnapshot()) {
                        c.put(sign)
                    }
                }
            } else {
                // In the lobby without a map, the map session keep-alive is turned off and the
                // character list is shown, unless a create is pending or the create panel is
                // already open.
                mainActivity.setMapSessionKeepAlive(false)
                lobbyLayout.visibility = View.VISIBLE
                if (!mainActivity.createPending && mainActivity.createCharPanel?.visibility != View.VISIBLE) {
                    mainActivity.showCharSelectLobby()
                }
                mainActivity.gameOptions?.clearDeathMode()
                mainActivity.miniMap?.clearMap()
                mainActivity.miniMap?.visibility = View.GONE
                mainActivity.itemObtain?.release()
                mainActivity.cardGet?.release()
                mainActivity.chatBox?.clear()
                mainActivity.whisperBoxOverlay?.clearAll()
                mainActivity.chatRoomOverlay?.dismissSilent()
                mainActivity.chatRoomCreateOverlay?.hide()
                mainActivity.partyOverlay?.dismiss()
                mainActivity.questOverlay?.dismiss()
                mainActivity.questStatusOverlay?.bind(null)
                mainActivity.partyHelperOverlay?.hide()
                mainActivity.guildOverlay?.dismiss()
                mainActivity.guildHelperOverlay?.hide()
                mainActivity.guildCompanionOverlay?.hide()
                mainActivity.basicInfo?.clear()
                mainActivity.npcDialogOverlay?.clear()
                mainActivity.npcStoreOverlay?.dismiss()
                mainActivity.talkBoxInputOverlay?.dismiss()
                mainActivity.closeMerchantUi()
                mainActivity.shopSigns?.clear()
                mainActivity.chatRooms?.clear()
                mainActivity.statusOverlay?.dismiss()
                mainActivity.levelUpButton?.dismiss()
                mainActivity.storageOverlay?.dismiss(false)
                mainActivity.inventoryOverlay?.dismiss()
                mainActivity.equipmentOverlay?.dismiss()
                mainActivity.tradeOverlay?.dismiss()
                mainActivity.skillOverlay?.dismiss()
                mainActivity.skillOverlay?.bind(null, 0)
                mainActivity.skillOverlay?.setCharacter(null)
                mainActivity.statusIconsOverlay?.bind(null)
                mainActivity.hotkeyOverlay?.setCharacter(null)
                mainActivity.hotkeyOverlay?.bind(null)
                mainActivity.hotkeyOverlay?.bindSkills(null)
                mainActivity.hotkeyOverlay?.bindStatus(null)
                mainActivity.battlePadOverlay?.bindStatus(null)
                mainActivity.emotionOverlay?.dismiss()
                mainActivity.emotionFx?.clear()
                mainActivity.lockOnFx?.clear()
                mainActivity.entityDialog?.clear()
                mainActivity.boundMiniMapKey = null
                mainActivity.boundTownInfoMap = null
                mainActivity.boundNaviRouteMap = null
                // Pausing and hiding the GL view and nulling loadedMapName, loadingMapName,
                // currentWorld and attachedKey make the next map entry pass the name check above,
                // so per-map state is reset and the map is loaded again.
                glView.onPause()
                glView.visibility = View.GONE
                mapHostLayout.visibility = View.GONE
                mainActivity.loadingOverlay?.hide()
                mainActivity.loadedMapName = null
                mainActivity.loadingMapName = null
                mainActivity.currentWorld = null
                mainActivity.attachedKey = null
                mainActivity.entityController?.detach()
                mainActivity.strFxController?.clear()
                mainActivity.level99AuraController?.clear()
                mainActivity.groundItemController?.setStore(null)
                mainActivity.groundItemController?.setWorld(null)
                mainActivity.mapAmbient.detach()
                mainActivity.bgm.playLogin()
            }
        } else {
            // A logged-out state tears things down only after the subscription gate and patches
            // are done, and only when something besides the bare auth layout is on screen. An auth
            // screen already showing alone is left as it is.
            mainActivity.setMapSessionKeepAlive(false)
            if (mainActivity.subscriptionGatePassed && mainActivity.patchesReady &&
                (authLayout.visibility != View.VISIBLE ||
                    lobbyLayout.visibility == View.VISIBLE ||
                    mapHostLayout.visibility == View.VISIBLE)
            ) {
                mainActivity.createPending = false
                rootLayout.setPadding(0, 0, 0, 0)
                lobbyLayout.visibility = View.GONE
                // With an alert, the Google path only sets the flags that prefer the Google lobby
                // and block silent Google login; without Google auth, the Login screen is shown.
                if (state.alertMessage != null) {
                    if (mainActivity.isGoogleAuthEnabled()) {
                        mainActivity.preferGoogleAuthLobby = true
                        mainActivity.blockSilentGoogleLogin = true
                    } else {
                        authLayout.visibility = View.VISIBLE
                        mainActivity.showAuthScreen(AuthScreen.Login)
                    }
                } else if (mainActivity.preferGoogleAuthLobby || mainActivity.blockSilentGoogleLogin) {
                    if (mainActivity.isGoogleAuthEnabled()) {
                        authLayout.visibility = View.VISIBLE
                        mainActivity.presentGoogleAuthLobby()
                    } else {
                        authLayout.visibility = View.VISIBLE
                        mainActivity.showAuthScreen(AuthScreen.Login)
                    }
                } else if (!mainActivity.tryEnterSoleConnection()) {
                    authLayout.visibility = View.VISIBLE
                    mainActivity.showCharSelectLobby()
                    mainActivity.showAuthScreen(AuthScreen.Service)
                    mainActivity.servicePanel?.reloadConnections()
                } else {
                    authLayout.visibility = View.VISIBLE
                }
                mainActivity.bgm.playLogin()
                // This teardown closely follows the lobby branch, unbinding overlays and clearing
                // map fields so that the next login starts with no map state bound.
                mainActivity.gameOptions?.clearDeathMode()
                mainActivity.miniMap?.clearMap()
                mainActivity.miniMap?.visibility = View.GONE
                mainActivity.loadingOverlay?.hide()
                mainActivity.chatBox?.clear()
                mainActivity.whisperBoxOverlay?.clearAll()
                mainActivity.chatRoomOverlay?.dismissSilent()
                mainActivity.chatRoomCreateOverlay?.hide()
                mainActivity.partyOverlay?.dismiss()
                mainActivity.questOverlay?.dismiss()
                mainActivity.questStatusOverlay?.bind(null)
                mainActivity.partyHelperOverlay?.hide()
                mainActivity.guildOverlay?.dismiss()
                mainActivity.guildHelperOverlay?.hide()
                mainActivity.guildCompanionOverlay?.hide()
                mainActivity.basicInfo?.clear()
                mainActivity.npcDialogOverlay?.clear()
                mainActivity.npcStoreOverlay?.dismiss()
                mainActivity.talkBoxInputOverlay?.dismiss()
                mainActivity.closeMerchantUi()
                mainActivity.shopSigns?.clear()
                mainActivity.chatRooms?.clear()
                mainActivity.statusOverlay?.dismiss()
                mainActivity.levelUpButton?.dismiss()
                mainActivity.storageOverlay?.dismiss(false)
                mainActivity.inventoryOverlay?.dismiss()
                mainActivity.equipmentOverlay?.dismiss()
                mainActivity.tradeOverlay?.dismiss()
                mainActivity.skillOverlay?.dismiss()
                mainActivity.skillOverlay?.bind(null, 0)
                mainActivity.skillOverlay?.setCharacter(null)
                mainActivity.statusIconsOverlay?.bind(null)
                mainActivity.hotkeyOverlay?.setCharacter(null)
                mainActivity.hotkeyOverlay?.bind(null)
                mainActivity.hotkeyOverlay?.bindSkills(null)
                mainActivity.hotkeyOverlay?.bindStatus(null)
                mainActivity.battlePadOverlay?.bindStatus(null)
                mainActivity.emotionOverlay?.dismiss()
                mainActivity.emotionFx?.clear()
                mainActivity.lockOnFx?.clear()
                mainActivity.entityDialog?.clear()
                mainActivity.boundMiniMapKey = null
                mainActivity.boundTownInfoMap = null
                mainActivity.boundNaviRouteMap = null
                glView.onPause()
                glView.visibility = View.GONE
                mapHostLayout.visibility = View.GONE
                mainActivity.loadedMapName = null
                mainActivity.loadingMapName = null
                mainActivity.currentWorld = null
                mainActivity.attachedKey = null
                mainActivity.entityController?.detach()
                mainActivity.strFxController?.clear()
                mainActivity.level99AuraController?.clear()
                mainActivity.groundItemController?.setStore(null)
                mainActivity.groundItemController?.setWorld(null)
                mainActivity.mapAmbient.detach()
            }
        }
    }
}
