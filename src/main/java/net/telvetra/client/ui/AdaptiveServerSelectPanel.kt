/*
 * Hosts one server-select panel at a time inside a frame and forwards setServers and
 * setSelectedIndex to it, remembering the last list and index. Construction and each reloadArt
 * launch an asset check in the given scope. The main-thread step then refreshes the current EP5
 * panel, swaps in a new EP5 panel, or swaps back to the classic one, and replays the remembered
 * state into the new child.
 */
package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.model.CharServerInfo

/**
 * [ServerSelectPanelView] wrapper that uses [Ep5ServerSelectPanel] when the EP5 art is available
 * (checked through [Ep5ServiceSelectPanel]) and falls back to the classic built-in panel
 * otherwise.
 *
 * The art check runs on [Dispatchers.IO]; the view swap happens on [Dispatchers.Main].
 */
class AdaptiveServerSelectPanel(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val msgTable: List<String>,
    private val callbacks: ServerSelectPanelCallbacks
) : FrameLayout(context), ServerSelectPanelView {

    private var selectedIndex = 0
    /**
     * Kept so that a panel attached later by a swap can be filled with the list it did not
     * receive.
     */
    private var lastServers: List<CharServerInfo> = emptyList()
    private val classic = ServerSelectPanel(context, msgTable, callbacks)
    private var ep5: Ep5ServerSelectPanel? = null
    /**
     * Starts as the classic panel, so calls made before the asynchronous check finishes still
     * reach an attached view.
     */
    private var delegate: ServerSelectPanelView = classic

    init {
        addView(classic)
        resolveStyle()
    }

    override fun setServers(servers: List<CharServerInfo>) {
        lastServers = servers
        delegate.setServers(servers)
    }

    override fun setSelectedIndex(index: Int) {
        selectedIndex = index
        delegate.setSelectedIndex(index)
    }

    override fun reloadArt() = resolveStyle()

    private fun resolveStyle() {
        scope.launch {
            val use = withContext(Dispatchers.IO) {
                Ep5ServiceSelectPanel.hasAssets(textures)
            }
            withContext(Dispatchers.Main) {
                // If the art is present and the EP5 panel is already shown, only its art is
                // reloaded. If the art is present otherwise, a fresh EP5 panel is built. If the
                // art is absent and the panel is not classic, the classic one returns. Absent art
                // on the classic panel does nothing.
                when {
                    use && delegate is Ep5ServerSelectPanel -> ep5?.reloadArt()
                    use -> promoteToEp5()
                    delegate !is ServerSelectPanel -> promoteToClassic()
                }
            }
        }
    }

    private fun promoteToEp5() {
        // Clears the old child so only the new panel is displayed.
        removeAllViews()
        val panel = Ep5ServerSelectPanel(context, textures, scope, msgTable, callbacks)
        ep5 = panel
        delegate = panel
        addView(panel)
        // The index is replayed before the list, the same order in both swap methods.
        delegate.setSelectedIndex(selectedIndex)
        delegate.setServers(lastServers)
    }

    private fun promoteToClassic() {
        removeAllViews()
        ep5 = null
        delegate = classic
        addView(classic)
        delegate.setSelectedIndex(selectedIndex)
        delegate.setServers(lastServers)
    }
}
