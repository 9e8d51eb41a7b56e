/*
 * Reads the skill overlay's EP5 selection colors from its current textures.
 */
package net.telvetra.client.ui

internal fun SkillOverlay.loadSkinColors(): Ep5SkinColors.SkillSelection =
    Ep5SkinColors.skillSelection(textures, true)
