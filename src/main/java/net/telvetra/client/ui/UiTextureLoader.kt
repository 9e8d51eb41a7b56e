/*
 * Finds, decodes and caches UI bitmaps. A relative path is looked up first in the active skin
 * folder when skin overrides are on, then under each texture UI folder. Local disk is preferred;
 * off the main thread RemoteDataStore downloads are the fallback, and on it only a prefetch is
 * started. Decoded bitmaps live in one concurrent cache, and failed lookups made off the main
 * thread are stored as timed misses so repeat calls return null at once. Item icons can also block
 * on latches that the data store's file-ready callback releases. Skin changes clear the caches and
 * notify registered listeners so callers can ask for their images again.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Log

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.Config
import net.telvetra.client.data.MissingResourceTracker
import net.telvetra.client.data.RemoteDataStore

/**
 * Loads original .bmp UI assets from GRF (both English and Korean texture roots).
 * Tries [RemoteDataStore.ensureFile] on misses so assets can stream in as the server serves them.
 */
class UiTextureLoader(
    private val dataStore: RemoteDataStore,
) {
    companion object {
        const val APPLE_STEM = ""
        const val DEFAULT_SKIN_NAME = "default"
        /**
         * Default number of milliseconds that bindItemIcon and awaitItemStem wait for an item icon
         * to arrive.
         */
        private const val ITEM_ICON_RESOLVE_MS = 20_000L
        private const val LOGIN_INTERFACE_PREFIX = "login_interface/"
        /**
         * Any resolved file shorter than 64 bytes is treated as absent at every lookup below.
         */
        private const val MIN_TEXTURE_BYTES = 64L
        /**
         * A recorded miss blocks lookups of its key for 60 seconds, after which isKnownMiss drops
         * it.
         */
        private const val MISS_TTL_MS = 60_000L
        private const val SKIN_UI_PREFIX = "basic_interface/"
        private const val TAG = "UiTextureLoader"
        private val UI_FOLDER_KR = "유저인터페이스"
        /**
         * Searched in this order by the lookups that use it, and the first usable file wins.
         */
        private val UI_FOLDERS = listOf("유저인터페이스", "userinterface")
        /**
         * isSkinRootAsset matches these against the lowercased file name.
         */
        private val SKIN_ROOT_PREFIXES = listOf(
            "scroll0", "scroll1", "checkbox_", "btn_", "", "win_", "", "chat_", "type_dialog_",
        )
        private val SKIN_ROOT_EXACT = setOf("shop.bmp", "buyingshop.bmp")
    }

    /** When true, UI bmp may come from the active skin folder. */
    @Volatile
    private var skinOverridesEnabled: Boolean = false

    /**
     * Keys are bitmapCacheKey(path) for colour-keyed loads, "plain:" plus the path for loadPlain,
     * and "keyed:<flag>:" plus the base key for loadKeyed, so one path can hold several decodes.
     */
    private val cache = ConcurrentHashMap<String, Bitmap>()
    /**
     * Maps a cache key to the absolute time in milliseconds until which lookups of that key return
     * null.
     */
    private val missUntilMs = ConcurrentHashMap<String, Long>()
    /**
     * Keys already logged as missing, so resolveFile warns about a path once until the entry is
     * cleared.
     */
    private val loggedMiss = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var activeSkinName: String = DEFAULT_SKIN_NAME

    /**
     * A copy-on-write list lets notifySkinChanged iterate while listeners are added or removed.
     */
    private val skinChangeListeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Wraps a one-shot latch; the latch does not override equality, so list removal matches the
     * exact waiter instance.
     */
    private data class CompletableWait(val latch: CountDownLatch)
    /**
     * Keyed by the lowercased item stem, so waiters for "Potion" and "potion" share one list.
     */
    private val itemIconWaiters = ConcurrentHashMap<String, CopyOnWriteArrayList<CompletableWait>>()

    /**
     * Held in a field so one function instance is the one registered with the data store.
     */
    private val onDataFileReady: (String) -> Unit = { rel -> onTextureFileReady(rel) }

    init {
        // Every file the data store reports ready passes through onTextureFileReady from here on.
        dataStore.addOnFileReadyListener(onDataFileReady)
    }

    fun addOnSkinChangedListener(listener: () -> Unit) {
        skinChangeListeners.add(listener)
    }

    fun removeOnSkinChangedListener(listener: () -> Unit) {
        skinChangeListeners.remove(listener)
    }

    fun activeSkinName(): String = activeSkinName

    fun skinOverridesEnabled(): Boolean = skinOverridesEnabled

    /**
     * Returns without doing anything when the flag is unchanged, because flipping it empties every
     * cache.
     */
    fun setSkinOverridesEnabled(enabled: Boolean) {
        if (skinOverridesEnabled == enabled) return
        skinOverridesEnabled = enabled
        // Cache keys and file resolution both depend on this flag, so bitmaps decoded under the
        // old setting must go.
        clearCache()
        if (enabled) {
            // Skin paths recorded as missing are cleared so they are tried again under the new
            // setting.
            MissingResourceTracker.clearSkinPaths()
            Log.i(TAG, "UI skin overrides ON ($activeSkinName)")
        } else {
            Log.i(TAG, "UI skin overrides OFF")
        }
        notifySkinChanged()
    }

    /**
     * Switch active skin folder. Returns true when the name changed.
     * When overrides are enabled, clears the bitmap cache and asks listeners to re-set images.
     */
    fun applySkin(folderName: String): Boolean {
        // Blank names and names containing ".." are refused, which keeps the folder name from
        // climbing out of the skin root.
        val next = folderName.trim()
        if (next.isEmpty() || next.contains("..")) return false
        // Names that differ only in case count as the same skin, and the call returns false.
        if (activeSkinName.equals(next, ignoreCase = true)) return false
        activeSkinName = next
        // With overrides off, skin folders are never consulted, so only the stored name changes
        // and the cache is kept.
        if (skinOverridesEnabled) {
            clearCache()
            MissingResourceTracker.clearSkinPaths()
            Log.i(TAG, "UI skin → $next")
            notifySkinChanged()
        }
        return true
    }

    private fun notifySkinChanged() {
        // Each listener runs inside runCatching, so one that throws is logged and the rest still
        // run.
        skinChangeListeners.forEach { runCatching { it() }.onFailure { e -> Log.w(TAG, "skin listener failed", e) } }
    }

    /**
     * Colour-keyed load: cache first, then the miss record, then resolveFile and UiBmp.decode,
     * with the result cached under bitmapCacheKey.
     */
    fun load(relativeUnderUi: String): Bitmap? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        val baseKey = bitmapCacheKey(clean)
        cache[baseKey]?.let { return it }
        if (isKnownMiss(baseKey)) return null
        // On the main thread resolveFile only starts a prefetch, so a null result is not a real
        // miss; marking it would hide the texture for 60 s after it lands.
        val mainThread = isMainThread()
        val file = resolveFile(clean)
        if (file == null) {
            if (!mainThread) markMissFamily(clean)
            return null
        }
        // A file that fails to decode is recorded as a miss in the same way as one that cannot be
        // found.
        val bmp = UiBmp.decode(file) ?: run {
            if (!mainThread) markMissFamily(clean)
            return null
        }
        cache[baseKey] = bmp
        missUntilMs.remove(baseKey)
        return bmp
    }

    /**
     * Reads the cache only and never touches disk or the network.
     */
    fun cached(relativeUnderUi: String): Bitmap? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        return cache[bitmapCacheKey(clean)]
    }

    /** Decoded plain (non–color-key) bitmap, if present in cache. */
    fun cachedPlain(relativeUnderUi: String): Bitmap? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        return cache["plain:$clean"]
    }

    /** Decode without color-keying (photos, item bottom bars, etc.). */
    fun loadPlain(relativeUnderUi: String): Bitmap? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        // The "plain:" key keeps this decode apart from the colour-keyed one for the same path.
        val cacheKey = "plain:$clean"
        cache[cacheKey]?.let { return it }
        val normalized = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        if (isKnownMiss(cacheKey)) return null
        val mainThread = isMainThread()
        val file = resolveFile(relativeUnderUi)
        if (file == null) {
            // Only the plain key is marked here, so colour-keyed loads of the same path are not
            // blocked.
            if (!mainThread) markMiss(cacheKey)
            return null
        }
        // ARGB_8888 with inScaled off keeps the file's pixel size and full alpha, with no density
        // scaling.
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        val bmp = runCatching { BitmapFactory.decodeFile(file.absolutePath, opts) }.getOrNull() ?: run {
            if (!mainThread) markMiss(cacheKey)
            return null
        }
        cache[cacheKey] = bmp
        return bmp
    }

    /**
     * Item inventory icon (`item/<stem>.bmp` under the UI texture folders), falling back to the
     * apple icon when [fallbackApple] is set.
     */
    fun loadItemIcon(stem: String, fallbackApple: Boolean = true): Bitmap? {
        // Example: " Potion.bmp" becomes "Potion"; only the all-lowercase and all-uppercase
        // suffixes are stripped, so "Potion.Bmp" keeps its suffix.
        val clean = stem.trim().removeSuffix(".bmp").removeSuffix(".BMP")
        if (clean.isBlank()) return null
        loadStem(clean)?.let { return it }
        // The main thread must not block, so it only starts a prefetch; other threads fetch the
        // file synchronously.
        if (isMainThread() || isAppleStem(clean)) {
            if (!isAppleStem(clean)) prefetchItemStem(clean)
        } else {
            forceFetchItemStem(clean)?.let { return it }
        }
        // The fallback is tried only when the requested stem is not the apple stem itself.
        if (fallbackApple && !isAppleStem(clean)) {
            loadStem("")?.let { return it }
        }
        return null
    }

    /** Large card illustration (`cardbmp/<stem>.bmp` under the UI texture folders). */
    fun loadCardBmp(stem: String): Bitmap? {
        // Normalises the stem as loadItemIcon does and then looks it up case-insensitively under
        // cardbmp/.
        val clean = stem.trim().removeSuffix(".bmp").removeSuffix(".BMP")
        if (clean.isBlank()) return null
        loadCi("cardbmp/$clean.bmp")?.let { return it }
        return null
    }

    /**
     * Loads [illustStem] (cardbmp) then optional [iconFallbackStem] (item/). Safe to call on the main thread;
     * invokes [onBitmap] on the main thread when loading finishes.
     */
    fun bindCardBmp(
        scope: CoroutineScope,
        illustStem: String?,
        iconFallbackStem: String?,
        onBitmap: (Bitmap?) -> Unit,
    ): Job = scope.launch(Dispatchers.IO) {
        // A blank or null illustration stem goes straight to the icon fallback; onBitmap is called
        // once, with null when nothing loads.
        val illust = illustStem?.trim()?.takeIf { it.isNotEmpty() }
        if (illust != null) {
            loadCardBmp(illust)?.let { bmp ->
                withContext(Dispatchers.Main) { onBitmap(bmp) }
                return@launch
            }
            loadCi("cardbmp/$illust.bmp")?.let { bmp ->
                withContext(Dispatchers.Main) { onBitmap(bmp) }
                return@launch
            }
        }
        // The icon path may block in forceFetchItemStem, because this coroutine runs on
        // Dispatchers.IO.
        val icon = iconFallbackStem?.let { loadItemIcon(it, fallbackApple = true) }
        withContext(Dispatchers.Main) { onBitmap(icon) }
    }

    /**
     * Like [loadItemIcon] but always resolves on [Dispatchers.IO] and calls [onBitmap] on the main thread.
     * Waits for the server to stream the icon when needed ([awaitItemStem]).
     */
    fun bindItemIcon(
        scope: CoroutineScope,
        stem: String,
        maxWaitMs: Long = ITEM_ICON_RESOLVE_MS,
        onBitmap: (Bitmap?) -> Unit,
    ): Job = scope.launch(Dispatchers.IO) {
        // A blank stem still calls onBitmap once with null, so callers always get an answer.
        val clean = stem.trim().removeSuffix(".bmp").removeSuffix(".BMP")
        if (clean.isBlank()) {
            withContext(Dispatchers.Main) { onBitmap(null) }
            return@launch
        }
        loadStem(clean)?.let { bmp ->
            withContext(Dispatchers.Main) { onBitmap(bmp) }
            return@launch
        }
        // The fallback icon is delivered at once as a placeholder, and onBitmap can therefore be
        // called twice for one request.
        val appleFallback = if (!isAppleStem(clean)) loadStem("") else null
        if (appleFallback != null) {
            withContext(Dispatchers.Main) { onBitmap(appleFallback) }
        }
        // This waits up to maxWaitMs for the server to deliver the icon, blocking only this IO
        // coroutine.
        val icon = awaitItemStem(clean, maxWaitMs)
        // The second delivery falls back to the placeholder again when the wait gives up, so the
        // view never ends up with null if a fallback exists.
        withContext(Dispatchers.Main) { onBitmap(icon ?: appleFallback) }
    }

    /**
     * Waits for [stem] under `texture/<ui folder>/item/` until decoded or [maxWaitMs] elapses.
     * Wakes early when [RemoteDataStore] notifies that the bmp finished downloading.
     */
    fun awaitItemStem(stem: String, maxWaitMs: Long = ITEM_ICON_RESOLVE_MS): Bitmap? {
        // Blocks the calling thread for up to maxWaitMs. Each round registers a latch, waits,
        // clears the recorded misses and tries the cache, disk and a forced fetch again.
        val clean = stem.trim().removeSuffix(".bmp").removeSuffix(".BMP")
        if (clean.isBlank()) return null
        loadStem(clean)?.let { return it }
        forceFetchItemStem(clean)?.let { return it }

        // A negative wait counts as zero, which skips the loop and leaves only the final attempt
        // below.
        val deadline = System.currentTimeMillis() + maxWaitMs.coerceAtLeast(0L)
        // The wait per round doubles from 40 ms: 40, 80, 160, 320, then 400 ms each round. A ready
        // notification ends a round early.
        var sliceMs = 40L
        while (System.currentTimeMillis() < deadline) {
            // A new latch is needed each round, because wakeItemWaiters removes the whole list and
            // a latch opens only once.
            val waiter = CompletableWait(CountDownLatch(1))
            registerItemWaiter(clean, waiter)
            try {
                val remaining = (deadline - System.currentTimeMillis()).coerceAtLeast(1L)
                waiter.latch.await(sliceMs.coerceAtMost(remaining), TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                // The interrupt flag is restored and waiting stops, but the final attempt after
                // the loop still runs.
                Thread.currentThread().interrupt()
                break
            } finally {
                unregisterItemWaiter(clean, waiter)
            }
            // Earlier attempts may have recorded misses that would make loadStem return null
            // without looking.
            clearItemStemMisses(clean)
            loadStem(clean)?.let { return it }
            forceFetchItemStem(clean)?.let { return it }
            sliceMs = (sliceMs * 2).coerceAtMost(400L)
        }
        clearItemStemMisses(clean)
        return loadStem(clean) ?: forceFetchItemStem(clean)
    }

    private fun registerItemWaiter(clean: String, waiter: CompletableWait) {
        val key = clean.lowercase()
        // getOrPut on the concurrent map adds the waiter to a shared list for this lowercased
        // stem.
        itemIconWaiters.getOrPut(key) { CopyOnWriteArrayList() }.add(waiter)
    }

    private fun unregisterItemWaiter(clean: String, waiter: CompletableWait) {
        itemIconWaiters[clean.lowercase()]?.remove(waiter)
    }

    private fun wakeItemWaiters(clean: String) {
        // The list is removed before its latches are released, so each latch is opened once and
        // later waiters start a fresh list.
        val waiters = itemIconWaiters.remove(clean.lowercase()) ?: return
        waiters.forEach { it.latch.countDown() }
    }

    /**
     * Example: "texture/userinterface/item/Potion.bmp" gives base "Potion.bmp" and stem "Potion".
     * Paths without "/item/" or not ending in .bmp are ignored.
     */
    private fun onTextureFileReady(rel: String) {
        val itemTag = "/item/"
        val idx = rel.indexOf(itemTag, ignoreCase = true)
        if (idx < 0) return
        val base = rel.substring(idx + itemTag.length).substringAfterLast('/')
        if (!base.endsWith(".bmp", ignoreCase = true)) return
        val clean = base.removeSuffix(".bmp").removeSuffix(".BMP")
        if (clean.isBlank()) return
        clearItemStemMisses(clean)
        wakeItemWaiters(clean)
    }

    /**
     * Both the given casing and its lowercase are evicted from the caches and cleared in the
     * tracker for every UI folder.
     */
    private fun clearItemStemMisses(clean: String) {
        listOf(clean, clean.lowercase()).forEach { variant ->
            val rel = "item/$variant.bmp"
            evictBitmapCache(rel)
            for (folder in uiFolders()) {
                MissingResourceTracker.clearPath("texture/$folder/$rel")
            }
        }
    }

    private fun prefetchItemStem(clean: String) {
        for (folder in uiFolders()) {
            // distinct() stops a lowercase stem from being prefetched twice.
            listOf(clean, clean.lowercase()).distinct().forEach { variant ->
                dataStore.prefetchFromHttp("texture/$folder/item/$variant.bmp")
            }
        }
    }

    /**
     * Walks folders and casings with a blocking ensureFile. The first file of at least 64 bytes is
     * decoded and returned, even when decoding yields null, so later candidates are not tried.
     */
    private fun forceFetchItemStem(clean: String): Bitmap? {
        clearItemStemMisses(clean)
        for (folder in uiFolders()) {
            listOf(clean, clean.lowercase()).distinct().forEach { variant ->
                val rel = "item/$variant.bmp"
                val path = "texture/$folder/$rel"
                MissingResourceTracker.clearPath(path)
                val file = dataStore.ensureFile(path)
                if (file != null && file.length() >= MIN_TEXTURE_BYTES) {
                    // The bitmap is cached under the item path's key, so a later loadStem finds it
                    // without going to disk.
                    return decodeAndCache(file, bitmapCacheKey(rel))
                }
            }
        }
        return null
    }

    /**
     * Tries the stem as given and then its lowercase, each through loadCi's case handling.
     */
    private fun loadStem(clean: String): Bitmap? {
        loadCi("item/$clean.bmp")?.let { return it }
        val lower = clean.lowercase()
        if (lower != clean) {
            loadCi("item/$lower.bmp")?.let { return it }
        }
        return null
    }

    private fun isAppleStem(clean: String): Boolean = clean == APPLE_STEM || clean.lowercase() == APPLE_STEM

    /** Case-insensitive load by relative UI path (handles .BMP vs .bmp); [fresh] goes through [loadCiFresh]. */
    fun loadCi(relativeUnderUi: String, fresh: Boolean = false): Bitmap? {
        if (fresh) return loadCiFresh(relativeUnderUi)
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        load(clean)?.let { return it }
        val lower = clean.lowercase()
        if (lower != clean) {
            load(lower)?.let { return it }
        }
        for (variant in RemoteDataStore.caseVariants(clean)) {
            if (variant == clean || variant == lower) continue
            if (isKnownMiss(bitmapCacheKey(variant))) continue
            loadCiLocal(variant)?.let { return it }
        }
        if (!isMainThread()) markMissFamily(clean)
        return null
    }

    /** Disk-only case-insensitive texture load (no HTTP). Safe on the main thread. */
    fun loadCiLocal(relativeUnderUi: String): Bitmap? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        val cacheKey = bitmapCacheKey(clean)
        cache[cacheKey]?.let { return it }
        val file = resolveFileLocal(clean)
            ?: RemoteDataStore.caseVariants(clean)
                .firstNotNullOfOrNull { variant ->
                    if (variant == clean) null else resolveFileLocal(variant)
                }
            ?: return null
        return decodeAndCache(file, cacheKey)
    }

    /**
     * Shared by the disk and fetch paths. A successful decode also clears any miss and log record
     * for the key, so the texture is not refused later.
     */
    private fun decodeAndCache(file: File, cacheKey: String): Bitmap? {
        val bmp = UiBmp.decode(file) ?: return null
        cache[cacheKey] = bmp
        missUntilMs.remove(cacheKey)
        loggedMiss.remove(cacheKey)
        return bmp
    }

    /** Local-disk lookup: skin folder first, then the UI texture folders (no HTTP). */
    private fun resolveFileLocal(rel: String): File? {
        resolveSkinPathLocal(rel)?.let { return it }
        if (isSkinPackUiPath(rel)) return null
        for (folder in UI_FOLDERS) {
            // The root alias applies only to scroll0/scroll1 names under basic_interface/ and is
            // checked before the full path.
            uiRootAlias(rel)?.let { alias ->
                dataStore.ensureFileLocal("texture/$folder/$alias")
                    ?.takeIf { it.length() >= MIN_TEXTURE_BYTES }
                    ?.let { return it }
            }
            dataStore.ensureFileLocal("texture/$folder/$rel")
                ?.takeIf { it.length() >= MIN_TEXTURE_BYTES }
                ?.let { return it }
            val lower = rel.lowercase()
            if (lower != rel) {
                dataStore.ensureFileLocal("texture/$folder/$lower")
                    ?.takeIf { it.length() >= MIN_TEXTURE_BYTES }
                    ?.let { return it }
            }
        }
        return null
    }

    private fun resolveSkinPathLocal(rel: String): File? {
        // With overrides off no skin folder is read, and resolution falls through to the texture
        // folders.
        if (!skinOverridesEnabled) return null
        for (skinRel in skinRelativePaths(rel)) {
            dataStore.ensureSkinLocal(skinRel)?.takeIf { it.length() >= MIN_TEXTURE_BYTES }?.let { return it }
        }
        return null
    }

    /** Same as [loadCiFresh]. */
    fun reloadSkinUi(relativeUnderUi: String): Bitmap? = loadCiFresh(relativeUnderUi)

    /** Cached first, then local disk, then a remote fetch. */
    fun loadCiLocalFirst(relativeUnderUi: String): Bitmap? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        val cacheKey = bitmapCacheKey(clean)
        cache[cacheKey]?.let { return it }
        if (isKnownMiss(cacheKey)) return null
        val localFile = resolveFileLocal(clean)
        if (localFile != null) return decodeAndCache(localFile, cacheKey)
        for (variant in RemoteDataStore.caseVariants(clean)) {
            if (variant == clean) continue
            resolveFileLocal(variant)?.let { return decodeAndCache(it, bitmapCacheKey(variant)) }
        }
        resolveFile(clean)?.let { return decodeAndCache(it, cacheKey) }
        // On the main thread resolveFile only starts a prefetch, so the texture is not refused.
        if (!isMainThread()) markMissFamily(clean)
        return null
    }

    /** Evicts cached entries for [relativeUnderUi] and reloads it, preferring local disk. */
    fun reloadSkinUiLocal(relativeUnderUi: String): Bitmap? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        evictBitmapCache(clean)
        for (variant in RemoteDataStore.caseVariants(clean)) {
            if (variant != clean) evictBitmapCache(variant)
        }
        return loadCiLocalFirst(relativeUnderUi)
    }

    /**
     * Evicts stale cache entries for [relativeUnderUi] and its case variants, then reloads it (skin-aware).
     */
    fun loadCiFresh(relativeUnderUi: String): Bitmap? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        evictBitmapCache(clean)
        for (variant in RemoteDataStore.caseVariants(clean)) {
            if (variant != clean) evictBitmapCache(variant)
        }
        return loadCi(relativeUnderUi)
    }

    /** Decodes with [keyBlack] passed to [UiBmp]. Cache key includes mode. */
    fun loadKeyed(relativeUnderUi: String, keyBlack: Boolean = true): Bitmap? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        // Example: "keyed:false:basic_interface/btn_ok.bmp", or with the skin name after the flag
        // for skin-pack paths.
        val cacheKey = "keyed:${keyBlack}:${bitmapCacheKey(clean)}"
        cache[cacheKey]?.let { return it }
        // A miss recorded by a plain load of the same path also blocks keyed loads until it
        // expires.
        if (isKnownMiss(cacheKey) || isKnownMiss(bitmapCacheKey(clean))) return null
        val mainThread = isMainThread()
        val file = resolveFile(clean)
        if (file == null) {
            if (!mainThread) {
                markMiss(cacheKey)
                markMissFamily(clean)
            }
            return null
        }
        val bmp = UiBmp.decode(file, keyBlack) ?: run {
            if (!mainThread) {
                markMiss(cacheKey)
                markMissFamily(clean)
            }
            return null
        }
        cache[cacheKey] = bmp
        missUntilMs.remove(cacheKey)
        return bmp
    }

    /**
     * The miss check here uses the raw path, which matches the cache key only for non-skin paths.
     */
    fun resolveFile(relativeUnderUi: String): File? {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        if (isKnownMiss(clean)) return null
        resolveSkinPath(clean)?.let { return it }
        // Each folder is tried with the alias, the path as given and its lowercase before moving
        // on to the next folder.
        for (folder in uiFolders()) {
            uiRootAlias(clean)?.let { alias ->
                resolveUiFile(folder, alias)?.let { return it }
            }
            resolveUiFile(folder, clean)?.let { return it }
            val lower = clean.lowercase()
            if (lower != clean) {
                resolveUiFile(folder, lower)?.let { return it }
            }
            // Stop trying the other folders when the host is unreachable.
            if (MissingResourceTracker.isHostUnreachableReason(dataStore.lastError)) break
        }
        // Logged off the main thread only, once per path until loggedMiss is cleared; a "waiting
        // for GRF" reason is logged at debug level.
        if (!isMainThread() && loggedMiss.add(clean)) {
            val lastError = dataStore.lastError
            if (lastError != null && lastError.startsWith("waiting for GRF")) {
                Log.d(TAG, "UI texture deferred: $clean ($lastError)")
            } else {
                Log.w(TAG, "UI texture missing: $clean ($lastError)")
            }
        }
        return null
    }

    private fun resolveSkinPath(rel: String): File? {
        if (!skinOverridesEnabled) return null
        for (skinRel in skinRelativePaths(rel)) {
            resolveSkinFile(skinRel)?.let { return it }
        }
        return null
    }

    /**
     * The local skin copy is tried first; a remote skin fetch happens only off the main thread.
     */
    private fun resolveSkinFile(skinRel: String): File? {
        dataStore.ensureSkinLocal(skinRel)?.takeIf { it.length() >= MIN_TEXTURE_BYTES }?.let { return it }
        if (isMainThread()) return null
        return dataStore.ensureSkin(skinRel)?.takeIf { it.length() >= MIN_TEXTURE_BYTES }
    }

    /** Candidate skin-relative paths for the active skin name and its folder name on disk. */
    private fun skinRelativePaths(rel: String): List<String> {
        // The set holds the active name and the data store's on-disk folder name; a case-sensitive
        // duplicate collapses to one entry.
        val names = buildSet {
            add(activeSkinName)
            dataStore.skinFolderOnDisk(activeSkinName)?.let { add(it) }
        }
        val paths = LinkedHashSet<String>()
        for (skinName in names) {
            when {
                // Example with skin "default": "basic_interface/btn_ok.bmp" gives
                // "default/basic_interface/btn_ok.bmp" and "default/btn_ok.bmp", plus lowercase
                // forms when they differ.
                rel.startsWith("basic_interface/") -> {
                    val withoutPrefix = rel.removePrefix("basic_interface/")
                    paths.add("$skinName/$rel")
                    paths.add("$skinName/$withoutPrefix")
                    rel.lowercase().let { if (it != rel) paths.add("$skinName/$it") }
                    withoutPrefix.lowercase().let { if (it != withoutPrefix) paths.add("$skinName/$it") }
                }
                // Example: "foo/shop.bmp" gives "default/foo/shop.bmp" and "default/shop.bmp".
                // Other paths give an empty list, so the skin is never searched for them.
                isSkinRootAsset(rel) -> {
                    paths.add("$skinName/$rel")
                    rel.substringAfterLast('/').let { base ->
                        if (base != rel) paths.add("$skinName/$base")
                    }
                    rel.lowercase().let { if (it != rel) paths.add("$skinName/$it") }
                }
            }
        }
        return paths.toList()
    }

    /**
     * True only with overrides on and for basic_interface/ or skin-root art. These paths get
     * skin-qualified cache keys and skip the base texture folders in resolveFileLocal.
     */
    private fun isSkinPackUiPath(rel: String): Boolean =
        skinOverridesEnabled &&
            (rel.startsWith("basic_interface/") || isSkinRootAsset(rel))

    private fun bitmapCacheKey(rel: String): String {
        if (!isSkinPackUiPath(rel)) return rel
        // Example: "default|basic_interface/btn_ok.bmp", so bitmaps from one skin are never served
        // under another.
        return "$activeSkinName|$rel"
    }

    /**
     * Removes the key for the current skin and the bare path, each with both keyed variants, plus
     * the plain entry, from the cache, miss and log maps.
     */
    private fun evictBitmapCache(rel: String) {
        val skinKey = bitmapCacheKey(rel)
        for (key in listOf(skinKey, rel)) {
            cache.remove(key)
            missUntilMs.remove(key)
            loggedMiss.remove(key)
            for (prefix in listOf("keyed:true:", "keyed:false:")) {
                val keyed = "$prefix$key"
                cache.remove(keyed)
                missUntilMs.remove(keyed)
                loggedMiss.remove(keyed)
            }
        }
        cache.remove("plain:$rel")
        missUntilMs.remove("plain:$rel")
        loggedMiss.remove("plain:$rel")
    }

    /** Whether [rel] names UI art that a skin pack keeps at its root (e.g. `shop.bmp`). */
    private fun isSkinRootAsset(rel: String): Boolean {
        val clean = rel.replace('\\', '/').trimStart(*charArrayOf())
        // Paths under login_interface/ are never treated as skin-root art.
        if (clean.startsWith(LOGIN_INTERFACE_PREFIX)) return false
        val name = clean.substringAfterLast('/').lowercase()
        if (name in SKIN_ROOT_EXACT) return true
        return SKIN_ROOT_PREFIXES.any { name.startsWith(it) }
    }

    /**
     * Example: "basic_interface/scroll0up.bmp" gives "scroll0up.bmp"; nested paths and names not
     * starting with scroll0 or scroll1 give null.
     */
    private fun uiRootAlias(rel: String): String? {
        if (!rel.startsWith(SKIN_UI_PREFIX)) return null
        val withoutPrefix = rel.removePrefix(SKIN_UI_PREFIX)
        if (withoutPrefix == rel || withoutPrefix.contains('/')) return null
        val lower = withoutPrefix.lowercase()
        if (!lower.startsWith("scroll0") && !lower.startsWith("scroll1")) return null
        return withoutPrefix
    }

    /**
     * Local file first. On the main thread an HTTP prefetch is started and null returned; other
     * threads block on ensureFile.
     */
    private fun resolveUiFile(folder: String, rel: String): File? {
        val path = "texture/$folder/$rel"
        dataStore.ensureFileLocal(path)?.takeIf { it.length() >= MIN_TEXTURE_BYTES }?.let { return it }
        if (isMainThread()) {
            dataStore.prefetchFromHttp(path)
            return null
        }
        return dataStore.ensureFile(path)?.takeIf { it.length() >= MIN_TEXTURE_BYTES }
    }

    /**
     * With the Config flag set, only the first folder is searched by the lookups that call this.
     */
    private fun uiFolders(): List<String> =
        if (Config.useTelveTraUiArt) listOf(UI_FOLDER_KR) else UI_FOLDERS

    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Empties all three maps but leaves MissingResourceTracker and any item waiters untouched.
     */
    fun clearCache() {
        cache.clear()
        missUntilMs.clear()
        loggedMiss.clear()
    }

    /**
     * Drop a cached miss for a plain (non–color-keyed) path so it can decode after the asset is ready.
     */
    fun clearPlainMiss(relativeUnderUi: String) {
        val clean = relativeUnderUi.replace('\\', '/').trimStart(*charArrayOf())
        val plainKey = "plain:$clean"
        missUntilMs.remove(plainKey)
        loggedMiss.remove(plainKey)
        cache.remove(plainKey)
        uiFolders().forEach { folder ->
            MissingResourceTracker.clearPath("texture/$folder/$clean")
        }
    }

    private fun isKnownMiss(relativeUnderUi: String): Boolean {
        // An entry still in the future means a known miss; an expired one is removed and the
        // lookup goes ahead.
        val until = missUntilMs[relativeUnderUi] ?: return false
        if (until > System.currentTimeMillis()) return true
        // The two-argument remove drops the entry only if it still holds this expiry, so a newer
        // mark set by another thread survives.
        missUntilMs.remove(relativeUnderUi, until)
        loggedMiss.remove(relativeUnderUi)
        return false
    }

    private fun markMiss(relativeUnderUi: String) {
        // Overwrites any earlier expiry, so each new failure restarts the 60 second window.
        missUntilMs[relativeUnderUi] = System.currentTimeMillis() + MISS_TTL_MS
    }

    private fun markMissFamily(rel: String) {
        // Marks the path's cache key and the key of each case variant, so loadCi skips the whole
        // family until expiry.
        markMiss(bitmapCacheKey(rel))
        for (variant in RemoteDataStore.caseVariants(rel)) {
            markMiss(bitmapCacheKey(variant))
        }
    }
}
