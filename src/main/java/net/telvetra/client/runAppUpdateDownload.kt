/*
 * Downloads an app update APK once any session job has finished, then opens the system package
 * installer on it. Progress callbacks are posted to the UI thread to drive the status bar. On
 * every outcome the bar's onDownload and onStream callbacks are rewired: onDownload retries the
 * install or the download, and onStream, for non-mandatory updates only, clears the pending update
 * and moves on to the resource prompt.
 */
package net.telvetra.client

import android.content.Intent
import android.util.Log
import kotlinx.coroutines.Job
import net.telvetra.client.data.AppUpdateChecker
import net.telvetra.client.ui.LoginDownloadStatusBar

internal suspend fun MainActivity.runAppUpdateDownload(
  sessionJob: Job?,
  available: AppUpdateChecker.CheckResult.Available,
  resourceBar: LoginDownloadStatusBar,
) {
  // Suspends until the session job completes; a null job means no wait.
  sessionJob?.join()
  when (
    val result = appUpdateChecker.download(available.apkUrl, available.info.versionCode) { progress ->
      runOnUiThread {
        resourceBar.updateAppUpdateProgress(progress.bytesRead, progress.bytesTotal)
      }
    }
  ) {
    is AppUpdateChecker.DownloadResult.Ready -> {
      try {
        val uri = appUpdateChecker.contentUriFor(result.apkFile)
        val install = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, "application/vnd.android.package-archive")
          // Lets the installer read the content URI handed to it.
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(install)
        resourceBar.showAppUpdate(
          "Install the update when prompted, then reopen the app.",
          available.info.versionCode,
          available.info.mandatory,
        )
        // Re-fires the same install intent, so the already downloaded file is reused.
        resourceBar.onDownload = {
          startActivity(install)
        }
        resourceBar.onStream = {
          if (!available.info.mandatory) {
            pendingAppUpdate = null
            maybePromptForResources()
          }
        }
      } catch (cause: Throwable) {
        Log.w("MainActivity", "install intent failed", cause)
        resourceBar.showAppUpdateError(
          "Could not open the installer.\n\n${cause.message}",
          allowStream = !available.info.mandatory,
        )
        // Here the retry goes back through startAppUpdateDownload instead of re-firing the intent.
        resourceBar.onDownload = {
          startAppUpdateDownload(available)
        }
        resourceBar.onStream = {
          if (!available.info.mandatory) {
            pendingAppUpdate = null
            maybePromptForResources()
          }
        }
      }
    }

    is AppUpdateChecker.DownloadResult.Failed -> {
      resourceBar.showAppUpdateError(
        "Update download failed.\n\n${result.message}",
        allowStream = !available.info.mandatory,
      )
      resourceBar.onDownload = {
        startAppUpdateDownload(available)
      }
      resourceBar.onStream = {
        if (!available.info.mandatory) {
          pendingAppUpdate = null
          maybePromptForResources()
        }
      }
    }
  }
}
