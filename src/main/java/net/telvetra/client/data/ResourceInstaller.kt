/*
 * Installs game resource archives into app-private storage. install() fetches the host's DATA.INI
 * and lets DataIni combine it with the master server's list and the tenant branding list. It then
 * downloads each listed archive in order, with up to MAX_ATTEMPTS tries each, and reports progress
 * whose speed is smoothed and whose rate is limited by SpeedTracker. Once at least one archive is
 * present, it writes a local DATA.INI of those archives, asks the data store to refresh its
 * mounts, and sets the installed flag. shouldPrompt() reads the same preferences and disk state to
 * decide whether the player must choose between installing and streaming.
 */
package net.telvetra.client.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import net.telvetra.client.Config
import net.telvetra.client.data.grf.DataIni
import net.telvetra.client.data.master.MasterApiClient

/**
 * Downloads the game's .grf resource archives from the resource host to
 * app-private storage, writes a matching DATA.INI, and tells the data store to
 * remount them.
 *
 * Downloads are resumable: archives already on disk are kept, and an
 * interrupted archive continues where it stopped on the next retry.
 */
class ResourceInstaller(
    context: Context,
    private val dataStore: RemoteDataStore,
) {
    /**
     * One private preferences file backs both isInstalled and prefersOnDemand, so both flags
     * persist across launches but not across a data wipe.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True when a full install has completed and its resources are still expected on disk. */
    var isInstalled: Boolean
        get() = prefs.getBoolean(KEY_INSTALLED, false)
        /**
         * apply() makes the new value visible to the getter at once and writes it to disk in the
         * background.
         */
        private set(value) = prefs.edit().putBoolean(KEY_INSTALLED, value).apply()

    /** True if the player chose on-demand streaming instead of a full install. */
    var prefersOnDemand: Boolean
        get() = prefs.getBoolean(KEY_ON_DEMAND, false)
        set(value) = prefs.edit().putBoolean(KEY_ON_DEMAND, value).apply()

    /**
     * Whether to show the install / skip dialog: always when a partial download
     * exists, otherwise only when no game resources are on disk. Stale flags are
     * cleared when the resources are missing (e.g. after app data was wiped).
     */
    fun shouldPrompt(): Boolean {
        // decidePrompt runs before the message is built, so the logged onDemand value already
        // reflects any flag it cleared.
        return decidePrompt().also { prompt ->
            Log.i(
                TAG,
                "prompt=$prompt grfs=${dataStore.installedGrfs().map { it.name }} " +
                    "partial=${dataStore.hasPartialDownload()} onDemand=$prefersOnDemand " +
                    "cached=${dataStore.hasCachedAssets()} root=${dataStore.filesRoot().absolutePath}",
            )
        }
    }

    private fun decidePrompt(): Boolean {
        // A partial download always prompts so the player can resume it.
        if (dataStore.hasPartialDownload()) return true
        if (isInstalled && dataStore.hasGameResources()) return false
        // Resources found on disk suppress the prompt even when the installed flag is false.
        if (dataStore.hasGameResources()) return false
        // Reached only when no resources are on disk, so both stale flags are reset and the player
        // is asked again, even after earlier choosing streaming.
        if (isInstalled) isInstalled = false
        if (prefersOnDemand) prefersOnDemand = false
        return true
    }

    /**
     * During the DATA.INI stage fileIndex is 0 and fileCount is 1. For archives fileIndex is
     * 1-based, and a bytesTotal of -1 means the size is unknown.
     */
    data class Progress(
        val label: String,
        val fileIndex: Int,
        val fileCount: Int,
        /** Overall install progress 0..1 across all files (bytes-aware when possible). */
        val fraction: Float,
        val bytesRead: Long = 0L,
        val bytesTotal: Long = -1L,
        /** Smoothed download speed in bytes/sec, or 0 when unknown. */
        val bytesPerSecond: Long = 0L,
        /** ETA in seconds, or -1 when unknown. */
        val etaSeconds: Long = -1L,
    )

    sealed interface Result {
        data object Success : Result
        /**
         * The message is shown to the player as-is and may span several lines.
         */
        data class Failed(val message: String) : Result
    }

    /**
     * Measures speed over windows of at least WINDOW_MS and blends each window's rate into an
     * exponential average weighted by SMOOTH. It separately limits progress callbacks to one per
     * EMIT_INTERVAL_MS.
     */
    private class SpeedTracker {
        private var windowStartMs = 0L
        private var windowStartBytes = 0L
        private var smoothedBps = 0.0
        private var lastEmitMs = 0L

        data class Sample(val bytesPerSecond: Long, val emit: Boolean)

        /**
         * Called before every attempt so the first callback re-anchors at the current bytesRead.
         * Bytes that resumed from an earlier attempt are therefore not counted as speed.
         */
        fun reset() {
            windowStartMs = 0L
            windowStartBytes = 0L
            smoothedBps = 0.0
            lastEmitMs = 0L
        }

        fun sample(bytesRead: Long): Sample {
            val now = System.currentTimeMillis()
            // A zero start time marks an empty window. The first sample only anchors the window,
            // reports speed 0 and always emits so the UI updates at once.
            if (windowStartMs == 0L) {
                windowStartMs = now
                windowStartBytes = bytesRead
                lastEmitMs = now
                return Sample(0L, emit = true)
            }
            val elapsed = (now - windowStartMs).coerceAtLeast(1L)
            if (elapsed >= WINDOW_MS) {
                // Example: 2,000,000 bytes in 1000 ms gives 2,000,000 B/s. With a previous average
                // of 1,000,000, the result is 0.35×2,000,000 + 0.65×1,000,000 = 1,350,000.
                val instantaneous = (bytesRead - windowStartBytes) * 1000.0 / elapsed
                // A non-positive average means no usable rate yet, so the first real window seeds
                // it directly.
                smoothedBps = if (smoothedBps <= 0.0) {
                    instantaneous
                } else {
                    SMOOTH * instantaneous + (1.0 - SMOOTH) * smoothedBps
                }
                windowStartMs = now
                windowStartBytes = bytesRead
            }
            // Emission does not depend on the window, so calls between window closes resend the
            // last smoothed speed.
            val emit = now - lastEmitMs >= EMIT_INTERVAL_MS
            if (emit) lastEmitMs = now
            return Sample(smoothedBps.toLong(), emit)
        }
    }

    /** Downloads every listed archive with retries; archives already on disk are kept. */
    suspend fun install(onProgress: (Progress) -> Unit): Result = withContext(Dispatchers.IO) {
        val root = dataStore.filesRoot().apply { mkdirs() }

        // Reported before the archive list is known, so the UI has something to show while
        // DATA.INI is fetched.
        onProgress(Progress(label = "DATA.INI", fileIndex = 0, fileCount = 1, fraction = 0f))
        val grfNames = fetchGrfList(root)
        val speed = SpeedTracker()

        // Resumable: finished archives are kept; partial downloads resume on retry.
        val installed = mutableListOf<String>()
        for ((i, name) in grfNames.withIndex()) {
            // Cancellation is checked between archives, between attempts and inside the progress
            // callback, so a cancelled job throws instead of finishing the current file.
            coroutineContext.ensureActive()
            val dest = File(root, name)
            // Names come from remote lists. A name that canonicalizes outside root, or to root
            // itself, is skipped instead of written.
            if (!isWithin(root, dest)) {
                Log.w(TAG, "archive name $name resolves outside ${root.absolutePath}; skipping")
                continue
            }
            // Any non-empty file here counts as finished: it is kept, added to the DATA.INI list,
            // and progress jumps to (i+1)/n.
            if (dest.isFile && dest.length() > 0) {
                installed += name
                onProgress(
                    Progress(
                        label = name,
                        fileIndex = i + 1,
                        fileCount = grfNames.size,
                        fraction = (i + 1f) / grfNames.size,
                    ),
                )
                continue
            }

            val url = "${dataStore.rootUrl()}/$name"
            var outcome: RemoteDataStore.Outcome = RemoteDataStore.Outcome.ERROR
            for (attempt in 1..MAX_ATTEMPTS) {
                coroutineContext.ensureActive()
                val suffix = if (attempt > 1) " (retry $attempt)" else ""
                val label = name + suffix
                speed.reset()
                outcome = dataStore.downloadResumable(url, dest) { bytesRead, bytesTotal ->
                    coroutineContext.ensureActive()
                    val sample = speed.sample(bytesRead)
                    if (sample.emit) {
                        // An unknown total gives a sub-fraction of 0, so overall progress stays at
                        // the start of this archive.
                        val subFraction = if (bytesTotal > 0) {
                            bytesRead.toFloat() / bytesTotal.toFloat()
                        } else {
                            0f
                        }
                        // Example: the third of four archives (i=2), half done, gives (2 + 0.5) /
                        // 4 = 0.625.
                        val overall = (i.toFloat() + subFraction) / grfNames.size.toFloat()
                        onProgress(
                            Progress(
                                label = label,
                                fileIndex = i + 1,
                                fileCount = grfNames.size,
                                fraction = overall,
                                bytesRead = bytesRead,
                                bytesTotal = bytesTotal,
                                bytesPerSecond = sample.bytesPerSecond,
                                etaSeconds = etaSeconds(bytesRead, bytesTotal, sample.bytesPerSecond),
                            ),
                        )
                    }
                }
                // SUCCESS and NOT_FOUND stop retrying at once. Only ERROR is retried.
                if (outcome != RemoteDataStore.Outcome.ERROR) break
                Log.w(TAG, "attempt $attempt for $name failed: ${dataStore.lastError}")
            }

            // NOT_FOUND leaves the archive out of DATA.INI and continues. ERROR after the last
            // attempt ends the whole install without touching the flags, and files already on disk
            // remain for the next run.
            when (outcome) {
                RemoteDataStore.Outcome.SUCCESS -> installed += name
                RemoteDataStore.Outcome.NOT_FOUND ->
                    Log.i(TAG, "archive $name not published by host; skipping")
                RemoteDataStore.Outcome.ERROR -> return@withContext Result.Failed(
                    "Could not download $name after $MAX_ATTEMPTS attempts." +
                        "\n${dataStore.lastError}" +
                        "\n\nProgress is kept — retrying resumes where it stopped.",
                )
            }
        }

        // This happens when every archive was skipped or not published.
        if (installed.isEmpty()) {
            return@withContext Result.Failed("No GRF archives are available on the resource host.")
        }

        // DATA.INI is written before the mounts are refreshed, and the flags are set last, so an
        // earlier failure leaves isInstalled unchanged.
        writeDataIni(root, installed)
        dataStore.refreshGrfMounts()
        isInstalled = true
        prefersOnDemand = false
        Result.Success
    }

    /**
     * Resolves the archive list from the host's DATA.INI, the master server's
     * list and the tenant branding defaults.
     * Any remote DATA.INI is overwritten on disk by [writeDataIni] at the end.
     */
    private fun fetchGrfList(root: File): List<String> {
        val remote = File(root, DATA_INI)
        val url = "${dataStore.rootUrl()}/$DATA_INI"
        // Only a non-null result counts as fetched. Otherwise the host list is empty, and any
        // DATA.INI already on disk is not parsed.
        val rawFromHost = if (dataStore.downloadWithProgress(url, remote) { _, _ -> } != null) {
            DataIni.parse(remote)
        } else {
            emptyList()
        }
        val masterGrfs = MasterApiClient.active?.endpoints?.grfFiles.orEmpty()
        val branding = Config.getTenantGrfFiles()
        val resolved = DataIni.resolveDownloadList(rawFromHost, masterGrfs, branding)
        if (rawFromHost.isEmpty()) {
            Log.i(TAG, "host DATA.INI missing; using grf list $resolved (master=$masterGrfs branding=${Config.getTenantGrfFiles()})")
        }
        return resolved
    }

    private fun isWithin(root: File, file: File): Boolean {
        // canonicalFile resolves ".." segments and symlinks. Path.startsWith compares whole name
        // elements, so a sibling like "files2" is not inside "files".
        val base = root.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target != base && target.startsWith(base)
    }

    private fun writeDataIni(root: File, grfNames: List<String>) {
        // Keys are numbered from 0 in install order, e.g. "[Data]", "0=first.grf", "1=second.grf".
        val text = buildString {
            append("[Data]\n")
            for ((i, name) in grfNames.withIndex()) append("$i=$name\n")
        }
        try {
            File(root, DATA_INI).writeText(text)
        } catch (t: Throwable) {
            Log.w(TAG, "could not write DATA.INI", t)
        }
    }

    companion object {
        private const val TAG = "ResourceInstaller"
        private const val PREFS = "telvetra_data"
        private const val KEY_INSTALLED = "resources_installed"
        private const val KEY_ON_DEMAND = "resources_on_demand"
        private const val DATA_INI = "DATA.INI"
        private const val MAX_ATTEMPTS = 3
        private const val EMIT_INTERVAL_MS = 250L
        private const val WINDOW_MS = 800L
        private const val SMOOTH = 0.35

        /**
         * Uses ceiling division: 1,000,001 bytes left at 500,000 B/s gives 3 s, not 2. A result of
         * -1 means unknown.
         */
        fun etaSeconds(bytesRead: Long, bytesTotal: Long, bytesPerSecond: Long): Long {
            if (bytesTotal <= 0 || bytesPerSecond <= 0) return -1L
            val remaining = (bytesTotal - bytesRead).coerceAtLeast(0L)
            if (remaining == 0L) return 0L
            return (remaining + bytesPerSecond - 1) / bytesPerSecond
        }

        /**
         * Uses 1024-based units and the default locale's number format. Example: 1,572,864 gives
         * "1.5 MB", and 1536 rounds to "2 KB".
         */
        fun formatBytes(bytes: Long): String {
            if (bytes < 0) return "?"
            val b = bytes.toDouble()
            return when {
                b >= 1024.0 * 1024.0 * 1024.0 ->
                    "%.2f GB".format(b / (1024.0 * 1024.0 * 1024.0))
                b >= 1024.0 * 1024.0 ->
                    "%.1f MB".format(b / (1024.0 * 1024.0))
                b >= 1024.0 -> "%.0f KB".format(b / 1024.0)
                else -> "$bytes B"
            }
        }

        fun formatRate(bytesPerSecond: Long): String {
            // A speed of 0 means unknown, matching Progress's default.
            if (bytesPerSecond <= 0) return "…"
            return "${formatBytes(bytesPerSecond)}/s"
        }

        /**
         * Example: 125 gives "2m 5s" and 3725 gives "1h 2m". Seconds are dropped once hours are
         * shown.
         */
        fun formatEta(seconds: Long): String {
            if (seconds < 0) return "…"
            if (seconds < 60) return "${seconds}s"
            val m = seconds / 60
            val s = seconds % 60
            if (m < 60) return if (s == 0L) "${m}m" else "${m}m ${s}s"
            val h = m / 60
            val mm = m % 60
            return if (mm == 0L) "${h}h" else "${h}h ${mm}m"
        }
    }
}
