package net.telvetra.client.ui

import android.graphics.Bitmap
import net.telvetra.client.model.CharacterInfo

// ── Character rendering ───────────────────────────────────────────────────────

private suspend fun Ep5CharSelectV3Panel.renderCharacterBitmap(ch: CharacterInfo): Bitmap? =
    renderSlotAvatar(ch)
