package net.telvetra.client

import net.telvetra.client.ui.Ep5HudAssets

/** True if the basic EP5 HUD info art is available in the UI textures. */
fun promoteHudEp5ReadyCheck(activity: MainActivity): Boolean = Ep5HudAssets.hasBasicInfo(activity.uiTextures)
