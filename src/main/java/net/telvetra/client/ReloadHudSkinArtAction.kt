/*
 * Callback that just calls MainActivity.reloadHudSkinArt when invoked.
 */
package net.telvetra.client

internal class ReloadHudSkinArtAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.reloadHudSkinArt()
    }
}
