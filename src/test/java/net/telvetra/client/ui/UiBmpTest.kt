/*
 * Checks the client's UI helpers under Robolectric with native graphics, so real Bitmap pixels can
 * be read back. The BMP tests build files in memory, either through bmp24 or by hand with a
 * ByteBuffer. decodeFile writes them to a temp file, and the tests read pixels from what
 * UiBmp.decode returns. The other tests build panels, checkboxes and the texture loader on the
 * application context, with coroutine scopes cancelled before use. They check only what these
 * expose right after construction or a few calls.
 */
package net.telvetra.client.ui

import android.graphics.Bitmap
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.sprite.AvatarRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UiBmpTest {

    @Test
    fun decodesA24BitBmpAndKeysMagenta() {
        // Bottom row first: red, magenta / top row: black, white.
        val bmp = decodeFile(bmp24(2, 2, listOf(0xFF0000, 0xFF00FF, 0x000000, 0xFFFFFF)))!!
        assertEquals(2, bmp.width)
        // The file's bottom row is y = 1 in the bitmap, so red lands at (0, 1) and magenta at (1,
        // 1), which keying turns into a transparent 0. Black at (0, 0) stays opaque because
        // keyBlack is off.
        assertEquals(0xFF000000.toInt(), bmp.getPixel(0, 0))
        assertEquals(0xFFFF0000.toInt(), bmp.getPixel(0, 1))
        assertEquals(0, bmp.getPixel(1, 1))
        assertEquals(0xFFFFFFFF.toInt(), bmp.getPixel(1, 0))
    }

    @Test
    fun keysBlackOnlyWhenAsked() {
        val bytes = bmp24(1, 1, listOf(0x000000))
        // The same pure black pixel decodes opaque by default and becomes transparent 0 only when
        // keyBlack is passed.
        assertEquals(0xFF000000.toInt(), decodeFile(bytes)!!.getPixel(0, 0))
        assertEquals(0, decodeFile(bytes, keyBlack = true)!!.getPixel(0, 0))
    }

    @Test
    fun decodesAn8BitPaletteBmp() {
        val w = 3
        // Three 8-bit indices take 3 bytes, padded to a 4-byte row.
        val stride = 4
        val palette = intArrayOf(0xFF00FF, 0x00FF00)
        // The 14-byte file header plus the 40-byte info header plus 4 bytes per palette entry
        // gives 14 + 40 + 8 = 62, which is also written as the pixel data offset.
        val header = 14 + 40 + palette.size * 4
        val buf = ByteBuffer.allocate(header + stride).order(ByteOrder.LITTLE_ENDIAN)
        buf.put('B'.code.toByte()).put('M'.code.toByte()).putInt(header + stride).putInt(0).putInt(header)
        // The info header gives width 3, height 1, 1 plane, 8 bits per pixel, no compression and
        // an image size of one stride, then resolution and a colours-used count equal to the
        // palette size.
        buf.putInt(40).putInt(w).putInt(1).putShort(1).putShort(8).putInt(0).putInt(stride)
            .putInt(0).putInt(0).putInt(palette.size).putInt(0)
        // Each entry is a little-endian int, so 0xFF00FF gives bytes FF 00 FF 00 in blue, green,
        // red order (magenta) and 0x00FF00 gives green.
        palette.forEach { buf.putInt(it) }
        // Indices 1, 0, 1 plus one pad byte give green, magenta, green.
        buf.put(byteArrayOf(1, 0, 1, 0))
        val bmp = decodeFile(buf.array())!!
        assertEquals(0xFF00FF00.toInt(), bmp.getPixel(0, 0))
        // Index 0 is magenta, so that pixel comes out keyed to transparent.
        assertEquals(0, bmp.getPixel(1, 0))
        assertEquals(0xFF00FF00.toInt(), bmp.getPixel(2, 0))
    }

    @Test
    fun rejectsMissingAndTruncatedFiles() {
        assertNull(UiBmp.decode(File("/nonexistent/x.bmp")))
        // A full 4x4 file needs 54 + 4 * 12 = 102 bytes; cutting it to 60 leaves the header and
        // only 6 pixel bytes, and decoding must give null.
        assertNull(decodeFile(bmp24(4, 4, List(16) { 0xFFFFFF }).copyOf(60)))
    }

    @Test
    fun stretchesNinePiecesAndVerticalBands() {
        fun solid(w: Int, h: Int, c: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }
        val corner = solid(2, 2, 0xFFFF0000.toInt())
        val edge = solid(2, 2, 0xFF0000FF.toInt())
        val bg = solid(1, 1, 0xFF00FF00.toInt())
        // The nine pieces go in row order around a 1x1 centre and are stretched to 10x8; the
        // sampled pixels check a corner, the top edge between corners and the middle.
        val nine = UiBmp.stretchNine(corner, edge, corner, edge, bg, edge, corner, edge, corner, 10, 8)
        assertEquals(10, nine.width)
        assertEquals(8, nine.height)
        assertEquals(0xFFFF0000.toInt(), nine.getPixel(0, 0))
        assertEquals(0xFF0000FF.toInt(), nine.getPixel(5, 0))
        assertEquals(0xFF00FF00.toInt(), nine.getPixel(5, 4))

        val src = solid(4, 10, 0xFF123456.toInt())
        // Caps of 2 rows at the top and bottom of a 10-row source still give the asked 8x40.
        val tall = UiBmp.stretchVertical(src, 8, 40, 2, 2)!!
        assertEquals(8, tall.width)
        assertEquals(40, tall.height)
        // Caps of 5 + 5 cover all 10 source rows, and the test expects null for that case.
        assertNull(UiBmp.stretchVertical(src, 8, 40, 5, 5))
    }

    @Test
    fun itemLinkPayloadsDecodeAndPlainIdsAreLeftAlone() {
        // A plain id under the ITEM tag is not an encoded payload, so parsing gives null.
        assertNull(ItemLinkCodec.parseEncoded("501", "ITEM"))
        // The fields are joined by colons: the base62 item id, refine 7 and a single base62 card
        // id.
        val parsed = ItemLinkCodec.parseEncoded("${RoBase62.encode(1201)}:7:${RoBase62.encode(4001)}", "ITEML")
        assertNotNull(parsed)
        assertEquals(1201, parsed!!.itemId)
        assertEquals(7, parsed.refine)
        // Only one card was given, yet the result holds four slots, with the rest zero.
        assertEquals(listOf(4001, 0, 0, 0), parsed.cards.toList())
    }

    @Test
    fun everyMenuHotkeyHasItsOwnKey() {
        // distinct drops ids found in both lists, so any two ids sharing a menu key make the key
        // set smaller than the id count.
        val ids = (HotkeyPrefs.MENU_IDS + HotkeyPrefs.EP5_MENU_IDS).distinct()
        assertEquals(ids.size, ids.map { HotkeyPrefs.menuKey(it) }.toSet().size)
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    fun theEp5CreationPanelsBuildOnASmallMdpiScreen() {
        val context = RuntimeEnvironment.getApplication()
        val store = RemoteDataStore(context)
        // The scope is cancelled at once, so any work the panels launch in it is cancelled from
        // the start.
        val scope = CoroutineScope(Job()).apply { cancel() }
        val callbacks = object : CreateCharPanelCallbacks {
            override fun onCreate(
                name: String, slot: Int, hairStyle: Int, hairColor: Int, jobId: Int, sex: Int,
                str: Int, agi: Int, vit: Int, intStat: Int, dex: Int, luk: Int,
            ) = Unit

            override fun onCancel() = Unit
        }
        // The test passes if both panels build without throwing on the 320x470 dp mdpi screen.
        Ep5CreateCharPanel(context, UiTextureLoader(store), AvatarRepository(store), scope, callbacks)
        Ep5CharCreateV3Panel(context, UiTextureLoader(store), AvatarRepository(store), scope, callbacks = callbacks)
    }

    @Test
    fun theEp5PasswordFieldIsMaskedBeforeAnySync() {
        val context = RuntimeEnvironment.getApplication()
        val callbacks = object : LoginPanelCallbacks {
            override fun onUsernameChanged(value: String) = Unit
            override fun onPasswordChanged(value: String) = Unit
            override fun onKeepChanged(checked: Boolean) = Unit
            override fun onLogin() = Unit
            override fun onRegister() = Unit
            override fun onExit() = Unit
        }
        val panel = Ep5LoginPanel(context, UiTextureLoader(RemoteDataStore(context)), CoroutineScope(Job()).apply { cancel() }, callbacks)
        // passField is private, so reflection reads it, right after construction and before any
        // state is synced into the panel.
        val pass = Ep5LoginPanel::class.java.getDeclaredField("passField").apply { isAccessible = true }.get(panel) as EditText
        assertTrue(pass.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun checkBoxNotifiesOnlyWhenAsked() {
        val context = RuntimeEnvironment.getApplication()
        val seen = ArrayList<Boolean>()
        val box = RoWindowChrome.checkbox(context, "Keep", false) { seen += it }
        // notify = false sets the box without calling the listener. The click then unchecks it and
        // reports false, and setChecked(true) reports true.
        box.setChecked(true, notify = false)
        box.root.performClick()
        box.setChecked(true)
        assertEquals(listOf(false, true), seen)
        // The handler would clear seen but is never invoked here.
        val bar = RoWindowChrome.titleBar(context, "Log On", 252, showMinimize = false) { seen.clear() }
        assertEquals("Log On", bar.title.text.toString())
        assertTrue(bar.root.childCount > 0)
    }

    @Test
    fun uiArtFollowsAFileThatLandsAndSkinArtTurnedOnOrOff() {
        val store = RemoteDataStore(RuntimeEnvironment.getApplication())
        val textures = UiTextureLoader(store)
        // Asked on the main thread before it is on disk, a texture is still taken once it lands.
        assertNull(textures.loadCiLocalFirst("later.bmp"))
        // The file goes where the loader looks, under texture/userinterface in the store's cache
        // root.
        File(store.cacheRoot(), "texture/userinterface/later.bmp").apply {
            parentFile!!.mkdirs()
            writeBytes(bmp24(2, 2, List(4) { 0xFFFFFF }))
        }
        assertNotNull(textures.loadCiLocalFirst("later.bmp"))
        // Either switch asks the windows to set their art again.
        var reloads = 0
        textures.addOnSkinChangedListener { reloads++ }
        textures.setSkinOverridesEnabled(true)
        textures.setSkinOverridesEnabled(false)
        assertEquals(2, reloads)
    }

    /**
     * UiBmp.decode takes a File, so the bytes go to a temp file, which is deleted in finally even
     * if decoding throws.
     */
    private fun decodeFile(bytes: ByteArray, keyBlack: Boolean = false): Bitmap? {
        val f = File.createTempFile("uibmp", ".bmp")
        return try {
            f.writeBytes(bytes)
            UiBmp.decode(f, keyBlack)
        } finally {
            f.delete()
        }
    }

    /** 24-bit bottom-up BMP; [rgb] lists pixels bottom row first. */
    private fun bmp24(w: Int, h: Int, rgb: List<Int>): ByteArray {
        // Each row of 3-byte pixels is padded up to a multiple of 4: width 2 gives 6 bytes rounded
        // to 8, and width 1 gives 3 rounded to 4.
        val stride = (w * 3 + 3) / 4 * 4
        // 54 is the 14-byte file header plus the 40-byte info header.
        val size = 54 + stride * h
        val buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        // The file header holds the signature, total size, a reserved zero and the pixel data
        // offset of 54.
        buf.put('B'.code.toByte()).put('M'.code.toByte()).putInt(size).putInt(0).putInt(54)
        // A positive height marks rows stored bottom-up; compression is 0 and the image size is
        // stride * h.
        buf.putInt(40).putInt(w).putInt(h).putShort(1).putShort(24).putInt(0).putInt(stride * h)
            .putInt(0).putInt(0).putInt(0).putInt(0)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val c = rgb[y * w + x]
                // Pixels are stored blue, green, red, so 0xFF0000 writes 00 00 FF.
                buf.put((c and 0xFF).toByte()).put(((c shr 8) and 0xFF).toByte()).put(((c shr 16) and 0xFF).toByte())
            }
            repeat(stride - w * 3) { buf.put(0) }
        }
        return buf.array()
    }
}
