package net.telvetra.client.audio

import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import net.telvetra.client.data.RemoteDataStore

/** Plays wav/{name} effects using [SoundPool].
 *
 *  Files are fetched and loaded into the pool on a background thread.
 *  A freshly loaded sample starts playing from the load-complete
 *  callback; an already loaded sample is played directly.
 *
 *  Plain effects replace the previous stream of the same file; loops are
 *  tracked per loop key and can have their playback rate changed.
 *
 *  The "atk" sound name is always silenced. */
class WavSoundPlayer(
    private val dataStore: RemoteDataStore,
    private val settings: AudioSettings,
) {
    // Single background thread: all WAV-file work runs serially.
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "wav-sounds").apply { isDaemon = true }
    }

    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    /** SoundPool sampleId keyed by lowercased filename. */
    private val loaded = ConcurrentHashMap<String, Int>()
    private val loading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** sampleId -> volume, played once the load completes. */
    private val pendingPlay = ConcurrentHashMap<Int, Float>()
    /** sampleId -> filename key. */
    private val sampleKey = ConcurrentHashMap<Int, String>()
    /** Last play time per filename key, used to drop repeated requests. */
    private val lastPlayMs = ConcurrentHashMap<String, Long>()
    /** Last stream id per file. Plain effects stop the previous one. */
    private val lastStream = ConcurrentHashMap<String, Int>()
    /** Loop stream id keyed by loop key. */
    private val loopStreams = ConcurrentHashMap<String, Int>()
    /** Pending loop start after SoundPool.load: loopKey -> sampleId, volume, rate. */
    private val pendingLoop = ConcurrentHashMap<String, Triple<Int, Float, Float>>()
    /** Last loop rate per loopKey, so unchanged speeds avoid redundant JNI calls. */
    private val loopRates = ConcurrentHashMap<String, Float>()
    /** Sample ids whose load has completed, so they can be played. */
    private val ready: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    init {
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) ready.add(sampleId)
            // One callback can serve a one-shot sound and the loops waiting on the same file.
            val vol = pendingPlay.remove(sampleId)
            if (vol != null) {
                // The file key is needed so playSample can replace the previous stream of the same
                // file.
                val filename = sampleKey[sampleId] ?: return@setOnLoadCompleteListener
                // A status of 0 means the load succeeded. On failure the pending entry is dropped
                // and nothing plays.
                if (status != 0) return@setOnLoadCompleteListener
                val e = vol.coerceIn(0f, 1f)
                if (e <= 0f) return@setOnLoadCompleteListener
                playSample(filename, sampleId, e)
            }
            // pendingLoop is keyed by loop key, so the sample id has to be found by scanning the
            // values.
            val loopEntries = pendingLoop.entries.filter { it.value.first == sampleId }
            if (status != 0) return@setOnLoadCompleteListener
            for ((loopKey, entry) in loopEntries) {
                val (loadedSampleId, vol2, rate) = entry
                val e = vol2.coerceIn(0f, 1f)
                // The pending entry is removed before the stream starts, so a later stopLoop only has
                // the running stream left to stop.
                if (pendingLoop.remove(loopKey, entry) && e > 0f) playLoopSample(loopKey, loadedSampleId, e, rate)
            }
        }
    }

    fun play(fileName: String, volume: Float = 1f) {
        val norm = fileName.trim()
        // The name is trimmed before the check, so " ATK " is silenced too.
        if (norm.isEmpty() || norm.equals(ATK_MARKER, ignoreCase = true)) return
        val effective = settings.effectiveEffectVolume(volume)
        if (effective <= 0f) return
        // Lowercasing lets "Hit.wav" and "hit.wav" share one sample, one dedupe timer and one
        // stream slot.
        val key = norm.lowercase()

        // Dedupe redundant packets for the same sound.
        val now = System.currentTimeMillis()
        // A missing entry counts as time 0, so the first request always passes. With a 150 ms
        // window, requests at 1000 and 1100 ms play only once, and a third at 1160 ms plays again.
        if (now - (lastPlayMs[key] ?: 0L) < SAME_SOUND_DELAY_MS) return
        lastPlayMs[key] = now

        // Fast path: already decoded. Play immediately.
        loaded[key]?.let { id ->
            if (id != 0) {
                playSample(key, id, effective)
                return
            }
        }

        // First request for this file. Load it off the main thread; playback
        // starts when the load callback fires.
        if (!loading.add(key)) return
        io.execute {
            try {
                // The name is tried as given first, then in lowercase.
                val file = dataStore.ensureFile("wav/$norm")
                    ?: dataStore.ensureFile("wav/$key") // retry with the lowercased name
                if (file == null) {
                    Log.w(TAG, "missing wav: $norm")
                    return@execute
                }
                val sampleId = pool.load(file.absolutePath, 1)
                if (sampleId == 0) {
                    Log.w(TAG, "SoundPool.load failed: $norm")
                    return@execute
                }
                sampleKey[sampleId] = key
                loaded[key] = sampleId
                // The load-complete callback uses this entry to start the sound and sampleKey to
                // find the file key. Without this entry, a finished load would play nothing.
                pendingPlay[sampleId] = effective
            } catch (t: Throwable) {
                Log.w(TAG, "play failed: $norm", t)
            } finally {
                // The key is always released, even after a missing file or a failed load, so a
                // later request can try loading again.
                loading.remove(key)
            }
        }
    }

    /** Starts or replaces a continuously looping sound under a stable source
     * key. The rate is clamped to [MIN_RATE]..[MAX_RATE]. */
    fun playLoop(fileName: String, loopKey: String, volume: Float = 1f, rate: Float = 1f) {
        val norm = fileName.trim()
        if (norm.isEmpty() || norm.equals(ATK_MARKER, ignoreCase = true)) return
        if (loopKey.isBlank()) return
        val effective = settings.effectiveEffectVolume(volume)
        if (effective <= 0f) return
        val key = norm.lowercase()
        // Out-of-range rates are clamped. For example, 3.0 becomes 2.0 and 0.1 becomes 0.5.
        val safeRate = rate.coerceIn(MIN_RATE, MAX_RATE)
        // This clears any running stream, pending start and recorded rate under this key, so the
        // new loop replaces the old one.
        stopLoop(loopKey)

        loaded[key]?.let { id ->
            if (id != 0) {
                startLoopWhenReady(loopKey, id, effective, safeRate)
                return
            }
        }
        // Another request is already loading this file. The loop waits behind that load on the
        // same thread, then starts once the sample is ready.
        if (!loading.add(key)) {
            io.execute {
                loaded[key]?.let { id ->
                    if (id != 0) startLoopWhenReady(loopKey, id, effective, safeRate)
                }
            }
            return
        }
        io.execute {
            try {
                val file = dataStore.ensureFile("wav/$norm") ?: dataStore.ensureFile("wav/$key")
                if (file == null) {
                    Log.w(TAG, "missing wav: $norm")
                    return@execute
                }
                val sampleId = pool.load(file.absolutePath, 1)
                if (sampleId == 0) {
                    Log.w(TAG, "SoundPool.load failed: $norm")
                    return@execute
                }
                sampleKey[sampleId] = key
                loaded[key] = sampleId
                startLoopWhenReady(loopKey, sampleId, effective, safeRate)
            } catch (t: Throwable) {
                Log.w(TAG, "playLoop failed: $norm", t)
            } finally {
                loading.remove(key)
            }
        }
    }

    /** Adjusts only the playback speed of an already-running loop without
     *  restarting it. No-op when the rate is unchanged. */
    fun setLoopRate(loopKey: String, rate: Float) {
        if (loopKey.isBlank()) return
        val safeRate = rate.coerceIn(MIN_RATE, MAX_RATE)
        val current = loopRates[loopKey]
        // Changes smaller than 0.01 are ignored. For example, going from 1.0 to 1.005 makes no
        // call.
        if (current != null && abs(current - safeRate) < 0.01f) return
        // The rate is recorded even when no stream is running yet.
        loopRates[loopKey] = safeRate
        loopStreams[loopKey]?.let { id ->
            if (id != 0) pool.setRate(id, safeRate)
        }
    }

    /** Stops and forgets a loop source. It is safe to call for an unknown key. */
    fun stopLoop(loopKey: String) {
        if (loopKey.isBlank()) return
        pendingLoop.remove(loopKey)
        loopRates.remove(loopKey)
        loopStreams.remove(loopKey)?.let { id ->
            if (id != 0) pool.stop(id)
        }
    }

    /** Silence all in-flight playback without freeing the SoundPool. */
    fun stopAll() {
        // Loaded samples are kept, so later requests use the fast path without reloading.
        lastStream.values.forEach { if (it != 0) pool.stop(it) }
        lastStream.clear()
        pendingPlay.clear()
        loopStreams.values.forEach { if (it != 0) pool.stop(it) }
        loopStreams.clear()
        pendingLoop.clear()
        loopRates.clear()
    }

    fun release() {
        // Queued loads are prevented from starting before the pool is released.
        io.shutdownNow()
        pendingPlay.clear()
        loaded.clear()
        loading.clear()
        lastPlayMs.clear()
        lastStream.clear()
        loopStreams.clear()
        pendingLoop.clear()
        loopRates.clear()
        sampleKey.clear()
        ready.clear()
        pool.release()
    }

    private fun playSample(key: String, sampleId: Int, vol: Float) {
        // A new play of the same file cuts off the previous one.
        lastStream[key]?.let { if (it != 0) pool.stop(it) }
        // Priority 1, loop count 0 (play once), normal rate.
        val streamId = pool.play(sampleId, vol, vol, 1, 0, 1f)
        if (streamId != 0) lastStream[key] = streamId
    }

    /** Starts the loop now when [sampleId] is ready, else leaves it to the load-complete callback. */
    private fun startLoopWhenReady(loopKey: String, sampleId: Int, vol: Float, rate: Float) {
        val entry = Triple(sampleId, vol, rate)
        pendingLoop[loopKey] = entry
        if (sampleId in ready && pendingLoop.remove(loopKey, entry)) playLoopSample(loopKey, sampleId, vol, rate)
    }

    private fun playLoopSample(loopKey: String, sampleId: Int, vol: Float, rate: Float) {
        loopStreams[loopKey]?.let { if (it != 0) pool.stop(it) }
        val safeRate = rate.coerceIn(MIN_RATE, MAX_RATE)
        // A loop count of -1 repeats until the stream is stopped.
        val streamId = pool.play(sampleId, vol, vol, 1, -1, safeRate)
        if (streamId != 0) {
            loopStreams[loopKey] = streamId
            loopRates[loopKey] = safeRate
        }
    }

    companion object {
        private const val TAG = "WavSoundPlayer"
        /** Sound name that is always silenced. */
        private const val ATK_MARKER = "atk"
        /** SoundPool streams available in parallel. */
        private const val MAX_STREAMS = 16
        /** Drop a same-sound request that arrives within this many
         *  milliseconds of the last one. */
        private const val SAME_SOUND_DELAY_MS = 150L
        private const val MIN_RATE = 0.5f
        private const val MAX_RATE = 2f
    }
}
