/*
 * Declares Ep5InventoryOverlay as an empty singleton with no members.
 */
package net.telvetra.client.ui

object Ep5InventoryOverlay
