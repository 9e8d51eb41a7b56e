package net.telvetra.client

import kotlinx.coroutines.Job
import net.telvetra.client.data.ResourceInstaller
import net.telvetra.client.ui.LoginDownloadStatusBar

internal suspend fun MainActivity.runResourceInstall(
  sessionJob: Job?,
  resourceBar: LoginDownloadStatusBar,
) {
  sessionJob?.join()
  when (
    val result = resourceInstaller.install { p ->
      runOnUiThread {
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
