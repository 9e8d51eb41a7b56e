/*
 * Loads the window background with loadPlain, then falls back to load for the same path when that
 * returns null.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap

internal suspend fun Ep5CharSelectPanel.loadWindowBg(): Bitmap? =
    textures.loadPlain("login_interface/win_select.bmp")
        ?: textures.load("login_interface/win_select.bmp")
