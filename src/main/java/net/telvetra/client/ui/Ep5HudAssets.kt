/*
 * Holds texture paths for the basic-info, status and chat-room windows, and reports which windows
 * can be built by checking whether the texture loader resolves their background files.
 */
package net.telvetra.client.ui

/** Episode 5-style basic info / status windows (`basic_interface/basewin_bg.bmp`). */
object Ep5HudAssets {

    const val BASEWIN_BG = "basic_interface/basewin_bg.bmp"
    const val BASEWIN_MINI = "basic_interface/basewin_mini.bmp"
    const val STATWIN_BG = "basic_interface/statwin_bg.bmp"
    const val STATWIN0_BG = "basic_interface/statwin0_bg.bmp"
    const val CHATWIN0_BG = "basic_interface/chatwin0_bg.bmp"

    fun hasBasicInfo(textures: UiTextureLoader): Boolean =
        textures.resolveFile(BASEWIN_BG) != null

    /**
     * True when either status background resolves, or else when the basic-info background does, so
     * it stays true as long as BASEWIN_BG is present.
     */
    fun hasStatusWindow(textures: UiTextureLoader): Boolean =
        textures.resolveFile(STATWIN0_BG) != null ||
            textures.resolveFile(STATWIN_BG) != null ||
            hasBasicInfo(textures)

    fun hasChatRoomCreate(textures: UiTextureLoader): Boolean =
        textures.resolveFile(CHATWIN0_BG) != null
}
