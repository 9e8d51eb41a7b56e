/*
 * Adapts MainActivity.reloadHudSkinArt into a plain no-argument callback.
 */
package net.telvetra.client

internal class OnDestroyReloadHudSkinArt(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.reloadHudSkinArt()
    }
}
