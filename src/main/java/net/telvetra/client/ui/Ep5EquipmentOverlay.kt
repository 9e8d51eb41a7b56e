/*
 * Declares an empty singleton object with no members or state.
 */
package net.telvetra.client.ui

object Ep5EquipmentOverlay
