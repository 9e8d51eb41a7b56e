/*
 * Wraps this overlay's submitBuy as a bound, no-argument callback.
 */
package net.telvetra.client.ui

internal fun NpcStoreOverlay.buyAction(): () -> Unit = this::submitBuy
