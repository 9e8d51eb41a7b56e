package net.telvetra.client.ui

import android.graphics.Bitmap
import net.telvetra.client.model.CharacterInfo

/** Renders the slot avatar for [ch]. */
internal suspend fun Ep5CharSelectPanel.renderSlotBitmap(ch: CharacterInfo): Bitmap? =
    renderSlotAvatar(ch)
