package net.telvetra.client.render

import android.graphics.Bitmap
import net.telvetra.client.net.VendingPackets.ShopEntry
import net.telvetra.client.net.VendingPackets.ShopKind
import java.util.concurrent.ConcurrentHashMap

/**
 * Above-head signs for vending and buying shops.
 *
 * Keeps an `aid → cached bitmap` map. Each sign is rendered once with the
 * vending or buying icon and the shared frame, and re-rendered when the
 * frame or icons change. [update] turns the cache into billboards placed
 * above each owner's current position.
 */
class EntityShopSignController {

    private data class Entry(val title: String, val kind: ShopKind, val bitmap: Bitmap)

    private val byAid = ConcurrentHashMap<Long, Entry>()

    @Volatile private var frame: EntityRoomBalloon.Frame? = null
    /** Two icons — vending and buying — looked up on render. Optional. */
    @Volatile private var vendIcon: Bitmap? = null
    @Volatile private var buyIcon: Bitmap? = null

    fun setFrame(left: Bitmap?, mid: Bitmap?, right: Bitmap?) {
        frame = EntityRoomBalloon.Frame(left, mid, right)
        rebuildAll()
    }

    fun setIcons(vending: Bitmap?, buying: Bitmap?) {
        vendIcon = vending
        buyIcon = buying
        rebuildAll()
    }

    fun put(entry: ShopEntry) {
        // An aid of 0 is never stored, so it can never get a sign.
        if (entry.aid == 0L) return
        // When render gives null, any existing sign for this aid is kept unchanged.
        val bmp = render(entry.title, entry.kind) ?: return
        // Drop the old bitmap unless render returned that same instance, so the bitmap being
        // stored is never recycled.
        byAid.remove(entry.aid)?.bitmap?.takeIf { !it.isRecycled && it !== bmp }?.recycle()
        byAid[entry.aid] = Entry(entry.title, entry.kind, bmp)
    }

    fun remove(aid: Long) {
        byAid.remove(aid)?.bitmap?.takeIf { !it.isRecycled }?.recycle()
    }

    /** Which kind of shop is registered at this aid, or null when there's no entry. */
    fun kindOf(aid: Long): ShopKind? = byAid[aid]?.kind

    /** Title of the shop attached to [aid], or null when there's no entry. */
    fun titleOf(aid: Long): String? = byAid[aid]?.title

    fun clear() {
        byAid.values.forEach { if (!it.bitmap.isRecycled) it.bitmap.recycle() }
        byAid.clear()
    }

    /**
     * Build billboards for every owner whose position is known. Each sign is
     * lifted `OVER_HEAD_PAD_PX` pixels above the owner's head rise. Entries
     * whose bitmap was recycled are dropped.
     */
    fun update(worldPos: (Long) -> FloatArray?, headRisePx: (Long) -> Float? = { null }):
        List<Billboard> {
        if (byAid.isEmpty()) return emptyList()
        val out = ArrayList<Billboard>(byAid.size)
        val toRemove = ArrayList<Pair<Long, Entry>>(2)
        byAid.forEach { (aid, entry) ->
            val pos = worldPos(aid) ?: return@forEach
            // Recycled entries are removed after the loop. Entries with no known position are
            // skipped but stay cached.
            if (entry.bitmap.isRecycled) { toRemove += aid to entry; return@forEach }
            val rise = headRisePx(aid)
            // A rise of 1px or less counts as unknown. For example, a null rise gives 110 + 48 =
            // 158px above the position.
            val base = if (rise != null && rise > 1f) rise else DEFAULT_RISE_PX
            out += Billboard(
                id = CompanionLayout.companionId(aid, 6),
                x = pos[0], y = pos[1], z = pos[2],
                bitmap = entry.bitmap,
                risePx = base + OVER_HEAD_PAD_PX,
                ownerAid = aid,
                kind = entry.kind,
            )
        }
        toRemove.forEach { (aid, entry) -> byAid.remove(aid, entry) }
        return out
    }

    /** Re-render every entry — used when a frame- or icon-bitmap changes. */
    private fun rebuildAll() {
        // Iterates over a snapshot list, so the map can be rewritten inside the loop. When render
        // gives null, the old bitmap stays.
        byAid.entries.map { it.key to it.value }.forEach { (aid, entry) ->
            val bmp = render(entry.title, entry.kind) ?: return@forEach
            if (byAid.replace(aid, entry, Entry(entry.title, entry.kind, bmp))) {
                entry.bitmap.takeIf { !it.isRecycled && it !== bmp }?.recycle()
            } else if (bmp !== entry.bitmap && bmp !== byAid[aid]?.bitmap) {
                bmp.recycle()
            }
        }
    }

    private fun render(title: String, kind: ShopKind): Bitmap? {
        val icon = if (kind == ShopKind.VENDING) vendIcon else buyIcon
        return EntityRoomBalloon.render(title, icon, frame, "Shop")
    }

    data class Billboard(
        val id: Long,
        val x: Float, val y: Float, val z: Float,
        val bitmap: Bitmap, val risePx: Float,
        val ownerAid: Long, val kind: ShopKind,
    )

    companion object {
        /** Extra lift added on top of the owner's head rise. */
        private const val OVER_HEAD_PAD_PX = 48f
        private const val DEFAULT_RISE_PX = 110f
    }
}
