/*
 * Brings local data up to date from a remote patch folder. run fetches a text manifest and keeps
 * only entries whose id is above the id in the progress file. It then downloads each pending
 * `.thor` through RemoteDataStore and hands it to ThorApplier, in the order ThorPlist.parse
 * returns them. After each applied patch the id is written back, so an interrupted run resumes
 * after the last applied entry. Progress reports pass through a throttling emit helper, and any
 * failure sets lastError and returns Result.Failed.
 */
package net.telvetra.client.data.thor

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.telvetra.client.Config
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.data.master.MasterApiClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Downloads the patch manifest and applies remote `.thor` patches.
 *
 * The progress file ([Config.resolvePatchProgressFile]) is the sole authority for which remote patches were applied.
 * Only manifest ids > last applied are downloaded.
 * Legacy `andro.dat` and the SharedPreferences cursor are ignored and deleted.
 */
class ThorPatcher(
    context: Context,
    private val dataStore: RemoteDataStore,
) {
    /**
     * Holds the optional base URL override and the older cursor key that clearLegacyCursors
     * removes.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The folder is created once at construction; downloaded patches are stored here and deleted
     * after they apply.
     */
    private val patchDir = File(dataStore.filesRoot(), "thor").also { it.mkdirs() }
    /**
     * Resolved once at construction, so this instance keeps using the same path for its whole
     * life.
     */
    private val progressFile = File(dataStore.filesRoot(), Config.resolvePatchProgressFile())
    /**
     * Receives the data store's roots; its result reports written and removed counts and which
     * tables were touched.
     */
    private val applier = ThorApplier(
        dataRoot = dataStore.cacheRoot(),
        systemRoot = dataStore.systemRoot(),
        bgmRoot = dataStore.bgmRoot(),
        filesRoot = dataStore.filesRoot(),
    )

    /**
     * Last successfully applied patch id — **only** from [Config.resolvePatchProgressFile].
     * If that file is missing → `0` (re-download full plist). If present → integer id inside.
     */
    var lastAppliedPatchId: Int
        get() {
            val f = progressFile
            // A missing file also triggers legacy cleanup, so old cursors are removed even by a
            // plain read.
            if (!f.isFile) {
                clearLegacyCursors(reason = "read")
                return 0
            }
            // Blank, non-numeric or negative contents all read as 0. For example, "17\n" gives 17,
            // while "-3" and "abc" both give 0, which makes the next run treat every manifest
            // entry as pending.
            return f.readText().trim().toIntOrNull()?.let { maxOf(0, it) } ?: 0
        }
        private set(value) {
            // The setter is private, so only run advances the cursor.
            writeProgressId(value)
        }

    private fun writeProgressId(id: Int) {
        // Clamped so that writes and reads share the same floor of 0.
        val safe = maxOf(0, id)
        try {
            progressFile.parentFile?.mkdirs()
            // The number is written in full to a sibling .tmp file first, and only then does it
            // replace the real file.
            val tmp = File(progressFile.parentFile, progressFile.name + ".tmp")
            tmp.writeText("$safe\n")
            // Where renameTo refuses to replace an existing file, deleting the target first lets
            // the rename go through.
            if (progressFile.exists()) progressFile.delete()
            if (!tmp.renameTo(progressFile)) {
                // copy + delete fallback when rename fails
                tmp.copyTo(progressFile, overwrite = true)
                tmp.delete()
            }
            Log.i(TAG, "wrote ${progressFile.absolutePath}=$safe")
        } catch (t: Throwable) {
            Log.e(TAG, "failed writing ${progressFile.absolutePath}=$safe", t)
        }
        // Runs whether or not the write succeeded.
        clearLegacyCursors(reason = "write")
    }

    /** Delete ignored legacy cursor sources. */
    private fun clearLegacyCursors(reason: String) {
        var removed = false
        // apply() commits the removal asynchronously.
        if (prefs.contains(KEY_LAST_ID)) {
            prefs.edit().remove(KEY_LAST_ID).apply()
            removed = true
        }
        val legacyAndro = File(dataStore.filesRoot(), LEGACY_ANDRO_FILE)
        if (legacyAndro.isFile) {
            // Any error from delete is ignored.
            runCatching { legacyAndro.delete() }
            removed = true
        }
        if (removed) {
            Log.i(TAG, "cleared legacy patch cursors ($reason); authority=${progressFile.name}")
        }
    }

    /** Ignore legacy cursor sources — the progress file is the only authority. */
    private fun migrateLegacyCursorIfNeeded() {
        // Called at the start of every run; both branches clear legacy cursors, and only the log
        // output differs.
        if (progressFile.isFile) {
            clearLegacyCursors(reason = "file-present")
            return
        }
        clearLegacyCursors(reason = "file-missing")
        Log.i(TAG, "${progressFile.name} missing at ${progressFile.absolutePath}; lastId=0 (re-apply all)")
    }

    /** Base URL for `.thor` downloads (trailing slash stripped). */
    fun baseUrl(): String =
        RemoteDataStore.rewriteLocalhostForEmulator(
            prefs.getString(KEY_BASE_URL, null)?.trim().orEmpty().ifEmpty {
                // Used only when no non-blank override is stored; both sources then pass through
                // the emulator localhost rewrite and lose trailing slashes.
                Config.resolvePatchBaseUrl(MasterApiClient.active?.endpoints?.patchBaseUrl)
            },
        ).trimEnd('/')

    /**
     * Stored trimmed; an empty string makes baseUrl fall back to Config again.
     */
    fun setBaseUrl(url: String) {
        prefs.edit().putString(KEY_BASE_URL, url.trim()).apply()
    }

    /**
     * fraction spans the whole run, not a single patch. bytesTotal stays -1 when the size is
     * unknown, and hasWork is false for the checking, offline and up-to-date reports, which pass
     * patchCount 0.
     */
    data class Progress(
        val label: String,
        val patchId: Int,
        val patchIndex: Int,
        val patchCount: Int,
        val fraction: Float,
        val bytesRead: Long = 0L,
        val bytesTotal: Long = -1L,
        val hasWork: Boolean = patchCount > 0,
    )

    sealed interface Result {
        /**
         * Each touched flag is the OR of the flags from every patch applied in this run.
         */
        data class Success(
            val appliedCount: Int,
            val lastId: Int,
            val touchedItemInfo: Boolean,
            val touchedClientInfo: Boolean,
            /** True when an applied patch touched QuestID2Display. */
            val touchedQuestId2Display: Boolean = false,
            /** True when the manifest was disabled or unreachable; no patch files downloaded. */
            val offlineSkipped: Boolean = false,
        ) : Result

        /**
         * message is the same text that is stored in lastError.
         */
        data class Failed(val message: String) : Result
    }

    /** Last error from the most recent run or manifest fetch. */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Runs on Dispatchers.IO; lastError is reset first so it reflects only this run.
     */
    suspend fun run(onProgress: (Progress) -> Unit): Result = withContext(Dispatchers.IO) {
        lastError = null
        migrateLegacyCursorIfNeeded()
        val base = baseUrl()
        val plistName = Config.resolvePatchListFile(MasterApiClient.active?.endpoints?.patchListFile)
        // A null list name means the tenant has no manifest, so nothing is fetched and the current
        // id is returned with offlineSkipped.
        if (plistName == null) {
            Log.i(TAG, "patch manifest disabled for tenant ${Config.TENANT_SLUG}")
            return@withContext Result.Success(
                appliedCount = 0,
                lastId = lastAppliedPatchId,
                touchedItemInfo = false,
                touchedClientInfo = false,
                offlineSkipped = true,
            )
        }

        onProgress(Progress("Checking for updates…", patchId = 0, patchIndex = 0, patchCount = 0, fraction = 0f))
        val plistUrl = Config.resolvePatchManifestUrl(base, plistName)
        Log.i(TAG, "patch folder=$base manifest=$plistUrl")
        // fetchText returns null on a non-2xx code or any exception and sets lastError, which
        // stays set even though this path returns Success.
        val plistText = fetchText(plistUrl)
        if (plistText == null) {
            Log.w(TAG, "patch manifest unreachable ($plistUrl); continuing offline lastId=$lastAppliedPatchId")
            onProgress(
                Progress("Update server unreachable — continuing", patchId = lastAppliedPatchId, patchIndex = 0, patchCount = 0, fraction = 1f),
            )
            return@withContext Result.Success(
                appliedCount = 0,
                lastId = lastAppliedPatchId,
                touchedItemInfo = false,
                touchedClientInfo = false,
                offlineSkipped = true,
            )
        }

        // Read once, so the filter and logs use the same value while the file is rewritten inside
        // the loop.
        val lastId = lastAppliedPatchId
        val all = ThorPlist.parse(plistText)
        // Only ids above the cursor remain; for example, lastId 12 with entries 10, 12, 13, 15
        // leaves 13 and 15.
        val pending = all.filter { it.id > lastId }
        Log.i(
            TAG,
            "plist ${all.size} entries, pending=${pending.size}, lastId=$lastId file=${progressFile.absolutePath} exists=${progressFile.isFile}",
        )

        if (pending.isEmpty()) {
            Log.i(TAG, "up to date lastId=$lastId (${progressFile.name})")
            onProgress(
                Progress("Up to date", patchId = lastId, patchIndex = 0, patchCount = 0, fraction = 1f),
            )
            // Positional arguments: appliedCount 0, the current lastId, and no tables touched.
            return@withContext Result.Success(0, lastId, false, false)
        }

        Log.i(TAG, "applying ${pending.size} patches after id=$lastId (${progressFile.name})")
        onProgress(
            Progress(
                "Downloading updates…",
                patchId = pending.first().id,
                patchIndex = 0,
                patchCount = pending.size,
                fraction = 0f,
            ),
        )
        // Yield to the main thread before starting downloads.
        withContext(Dispatchers.Main) { }
        // Suspends briefly after the empty Main switch, letting other coroutines run before
        // downloads begin.
        delay(120)

        // Throttled progress: repeats of the same label and percent within UI_THROTTLE_MS are skipped.
        var lastEmitMs = 0L
        var lastEmitLabel = ""
        var lastEmitPercent = -1
        // A report is dropped only when its label and whole percent match the last one and less
        // than UI_THROTTLE_MS has passed. For example, 42.3% then 42.8% within 50 ms is dropped,
        // while 43.0% is sent; force skips the check.
        fun emit(p: Progress, force: Boolean = false) {
            val now = System.currentTimeMillis()
            val percentStep = (p.fraction * 100).toInt()
            if (!force &&
                p.label == lastEmitLabel &&
                percentStep == lastEmitPercent &&
                now - lastEmitMs < UI_THROTTLE_MS
            ) {
                return
            }
            lastEmitMs = now
            lastEmitLabel = p.label
            lastEmitPercent = percentStep
            onProgress(p)
        }

        var applied = 0
        var itemInfoTouched = false
        var clientInfoTouched = false
        var questTouched = false

        for ((index, entry) in pending.withIndex()) {
            // Cancellation is checked between patches, so a cancelled run keeps the cursor at the
            // last fully applied id.
            ensureActive()

            // Backslashes count as separators; for example, sub\a.thor is stored as a.thor in
            // patchDir, while the URL keeps the sub folder.
            val localFile = File(patchDir, sanitizeFileName(entry.fileName))
            val patchUrl = patchFileUrl(base, entry.fileName)

            // Show the named patch immediately.
            emit(
                Progress(
                    label = "Downloading ${entry.fileName}",
                    patchId = entry.id,
                    patchIndex = index + 1,
                    patchCount = pending.size,
                    fraction = index.toFloat() / pending.size,
                ),
                force = true,
            )
            withContext(Dispatchers.Main) { }
            delay(80)

            // Byte counts map into this patch's slice of the bar; for example, index 1 of 4 at
            // half done gives (1 + 0.5) / 4 = 0.375. An unknown total counts as 0 within the
            // slice.
            val dl = dataStore.downloadResumable(patchUrl, localFile) { read, total ->
                val partial = if (total > 0) read.toFloat() / total.toFloat() else 0f
                emit(
                    Progress(
                        label = "Downloading ${entry.fileName}",
                        patchId = entry.id,
                        patchIndex = index + 1,
                        patchCount = pending.size,
                        fraction = ((index + partial) / pending.size).coerceIn(0f, 1f),
                        bytesRead = read,
                        bytesTotal = total,
                    ),
                )
            }

            // Any outcome other than SUCCESS ends the run, but patches already applied stay
            // recorded, so the next run starts after them.
            when (dl) {
                RemoteDataStore.Outcome.SUCCESS -> Unit
                RemoteDataStore.Outcome.NOT_FOUND -> {
                    val msg = "Patch not found: ${entry.fileName}" +
                        "" + entry.id + ")"
                    lastError = msg
                    return@withContext Result.Failed(msg)
                }
                RemoteDataStore.Outcome.ERROR -> {
                    val msg = dataStore.lastError ?: "Download failed: ${entry.fileName}" +
                        "" + entry.id + ")"
                    lastError = msg
                    return@withContext Result.Failed(msg)
                }
            }

            // 0.95 shows the patch as nearly done while it is being applied.
            emit(
                Progress(
                    label = "Applying ${entry.fileName}",
                    patchId = entry.id,
                    patchIndex = index + 1,
                    patchCount = pending.size,
                    fraction = ((index + 0.95f) / pending.size).coerceIn(0f, 1f),
                ),
                force = true,
            )

            // Errors from both opening and applying are caught here; on failure the downloaded
            // file is left in patchDir.
            val res = runCatching {
                val archive = ThorArchive.open(localFile)
                applier.apply(archive)
            }.getOrElse { t ->
                Log.w(TAG, "apply failed id=${entry.id} ${entry.fileName}", t)
                val msg = "Apply failed ${entry.fileName}: ${t.message ?: t.javaClass.simpleName}"
                lastError = msg
                return@withContext Result.Failed(msg)
            }

            // Flags only ever turn on within a run and are never reset.
            if (res.touchedItemInfo) itemInfoTouched = true
            if (res.touchedClientInfo) clientInfoTouched = true
            if (res.touchedQuestId2Display) questTouched = true

            // Persist the cursor after each applied patch.
            lastAppliedPatchId = entry.id
            applied++
            runCatching { localFile.delete() }
            Log.i(TAG, "applied id=${entry.id} wrote=${res.writtenCount} removed=${res.removedCount}")
        }

        // Reads the cursor back from the file, so a failed progress write shows up here as the
        // older id.
        emit(
            Progress(
                "Updates complete",
                patchId = lastAppliedPatchId,
                patchIndex = pending.size,
                patchCount = pending.size,
                fraction = 1f,
            ),
            force = true,
        )

        Result.Success(
            appliedCount = applied,
            lastId = lastAppliedPatchId,
            touchedItemInfo = itemInfoTouched,
            touchedClientInfo = clientInfoTouched,
            touchedQuestId2Display = questTouched,
        )
    }

    /**
     * Keeps only the last segment; a name ending in a separator becomes patch.thor.
     */
    private fun sanitizeFileName(fileName: String): String =
        fileName.replace('\\', '/').substringAfterLast('/').ifEmpty { "patch.thor" }

    /** Full URL for one `.thor` under the patch folder (each path segment URL-encoded). */
    private fun patchFileUrl(base: String, fileName: String): String {
        // Empty segments are dropped, and URLEncoder's form-style + for a space becomes %20; for
        // example, "a b/c+d.thor" becomes "a%20b/c%2Bd.thor".
        val normalized = fileName.replace('\\', '/')
        val encoded = normalized.split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/") { segment ->
                URLEncoder.encode(segment, StandardCharsets.UTF_8.name())
                    .replace("+", "%20")
            }
        return base.trimEnd('/') + "/" + encoded
    }

    /**
     * Used only for the manifest; the 3 s connect and read timeouts cap how long an unreachable
     * server holds up run.
     */
    private fun fetchText(urlStr: String): String? = try {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            // Short timeouts for slow or offline servers.
            connectTimeout = 3_000
            readTimeout = 3_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("User-Agent", "TelveTra-Android")
            doInput = true
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                lastError = "HTTP $code for $urlStr"
                Log.w(TAG, lastError!!)
                null
            } else {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
        } finally {
            // Runs on both the success and error paths once a connection has been opened.
            conn.disconnect()
        }
    } catch (e: Throwable) {
        // Any exception, including a malformed URL, becomes null with lastError set.
        lastError = "${e.javaClass.simpleName}: ${e.message} ($urlStr)"
        Log.w(TAG, "fetch failed $urlStr", e)
        null
    }

    companion object {
        private const val PREFS = "telvetra_patch"
        private const val KEY_BASE_URL = "patch_base_url"
        private const val KEY_LAST_ID = "last_applied_patch_id"
        private const val LEGACY_ANDRO_FILE = "andro.dat"
        private const val TAG = "ThorPatcher"
        // Minimum interval between repeated progress updates.
        private const val UI_THROTTLE_MS = 100L
    }
}
