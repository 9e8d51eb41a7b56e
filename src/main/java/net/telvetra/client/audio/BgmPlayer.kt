/*
 * Plays looping background music through MediaPlayer, either a fixed login track or a track chosen
 * per map. Public calls record the wanted mode and map name at once, then hand table loading and
 * file download to a single daemon IO thread. That thread posts startLoop or applyVolume back to
 * the main looper, where every create, volume, pause and release on the player happens. Map tracks
 * come from a name table loaded once from mp3nametable.txt and cached in an atomic reference. The
 * saved mode and map name let applySettings restart the right track after music is switched back
 * on, and shared gives one process-wide instance.
 */
package net.telvetra.client.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import net.telvetra.client.data.Mp3NameTable
import net.telvetra.client.data.RemoteDataStore

/**
 * Background music player for the telvetra client.
 *
 * Cache files on disk via [RemoteDataStore], play through [MediaPlayer]:
 * * On the login screen — looping title track [LOGIN_BGM] (`01.mp3`).
 * * After entering a map — looping BGM resolved from `mp3nametable.txt` by map name.
 *
 * Player control runs on the main thread asynchronously. File downloads run on the
 * background IO thread.
 */
class BgmPlayer(
    private val dataStore: RemoteDataStore,
    private val settings: AudioSettings,
) {
    private enum class Mode { NONE, LOGIN, MAP }

    /**
     * A single thread runs table loads and downloads one at a time in submission order, so
     * loadTable's check-then-set cannot race itself.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "bgm-player").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    /**
     * An empty map means the table is not loaded yet, so the next lookup tries loading it again.
     */
    private val table = AtomicReference<Map<String, String>>(emptyMap())

    @Volatile private var media: MediaPlayer? = null
    @Volatile private var currentFile: String? = null
    /**
     * This is set only when pause() stopped a player that was actually playing. resume() restarts
     * only in that case, so it never restarts music paused by zero volume.
     */
    @Volatile private var pausedByLifecycle = false

    @Volatile private var mode: Mode = Mode.NONE
    /**
     * This is kept so that applySettings can rebind the map track after BGM is turned back on.
     */
    @Volatile private var lastMapName: String? = null

    /** Preload the mp3 name table off-thread so map BGM starts quickly. */
    fun warmTable() {
        io.execute { loadTable() }
    }

    /** Loop the login screen track. */
    fun playLogin(forceReload: Boolean = false) {
        // The mode is recorded before the enabled check, so a later applySettings after enabling
        // BGM knows to start the login track.
        mode = Mode.LOGIN
        lastMapName = null
        if (!settings.bgmEnabled) {
            main.post { stopInternal(keepState = true) }
            return
        }
        io.execute {
            // If the same track is already loaded, the download and restart are skipped and only
            // the volume is refreshed.
            if (!forceReload && LOGIN_BGM == currentFile && media != null) {
                main.post { applyVolume() }
                return@execute
            }
            val file = dataStore.ensureBgm(LOGIN_BGM)
            // If the download fails, whatever is currently playing is left untouched.
            if (file == null) {
                Log.w(TAG, "missing login BGM $LOGIN_BGM (${dataStore.lastError})")
                return@execute
            }
            val path = file.absolutePath
            main.post { startLoop(path, LOGIN_BGM) }
        }
    }

    /** Stop login music before leaving the login screen. */
    fun stopIfLogin() {
        if (mode != Mode.LOGIN) return
        stop()
    }

    /** Map entry: bind the map-specific BGM looked up in `mp3nametable.txt`. */
    fun playForMap(mapName: String) {
        mode = Mode.MAP
        lastMapName = mapName
        if (!settings.bgmEnabled) {
            main.post { stopInternal(keepState = true) }
            return
        }
        io.execute {
            val file = resolveFile(mapName)
            if (file == null) {
                Log.i(TAG, "no BGM mapping for map=$mapName")
                // When a map has no mapping, the music stops but the MAP mode and map name are
                // kept.
                main.post { stopInternal(keepState = true) }
                return@execute
            }
            // Neighbouring maps that share a file keep playing without restarting from the
            // beginning.
            if (file == currentFile && media != null) {
                main.post { applyVolume() }
                return@execute
            }
            val local = dataStore.ensureBgm(file)
            if (local == null) {
                Log.w(TAG, "missing BGM file $file (${dataStore.lastError})")
                return@execute
            }
            val path = local.absolutePath
            main.post { startLoop(path, file) }
        }
    }

    /** Apply on/off or volume toggles from [AudioSettings]. */
    fun applySettings() {
        main.post {
            if (!settings.bgmEnabled) {
                stopInternal(keepState = true)
                return@post
            }
            when (mode) {
                Mode.LOGIN -> {
                    // Here media is null either because BGM was off or because an earlier download
                    // failed, so playLogin queues a fresh attempt.
                    if (media == null) playLogin() else applyVolume()
                }
                Mode.MAP -> {
                    val map = lastMapName
                    if (map != null && media == null) {
                        playForMap(map)
                    } else {
                        applyVolume()
                    }
                }
                Mode.NONE -> Unit
            }
        }
    }

    /**
     * The mode is cleared at once so that applySettings posted before the stop will not restart
     * music.
     */
    fun stop() {
        mode = Mode.NONE
        lastMapName = null
        main.post { stopInternal(keepState = false) }
    }

    fun pause() {
        main.post {
            val m = media ?: return@post
            // A player that is already paused, for example at zero volume, leaves the flag false.
            if (m.isPlaying) {
                m.pause()
                pausedByLifecycle = true
            }
        }
    }

    fun resume() {
        main.post {
            if (!pausedByLifecycle) return@post
            pausedByLifecycle = false
            // The flag is cleared even when BGM is disabled, so a later resume does nothing.
            if (!settings.bgmEnabled) return@post
            runCatching { media?.start() }
        }
    }

    /** Release resources fully. */
    fun release() {
        // Queued IO tasks are dropped. Main-thread posts made earlier still run before the stop
        // posted here.
        io.shutdownNow()
        main.post {
            stopInternal(keepState = false)
            mode = Mode.NONE
        }
    }

    // --- internals ------------------------------------------------------

    private fun resolveFile(mapName: String): String? {
        // This runs on the IO thread and loads the table lazily if warmTable has not already done
        // so.
        val snapshot = table.get()
        val loaded = if (snapshot.isEmpty()) {
            loadTable()
            table.get()
        } else {
            snapshot
        }
        return Mp3NameTable.lookup(loaded, mapName)
    }

    private fun loadTable() {
        if (table.get().isNotEmpty()) return
        val local = dataStore.ensureFile("mp3nametable.txt") ?: return
        // Fall back to the Korean code page when UTF-8 reading fails.
        val text = runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(local.readBytes())).toString() }.getOrNull()
            ?: runCatching { String(local.readBytes(), charset("MS949")) }.getOrNull()
            ?: return
        table.set(Mp3NameTable.parse(text))
        Log.i(TAG, "loaded mp3nametable entries=${table.get().size}")
    }

    /** Must be called on the main thread. */
    private fun startLoop(path: String, file: String) {
        // The previous player is released first, while keeping mode. BGM is checked again because
        // the setting may have changed while the IO task was queued.
        stopInternal(keepState = true)
        pausedByLifecycle = false
        if (!settings.bgmEnabled) return

        val vol = settings.effectiveBgmVolume()
        // This is held outside the apply block so that a player created before an exception can
        // still be released.
        var created: MediaPlayer? = null
        val next = try {
            MediaPlayer().also { created = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                setDataSource(path)
                isLooping = true
                setVolume(vol, vol)
                setOnErrorListener { mp, what, extra ->
                    Log.w(TAG, "MediaPlayer error what=$what extra=$extra file=$file")
                    mp.reset()
                    // Returning true marks the error as handled, so the completion listener is not
                    // called.
                    true
                }
                prepare()
                // At zero volume the player is prepared but not started, and applyVolume starts it
                // once the volume rises.
                if (vol > 0f) start()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "failed to start BGM $file", e)
            runCatching { created?.release() }
            stopInternal(keepState = true)
            return
        }
        // These are assigned only after a successful start, so a failure leaves media null and
        // currentFile cleared.
        media = next
        currentFile = file
        Log.i(TAG, "playing BGM $file vol=$vol")
    }

    private fun applyVolume() {
        val m = media ?: return
        val vol = settings.effectiveBgmVolume()
        runCatching { m.setVolume(vol, vol) }
        // Zero volume, from disabling or a 0 slider, pauses instead of releasing, so raising the
        // volume continues from the same position.
        if (vol <= 0f) {
            if (m.isPlaying) runCatching { m.pause() }
        } else if (!pausedByLifecycle && !m.isPlaying) {
            runCatching { m.start() }
        }
    }

    /**
     * keepState=true keeps mode and lastMapName so applySettings can restore the track later.
     * keepState=false forgets both.
     */
    private fun stopInternal(keepState: Boolean) {
        pausedByLifecycle = false
        currentFile = null
        if (!keepState) {
            mode = Mode.NONE
            lastMapName = null
        }
        val m = media
        if (m != null) {
            // stop can throw in some player states, so each call is wrapped to make sure release
            // is still attempted.
            runCatching { m.stop() }
            runCatching { m.release() }
        }
        media = null
    }

    companion object {
        private const val TAG = "BgmPlayer"
        const val LOGIN_BGM = "01.mp3"

        @Volatile private var sharedInstance: BgmPlayer? = null

        /** Process-wide instance, created on first use. */
        fun shared(dataStore: RemoteDataStore, settings: AudioSettings): BgmPlayer {
            // This is double-checked locking. Calls after the first ignore their arguments and
            // return the existing instance.
            sharedInstance?.let { return it }
            return synchronized(this) {
                sharedInstance ?: BgmPlayer(dataStore, settings).also { sharedInstance = it }
            }
        }

        fun releaseShared() {
            synchronized(this) {
                // After this, the next call to shared builds a new player with the arguments it is
                // given.
                sharedInstance?.release()
                sharedInstance = null
            }
        }
    }
}
