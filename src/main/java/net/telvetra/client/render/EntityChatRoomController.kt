/*
 * Keeps one rendered sign bitmap per chat room, indexed both by room id and by owner id, and turns
 * the stored signs into positioned billboards on each update call. put renders a bitmap from the
 * sign and the current icons and frame, then recycles any earlier bitmap for that room. setIcons
 * and setFrame re-render every stored entry. update asks the caller for each owner's world
 * position and head height, skips owners with no position, and drops entries whose bitmap was
 * recycled. Removals from the owner index compare values, so a stale removal never clears a newer
 * mapping.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import net.telvetra.client.net.ChatRoomPackets

/**
 * Chat-room overhead signs, keyed by roomId.
 */
class EntityChatRoomController {

    private val byRoomId = ConcurrentHashMap<Long, Entry>()
    /** roomId keyed by ownerAid. */
    private val roomByAid = ConcurrentHashMap<Long, Long>()

    @Volatile private var openIcon: Bitmap? = null
    @Volatile private var closeIcon: Bitmap? = null
    @Volatile private var frame: EntityRoomBalloon.Frame? = null

    fun setIcons(open: Bitmap?, closed: Bitmap?) {
        openIcon  = open
        closeIcon = closed
        rebuildAll()
    }

    fun setFrame(left: Bitmap?, mid: Bitmap?, right: Bitmap?) {
        frame = EntityRoomBalloon.Frame(left, mid, right)
        rebuildAll()
    }

    fun put(sign: ChatRoomPackets.RoomSign) {
        // Signs with a zero room or owner id are ignored, and if rendering returns null nothing
        // changes, so the room keeps its old entry and bitmap.
        if (sign.roomId == 0L || sign.aid == 0L) return
        val bmp = render(sign) ?: return
        // The old bitmap is recycled unless it is the same object as the new one.
        byRoomId.remove(sign.roomId)?.let { old ->
            old.bitmap?.let { prev ->
                if (!prev.isRecycled && prev !== bmp) prev.recycle()
            }
        }
        roomByAid[sign.aid] = sign.roomId
        byRoomId[sign.roomId] = Entry(sign, bmp)
    }

    fun remove(roomId: Long) {
        val e = byRoomId.remove(roomId) ?: return
        // The owner mapping is removed only if it still points at this room, so a newer room of
        // the same owner stays indexed.
        roomByAid.remove(e.sign.aid, roomId)
        if (!e.bitmap.isRecycled) e.bitmap.recycle()
    }

    /** Removes the room owned by [aid]. */
    fun removeByAid(aid: Long) {
        val roomId = roomByAid.remove(aid) ?: return
        remove(roomId)
    }

    fun signOf(roomId: Long): ChatRoomPackets.RoomSign? = byRoomId[roomId]?.sign

    fun roomIdOfAid(aid: Long): Long? = roomByAid[aid]

    fun clear() {
        for (e in byRoomId.values) {
            if (!e.bitmap.isRecycled) e.bitmap.recycle()
        }
        byRoomId.clear()
        roomByAid.clear()
    }

    data class Billboard(
        val id: Long,
        val x: Float, val y: Float, val z: Float,
        val bitmap: Bitmap,
        val risePx: Float,
        val ownerAid: Long,
        val roomId: Long,
        val isPrivate: Boolean,
    )

    fun update(
        worldPos: (Long) -> FloatArray?,
        headRisePx: (Long) -> Float? = { null },
    ): List<Billboard> {
        if (byRoomId.isEmpty()) return emptyList()
        val out = ArrayList<Billboard>(byRoomId.size)
        val dead = ArrayList<Pair<Long, Entry>>(2)
        for ((roomId, e) in byRoomId) {
            // Owners without a position are skipped for this call but their entries are kept.
            val pos = worldPos(e.sign.aid) ?: continue
            if (e.bitmap.isRecycled) { dead.add(roomId to e); continue }
            val rawHead = headRisePx(e.sign.aid)
            // A null head height, or one of 1 or less, falls back to 110, so a height of 0.5 gives
            // a rise of 110 + 48 = 158 pixels.
            val headRaw = if (rawHead != null && rawHead > 1f) rawHead else 110f
            out.add(Billboard(
                CompanionLayout.companionId(e.sign.aid, 8),
                pos[0], pos[1], pos[2],
                e.bitmap,
                headRaw + OVER_HEAD_PAD_PX,
                e.sign.aid, roomId, e.sign.isPrivate,
            ))
        }
        // These conditional removes leave alone any entry that was replaced during the loop.
        for ((g, e) in dead) if (byRoomId.remove(g, e)) roomByAid.remove(e.sign.aid, g)
        return out
    }

    // ===== internals =====

    private fun rebuildAll() {
        // Snapshot the entries first; replace() skips any entry removed or replaced since.
        val entries = byRoomId.entries.map { it.key to it.value }
        for ((roomId, e) in entries) {
            val bmp = render(e.sign) ?: continue
            // The replace succeeds only if the entry is unchanged since the snapshot. Otherwise
            // the fresh bitmap is recycled, unless it is the same object as the stored one.
            if (byRoomId.replace(roomId, e, Entry(e.sign, bmp))) {
                if (!e.bitmap.isRecycled && e.bitmap !== bmp) e.bitmap.recycle()
            } else if (bmp !== e.bitmap) {
                bmp.recycle()
            }
        }
    }

    private fun render(sign: ChatRoomPackets.RoomSign): Bitmap? {
        val icon = if (sign.isPrivate) closeIcon else openIcon
        return EntityRoomBalloon.render(sign.title, icon, frame, "Chat")
    }

    private data class Entry(
        val sign: ChatRoomPackets.RoomSign,
        val bitmap: Bitmap,
    )

    companion object {
        private const val OVER_HEAD_PAD_PX = 48f
    }
}
