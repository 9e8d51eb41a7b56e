/*
 * Checks that one plain play and two loops, all asked for before the SoundPool has loaded the
 * file, each start once the load completes. The test writes a file into the store's cache and
 * reaches the player's private pool through reflection to get its Robolectric shadow. It then
 * reports the load done until the path shows as played.
 */
package net.telvetra.client.audio

import android.media.SoundPool
import java.io.File
import net.telvetra.client.data.RemoteDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WavSoundPlayerTest {

    @Test
    fun loopsAskedForWhileTheFileLoadsStartOnceItIsReady() {
        val context = RuntimeEnvironment.getApplication()
        val store = RemoteDataStore(context)
        // Only the path of this 100-byte file matters here, because the loop below tells the
        // shadow pool that the load succeeded.
        val wav = File(store.cacheRoot(), "wav/hum.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
        val player = WavSoundPlayer(store, AudioSettings(context))
        // The field is read reflectively because the test needs the shadow both to signal the load
        // and to inspect what was played.
        val pool = shadowOf(WavSoundPlayer::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(player) as SoundPool)
        player.play("hum.wav")
        player.playLoop("hum.wav", "a")
        player.playLoop("hum.wav", "b")
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end && !pool.wasPathPlayed(wav.absolutePath)) {
            // The pool reports the load done only once it has been asked for the file.
            runCatching { pool.notifyPathLoaded(wav.absolutePath, true) }
            Thread.sleep(20)
        }
        // The first playback ends the wait loop, so this pause gives the remaining two requests
        // time to play.
        Thread.sleep(200)
        assertTrue(pool.wasPathPlayed(wav.absolutePath))
        // In SoundPool a loop value of -1 repeats endlessly and 0 plays once, so the sorted list
        // means both loops played looping and the plain play played once.
        assertEquals(listOf(-1, -1, 0), pool.getPathPlaybacks(wav.absolutePath).map { it.loop }.sorted())
    }
}
