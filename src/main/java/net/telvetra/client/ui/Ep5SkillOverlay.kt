/*
 * Declares the empty object Ep5SkillOverlay, which has no members.
 */
package net.telvetra.client.ui

object Ep5SkillOverlay
