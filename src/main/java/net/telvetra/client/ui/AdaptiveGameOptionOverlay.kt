package net.telvetra.client.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.audio.AudioSettings

/**
 * Game option (escape) menu dispatcher. When the Episode 5 basic-info assets are present the
 * menu switches to [Ep5GameOptionOverlay]; otherwise it keeps the classic [GameOptionOverlay].
 *
 * The [Ep5GameOptionOverlay] is constructed only once those assets are found. When Ep5 is
 * chosen, the overlay is promoted in place — the classic panel view is removed and replaced
 * with the Ep5 view.
 */
class AdaptiveGameOptionOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val audio: AudioSettings,
    private val scope: CoroutineScope,
    private val callbacks: GameOptionOverlay.Callbacks,
) : FrameLayout(context) {

    /** The classic-look panel we always start with; on Ep5 we swap it out for the Ep5 view. */
    private val classic: GameOptionOverlay = GameOptionOverlay(context, textures, audio, scope, callbacks)

    /**
     * This starts on classic and is reassigned only on Main by `promoteToEp5`, so every public
     * call goes to whichever view is attached.
     */
    private var delegate: Delegate = classicDelegate()

    init {
        addView(classic)
        // Title-dependent swap; the asset probe runs on the IO dispatcher.
        resolveStyle()
    }

    // ===== public API =====

    fun showEscape() { delegate.showEscape(); raiseIfShowing() }
    fun showDeathEscape(hasSiegfried: Boolean = false) {
        delegate.showDeathEscape(hasSiegfried); raiseIfShowing()
    }
    fun clearDeathMode() { delegate.clearDeathMode() }
    fun showSound() { delegate.showSound(); raiseIfShowing() }
    fun dismiss() = delegate.dismiss()
    fun handleBack(): Boolean = delegate.handleBack()
    fun isShowing(): Boolean = delegate.isShowing()
    /**
     * Assignments are discarded, so `panel` is effectively read-only here and only reflects the
     * active backend.
     */
    var panel: GameOptionOverlay.Panel
        get() = delegate.panel
        set(_) {}

    /**
     * Re-resolve the skin variant when the user picks a new suite. An Ep5 view just reloads
     * its escape art; otherwise the style is resolved again.
     */
    fun reloadSkinArt() {
        (delegate.view as? Ep5GameOptionOverlay)?.reloadEscapeArt()
            ?: resolveStyle()
    }

    /**
     * Probe the Ep5 basic-info assets, and if present, replace the classic view with the
     * Ep5 menu. Called at construction and again via [reloadSkinArt].
     */
    private fun resolveStyle() {
        scope.launch {
            val needsEp5 = withContext(Dispatchers.IO) { Ep5HudAssets.hasBasicInfo(textures) }
            // The swap and the art reload touch views, so they run on Main after the IO probe.
            withContext(Dispatchers.Main) {
                when {
                    // The view-type guard stops a second Ep5 overlay from being built when
                    // `resolveStyle` runs again from `reloadSkinArt`.
                    needsEp5 && delegate.view !is Ep5GameOptionOverlay ->
                        promoteToEp5(textures, audio, scope, callbacks)
                    // This branch is checked even when the probe finds no Ep5 assets, so an Ep5
                    // view is never demoted back to classic.
                    delegate.view is Ep5GameOptionOverlay ->
                        // Already on the Ep5 view: keep it and refresh its escape art.
                        (delegate.view as Ep5GameOptionOverlay).reloadEscapeArt()
                    else -> Unit
                }
            }
        }
    }

    /** Bring this overlay to the front while it is showing. */
    private fun raiseIfShowing() {
        // The overlay is raised only if the show call actually left it showing.
        if (delegate.isShowing()) HudZOrder.raise(this)
    }

    /** Build the Ep5 view and swap it into the dispatcher. */
    private fun promoteToEp5(
        textures: UiTextureLoader,
        audio: AudioSettings,
        scope: CoroutineScope,
        callbacks: GameOptionOverlay.Callbacks,
    ) {
        // This drops the classic panel from the layout; `classic` is still held but no longer
        // reached once `delegate` points at the replacement.
        val wasPanel = classic.panel
        val wasDead = classic.deathMode
        removeAllViews()

        val replacement = Ep5GameOptionOverlay(context, textures, audio, scope, callbacks)
        delegate = object : Delegate {
            override val view: View get() = replacement

            override fun showEscape() = replacement.showEscape()

            override fun showDeathEscape(hasSiegfried: Boolean) =
                replacement.showDeathEscape(hasSiegfried)

            override fun clearDeathMode() = replacement.clearDeathMode()

            override fun showSound() = replacement.showSound()

            override fun dismiss() = replacement.dismiss()

            override fun handleBack(): Boolean = replacement.handleBack()

            override fun isShowing(): Boolean = replacement.isShowing

            override var panel: GameOptionOverlay.Panel
                get() = replacement.panel
                set(_) = Unit
        }
        addView(replacement)
        // Carries death mode and the open menu over, so the swap neither closes nor changes them.
        if (wasDead) replacement.showDeathEscape()
        when (wasPanel) {
            GameOptionOverlay.Panel.Escape -> showEscape()
            GameOptionOverlay.Panel.Sound -> showSound()
            GameOptionOverlay.Panel.None -> if (wasDead) replacement.dismiss()
        }
    }

    /** Default backend: forwards to the classic panel. */
    private fun classicDelegate(): Delegate = object : Delegate {
        override val view: View get() = classic

        override fun showEscape() = classic.showEscape()

        override fun showDeathEscape(hasSiegfried: Boolean) =
            classic.showDeathEscape(hasSiegfried)

        override fun clearDeathMode() = classic.clearDeathMode()

        override fun showSound() = classic.showSound()

        override fun dismiss() = classic.dismiss()

        override fun handleBack(): Boolean = classic.handleBack()

        override fun isShowing(): Boolean = classic.isShowing()

        override var panel: GameOptionOverlay.Panel
            get() = classic.panel
            set(_) = Unit
    }

    /** Common modal surface over either backend so callers stay opaque to the swap. */
    private interface Delegate {
        val view: View
        fun showEscape()
        fun showDeathEscape(hasSiegfried: Boolean)
        fun clearDeathMode()
        fun showSound()
        fun dismiss()
        fun handleBack(): Boolean
        fun isShowing(): Boolean
        var panel: GameOptionOverlay.Panel
    }
}
