package net.telvetra.client.ui

/** Names of shared Episode-5 skin art, relative to the UI texture folder. */
object Ep5Skin {
    /** Resize grip drawn in a window's bottom-right corner. */
    const val RESIZE_GRIP = "btn_resize.bmp"

    /** Item grid cell background. */
    const val GRID_OPTION1 = "basic_interface/itemwin_mid.bmp"
}
