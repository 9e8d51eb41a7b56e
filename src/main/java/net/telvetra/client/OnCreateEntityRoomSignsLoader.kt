package net.telvetra.client

import kotlinx.coroutines.CoroutineScope

/**
 * Applies the entity-room art to the shop-sign controller, then replays
 * the shop signs the view model has already cached.
 */
internal class OnCreateEntityRoomSignsLoader(
    private val activity: MainActivity,
    private val art: MainActivity.EntityRoomArt,
    private val controller: net.telvetra.client.render.EntityShopSignController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.applyEntityRoomArt(art, controller = controller, chatController = null)
        // Art is applied first, so cached signs replayed here go into an already configured
        // controller.
        for (entry in activity.viewModel.shopSignSnapshot()) controller.put(entry)
    }
}
