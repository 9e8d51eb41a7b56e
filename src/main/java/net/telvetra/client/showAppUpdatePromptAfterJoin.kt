package net.telvetra.client

import kotlinx.coroutines.Job
import net.telvetra.client.data.AppUpdateChecker

internal suspend fun MainActivity.showAppUpdatePromptAfterJoin(
  job: Job,
  available: AppUpdateChecker.CheckResult.Available,
) {
  // join() returns once the job completes for any reason, including cancellation.
  job.join()
  // Skip the prompt if a different update job has replaced this one meanwhile.
  if (appUpdateJob == null || appUpdateJob === job) {
    showAppUpdatePrompt(available)
  }
}
