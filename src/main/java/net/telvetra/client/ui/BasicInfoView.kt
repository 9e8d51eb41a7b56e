/*
 * Shared contract for basic-info HUD views; menu refresh, skin reload and the chrome-bottom
 * listener default to no-ops.
 */
package net.telvetra.client.ui

/** Common surface of the basic-info HUD implementations. */
interface BasicInfoView {
    fun handleBack(): Boolean
    fun clear()
    fun collapseMenu()
    fun refreshTenantMenus() {}
    fun reloadSkinArt() {}
    fun update(state: BasicInfoOverlay.State)
    fun bringToFront()
    fun setOnChromeBottomChanged(listener: ((bottomPx: Int, hasMainMenu: Boolean) -> Unit)?) {}
}
