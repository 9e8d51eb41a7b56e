package net.telvetra.client

import kotlinx.coroutines.CoroutineScope

/**
 * Applies the entity-room art to the chat-room controller, replays the
 * cached chat-room signs and updates the chat box's create-room icon.
 */
internal class OnCreateChatRoomSignsLoader(
    private val activity: MainActivity,
    private val art: MainActivity.EntityRoomArt,
    private val controller: net.telvetra.client.render.EntityChatRoomController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.applyEntityRoomArt(art, controller = null, chatController = controller)
        // Replays the cached signs after the art is applied, the same order as the shop-sign
        // loader.
        for (sign in activity.viewModel.chatRoomSignSnapshot()) controller.put(sign)
        // Skipped when no chat box exists yet.
        activity.chatBox?.setCreateChatIcon(art.open)
    }
}
