package net.telvetra.client.ui

import android.graphics.Bitmap
import net.telvetra.client.model.CharacterInfo

/** Loads the character avatar bitmap for the given [actor], fitted to [slotW]×[slotH]. */
internal suspend fun EquipmentOverlay.loadAvatarBitmap(
    actor: CharacterInfo,
    slotW: Int,
    slotH: Int,
): Bitmap? {
    val strip = avatars.animationStrip(actor, 0, 0, 0)
    // Prefer the first animation frame; fall back to a plain avatar load.
    val frame = strip?.frames?.firstOrNull() ?: avatars.load(actor, 0) ?: return null
    // Without a strip, foot padding is estimated as 12% of the frame height, e.g. 24px for a 200px
    // frame.
    val footPad = strip?.bodyFootPadPx ?: frame.height * 0.12f
    return fitPaperdoll(frame, footPad, slotW, slotH)
}
