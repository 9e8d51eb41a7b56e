/*
 * Picks and shows a full-screen login backdrop, either a downloaded image from a URL or local art
 * chosen by the view's orientation. Public calls and size changes go through load() or
 * applyRemoteBackground(), which launch one coroutine at a time in the given scope. Local art is
 * resolved on the IO dispatcher with retries, then passed to showArt(). applyZoomMatrix() then
 * scales and centres it with an image matrix. Loaded login PNGs and the composed tile image sit in
 * companion fields, so every instance in the process shares them.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.widget.ImageView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telvetra.client.Config
import net.telvetra.client.data.master.BrandingHelper

/**
 * Login backdrop — local art order (cached in memory for instant resume + retry resolve):
 * 1. In-memory login.png for the current orientation
 * 2. login/landscape or portrait/login.png, tried twice after [UiTextureLoader.clearPlainMiss]
 * 3. [Config.useTelveTraUiArt] only: composed t_배경 tiles (no further fallback)
 * 4. EP5 loading00 (landscape/portrait + fallbacks)
 * 5. bgi_temp.bmp
 */
class LoginBackground(
    context: Context,
    private val textures: UiTextureLoader,
    private val scope: CoroutineScope,
    private val zoom: Float = LOBBY_ZOOM,
) : ImageView(context) {

    /**
     * Holds at most one pending load; each new load cancels the previous one so an older result
     * cannot overwrite a newer one.
     */
    private var loadJob: Job? = null
    /**
     * Bumped for each local load; loadLocalArt drops a result whose generation no longer matches.
     */
    private var loadGeneration = 0
    /**
     * Orientation the shown local art was resolved for; null for remote or composed art, which
     * showArt receives without an orientation.
     */
    private var artLandscape: Boolean? = null
    /**
     * Extra zoom applied on top of the fill scale: 1 for full-bleed art, the constructor zoom for
     * composed tiles.
     */
    private var cropZoom = zoom
    @Volatile
    private var remoteUrl: String? = null

    @Volatile
    private var remoteBitmap: Bitmap? = null

    /**
     * MATRIX scale type is required for imageMatrix from applyZoomMatrix to take effect; black
     * fills any area the scaled image leaves uncovered.
     */
    init {
        scaleType = ScaleType.MATRIX
        setBackgroundColor(0xFF000000.toInt())
        load()
    }

    /** Shows the image at [url], or local art again when [url] is null or blank. */
    fun applyRemoteBackground(url: String?) {
        // A blank or whitespace-only URL becomes null, which means going back to local art.
        val next = url?.trim()?.takeIf { it.isNotEmpty() }
        // Same URL with a live bitmap is shown again without downloading.
        if (next == remoteUrl && remoteBitmap != null && !remoteBitmap!!.isRecycled) {
            showArt(remoteBitmap!!, fullBleed = true)
            return
        }
        remoteUrl = next
        if (next == null) {
            remoteBitmap = null
            load()
            return
        }
        // Cancels any local or remote load still running so it cannot replace the remote image.
        loadJob?.cancel()
        loadJob = scope.launch {
            val bmp = withContext(Dispatchers.IO) { BrandingHelper.downloadBitmap(next) }
            if (bmp != null) {
                // remoteUrl changed while downloading, so this bitmap is stale and is dropped.
                if (remoteUrl != next) return@launch
                remoteBitmap = bmp
                showArt(bmp, fullBleed = true)
            } else {
                // A failed download clears remote state so later size changes and load() use local
                // art; the current generation is passed so the result is kept unless a newer load
                // starts.
                remoteUrl = null
                remoteBitmap = null
                loadLocalArt(isLandscape(), loadGeneration)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        if (remoteUrl != null && remoteBitmap != null && !remoteBitmap!!.isRecycled) {
            showArt(remoteBitmap!!, fullBleed = true)
            return
        }
        // Only a real orientation flip reloads orientation-specific art; the first sizing (old
        // size 0) just refits, since init already started a load.
        if (oldw > 0 && oldh > 0 && (w > h) != (oldw > oldh)) {
            load()
        } else {
            applyZoomMatrix()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed && right > left && bottom > top) applyZoomMatrix()
    }

    /**
     * Before the view is measured, such as during init, it falls back to the display size.
     */
    private fun isLandscape(): Boolean {
        val w = if (width > 0) width else resources.displayMetrics.widthPixels
        val h = if (height > 0) height else resources.displayMetrics.heightPixels
        return w > h
    }

    private fun load() {
        if (remoteUrl != null && remoteBitmap != null && !remoteBitmap!!.isRecycled) {
            showArt(remoteBitmap!!, fullBleed = true)
            return
        }
        // A URL without a bitmap yet means a download is needed, so it restarts through
        // applyRemoteBackground.
        val pending = remoteUrl
        if (pending != null) {
            applyRemoteBackground(pending)
            return
        }
        val landscape = isLandscape()
        // A memory-cache hit is shown at once without launching a coroutine.
        val cached = cachedPng(landscape)
        if (cached != null && !cached.isRecycled) {
            showArt(cached, fullBleed = true, forLandscape = landscape)
            return
        }

        val gen = ++loadGeneration
        loadJob?.cancel()
        loadJob = scope.launch {
            loadLocalArt(landscape, gen)
        }
    }

    private suspend fun loadLocalArt(landscape: Boolean, gen: Int) {
        if (remoteUrl != null) return
        val art = withContext(Dispatchers.IO) {
            resolveLocalWithRetry(landscape)
        }
        // Remote art may have been requested while the IO work ran; remote takes priority.
        if (remoteUrl != null) return
        if (gen != loadGeneration) return
        // The view rotated during resolution, so the result is for the wrong orientation and the
        // load restarts.
        if (landscape != isLandscape()) {
            load()
            return
        }
        if (art == null) {
            // With nothing found, an image resolved for the other orientation is cleared rather
            // than left mismatched.
            if (artLandscape != null && artLandscape != landscape) {
                setImageDrawable(null)
                artLandscape = null
            }
            return
        }
        showArt(art.bitmap, fullBleed = art.fullBleed, forLandscape = landscape)
    }

    fun reload() = load()

    private fun showArt(bitmap: Bitmap, fullBleed: Boolean, forLandscape: Boolean? = null) {
        cropZoom = if (fullBleed) 1f else zoom
        artLandscape = forLandscape
        setImageBitmap(bitmap)
        applyZoomMatrix()
        // Applied again after the next layout pass, because width and height may still be 0 here.
        post { applyZoomMatrix() }
    }

    /**
     * Example: view 1080x1920, bitmap 1024x768, cropZoom 1 gives scale max(1.055, 2.5) = 2.5, a
     * 2560x1920 image, and x offset (1080 - 2560) / 2 = -740, so the sides are cropped evenly.
     */
    private fun applyZoomMatrix() {
        val dr = drawable ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        if (vw <= 0f || vh <= 0f) return
        val bw = dr.intrinsicWidth.toFloat().coerceAtLeast(1f)
        val bh = dr.intrinsicHeight.toFloat().coerceAtLeast(1f)
        val viewLandscape = vw > vh
        val orientationChanged =
            artLandscape != null && artLandscape != viewLandscape
        // When the art was resolved for the other orientation, it is fitted whole (letterboxed)
        // instead of cropped to fill.
        val fillScale = if (orientationChanged) {
            minOf(vw / bw, vh / bh)
        } else {
            maxOf(vw / bw, vh / bh)
        }
        // Zoom is clamped to 1..2.5; with LOBBY_ZOOM 1.45 a fill scale of 1.0 becomes 1.45.
        val scale = fillScale * cropZoom.coerceIn(1f, 2.5f)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate((vw - bw * scale) / 2f, (vh - bh * scale) / 2f)
        imageMatrix = matrix
    }

    private data class LocalArt(val bitmap: Bitmap, val fullBleed: Boolean)

    /**
     * Up to RESOLVE_ATTEMPTS tries with RESOLVE_RETRY_MS between them, so at most four 400 ms
     * sleeps; an interrupt stops retrying and returns null.
     */
    private fun resolveLocalWithRetry(landscape: Boolean): LocalArt? {
        repeat(RESOLVE_ATTEMPTS) { attempt ->
            resolveLocal(landscape)?.let { return it }
            if (attempt < RESOLVE_ATTEMPTS - 1) {
                try {
                    Thread.sleep(RESOLVE_RETRY_MS)
                } catch (_: InterruptedException) {
                    return null
                }
            }
        }
        return null
    }

    private fun resolveLocal(landscape: Boolean): LocalArt? {
        cachedPng(landscape)?.takeIf { !it.isRecycled }?.let { return LocalArt(it, fullBleed = true) }

        loadBrandingPng(loginRelPath(landscape))?.let { return LocalArt(it, fullBleed = true) }

        // Both returns are inside the lock, so the loop below runs only when the flag is off; the
        // lock also keeps two views from composing tiles at once.
        if (Config.useTelveTraUiArt) {
            synchronized(composeLock) {
                composedCache?.takeIf { !it.isRecycled }?.let {
                    return LocalArt(it, fullBleed = false)
                }
                return composeTiles()?.let { LocalArt(it, fullBleed = false) }
            }
        }

        // Each path's recorded miss is cleared first so an earlier failure does not block a retry;
        // .bmp paths go through load(), others through loadPlain().
        for (path in bootBackdropRelPaths(landscape)) {
            textures.clearPlainMiss(path)
            if (path.endsWith(".bmp", ignoreCase = true)) {
                textures.load(path)?.let { return LocalArt(it, fullBleed = true) }
            } else {
                textures.loadPlain(path)?.let { return LocalArt(it, fullBleed = true) }
            }
        }
        textures.clearPlainMiss(EP5_LOGIN_BG)
        textures.load(EP5_LOGIN_BG)?.let { return LocalArt(it, fullBleed = true) }
        return null
    }

    private fun loadBrandingPng(rel: String): Bitmap? {
        textures.clearPlainMiss(rel)
        textures.loadPlain(rel)?.let { bmp ->
            cacheBrandingPng(rel, bmp)
            return bmp
        }
        textures.clearPlainMiss(rel)
        textures.loadPlain(rel)?.let { bmp ->
            cacheBrandingPng(rel, bmp)
            return bmp
        }
        return null
    }

    /**
     * Only the two login PNG paths are cached; any other path is ignored.
     */
    private fun cacheBrandingPng(rel: String, png: Bitmap) {
        synchronized(composeLock) {
            when (rel) {
                LOGIN_LANDSCAPE -> landscapePng = png
                LOGIN_PORTRAIT -> portraitPng = png
            }
        }
    }

    /**
     * Draws TILE_COLS x TILE_ROWS tiles of 256 px into a 1024x768 bitmap; a missing tile leaves a
     * transparent gap over the black background.
     */
    private fun composeTiles(): Bitmap? {
        val tileW = 256
        val tileH = 256
        val output = Bitmap.createBitmap(tileW * TILE_COLS, tileH * TILE_ROWS, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        var any = false
        for (row in 1..TILE_ROWS) {
            for (col in 1..TILE_COLS) {
                textures.load(tileRelPath(row, col))?.let { tile ->
                    canvas.drawBitmap(tile, ((col - 1) * tileW).toFloat(), ((row - 1) * tileH).toFloat(), null)
                    any = true
                }
            }
        }
        // With no tile at all, the empty bitmap is recycled and null makes resolveLocalWithRetry
        // try again.
        if (!any) {
            output.recycle()
            return null
        }
        // Set while the caller holds composeLock, so concurrent composers see one result.
        composedCache = output
        return output
    }

    companion object {
        const val EP5_LOGIN_BG = "bgi_temp.bmp"
        /** PNG filename under login/{orientation}/. */
        const val LOGIN_PNG = "login.png"
        const val LOBBY_ZOOM = 1.45f

        private const val LOGIN_LANDSCAPE = "login/landscape/$LOGIN_PNG"
        private const val LOGIN_PORTRAIT = "login/portrait/$LOGIN_PNG"

        const val TILE_ROWS = 3
        const val TILE_COLS = 4
        private const val RESOLVE_ATTEMPTS = 5
        private const val RESOLVE_RETRY_MS = 400L

        /**
         * Companion caches outlive any single view and are shared by all instances.
         */
        @Volatile
        private var composedCache: Bitmap? = null

        @Volatile
        private var landscapePng: Bitmap? = null

        @Volatile
        private var portraitPng: Bitmap? = null

        private val composeLock = Any()

        /**
         * Tried in this order: orientation-specific loading image, generic loading image, then
         * EP5_LOGIN_BG.
         */
        fun bootBackdropRelPaths(landscape: Boolean): List<String> {
            val orientation = if (landscape) "landscape/loading00.jpg" else "portrait/loading00.jpg"
            return listOf(
                "loading/$orientation",
                "loading00.jpg",
                EP5_LOGIN_BG,
            )
        }

        fun tileRelPath(row: Int, col: Int): String = "t_배경$row-$col.bmp"

        fun loginRelPath(landscape: Boolean): String =
            if (landscape) LOGIN_LANDSCAPE else LOGIN_PORTRAIT

        fun brandingLoginRelPaths(landscape: Boolean): List<String> = listOf(loginRelPath(landscape))

        private fun cachedPng(landscape: Boolean): Bitmap? =
            if (landscape) landscapePng else portraitPng

        /**
         * Only drops the references under the lock; the next resolution reads the files again
         * through textures.
         */
        fun clearMemoryCache() {
            synchronized(composeLock) {
                landscapePng = null
                portraitPng = null
                composedCache = null
            }
        }
    }
}
