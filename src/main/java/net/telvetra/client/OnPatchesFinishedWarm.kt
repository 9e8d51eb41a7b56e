/*
 * Suspending callback that only warms the character-select art on the activity.
 */
package net.telvetra.client

import kotlinx.coroutines.CoroutineScope

internal class OnPatchesFinishedWarm(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.warmCharSelectArt()
    }
}
