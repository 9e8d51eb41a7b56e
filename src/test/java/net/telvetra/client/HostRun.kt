package net.telvetra.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import net.telvetra.stubs.GameStub
import net.telvetra.stubs.HostStub
import java.io.File
import java.time.Duration

/**
 * The host's part of the start (start.sh runs it; the normal test run leaves it out): starts the stand-ins
 * (stubs/GameStub with the account tester/secret, stubs/HostStub naming it as the services) on 127.0.0.1 and points the app's master and data settings at it, launches MainActivity from
 * the manifest under Robolectric, keeps its main looper going for `host.seconds` (20 by default), prints the texts
 * on screen whenever they change, then saves a PNG of the window to target/mainactivity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class HostRun {

    @Test
    fun run() {
        // Native graphics look up the JDK's NIO buffer classes the first time a buffer crosses into them; done
        // here, on the test's own thread, since from one of the app's decoder threads the lookup can fail and abort.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        val app = RuntimeEnvironment.getApplication()
        val game = GameStub(mapOf("tester" to "secret")).start()
        val host = HostStub(File("stubs/host"), game.loginPort).start()
        pointAppAt(app, host)
        // The host's media: Robolectric plays no sound, it needs to be told how long a track lasts.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val window = controller.get().window.decorView
        val end = System.currentTimeMillis() + System.getProperty("host.seconds", "20").toLong() * 1000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val texts = texts(window)
            if (texts != shown) {
                println("[screen] " + texts.joinToString(" | "))
                shown = texts
            }
        }
        val png = File("target/mainactivity.png")
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[screen] saved ${png.absolutePath} (${window.width}x${window.height})")
        controller.pause().stop().destroy()
        host.stop()
        game.stop()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /** The settings that point the app at [host]: the master base URL and the data base URL. */
        fun pointAppAt(app: android.content.Context, host: HostStub) {
            app.getSharedPreferences("telvetra_master", 0).edit().putString("master_base_url", host.baseUrl).commit()
            app.getSharedPreferences("telvetra_data", 0).edit().putString("data_base_url", "${host.baseUrl}/data").commit()
        }
    }
}
