/*
 * Declares an empty singleton object that has no members or behavior.
 */
package net.telvetra.client.ui

internal object Ep5PartyFriendsOverlay
