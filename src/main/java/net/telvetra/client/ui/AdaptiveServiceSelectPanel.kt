/*
 * Shows either a classic or an EP5 service-select panel inside a frame and forwards the view calls
 * to whichever is current. Only the selected index is remembered. After construction or reloadArt,
 * an asset check runs on the IO dispatcher. The main-thread step then reloads, builds or drops the
 * EP5 panel and replays that index into a newly attached child. The classic panel is built once
 * and reused on every swap back.
 */
package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.data.thor.ThorPatcher

/**
 * [ServiceSelectPanelView] wrapper that uses [Ep5ServiceSelectPanel] when the EP5 art is
 * available, and otherwise renders the built-in classic panel.
 *
 * The art check runs on [Dispatchers.IO]; the view swap happens on [Dispatchers.Main].
 */
class AdaptiveServiceSelectPanel(
    context: Context,
    private val dataStore: RemoteDataStore,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val callbacks: ServiceSelectPanelCallbacks,
    private val patcher: ThorPatcher? = null
) : FrameLayout(context), ServiceSelectPanelView {

    private var selectedIndex = 0
    /**
     * The optional patcher is passed here and to every EP5 panel built later.
     */
    private val classic = ServiceSelectPanel(context, dataStore, textures, scope, callbacks, patcher)
    private var ep5: Ep5ServiceSelectPanel? = null
    private var delegate: ServiceSelectPanelView = classic

    init {
        addView(classic)
        resolveStyle()
    }

    /**
     * Delegated calls go to whichever panel is current at call time, so they reach the EP5 panel
     * only after the swap has run.
     */
    override fun reloadConnections() = delegate.reloadConnections()

    override fun setSelectedIndex(index: Int) {
        selectedIndex = index
        delegate.setSelectedIndex(index)
    }

    override fun applyAccentColor(color: Int?) = delegate.applyAccentColor(color)

    override fun applyBrandLabel(label: String?) = delegate.applyBrandLabel(label)

    /** Re-checks whether the EP5 art is available and switches panels accordingly. */
    fun reloadArt() = resolveStyle()

    private fun resolveStyle() {
        scope.launch {
            val use = withContext(Dispatchers.IO) {
                Ep5ServiceSelectPanel.hasAssets(textures)
            }
            withContext(Dispatchers.Main) {
                when {
                    // With the art present, an attached EP5 panel only refreshes its textures, and
                    // any other panel is replaced by a new EP5 panel. With the art absent,
                    // anything but the classic panel is swapped back to classic.
                    use && delegate is Ep5ServiceSelectPanel -> ep5?.reloadArt()
                    use -> promoteToEp5()
                    delegate !is ServiceSelectPanel -> promoteToClassic()
                }
            }
        }
    }

    private fun promoteToEp5() {
        removeAllViews()
        val panel = Ep5ServiceSelectPanel(context, dataStore, textures, scope, callbacks, patcher)
        ep5 = panel
        delegate = panel
        addView(panel)
        delegate.setSelectedIndex(selectedIndex)
    }

    private fun promoteToClassic() {
        removeAllViews()
        // Clearing the reference keeps the ep5 field in step with the delegate after the swap.
        ep5 = null
        delegate = classic
        addView(classic)
        delegate.setSelectedIndex(selectedIndex)
    }
}
