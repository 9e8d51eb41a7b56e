package net.telvetra.client.ui

/** Resolved EP5 chrome colors for the skill overlay. */
internal fun loadEp5SkillSelection(textures: UiTextureLoader): Ep5SkinColors.SkillSelection =
    Ep5SkinColors.skillSelection(textures)
