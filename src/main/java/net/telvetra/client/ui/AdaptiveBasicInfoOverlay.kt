/*
 * Wraps one of two basic-info overlays in a FrameLayout and forwards each BasicInfoView call to
 * whichever one is active. The choice is made at construction. If the classic overlay is chosen
 * while EP5 is enabled, a background texture check can later swap in the EP5 overlay on the main
 * thread. The last state and the chrome-bottom listener are kept so that a swapped-in overlay
 * starts in step with the old one.
 */
package net.telvetra.client.ui

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.ClientUi

/**
 * Hosts either the classic or the EP5 basic-info overlay, chosen from
 * ClientUi.useEp5BasicInfo and the available EP5 assets, and forwards calls to it.
 */
class AdaptiveBasicInfoOverlay(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val onMenu: (String) -> Unit,
    private val onAssignHotkey: (String) -> Unit = {},
) : FrameLayout(context), BasicInfoView {

    // Every forwarded call goes to this instance; classic and ep5 hold the concrete overlay, and
    // classic becomes null after promotion, so refreshTenantMenus then does nothing.
    private var delegate: BasicInfoView
    private var classic: BasicInfoOverlay?
    private var ep5: Ep5BasicInfoOverlay? = null
    // Replayed by promoteToEp5 so the new overlay shows the same content without waiting for the
    // next update.
    private var lastState = BasicInfoOverlay.State()
    private var chromeBottomListener: ((Int, Boolean) -> Unit)? = null

    init {
        val pw = Ep5UiScale.forHud(context).px(panelWidthDp)
        layoutParams = LayoutParams(pw, LayoutParams.WRAP_CONTENT)
        // A clickable view with an empty listener consumes touches, so taps on the panel do not
        // reach views beneath it.
        isClickable = true
        setOnClickListener { }
        if (ClientUi.useEp5BasicInfo && Ep5HudAssets.hasBasicInfo(textures)) {
            val o = Ep5BasicInfoOverlay(context, textures, scope, onMenu, onAssignHotkey)
            ep5 = o
            classic = null
            delegate = o
            addView(o, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        } else {
            val o = BasicInfoOverlay(context, textures, scope, onMenu, onAssignHotkey)
            classic = o
            delegate = o
            addView(o, LayoutParams(pw, LayoutParams.WRAP_CONTENT))
            // EP5 assets may become available later; check again in the background.
            if (ClientUi.useEp5BasicInfo) resolveStyle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The classic overlay gets an exact width of panelWidthDp (220 dp) scaled by Ep5UiScale;
        // the EP5 overlay is measured with the parent's spec instead.
        if (delegate === classic) {
            val w = Ep5UiScale.forHud(context).px(panelWidthDp)
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                heightMeasureSpec,
            )
            setMeasuredDimension(w, measuredHeight)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun update(state: BasicInfoOverlay.State) {
        lastState = state
        delegate.update(state)
    }

    override fun clear() = delegate.clear()

    override fun handleBack(): Boolean = delegate.handleBack()

    override fun collapseMenu() = delegate.collapseMenu()

    override fun bringToFront() {
        super.bringToFront()
        delegate.bringToFront()
    }

    // reloadSkinArt returns Unit, which is non-null, so resolveStyle runs only when the delegate
    // is the classic overlay.
    override fun reloadSkinArt() {
        (delegate as? Ep5BasicInfoOverlay)?.reloadSkinArt() ?: resolveStyle()
    }

    /** Rebuilds the tenant menus of the classic overlay, if it is shown. */
    override fun refreshTenantMenus() {
        classic?.refreshTenantMenus()
    }

    override fun setOnChromeBottomChanged(listener: ((bottomPx: Int, hasMainMenu: Boolean) -> Unit)?) {
        chromeBottomListener = listener
        delegate.setOnChromeBottomChanged(listener)
    }

    private fun resolveStyle() {
        if (ClientUi.useMid2015BasicInfo) return
        if (!ClientUi.useEp5BasicInfo) return
        if (delegate is Ep5BasicInfoOverlay) {
            (delegate as Ep5BasicInfoOverlay).reloadSkinArt()
            return
        }
        // Textures are checked on the IO dispatcher, then the delegate is checked again on Main
        // because a promotion may have happened during the check.
        scope.launch {
            val hasEp5 = withContext(Dispatchers.IO) {
                Ep5HudAssets.hasBasicInfo(textures)
            }
            withContext(Dispatchers.Main) {
                if (hasEp5 && delegate !is Ep5BasicInfoOverlay) promoteToEp5()
            }
        }
    }

    private fun promoteToEp5() {
        if (delegate is Ep5BasicInfoOverlay) return
        // The classic view is removed first, so only one overlay is ever attached.
        removeAllViews()
        classic = null
        val o = Ep5BasicInfoOverlay(context, textures, scope, onMenu, onAssignHotkey)
        ep5 = o
        delegate = o
        addView(o, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        requestLayout()
        delegate.update(lastState)
        // Handing over the stored listener keeps chrome-bottom reports flowing after the swap.
        chromeBottomListener?.let { delegate.setOnChromeBottomChanged(it) }
    }

    companion object {
        fun menuArt(id: String, ep5: Boolean) =
            if (ep5) Ep5BasicInfoOverlay.menuArt(id) else BasicInfoOverlay.menuArt(id)

        fun labelFor(id: String) = BasicInfoOverlay.labelFor(id)

        val panelWidthDp: Int get() = 220
    }
}
