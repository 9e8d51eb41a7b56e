package net.telvetra.client

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import net.telvetra.client.data.ResourceInstaller
import net.telvetra.client.ui.LoginDownloadStatusBar

internal suspend fun MainActivity.runResourceInstall(
  sessionJob: Job?,
  resourceBar: LoginDownloadStatusBar,
) {
  sessionJob?.join()
  val job = coroutineContext[Job]
  when (
    val result = resourceInstaller.install { p ->
      runOnUiThread {
        // A tick that reaches the UI thread after this install was cancelled or ended is dropped: posted
        // before, it can still run after the prompt or the patch check that followed, and would cover it.
        if (job?.isActive == false) return@runOnUiThread
        // This runs on every progress update, so it must tolerate repeated calls.
        prepareLoginBootShell()
        resourceBar.updateProgress(p)
      }
    }
  ) {
    is ResourceInstaller.Result.Success -> {
      // Remount the installed archives before the patch check starts.
      dataStore.refreshGrfMounts()
      startPatchCheck()
    }

    is ResourceInstaller.Result.Failed -> {
      resourceBar.showError(
        "Resource download failed.\n\n${result.message}\n\n" +
          "Retry, or stream assets on demand instead.",
      )
    }
  }
}
