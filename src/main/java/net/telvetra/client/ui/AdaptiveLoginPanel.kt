/*
 * Hosts exactly one login panel at a time, either the classic panel or an EP5 panel, and forwards
 * each LoginPanelView call to whichever one is the current delegate while recording the values.
 * The style is chosen at construction and checked again on reload, where asset detection runs on
 * the IO dispatcher and any panel switch happens on the Main dispatcher. Each switch removes the
 * old child, installs the new panel and replays the recorded state.
 */
package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wrapper that wraps either [LoginPanel] (classic chrome) or [Ep5LoginPanel]
 * (EP5 chrome), automatically promoting to EP5 when its assets are available.
 *
 * Implements [LoginPanelView] so callers never need to know which variant is
 * active.
 */
class AdaptiveLoginPanel(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val callbacks: LoginPanelCallbacks
) : FrameLayout(context), LoginPanelView {

    /**
     * The classic panel is built once and reused, while each promotion to EP5 constructs a fresh
     * panel.
     */
    private val classic = LoginPanel(context, textures, scope, callbacks)
    var ep5: Ep5LoginPanel? = null
    var delegate: LoginPanelView = classic

    // Replayed to whichever panel becomes active after a style switch.
    private var username = ""
    private var password = ""
    private var keep = false
    private var loading = false
    private var registerAvailable = false

    init {
        // Without assets, the classic panel is shown first, and the background check in
        // resolveStyle can still promote it to EP5.
        if (Ep5LoginPanel.hasAssets(textures)) {
            promoteToEp5()
        } else {
            addView(classic)
            resolveStyle()
        }
    }

    // ── LoginPanelView implementation ────────────────────────────────────────

    override fun setCredentials(username: String, password: String, keep: Boolean) {
        // The values are stored before forwarding so that a later style switch can replay them.
        this.username = username
        this.password = password
        this.keep = keep
        delegate.setCredentials(username, password, keep)
    }

    override fun setLoading(loading: Boolean) {
        this.loading = loading
        delegate.setLoading(loading)
    }

    override fun setRegisterAvailable(available: Boolean) {
        registerAvailable = available
        delegate.setRegisterAvailable(available)
    }

    override fun reload() {
        resolveStyle()
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private fun resolveStyle() {
        scope.launch {
            val hasEp5 = withContext(Dispatchers.IO) { Ep5LoginPanel.hasAssets(textures) }
            withContext(Dispatchers.Main) {
                // Four cases: EP5 active with assets reloads it, assets present with classic
                // active promotes, no assets with EP5 active demotes, and classic active without
                // assets does nothing.
                if (hasEp5 && delegate is Ep5LoginPanel) ep5?.reload()
                else if (hasEp5)                         promoteToEp5()
                else if (delegate !is LoginPanel)        promoteToClassic()
            }
        }
    }

    fun promoteToEp5() {
        // Clearing the children first keeps only one panel attached.
        removeAllViews()
        val panel = Ep5LoginPanel(context, textures, scope, callbacks)
        ep5 = panel
        delegate = panel
        addView(panel)
        syncDelegate()
    }

    fun promoteToClassic() {
        removeAllViews()
        ep5 = null
        delegate = classic
        addView(classic)
        syncDelegate()
    }

    /**
     * A newly installed panel starts blank, so this copies the last credentials, loading flag and
     * register availability into it.
     */
    private fun syncDelegate() {
        delegate.setCredentials(username, password, keep)
        delegate.setLoading(loading)
        delegate.setRegisterAvailable(registerAvailable)
    }
}
