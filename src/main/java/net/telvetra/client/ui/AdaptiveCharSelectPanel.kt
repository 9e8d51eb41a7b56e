/*
 * Hosts one char-select panel at a time and forwards every CharSelectPanelView call to it, picking
 * among three panel types from ClientUi.useCharSelectV3 and asset checks. The constructor may
 * install a panel at once, then a coroutine re-checks assets off the main thread and either
 * reloads the current panel's art or swaps in another type on Main. Characters, focus, slot count
 * and loading state are stored in pending fields as well as forwarded, so a panel installed later
 * is brought up to date by applyPending. When an Ep5-style panel replaces an existing panel, it
 * receives the slot that the old panel had selected.
 */
package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.ClientUi
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.sprite.AvatarRepository

/**
 * Char-select façade that shows a classic [CharSelectPanel], an
 * [Ep5CharSelectPanel] or an [Ep5CharSelectV3Panel], depending on
 * [ClientUi.useCharSelectV3] and on which assets [UiTextureLoader] can supply.
 * Pending characters, focus and loading state are replayed onto whichever
 * panel becomes the delegate.
 */
class AdaptiveCharSelectPanel(
    context: Context,
    private val textures: UiTextureLoader,
    private val avatars: AvatarRepository,
    private val dataStore: RemoteDataStore,
    private val scope: CoroutineScope,
    private val msgTable: List<String> = emptyList(),
    private val callbacks: CharSelectPanelCallbacks,
) : FrameLayout(context), CharSelectPanelView {

    /**
     * At most one of these three is non-null after any promotion, because each promote function
     * nulls the other two.
     */
    private var classic: CharSelectPanel? = null
    private var ep5: Ep5CharSelectPanel? = null
    private var ep5V3: Ep5CharSelectV3Panel? = null
    /**
     * Null until the first promotion. While it is null, forwarded calls are dropped and queries
     * return fallbacks.
     */
    private var delegate: CharSelectPanelView? = null

    private var pendingCharacters: List<CharacterInfo>? = null
    private var pendingFocus: Int? = null
    /**
     * Only replayed together with pendingCharacters, which setCharacters assigns at the same time,
     * so this default never reaches a panel.
     */
    private var pendingOpenCharSlots: Int = Int.MAX_VALUE
    private var pendingLoading: Boolean = false
    /** Last active slot while promoting between delegate types. */
    private var selectedSlot: Int = 0

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Pick a style synchronously when possible so setCharacters() reaches a real panel.
        when {
            // A wanted V3 with assets wins. With V3 off, Ep5 is chosen without checking its
            // assets. With V3 wanted but missing, Ep5 is used only if its assets exist; otherwise
            // no panel exists until resolveStyleAsync finishes.
            ClientUi.useCharSelectV3 && Ep5CharSelectV3Panel.hasAssets(textures) ->
                promoteToV3()
            !ClientUi.useCharSelectV3 ->
                promoteToEp5()
            Ep5CharSelectPanel.hasAssets(textures) ->
                promoteToEp5()
        }
        // Runs after a synchronous pick too, so the chosen panel gets its art reloaded or is
        // replaced. It returns at once in the V3-off Ep5 case.
        resolveStyleAsync()
    }

    /**
     * Stored before forwarding so that a later promotion can replay the same state.
     */
    override fun setCharacters(list: List<CharacterInfo>, focusSlot: Int?, openCharSlots: Int) {
        pendingCharacters = list
        pendingFocus = focusSlot
        pendingOpenCharSlots = openCharSlots
        delegate?.setCharacters(list, focusSlot, openCharSlots)
    }

    override fun setLoading(loading: Boolean) {
        pendingLoading = loading
        delegate?.setLoading(loading)
    }

    /**
     * Before any panel exists, this returns the slot saved at the last promotion, which starts at
     * 0.
     */
    override fun currentSelectedSlot(): Int = delegate?.currentSelectedSlot() ?: selectedSlot

    override fun isBusy(): Boolean = delegate?.isBusy() == true

    override fun consumeLobbyError(message: String): Boolean = delegate?.consumeLobbyError(message) == true

    /**
     * Only the Ep5 styles handle back. With the classic panel or none, this returns false.
     */
    fun handleBack(): Boolean = ep5V3?.handleBack() ?: ep5?.handleBack() ?: false

    /**
     * With the classic panel or no panel, style resolution runs again and may upgrade to an Ep5
     * style.
     */
    fun reloadArt() {
        when (delegate) {
            is Ep5CharSelectV3Panel -> ep5V3?.reloadArt()
            is Ep5CharSelectPanel -> ep5?.reloadArt()
            else -> resolveStyleAsync()
        }
    }

    /** Checks assets off the main thread, then switches to the best available panel style. */
    private fun resolveStyleAsync() {
        // The init block already installed Ep5 without an asset check, so no re-check is made
        // here.
        if (!ClientUi.useCharSelectV3 && delegate is Ep5CharSelectPanel) return
        scope.launch {
            val wantV3 = ClientUi.useCharSelectV3
            val hasV3 = wantV3 && withContext(Dispatchers.IO) {
                Ep5CharSelectV3Panel.hasAssets(textures)
            }
            // Skips the second disk check when V3 is usable. For example, wantV3 false gives hasV3
            // false, and the Ep5 assets are then checked.
            val hasEp5 = when {
                wantV3 && hasV3 -> false
                else -> withContext(Dispatchers.IO) {
                    Ep5CharSelectPanel.hasAssets(textures)
                }
            }
            // View swaps happen on the main thread.
            withContext(Dispatchers.Main) {
                when {
                    wantV3 && hasV3 -> {
                        if (delegate is Ep5CharSelectV3Panel) ep5V3?.reloadArt()
                        else promoteToV3()
                    }
                    hasEp5 -> {
                        if (delegate is Ep5CharSelectPanel) ep5?.reloadArt()
                        else promoteToEp5()
                    }
                    // Classic is the fallback when no Ep5 style is available, and it is not
                    // rebuilt if it is already shown.
                    delegate !is CharSelectPanel -> promoteToClassic()
                }
            }
        }
    }

    private fun promoteToV3() {
        // Read from the old delegate before it is replaced.
        selectedSlot = delegate?.currentSelectedSlot() ?: selectedSlot
        removeAllViews()
        ep5 = null
        classic = null
        val panel = Ep5CharSelectV3Panel(
            context = context,
            textures = textures,
            avatars = avatars,
            dataStore = dataStore,
            scope = scope,
            msgTable = msgTable,
            callbacks = callbacks,
        )
        ep5V3 = panel
        // Null on the first promotion, so applyPending falls back to pendingFocus. Otherwise the
        // old panel's slot overrides it. This must run before delegate is reassigned.
        val carriedSlot = delegate?.let { selectedSlot }
        delegate = panel
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        applyPending(carriedSlot)
    }

    private fun promoteToEp5() {
        selectedSlot = delegate?.currentSelectedSlot() ?: selectedSlot
        removeAllViews()
        ep5V3 = null
        classic = null
        val panel = Ep5CharSelectPanel(
            context = context,
            textures = textures,
            avatars = avatars,
            dataStore = dataStore,
            scope = scope,
            msgTable = msgTable,
            callbacks = callbacks,
        )
        ep5 = panel
        val carriedSlot = delegate?.let { selectedSlot }
        delegate = panel
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        applyPending(carriedSlot)
    }

    private fun promoteToClassic() {
        removeAllViews()
        ep5 = null
        ep5V3 = null
        // Reuses a retained classic panel if one exists, otherwise builds one and keeps it.
        val panel = classic ?: CharSelectPanel(
            context = context,
            textures = textures,
            avatars = avatars,
            dataStore = dataStore,
            scope = scope,
            msgTable = msgTable,
            callbacks = callbacks,
        ).also { classic = it }
        delegate = panel
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Unlike the Ep5 promotions, no slot is carried over; focus comes from the last
        // setCharacters call.
        applyPending(pendingFocus)
    }

    private fun applyPending(focus: Int?) {
        val panel = delegate ?: return
        // Characters are replayed only if setCharacters has been called, while the loading state
        // is always replayed.
        pendingCharacters?.let { panel.setCharacters(it, focus ?: pendingFocus, pendingOpenCharSlots) }
        panel.setLoading(pendingLoading)
    }

}
