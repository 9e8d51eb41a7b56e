package net.telvetra.client.sprite

import android.util.Log
import net.telvetra.client.data.RemoteDataStore
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loads `sprite/cursors.spr` + `.act` through [RemoteDataStore] and bakes the
 * lock-on cursor [AvatarRenderer.ActionStrip] on demand.
 */
class CursorSpriteCache(
    private val dataStore: RemoteDataStore,
) {
    /**
     * A single daemon thread runs loads one at a time and does not keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cursor-sprites").apply { isDaemon = true }
    }

    private val loading = AtomicBoolean(false)

    @Volatile private var sprFile: File? = null
    @Volatile private var actFile: File? = null
    @Volatile private var act: ActFile? = null

    @Volatile private var lockStrip: AvatarRenderer.ActionStrip? = null

    /** Drops the baked strip and bound files so the next request loads again. */
    fun clearMiss() {
        // Runs under the same lock as the binding blocks, so a reset cannot interleave with a
        // bind. Clearing loading lets the next request queue a fresh load.
        synchronized(this) {
            lockStrip = null
            sprFile = null
            actFile = null
            act = null
            loading.set(false)
        }
    }

    /** lock-on strip when the files are present; null on miss or parse failure. */
    fun lockOnStrip(): AvatarRenderer.ActionStrip? {
        lockStrip?.let { return it }
        // Checks disk without downloading first, so a local hit returns the strip on this same
        // call.
        if (tryBindLocalFiles()) {
            bakeStripLocked()
            lockStrip?.let { return it }
        }
        requestLoad()
        // This is usually null while the background load runs. Callers poll again later.
        return lockStrip
    }

    /** lock-on ACT interval in ms (80 fallback when still loading or unset). */
    fun lockOnDelayMs(): Float {
        val a = act ?: run {
            requestLoad()
            return 80f
        }
        // LOCK_CLIP indexes the delays directly and does not go through clipIndex.
        val interval = a.delaysMs.getOrNull(LOCK_CLIP) ?: return 80f
        return if (interval > 1f) interval else 80f
    }

    /** Background async load (parse on the worker thread). */
    private fun requestLoad() {
        if (lockStrip != null) return
        // Only the caller that flips the flag queues work, so at most one load is pending.
        if (!loading.compareAndSet(false, true)) return
        io.execute {
            try {
                loadBlocking()
            } finally {
                // The flag is reset even on failure, so a later call can retry.
                loading.set(false)
            }
        }
    }

    private fun loadBlocking() {
        if (lockStrip != null) return
        val spr = dataStore.ensureFile(SPR_REL)
        val actLocal = dataStore.ensureFile(ACT_REL)
        // A missing file only logs. The next request tries again.
        if (spr == null || actLocal == null || !spr.isFile || !actLocal.isFile) {
            Log.w(TAG, "cursors missing spr=${spr != null} act=${actLocal != null} err=${dataStore.lastError}")
            return
        }
        // Any parse exception becomes null and the cached fields stay untouched.
        val a = runCatching { ActFile.load(actLocal) }.getOrNull() ?: run {
            Log.w(TAG, "cursors.act parse failed")
            return
        }
        // All three fields are set together under the lock that clearMiss uses.
        synchronized(this) {
            sprFile = spr
            actFile = actLocal
            act = a
        }
        bakeStripLocked()
        lockStrip?.let {
            Log.i(TAG, "lock-on strip ready frames=${it.frames.size}")
        }
    }

    /** Binds files already on disk without downloading. */
    private fun tryBindLocalFiles(): Boolean {
        // Reuses the parsed ACT while both bound files still exist on disk.
        if (act != null && sprFile?.isFile == true && actFile?.isFile == true) return true
        val spr = dataStore.ensureFileLocal(SPR_REL)
        val actLocal = dataStore.ensureFileLocal(ACT_REL)
        if (spr == null || actLocal == null) return false
        val a = runCatching { ActFile.load(actLocal) }.getOrNull() ?: return false
        synchronized(this) {
            sprFile = spr
            actFile = actLocal
            act = a
        }
        return true
    }

    private fun bakeStripLocked() {
        if (lockStrip != null) return
        val spr = sprFile ?: return
        val actLocal = actFile ?: return
        // A null render leaves lockStrip null, so a later call renders again.
        val strip = AvatarRenderer.renderPathClipStrip(spr, actLocal, LOCK_CLIP) ?: return
        synchronized(this) {
            // Stores the strip only while the files it was rendered from are still bound.
            if (sprFile === spr && actFile === actLocal) lockStrip = strip
        }
    }

    companion object {
        private const val TAG = "CursorSpriteCache"
        const val SPR_REL = "sprite/cursors.spr"
        const val ACT_REL = "sprite/cursors.act"

        /** cursors.act action index of the lock-on cursor. */
        const val LOCK_CLIP = 3
    }
}
