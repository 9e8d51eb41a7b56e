/*
 * Builds, on each call to update, the billboards that draw items lying on the map: one animated
 * icon per item and, where a label can be made, a name label above it. Item sprites load on a
 * single background thread and are cached by sprite and act path. Until a load finishes, or after
 * it fails, the icon falls back to the apple sprite and then to a drawn circle. Failed loads are
 * not retried for 60 seconds. Label bitmaps are cached and the cache is cleared whenever the item
 * info revision changes. Nothing is drawn until both setStore and setWorld have bound non-null
 * values.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.cos
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.model.GroundItem
import net.telvetra.client.net.GroundItemStore
import net.telvetra.client.sprite.ActFile
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.ItemInfoRepository
import net.telvetra.client.world.MapWorld

/**
 * Floor items: animated item sprites plus name labels as billboards.
 */
class GroundItemController(
    private val dataStore: RemoteDataStore,
    private val itemInfo: ItemInfoRepository,
    private val msgTable: List<String> = emptyList(),
) {
    companion object {
        private const val TAG = "GroundItem"

        /** Mixed into an item id to give its label billboard a distinct id. */
        private const val LABEL_ID_XOR = 0x4C00_0000L

        /**
         * Opaque ARGB color shared by the label text and the placeholder circle.
         */
        private const val LABEL_COLOR = 0xFFFFEF94.toInt()

        /** Vertical offset of the item icon. */
        private const val ICON_RISE_PX = 12f
        /**
         * Rises higher than ICON_RISE_PX so the label sits above the icon.
         */
        private const val LABEL_RISE_PX = 36f

        /** Sparkle pulse frequency in Hz. */
        private const val SPARKLE_HZ = 1.35f

        /**
         * Used as a lower bound on the act file's frame delay, so no animation steps faster than
         * every 100 ms.
         */
        private const val DEFAULT_DELAY_MS = 100f
    }

    @Volatile private var store: GroundItemStore? = null
    @Volatile private var world: MapWorld? = null

    /** Binds the ground item store to draw from; null leaves nothing to draw. */
    fun setStore(store: GroundItemStore?) {
        this.store = store
    }

    /** Binds the map the items are placed on; null leaves nothing to draw. */
    fun setWorld(world: MapWorld?) {
        this.world = world
    }

    /**
     * Loaded animations, keyed by "sprPath|actPath".
     */
    private val anims = ConcurrentHashMap<String, ItemAnim>()
    /**
     * Keys whose load is queued or done; keeps one key from being queued twice.
     */
    private val requested = ConcurrentHashMap.newKeySet<String>()
    /**
     * Wall-clock time before which a failed key is not requested again.
     */
    private val missUntilMs = ConcurrentHashMap<String, Long>()
    /**
     * Keys already warned about, so each missing file is logged once.
     */
    private val loggedMiss = ConcurrentHashMap.newKeySet<String>()
    private val labelCache = ConcurrentHashMap<String, Bitmap>()
    /**
     * A single daemon thread runs loads one at a time and does not keep the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ground-items").apply { isDaemon = true }
    }

    @Volatile private var placeholder: Bitmap? = null
    /**
     * Starts at -1 so the revision read on the first update is compared against a value it will
     * not normally equal.
     */
    private var labelRev = -1
    private var lastLoggedCount = -1

    /**
     * Returns up to two billboards per item: the icon, and the label when labelBitmap gives one.
     */
    fun update(nowMs: Long): List<EntityController.Billboard> {
        val gs = store ?: return emptyList()
        val w = world ?: return emptyList()
        itemInfo.ensureLoaded()

        val infoRev = itemInfo.revision()
        if (infoRev != labelRev) {
            labelRev = infoRev
            labelCache.clear()
        }

        val snapshot = gs.snapshot()
        if (snapshot.size != lastLoggedCount) {
            lastLoggedCount = snapshot.size
            Log.i(TAG, "ground items visible=${snapshot.size} itemInfoReady=${itemInfo.isReady()} rev=$infoRev")
        }
        val out = ArrayList<EntityController.Billboard>(snapshot.size * 2)

        for (item in snapshot) {
            val p = worldPos(w, item, nowMs)
            val spark = sparklePhase(nowMs, item.id)
            // spark runs from 0 to 1, so iconScale runs from 0.82 to 1.20 and iconAlpha from 0.88
            // to 1.0. The tint is 0.92*scale+0.08, which gives about 0.83 to 1.18 and can exceed
            // 1.
            val iconScale = 0.82f + spark * 0.38f
            val iconAlpha = 0.88f + spark * 0.12f

            // Fallback order is the item's own sprite, then the apple sprite, then the placeholder
            // circle.
            val bmp = frameBitmap(
                itemInfo.sprPath(item.itemId, item.identified),
                itemInfo.actPath(item.itemId, item.identified),
                item,
                nowMs,
            ) ?: frameBitmap(ItemInfoRepository.appleSprPath(), ItemInfoRepository.appleActPath(), item, nowMs)
                ?: placeholderBitmap()

            out.add(
                EntityController.Billboard(
                    id = item.id,
                    x = p[0],
                    y = p[1],
                    z = p[2],
                    bitmap = bmp,
                    bodyFootPadPx = 0f,
                    showShadow = true,
                    additive = true,
                    risePx = ICON_RISE_PX,
                    drawOrder = 11,
                    shadowScale = 0.25f,
                    alpha = iconAlpha,
                    tintR = 0.92f * iconScale + 0.08f,
                    tintG = 0.92f * iconScale + 0.08f,
                    tintB = 0.92f * iconScale + 0.08f,
                ),
            )

            // XOR with LABEL_ID_XOR keeps the label id apart from the icon id. Label alpha runs
            // from 0.5 to 1.0 and its tint from 0.7 to 1.0 with the pulse.
            labelBitmap(item)?.let { lbmp ->
                out.add(
                    EntityController.Billboard(
                        id = item.id xor LABEL_ID_XOR,
                        x = p[0],
                        y = p[1],
                        z = p[2],
                        bitmap = lbmp,
                        bodyFootPadPx = 0f,
                        showShadow = false,
                        additive = false,
                        risePx = LABEL_RISE_PX,
                        drawOrder = -1,
                        shadowScale = 0f,
                        alpha = spark * 0.5f + 0.5f,
                        tintR = spark * 0.3f + 0.7f,
                        tintG = spark * 0.3f + 0.7f,
                        tintB = spark * 0.3f + 0.7f,
                    ),
                )
            }
        }

        return out
    }

    fun item(id: Long): GroundItem? = store?.get(id)

    /**
     * Returns the item's cell x and y, or null when no store is bound or the id is unknown.
     */
    fun cellOf(id: Long): IntArray? =
        store?.get(id)?.let { intArrayOf(it.x, it.y) }

    private fun worldPos(w: MapWorld, item: GroundItem, nowMs: Long): FloatArray {
        // Cells are converted from 1-based to 0-based, and the sub offsets are in twelfths of a
        // cell. For example, x=5 with subX=6 gives 4.5.
        val fx = (item.x - 1).toFloat() + item.subX / 12f
        val fy = (item.y - 1).toFloat() + item.subY / 12f
        val base = w.worldPos(fx, fy)
        // A fallStartMs of zero or below means the item is resting, not falling.
        if (item.fallStartMs <= 0L) return base
        val elapsed = (nowMs - item.fallStartMs).coerceAtLeast(0L)
        // The height starts at no less than 5 and drops 1 unit every 40 ms. With fallFromZ=2 the
        // start is 5, after 120 ms the drop is 2, and from 200 ms on it is 0.
        val drop = (item.fallFromZ.coerceAtLeast(5f) - elapsed / 40f).coerceAtLeast(0f)
        return floatArrayOf(base[0], (base[1] + drop).coerceAtLeast(base[1]), base[2])
    }

    /** 0..1 smooth sparkle pulse; preserves each item's phase via its id. */
    private fun sparklePhase(nowMs: Long, idSeed: Long): Float {
        val omega = SPARKLE_HZ * 2.0 * Math.PI
        // Each id shifts its pulse by (id and 1023)*17 ms, up to 17391 ms, so nearby items pulse
        // out of step. The cosine is mapped from -1..1 to 0..1.
        return (0.5 * (cos((nowMs + (idSeed and 1023L) * 17L) / 1000.0 * omega) + 1.0)).toFloat()
    }

    private fun frameBitmap(
        sprRel: String,
        actRel: String,
        item: GroundItem,
        nowMs: Long,
    ): Bitmap? {
        val anim = ensureAnim(sprRel, actRel) ?: return null
        val frames = anim.strip.frames
        val n = frames.size
        // An empty strip gives null, so the caller moves to the next fallback.
        if (n <= 0) return null
        if (n == 1) return frames[0]
        val delayMs = anim.delayMs.coerceAtLeast(1f)
        // The low 16 bits of the id act as a millisecond offset for resting items.
        val seed = item.id and 0xFFFFL
        // Falling items animate from the drop start, resting ones from a per-item offset.
        val elapsed = if (item.fallStartMs > 0L) (nowMs - item.fallStartMs).coerceAtLeast(0L) else seed + nowMs
        // With delay 100 and 4 frames, elapsed 350 gives frame 3, and elapsed 450 wraps to frame
        // 0.
        val t = (elapsed / delayMs).toInt().coerceAtLeast(0)
        val wrap = t % n
        return frames[wrap]
    }

    private fun ensureAnim(sprRel: String, actRel: String): ItemAnim? {
        val key = "$sprRel|$actRel"
        anims[key]?.let { return it }
        // While the miss window is open, null is returned without queuing a load.
        if ((missUntilMs[key] ?: 0L) > System.currentTimeMillis()) return null
        // add returns false when a load is already queued or has finished; anims may have been
        // filled by then.
        if (!requested.add(key)) return anims[key]

        // The load runs in the background, so this call always returns null and the caller falls
        // back until anims holds the key.
        io.execute {
            runCatching {
                val spr = dataStore.ensureFile(sprRel)
                val act = dataStore.ensureFile(actRel)
                if (spr == null || act == null) {
                    // Removing the key from requested lets it be queued again once the 60-second
                    // window has passed.
                    missUntilMs[key] = System.currentTimeMillis() + 60_000L
                    if (loggedMiss.add(key)) {
                        Log.w(TAG, "missing item spr/act spr=$sprRel act=$actRel err=${dataStore.lastError}")
                    }
                    requested.remove(key)
                    return@execute
                }
                val actFile = ActFile.load(act)
                val strip = AvatarRenderer.renderPathActionStrip(
                    spr,
                    act,
                    0,
                    0,
                    0,
                )
                if (strip == null || strip.frames.isEmpty()) {
                    Log.w(TAG, "item strip empty $sprRel")
                    missUntilMs[key] = System.currentTimeMillis() + 60_000L
                    requested.remove(key)
                } else {
                    // The act file's delay is floored at DEFAULT_DELAY_MS.
                    val delayMs = actFile.delayMs(0, 0).coerceAtLeast(DEFAULT_DELAY_MS)
                    anims[key] = ItemAnim(strip = strip, delayMs = delayMs)
                    // A success clears any earlier miss window for the key.
                    missUntilMs.remove(key)
                    Log.i(TAG, "item strip ok $sprRel frames=${strip.frames.size} delayMs=$delayMs")
                }
            }.onFailure { e ->
                Log.w(TAG, "item strip failed $sprRel: ${e.message}")
                // Any exception is handled like a missing file: a 60-second back-off, and the key
                // is freed for a later retry.
                missUntilMs[key] = System.currentTimeMillis() + 60_000L
                requested.remove(key)
            }
        }
        return null
    }

    private fun labelBitmap(item: GroundItem): Bitmap? {
        // Takes entry 183 of the message table as the label format, or "%s: %d ea." when the table
        // gives none.
        val fmt = MsgStringTable.get(msgTable, 183, "%s: %d ea.")
        val text = itemInfo.label(item.itemId, item.identified, item.count, fmt)
        // The key includes the revision and the final text, so any change in name, count or format
        // creates a new bitmap.
        val key = "${item.itemId}|${item.identified}|${item.count}|$labelRev|$text"
        labelCache[key]?.let { return it }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = LABEL_COLOR
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(
                1.5f,
                0.5f,
                0.5f,
                0xFF000000.toInt(),
            )
        }
        // Width is the text width plus 3 px padding on each side, at least 1. Height is 22 with
        // the baseline at 16.
        val w = (paint.measureText(text) + 6f).toInt().coerceAtLeast(1)
        val h = 22
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawText(text, 3f, 16f, paint)
        labelCache[key] = bmp
        return bmp
    }

    private fun placeholderBitmap(): Bitmap {
        // Created on first use and reused afterwards.
        placeholder?.let { return it }
        val s = 24
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawCircle(s / 2f, s / 2f, s / 2f - 1f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = LABEL_COLOR
        })
        placeholder = bmp
        return bmp
    }

    /**
     * Pairs a rendered frame strip with its per-frame delay in milliseconds.
     */
    private data class ItemAnim(val strip: AvatarRenderer.ActionStrip, val delayMs: Float)
}
