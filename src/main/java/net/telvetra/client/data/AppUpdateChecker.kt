/*
 * Checks a remote host for a newer build of the running app and downloads it. check() fetches the
 * manifest, trying a legacy path for one package, then parses it and compares its versionCode with
 * the installed one. It fills in empty release notes from a separate notes file and builds the APK
 * URL. download() fetches that URL resumably into the cache, checks the file's package name and
 * versionCode, and deletes it on a mismatch. Both resolve URLs against the shared base URL that
 * setBaseUrl replaces.
 */
package net.telvetra.client.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import net.telvetra.client.Config

/**
 * Fetches the update manifest from the update host and offers a newer versionCode as an update.
 * Downloads the APK via [RemoteDataStore.downloadResumable].
 */
class AppUpdateChecker(
    private val context: Context,
    private val dataStore: RemoteDataStore,
    baseUrl: String = Config.DEFAULT_UPDATE_BASE_URL,
) {
    companion object {
        private const val TAG = "AppUpdateChecker"
    }

    /**
     * Volatile, so a host set by setBaseUrl on one thread is seen by check() and fetchManifestBody
     * running on the IO dispatcher.
     */
    @Volatile
    private var updateBaseUrl: String = baseUrl.trim().trimEnd()

    /** Same host used for both manifest and APK. */
    fun setBaseUrl(url: String) {
        val normalized = url.trim().trimEnd()
        // Blank or whitespace-only input is ignored and the previous host is kept, so setBaseUrl
        // never empties the base URL.
        if (normalized.isEmpty()) return
        updateBaseUrl = normalized
    }

    fun baseUrl(): String = updateBaseUrl

    sealed interface CheckResult {
        data class Available(val info: AppUpdateInfo, val apkUrl: String) : CheckResult
        data object None : CheckResult
    }

    sealed interface DownloadResult {
        data class Ready(val apkFile: File) : DownloadResult
        data class Failed(val message: String) : DownloadResult
    }

    data class Progress(val bytesRead: Long, val bytesTotal: Long)

    @Suppress("DEPRECATION")
    fun localVersionCode(): Int {
        val pm = context.packageManager
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            pm.getPackageInfo(context.packageName, 0)
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode carries versionCodeMajor in its upper 32 bits; toInt() keeps only
            // the lower 32 bits, the plain versionCode, to match the pre-P branch.
            pi.longVersionCode.toInt()
        } else {
            pi.versionCode
        }
    }

    /**
     * A fetch failure, a parse error and being up to date all return None, so callers cannot tell
     * them apart.
     */
    suspend fun check(): CheckResult = withContext(Dispatchers.IO) {
        val body = fetchManifestBody() ?: return@withContext CheckResult.None
        val info = try {
            AppUpdateInfo.parse(body)
        } catch (t: Throwable) {
            Log.w(TAG, "bad update manifest: ${t.message}")
            return@withContext CheckResult.None
        }
        val local = localVersionCode()
        val remote = info.versionCode
        // Proceeds only when isNewer accepts the remote code against the installed one; otherwise
        // the manifest is dropped.
        if (!AppUpdateInfo.isNewer(remote, local)) {
            Log.i(TAG, "up to date local=$local remote=$remote")
            return@withContext CheckResult.None
        }
        // Notes come from notesPath only when the manifest has none. If that fetch fails or
        // returns blank text, the update is still offered with empty notes.
        val resolved = if (info.notes.isEmpty()) {
            val notesUrl = AppUpdateInfo.manifestUrl(updateBaseUrl, info.notesPath)
            val text = fetchText(notesUrl)?.trim().orEmpty()
            if (text.isNotEmpty()) {
                Log.i(TAG, "loaded shared notes from $notesUrl")
                info.withNotes(text)
            } else {
                Log.w(TAG, "shared notes missing at $notesUrl")
                info
            }
        } else {
            info
        }
        val apkUrl = AppUpdateInfo.apkUrl(updateBaseUrl, resolved.downloadPath)
        Log.i(TAG, "update available local=$local remote=$remote host=$updateBaseUrl apk=$apkUrl")
        CheckResult.Available(resolved, apkUrl)
    }

    /**
     * Returns the first body that loads: the Config path first, then the fixed legacy path, which
     * is tried only for that exact package name. Returns null if neither loads.
     */
    private fun fetchManifestBody(): String? {
        val packageName = context.packageName
        val manifestPath = Config.updateManifestPath(packageName)
        val primary = AppUpdateInfo.manifestUrl(updateBaseUrl, manifestPath)
        fetchText(primary)?.let { return it }
        // Older releases published the manifest under a nested conf path.
        if (packageName == "net.telvetra.client") {
            val legacy = AppUpdateInfo.manifestUrl(
                updateBaseUrl,
                "conf/@client/conf/net.telvetra.client.json",
            )
            fetchText(legacy)?.let {
                Log.i(TAG, "using legacy manifest path $legacy")
                return it
            }
        }
        return null
    }

    /** Downloads the APK for [versionCode] into cache and validates it matches that release. */
    suspend fun download(
        apkUrl: String,
        versionCode: Int,
        onProgress: (Progress) -> Unit,
    ): DownloadResult = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // The versionCode in the file name gives each release its own file, and repeated downloads
        // of one version write to the same path.
        val name = "${context.packageName}-$versionCode.apk"
        val dest = File(dir, name)
        val outcome = dataStore.downloadResumable(apkUrl, dest) { bytesRead: Long, bytesTotal: Long ->
            ensureActive()
            onProgress(Progress(bytesRead, bytesTotal))
        }
        when (outcome) {
            RemoteDataStore.Outcome.SUCCESS -> {
                // Validation runs only after SUCCESS. The other outcomes fall back to fixed
                // messages when lastError is null.
                val problem = validateDownloadedApk(dest, versionCode)
                if (problem != null) {
                    // A rejected file is removed so it is neither installed nor found again at
                    // this path.
                    dest.delete()
                    Log.w(TAG, "rejected downloaded APK: $problem")
                    DownloadResult.Failed(problem)
                } else {
                    DownloadResult.Ready(dest)
                }
            }
            RemoteDataStore.Outcome.NOT_FOUND ->
                DownloadResult.Failed(dataStore.lastError ?: "APK not found")
            RemoteDataStore.Outcome.ERROR ->
                DownloadResult.Failed(dataStore.lastError ?: "APK download failed")
        }
    }

    @Suppress("DEPRECATION")
    private fun validateDownloadedApk(apkFile: File, expectedVersionCode: Int): String? {
        // This flag value reaches only the TIRAMISU branch; the older call passes 0.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_META_DATA.toLong()
        } else {
            0L
        }
        val pm = context.packageManager
        val archiveInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.PackageInfoFlags.of(flags))
        } else {
            pm.getPackageArchiveInfo(apkFile.absolutePath, 0)
        } ?: return "Downloaded file is not a valid APK."

        // The archive must belong to this app's own package.
        if (archiveInfo.packageName != context.packageName) {
            return "Wrong APK package (${archiveInfo.packageName}). Expected ${context.packageName}."
        }
        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveInfo.longVersionCode.toInt()
        } else {
            archiveInfo.versionCode
        }
        // The archive's versionCode must equal the one requested. For example, a request for 42
        // and a file reporting 41 give "Wrong APK versionCode (41). Expected 42."
        if (archiveVersion != expectedVersionCode) {
            return "Wrong APK versionCode ($archiveVersion). Expected $expectedVersionCode."
        }
        return null
    }

    /**
     * The authority is packageName plus ".fileprovider". getUriForFile throws if no such provider
     * is declared or the file lies outside its configured paths.
     */
    fun contentUriFor(apkFile: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)

    /**
     * Returns the whole body as UTF-8 text, or null on a non-2xx status or any thrown error, which
     * is logged.
     */
    private fun fetchText(urlStr: String): String? = try {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            // Disabling caches and sending no-cache headers keeps a stale copy of the manifest or
            // notes from hiding a new release.
            useCaches = false
            setRequestProperty("User-Agent", "TelveTra-Android")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
            doInput = true
        }
        try {
            val code = conn.responseCode
            // Any status outside 200..299, such as 304 or 404, counts as missing rather than as an
            // error.
            if (code !in 200..299) {
                Log.i(TAG, "manifest HTTP $code for $urlStr")
                null
            } else {
                BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    .use { it.readText() }
            }
        } finally {
            // Runs after the body is read or the status is rejected, releasing the connection on
            // both paths.
            conn.disconnect()
        }
    } catch (t: Throwable) {
        Log.w(TAG, "manifest fetch failed: ${t.message}")
        null
    }
}
