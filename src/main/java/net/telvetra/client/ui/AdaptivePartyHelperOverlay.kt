/*
 * Hosts exactly one party helper overlay, either the classic one or the EP5 one, and forwards
 * every create, invite, setup, hide and back call to it through a Delegate. The EP5 overlay is
 * chosen when the basic-info assets or the title bar bitmap resolve, either at construction or
 * later in resolveStyle. The classic overlay is attached and rechecked in the background when
 * neither resolves. Promotion is one-way: once the EP5 overlay is active, later checks only reload
 * its art.
 */
package net.telvetra.client.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Routes between the classic party helper flows and the EP5 chrome.
 */
class AdaptivePartyHelperOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onCreate: (String, Int, Int) -> Unit,
    private val onInvite: (String) -> Unit,
    private val onSetup: (Int, Int, Int) -> Unit,
    private val resolveMsg: (Int, String) -> String = { _, fb -> fb },
) : FrameLayout(context) {

    // Built eagerly even when EP5 is chosen at construction, because classicDelegate reads this
    // field.
    private val classic = PartyHelperOverlay(context, onCreate, onInvite, onSetup, resolveMsg)

    // Starts as classic; only promoteToEp5 reassigns it, so the overlay never returns to classic.
    private var delegate: Delegate = classicDelegate()

    init {
        if (Ep5HudAssets.hasBasicInfo(textures) || textures.resolveFile("basic_interface/titlebar_mid.bmp") != null) {
            promoteToEp5()
        } else {
            addView(classic)
            // Only the classic path schedules a recheck. If the assets resolve later, the
            // coroutine promotes the overlay on the main thread.
            resolveStyle()
        }
    }

    fun showCreate() {
        delegate.showCreate()
        // The z-order is raised only if the delegate reports it is showing after the call.
        raiseIfShowing()
    }

    fun showInvite() {
        delegate.showInvite()
        raiseIfShowing()
    }

    fun showSetup(exp: Int, pickup: Int, share: Int, editable: Boolean) {
        delegate.showSetup(exp, pickup, share, editable)
        raiseIfShowing()
    }

    fun hide() = delegate.hide()
    fun handleBack(): Boolean = delegate.handleBack()
    fun isShowing(): Boolean = delegate.isShowing()

    fun reloadSkinArt() = resolveStyle()

    private fun raiseIfShowing() {
        if (delegate.isShowing()) HudZOrder.raise(this)
    }

    private fun resolveStyle() {
        scope.launch {
            // File lookups run on the IO dispatcher. The result is applied on Main because it
            // changes the view tree.
            val ep5 = withContext(Dispatchers.IO) {
                Ep5HudAssets.hasBasicInfo(textures) ||
                    textures.resolveFile("basic_interface/titlebar_mid.bmp") != null
            }
            withContext(Dispatchers.Main) {
                // There are three outcomes. If the assets are found while classic is active, the
                // overlay is promoted. If EP5 is already active, its art is reloaded whatever the
                // check returned. If classic is active and the assets are missing, nothing
                // happens.
                if (ep5 && delegate.view !is Ep5PartyHelperOverlay) {
                    promoteToEp5()
                } else if (delegate.view is Ep5PartyHelperOverlay) {
                    (delegate.view as Ep5PartyHelperOverlay).reloadSkinArt()
                }
            }
        }
    }

    private fun classicDelegate(): Delegate = object : Delegate {
        override val view: View get() = classic
        override fun showCreate() = classic.showCreate()
        override fun showInvite() = classic.showInvite()
        override fun showSetup(exp: Int, pickup: Int, share: Int, editable: Boolean) =
            classic.showSetup(exp, pickup, share, editable)
        override fun hide() = classic.hide()
        override fun handleBack(): Boolean = classic.handleBack()
        // The classic overlay exposes isShowing as a property, so it is adapted to the interface
        // function here.
        override fun isShowing(): Boolean = classic.isShowing
    }

    private fun promoteToEp5() {
        // Removing every child ensures the new EP5 overlay is the only child. A fresh instance is
        // built with the same callbacks and message resolver.
        removeAllViews()
        val ep5 = Ep5PartyHelperOverlay(
            context,
            textures,
            scope,
            onCreate,
            onInvite,
            onSetup,
            resolveMsg,
        )
        delegate = object : Delegate {
            override val view: View get() = ep5
            override fun showCreate() = ep5.showCreate()
            override fun showInvite() = ep5.showInvite()
            override fun showSetup(exp: Int, pickup: Int, share: Int, editable: Boolean) =
                ep5.showSetup(exp, pickup, share, editable)
            override fun hide() = ep5.hide()
            override fun handleBack(): Boolean = ep5.handleBack()
            override fun isShowing(): Boolean = ep5.isShowing()
        }
        addView(ep5)
    }

    private interface Delegate {
        /**
         * resolveStyle type-checks this to tell which overlay is active.
         */
        val view: View
        fun showCreate()
        fun showInvite()
        fun showSetup(exp: Int, pickup: Int, share: Int, editable: Boolean)
        fun hide()
        fun handleBack(): Boolean
        fun isShowing(): Boolean
    }
}
