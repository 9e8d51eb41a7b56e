/*
 * Wraps this overlay's submitSell as a bound, no-argument callback.
 */
package net.telvetra.client.ui

internal fun NpcStoreOverlay.sellAction(): () -> Unit = this::submitSell
