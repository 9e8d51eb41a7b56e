package net.telvetra.client.data

import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.Log
import net.telvetra.client.Config
import net.telvetra.client.data.grf.DataIni
import net.telvetra.client.data.grf.GrfArchive
import net.telvetra.client.ui.LoginBackground
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The game's data files. A file is looked for on disk under the client root first (loose files that patches
 * wrote), then fetched from the data host (`{baseUrl}/<path>`) into the same place, so the next lookup finds it
 * on disk.
 *
 * Layout under [filesRoot] (the app's external files dir, or its files dir): `data/` ([cacheRoot]), `System/`
 * ([systemRoot]), `BGM/` ([bgmRoot]) and `skin/<name>/…` for UI skins. The data host's base URL is the
 * `data_base_url` setting of the `telvetra_data` preferences ([setBaseUrl]; the master's `data_base_url` is
 * stored there), else [Config.DEFAULT_DATA_BASE_URL]; `System/` and `BGM/` files come from its parent.
 *
 * Between the two, the GRF archives that `DATA.INI` lists under [filesRoot] are searched in its order
 * ([refreshGrfMounts]); an entry found there is extracted to the same place on disk.
 *
 * Every lookup blocks; none goes to the network on the main thread.
 */
class RemoteDataStore(context: Context) {

    enum class Outcome { SUCCESS, NOT_FOUND, ERROR }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    /** Text of the last failure, e.g. `HTTP 404` or the exception of a failed download. */
    @Volatile
    var lastError: String? = null

    @Volatile
    private var grfs: List<GrfArchive> = emptyList()

    @Volatile
    private var mounting = false

    init {
        if (File(filesRoot(), DATA_INI).isFile) {
            mounting = true
            io.execute { refreshGrfMounts() }
        }
    }

    fun filesRoot(): File = appContext.getExternalFilesDir(null) ?: appContext.filesDir

    fun cacheRoot(): File = File(filesRoot(), "data")

    fun systemRoot(): File = File(filesRoot(), "System")

    fun bgmRoot(): File = File(filesRoot(), "BGM")

    /** Data host base URL (`…/data`), without a trailing slash. */
    fun baseUrl(): String = rewriteLocalhostForEmulator(
        prefs.getString(KEY_BASE_URL, null)?.trim().orEmpty().ifEmpty { Config.DEFAULT_DATA_BASE_URL },
    ).trimEnd('/')

    fun setBaseUrl(url: String) {
        prefs.edit().putString(KEY_BASE_URL, url.trim()).apply()
    }

    /** Parent of [baseUrl]: the client root on the data host. */
    fun rootUrl(): String = Config.patchListParentUrl(baseUrl())

    /** Full URL of the data file [rel]. */
    fun toUrl(rel: String): String = "${baseUrl()}/${encodePath(rel)}"

    fun addOnFileReadyListener(l: (String) -> Unit) {
        listeners += l
    }

    /** [rel] under `data/` from disk or a mounted GRF, no HTTP. */
    fun ensureFileLocal(rel: String): File? = findLocal(cacheRoot(), rel) ?: extractFromGrf(clean(rel))

    private fun extractFromGrf(rel: String): File? {
        if (rel.isEmpty()) return null
        val bytes = grfs.firstNotNullOfOrNull { it.readByKey("data/$rel") }
        if (bytes == null) {
            if (mounting) lastError = "waiting for GRF…"
            return null
        }
        val dest = File(cacheRoot(), rel)
        return try {
            synchronized(locks.computeIfAbsent(dest.path) { Any() }) {
                dest.parentFile?.mkdirs()
                val tmp = File(dest.path + ".grf")
                tmp.writeBytes(bytes)
                if (!tmp.renameTo(dest)) tmp.delete()
            }
            dest.takeIf { it.isFile }
        } catch (e: IOException) {
            lastError = e.toString()
            null
        }
    }

    /** (Re)mounts the GRF archives that `DATA.INI` lists, in its order. */
    fun refreshGrfMounts() {
        mounting = true
        try {
            val old = grfs
            grfs = installedGrfs().mapNotNull { file ->
                runCatching { GrfArchive.open(file) }
                    .onFailure { Log.w(TAG, "cannot mount ${file.name}: $it") }.getOrNull()
            }
            old.forEach { runCatching { it.close() } }
            Log.i(TAG, "mounted ${grfs.size} GRF archive(s)")
        } finally {
            mounting = false
        }
    }

    /** The archives `DATA.INI` lists that are on disk. */
    fun installedGrfs(): List<File> =
        DataIni.parse(File(filesRoot(), DATA_INI)).map { File(filesRoot(), it) }.filter { it.isFile }

    /** An interrupted download left a `.part` file in the client root. */
    fun hasPartialDownload(): Boolean = filesRoot().listFiles { f -> f.name.endsWith(".part") }.orEmpty().isNotEmpty()

    /** Loose data files are on disk (streamed or patched). */
    fun hasCachedAssets(): Boolean = cacheRoot().listFiles().orEmpty().isNotEmpty()

    /** The game's archives are installed. */
    fun hasGameResources(): Boolean = installedGrfs().isNotEmpty()

    /** [rel] under `data/`: from disk, else from the data host. */
    fun ensureFile(rel: String): File? {
        val clean = clean(rel)
        if (clean.isEmpty()) return null
        ensureFileLocal(clean)?.let { return it }
        return fetch(clean, toUrl(clean), File(cacheRoot(), clean))
    }

    /** [name] under `System/`: from disk, else from `{rootUrl}/System/<name>`. */
    fun ensureSystem(name: String): File? {
        val clean = clean(name)
        findLocal(systemRoot(), clean)?.let { return it }
        return fetch("System/$clean", "${rootUrl()}/System/${encodePath(clean)}", File(systemRoot(), clean))
    }

    /** [name] under `BGM/`: from disk, else from `{rootUrl}/BGM/<name>`. */
    fun ensureBgm(name: String): File? {
        val clean = clean(name)
        findLocal(bgmRoot(), clean)?.let { return it }
        return fetch("BGM/$clean", "${rootUrl()}/BGM/${encodePath(clean)}", File(bgmRoot(), clean))
    }

    /** Fetches [rel] in the background; listeners hear of it when it lands. */
    fun prefetchFromHttp(rel: String) {
        val clean = clean(rel)
        if (clean.isEmpty() || ensureFileLocal(clean) != null || !pending.add(clean)) return
        io.execute {
            try {
                ensureFile(clean)
            } finally {
                pending.remove(clean)
            }
        }
    }

    // Skins: skin/<name>/<path> in data/ and on the data host.

    fun ensureSkinLocal(skinRel: String): File? = ensureFileLocal("$SKIN_DIR/${clean(skinRel)}")

    fun ensureSkin(skinRel: String): File? = ensureFile("$SKIN_DIR/${clean(skinRel)}")

    fun warmSkinUiFile(skin: String, path: String): File? = ensureSkin("$skin/${clean(path)}")

    /** Names of the skin folders on disk, "default" first, then by name. */
    fun listAvailableSkins(): List<String> =
        File(cacheRoot(), SKIN_DIR).listFiles { f -> f.isDirectory }.orEmpty().map { it.name }
            .sortedWith(SkinNameThenComparator(SkinDefaultFirstComparator()))

    /** The folder name on disk of skin [name], matched without regard to case. */
    fun skinFolderOnDisk(name: String): String? =
        File(cacheRoot(), SKIN_DIR).listFiles { f -> f.isDirectory }.orEmpty()
            .firstOrNull { it.name.equals(name, ignoreCase = true) }?.name

    // Login art, fetched at boot: the paths LoginBackground looks for under the UI texture folder.

    /** Fetches the branding login plates of both orientations; true when one of them is there. */
    fun ensureLoginBrandingPlates(): Boolean =
        listOf(true, false).flatMap { LoginBackground.brandingLoginRelPaths(it) }.map { ensureUiFile(it) != null }.any { it }

    /** Fetches the boot backdrop for the orientation; true when one of its candidates is there. */
    fun ensureBootLoginBackdrop(landscape: Boolean): Boolean =
        LoginBackground.bootBackdropRelPaths(landscape).firstNotNullOfOrNull { ensureUiFile(it) } != null

    private fun ensureUiFile(rel: String): File? =
        UI_FOLDERS.firstNotNullOfOrNull { ensureFileLocal("texture/$it/$rel") } ?: ensureFile("texture/${UI_FOLDERS[0]}/$rel")

    /**
     * Downloads [url] to [dest], resuming a `.part` file left by an earlier try (HTTP Range). [onProgress] gets
     * the bytes so far and the total (-1 when unknown). Sets [lastError] on ERROR.
     */
    fun downloadResumable(url: String, dest: File, onProgress: (Long, Long) -> Unit): Outcome {
        val part = File(dest.path + ".part")
        dest.parentFile?.mkdirs()
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = Config.CONNECT_TIMEOUT_MS
                readTimeout = Config.READ_TIMEOUT_MS
                setRequestProperty("User-Agent", USER_AGENT)
                if (part.length() > 0) setRequestProperty("Range", "bytes=${part.length()}-")
            }
        } catch (e: IOException) {
            lastError = e.toString()
            return Outcome.ERROR
        }
        try {
            val code = conn.responseCode
            if (code == 404) {
                lastError = "HTTP 404"
                return Outcome.NOT_FOUND
            }
            if (code == 416 && part.length() > 0) return finish(part, dest)
            if (code != 200 && code != 206) {
                lastError = "HTTP $code"
                return Outcome.ERROR
            }
            val append = code == 206
            var done = if (append) part.length() else 0L
            val length = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            val total = if (length < 0) -1L else done + length
            conn.inputStream.use { input ->
                FileOutputStream(part, append).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        onProgress(done, total)
                    }
                }
            }
            return finish(part, dest)
        } catch (e: IOException) {
            lastError = "download failed: $e"
            return Outcome.ERROR
        } finally {
            conn.disconnect()
        }
    }

    /** [downloadResumable] that gives the file, or null when it could not be had. */
    fun downloadWithProgress(url: String, dest: File, onProgress: (Long, Long) -> Unit): File? =
        dest.takeIf { downloadResumable(url, dest, onProgress) == Outcome.SUCCESS }

    private fun finish(part: File, dest: File): Outcome {
        dest.delete()
        if (!part.renameTo(dest)) {
            lastError = "cannot move ${part.name} to ${dest.name}"
            return Outcome.ERROR
        }
        return Outcome.SUCCESS
    }

    private fun fetch(key: String, url: String, dest: File): File? {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            lastError = "NetworkOnMainThread: $key"
            return null
        }
        if (MissingResourceTracker.shouldSkipHttp(key)) {
            lastError = MissingResourceTracker.reason(key)
            return null
        }
        val host = runCatching { URL(url).host }.getOrNull()
        if (MissingResourceTracker.shouldSkipHost(host)) {
            lastError = MissingResourceTracker.hostSkipReason()
            return null
        }
        val outcome = synchronized(locks.computeIfAbsent(dest.path) { Any() }) {
            if (dest.isFile && dest.length() > 0) Outcome.SUCCESS else downloadResumable(url, dest) { _, _ -> }
        }
        return when (outcome) {
            Outcome.SUCCESS -> {
                MissingResourceTracker.clearPath(key)
                listeners.forEach { runCatching { it(key) } }
                dest
            }
            Outcome.NOT_FOUND -> {
                MissingResourceTracker.record(key, "HTTP 404")
                null
            }
            Outcome.ERROR -> {
                val reason = lastError ?: "download failed"
                MissingResourceTracker.record(key, reason)
                if (host != null && MissingResourceTracker.isHostUnreachableReason(reason)) {
                    MissingResourceTracker.recordHostUnreachable(host, reason)
                }
                Log.w(TAG, "fetch $url failed: $reason")
                null
            }
        }
    }

    private fun findLocal(root: File, rel: String): File? {
        for (variant in caseVariants(clean(rel))) {
            val file = File(root, variant)
            if (file.isFile && file.length() > 0) return file
        }
        return null
    }

    companion object {
        private const val TAG = "RemoteDataStore"
        private const val PREFS = "telvetra_data"
        private const val KEY_BASE_URL = "data_base_url"
        private const val SKIN_DIR = "skin"
        private const val DATA_INI = "DATA.INI"
        private const val USER_AGENT = "TelveTra-Android"
        private val UI_FOLDERS = listOf("유저인터페이스", "userinterface")
        private val io = Executors.newFixedThreadPool(4) { r -> Thread(r, "data-prefetch").apply { isDaemon = true } }
        private val pending = ConcurrentHashMap.newKeySet<String>()
        private val locks = ConcurrentHashMap<String, Any>()

        private fun clean(rel: String): String = rel.replace('\\', '/').trimStart('/')

        private fun encodePath(rel: String): String =
            clean(rel).split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

        /**
         * [rel] as given, all lowercase, with a lowercase folder and the name as given, and with the folder as
         * given and a lowercase name: the spellings the original data uses.
         */
        fun caseVariants(rel: String): List<String> {
            val dir = rel.substringBeforeLast('/', "")
            val name = rel.substringAfterLast('/')
            fun join(d: String, n: String) = if (d.isEmpty()) n else "$d/$n"
            return listOf(rel, rel.lowercase(), join(dir.lowercase(), name), join(dir, name.lowercase())).distinct()
        }

        /** On an emulator, `localhost`/`127.0.0.1` in [url] become the host machine (10.0.2.2). */
        fun rewriteLocalhostForEmulator(url: String): String {
            val emulator = Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk_gphone") ||
                Build.HARDWARE == "ranchu" || Build.HARDWARE == "goldfish"
            if (!emulator) return url
            return url.replace("://localhost", "://10.0.2.2").replace("://127.0.0.1", "://10.0.2.2")
        }
    }
}
