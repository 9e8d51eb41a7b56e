package net.telvetra.client.ui

import android.graphics.Bitmap

import net.telvetra.client.sprite.AvatarRenderer

/**
 * The first frame of [classId]'s NPC sprite strip (0, 0, 96), or null when
 * there is no strip or it has no frames.
 */
internal fun loadSpriteBmp(overlay: NavigationOverlay, classId: Int): Bitmap? =
    overlay.npcSprites.animationStrip(classId, 0, 0, 96)?.frames?.firstOrNull()
