/*
 * Presents the options screen through one of two overlays, depending on the HUD art available: the
 * classic one by default, and the Ep5 one once the basic-info assets are detected. A private
 * Delegate interface wraps each overlay so the public methods forward calls without type checks.
 * The asset check runs on the IO dispatcher and the swap runs on the main thread. After the Ep5
 * overlay takes over, nothing here switches back to classic.
 */
package net.telvetra.client.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.audio.AudioSettings
import net.telvetra.client.data.RemoteDataStore

/** Classic [OptionOverlay] or [Ep5OptionOverlay], depending on whether the Ep5 HUD assets are available. */
class AdaptiveOptionOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val dataStore: RemoteDataStore,
    private val audio: AudioSettings,
    private val gamePrefs: GameOptionPrefs,
    private val scope: CoroutineScope,
) : FrameLayout(context) {

    /**
     * Common surface of both overlays; view is type-checked to tell which one is active.
     */
    private interface Delegate {
        val view: View
        fun show()
        fun dismiss()
        fun toggle()
        fun handleBack(): Boolean
        fun isShowing(): Boolean
    }

    private val classic = OptionOverlay(context, audio, gamePrefs)
    /**
     * Reassigned only by promoteToEp5.
     */
    private var delegate: Delegate = classicDelegate()

    init {
        addView(classic)
        resolveStyle()
    }

    fun show() {
        delegate.show()
        // Raised after show so the overlay sits above other HUD views.
        HudZOrder.raise(this)
    }

    fun dismiss() = delegate.dismiss()

    fun toggle() {
        delegate.toggle()
        // Raised only when toggling opened the overlay, not when it closed it.
        if (delegate.isShowing()) HudZOrder.raise(this)
    }

    fun handleBack(): Boolean = delegate.handleBack()

    fun isShowing(): Boolean = delegate.isShowing()

    fun reloadSkinArt() {
        // The Ep5 overlay refreshes its own art; with classic active, the asset check is rerun and
        // may promote.
        when (val d = delegate.view) {
            is Ep5OptionOverlay -> d.reloadSkinArt()
            else -> resolveStyle()
        }
    }

    private fun resolveStyle() {
        scope.launch {
            val use = withContext(Dispatchers.IO) { Ep5HudAssets.hasBasicInfo(textures) }
            withContext(Dispatchers.Main) {
                when {
                    use && delegate.view !is Ep5OptionOverlay -> promoteToEp5(
                        textures, dataStore, audio, gamePrefs, scope,
                    )
                    // Reached whenever Ep5 is already active, whether or not the assets were found
                    // this time, so it only reloads its art.
                    delegate.view is Ep5OptionOverlay -> (delegate.view as Ep5OptionOverlay).reloadSkinArt()
                }
            }
        }
    }

    private fun classicDelegate(): Delegate = object : Delegate {
        override val view: View = classic
        override fun show() = classic.show()
        override fun dismiss() = classic.dismiss()
        override fun toggle() = classic.toggle()
        override fun handleBack(): Boolean = classic.handleBack()
        override fun isShowing(): Boolean = classic.isShowing()
    }

    private fun promoteToEp5(
        textures: UiTextureLoader,
        dataStore: RemoteDataStore,
        audio: AudioSettings,
        gamePrefs: GameOptionPrefs,
        scope: CoroutineScope,
    ) {
        // Removes the classic view; the classic instance stays referenced by its field but is no
        // longer shown or called.
        removeAllViews()
        val ep5 = Ep5OptionOverlay(context, textures, dataStore, audio, gamePrefs, scope)
        delegate = object : Delegate {
            override val view: View = ep5
            override fun show() = ep5.show()
            override fun dismiss() = ep5.dismiss()
            override fun toggle() = ep5.toggle()
            override fun handleBack(): Boolean = ep5.handleBack()
            override fun isShowing(): Boolean = ep5.isShowing()
        }
        addView(ep5)
    }
}
