package net.telvetra.client

import kotlinx.coroutines.CoroutineScope

/**
 * Waits for the given install job, then shows the download prompt for
 * [host] unless a different install job has been started meanwhile.
 */
internal class MaybePromptForResourcesJoin(
    private val job: kotlinx.coroutines.Job,
    private val activity: MainActivity,
    private val overlay: net.telvetra.client.ui.LoginDownloadStatusBar,
    private val host: String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        job.join()
        // A newer install job replaces resourceInstallJob, so only the awaited job, or no job at
        // all, may still show the prompt.
        if (activity.resourceInstallJob == null || activity.resourceInstallJob === job) {
            // host must be non-null here, or this throws after the join.
            overlay.showPrompt(host!!)
        }
    }
}
