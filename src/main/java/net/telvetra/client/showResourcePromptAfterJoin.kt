package net.telvetra.client

import kotlinx.coroutines.Job
import net.telvetra.client.ui.LoginDownloadStatusBar

private suspend fun MainActivity.showResourcePromptAfterJoin(
  job: Job,
  resourceBar: LoginDownloadStatusBar,
  host: String?,
) {
  job.join()
  // Skip the prompt if a different install job has replaced this one meanwhile.
  if (resourceInstallJob == null || resourceInstallJob === job) {
    // host must be non-null here, or this throws when the prompt is due.
    resourceBar.showPrompt(host!!)
  }
}
