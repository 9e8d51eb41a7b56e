/*
 * Decides at login whether play may go ahead: it calls ensurePlayAllowed on a fresh
 * MasterApiClient, then either logs in through the view model or shows the subscription exit
 * dialog with a reason.
 */
package net.telvetra.client

import kotlinx.coroutines.CoroutineScope

internal class OnLoginPlayCheck(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = net.telvetra.client.data.master.MasterApiClient(activity.applicationContext).ensurePlayAllowed()
        val blocked = (result is net.telvetra.client.data.master.MasterApiClient.Result.Unavailable) ||
            !net.telvetra.client.data.master.MasterApiClient.isPlayAllowed()
        if (!blocked) {
            activity.viewModel.login()
            return
        }
        // The reason comes from the Unavailable result first, then from blockReason, then the
        // literal "unavailable".
        val reason = (result as? net.telvetra.client.data.master.MasterApiClient.Result.Unavailable)?.reason
            ?: net.telvetra.client.data.master.MasterApiClient.blockReason
            ?: "unavailable"
        activity.showSubscriptionExitDialog(reason)
    }
}
