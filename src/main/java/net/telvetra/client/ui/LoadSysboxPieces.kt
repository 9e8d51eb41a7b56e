/*
 * Maps each SYSBOX_PARTS name to a bitmap, reloading from the skin when fresh is set and otherwise
 * using loadCi. Any entry may be null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun NpcDialogOverlay.loadSysboxPieces(fresh: Boolean): Map<String, Bitmap?> =
    NpcDialogOverlay.SYSBOX_PARTS.associateWith { name ->
        when {
            fresh -> textures.reloadSkinUi(name)
            else -> textures.loadCi(name)
        }
    }
