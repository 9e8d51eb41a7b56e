package net.telvetra.client.ui

import android.graphics.Bitmap
import android.util.Log

private const val TAG = "PieceOf"

/**
 * The piece [name] of a nine-slice set, matched case-insensitively. A missing piece yields a
 * 1×1 transparent bitmap so the frame still builds, with its gap left see-through.
 */
internal fun pieceOf(pieces: Map<String, Bitmap>, name: String): Bitmap =
    pieces[name]
        ?: pieces.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
        ?: run {
            Log.w(TAG, "missing piece $name")
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
