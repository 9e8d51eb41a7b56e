package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.ClientUi
import net.telvetra.client.sprite.AvatarRepository

/**
 * Stable [CreateCharPanelView] host that promotes itself to the V3 panel when
 * [ClientUi.useCharCreateV3] is set and V3 assets are present, otherwise to an
 * EP5 panel when EP5 art is available. When neither is available it shows the
 * classic panel.
 */
class AdaptiveCreateCharPanel(
    context: Context,
    internal val textures: UiTextureLoader,
    private val avatars: AvatarRepository,
    private val scope: CoroutineScope,
    private val msgTable: List<String> = emptyList(),
    private val callbacks: CreateCharPanelCallbacks,
) : FrameLayout(context), CreateCharPanelView {
    internal var delegate: CreateCharPanelView? = null
        private set
    internal var ep5: Ep5CreateCharPanel? = null
        private set
    internal var ep5V3: Ep5CharCreateV3Panel? = null
        private set
    private var classic: CreateCharPanel? = null

    /**
     * Last values pushed through this host, kept so a panel created by a later promotion can be
     * brought to the same state.
     */
    private var pendingSlot: Int = 0
    private var pendingSex: Int = 1
    private var pendingLoading: Boolean = false
    private var pendingDraft: CreateCharDraft? = null

    init {
        pendingSex = 1
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Synchronous pick so a panel exists at once. When V3 is wanted but its assets are
        // missing, no panel is attached here and the async pass below chooses EP5 or classic.
        if (ClientUi.useCharCreateV3 && Ep5CharCreateV3Panel.hasAssets(textures)) {
            promoteToV3()
        } else if (!ClientUi.useCharCreateV3 && Ep5CreateCharPanel.hasAssets(textures)) {
            promoteToEp5()
        }
        resolveStyleAsync()
    }

    override fun openForSlot(targetSlot: Int) {
        pendingSlot = targetSlot
        pendingDraft = null
        delegate?.openForSlot(targetSlot)
    }

    override fun setLoading(loading: Boolean) {
        pendingLoading = loading
        delegate?.setLoading(loading)
    }

    override fun setAccountSex(sex: Int) {
        pendingSex = sex
        delegate?.setAccountSex(sex)
    }

    /**
     * Before any panel is attached, this reports the recorded slot, sex and loading with default
     * appearance fields.
     */
    override fun snapshot(): CreateCharDraft =
        delegate?.snapshot() ?: CreateCharDraft(
            slot = pendingSlot,
            name = "",
            sex = pendingSex,
            direction = 0,
            hairStyle = 0,
            hairColor = 0,
            loading = pendingLoading,
        )

    override fun restore(draft: CreateCharDraft) {
        pendingDraft = draft
        delegate?.restore(draft)
    }

    /**
     * Re-resolves which art packs exist and promotes to V3/EP5/classic if
     * the current panel no longer matches.
     */
    fun reloadArt() {
        resolveStyleAsync()
    }

    private fun resolveStyleAsync() {
        scope.launch {
            val wantV3 = ClientUi.useCharCreateV3
            val hasV3 = wantV3 && withContext(Dispatchers.IO) {
                Ep5CharCreateV3Panel.hasAssets(textures)
            }
            // The EP5 asset check only runs when V3 is not taken.
            val hasEp5 = !(wantV3 && hasV3) && withContext(Dispatchers.IO) {
                Ep5CreateCharPanel.hasAssets(textures)
            }
            withContext(Dispatchers.Main) {
                delegate?.let { pendingDraft = it.snapshot() }
                when {
                    // When the same panel type is already showing, its art is reloaded in place
                    // instead of recreating it, so the user's input is kept.
                    wantV3 && hasV3 -> if (delegate is Ep5CharCreateV3Panel) {
                        ep5V3?.reloadArt()
                    } else {
                        promoteToV3()
                    }
                    hasEp5 -> if (delegate is Ep5CreateCharPanel) {
                        ep5?.reloadArt()
                    } else {
                        promoteToEp5()
                    }
                    else -> if (delegate !is CreateCharPanel) {
                        promoteToClassic()
                    }
                }
            }
        }
    }

    internal fun promoteToV3() {
        // Drops the old child so the host holds one panel at a time.
        removeAllViews()
        ep5 = null
        classic = null
        val panel = Ep5CharCreateV3Panel(context, textures, avatars, scope, msgTable, callbacks)
        ep5V3 = panel
        delegate = panel
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        applyPending()
    }

    internal fun promoteToEp5() {
        removeAllViews()
        ep5V3 = null
        classic = null
        val panel = Ep5CreateCharPanel(context, textures, avatars, scope, callbacks)
        ep5 = panel
        delegate = panel
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        applyPending()
    }

    internal fun promoteToClassic() {
        removeAllViews()
        ep5 = null
        ep5V3 = null
        // Reuses the held classic panel if one exists.
        val panel = classic ?: CreateCharPanel(context, textures, avatars, scope, callbacks).also {
            classic = it
        }
        delegate = panel
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        applyPending()
    }

    /**
     * Replays state recorded before this panel existed, so a promotion keeps slot, sex, draft and
     * loading. Sex goes first, and a stored draft wins over the bare slot. Loading is applied last
     * so restore or open cannot leave it stale. Before an art reload, pendingDraft is taken again
     * from the showing panel, so a promotion restores its current state.
     */
    private fun applyPending() {
        val view = delegate ?: return
        view.setAccountSex(pendingSex)
        pendingDraft?.let { view.restore(it) } ?: view.openForSlot(pendingSlot)
        view.setLoading(pendingLoading)
    }
}
