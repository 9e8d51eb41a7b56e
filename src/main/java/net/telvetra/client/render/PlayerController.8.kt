package net.telvetra.client.render

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import net.telvetra.client.audio.WavSoundPlayer
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.EffectState
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.sprite.JobSprites
import net.telvetra.client.sprite.MountTable
import net.telvetra.client.sprite.WeaponSoundTable
import net.telvetra.client.world.GatFile
import net.telvetra.client.world.MapWorld

/**
 * Owns the local character's position and movement.
 */

class PlayerController {

    /** Current logical cell. */
    private var cellX = 0f
    private var cellY = 0f
    private var entityDir = 0
    /** Milliseconds per walked cell. */
    @Volatile private var walkSpeedMs = 150
    /** While true, [worldPos] ignores [frozen]. */
    private var walking = false
    private val path = ArrayDeque<IntArray>()
    private var world: MapWorld? = null

    // Action / animation.
    private var action = 0

    @Volatile private var effectState = 0

    /** Last action / frame whose frame sound was handled, so each frame plays once. */
    private var soundAction = Int.MIN_VALUE
    private var soundFrame = -1

    /** Start time of the current attack. */
    private var attackWallStartMs = 0L

    /** [attackWallStartMs] value for which the bare-hand swing has already played. */
    private var bareHandSwingStart = 0L

    @Volatile private var sounds: WavSoundPlayer? = null

    // Avatar animation strips, decoded off the main thread.
    private val avatars = AvatarRepository
    private var baseCharacter: CharacterInfo? = null

    /** When non-null and not [walking], [worldPos] returns this frozen position. */
    private class Frozen(val cellX: Float, val cellY: Float, val pos: FloatArray)
    private var frozen: Frozen? = null

    private val cartTrail = CompanionLayout.CartTrail()

    /** Off-main-thread decode cache for avatar action strips. */
    private val strips = ConcurrentHashMap<Int, AvatarRenderer.ActionStrip>()
    private val infos = ConcurrentHashMap<Int, AvatarRepository.ActionInfo>()
    private val requested = ConcurrentHashMap.newKeySet<Int>()
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    private fun displayCharacter(base: CharacterInfo, effect: Int): CharacterInfo {
        val displayJob = MountTable.displayJob(base.jobId, effect)
        // The base object is returned as is when the mount leaves the job unchanged.
        return if (displayJob == base.jobId) base else base.copy(jobId = displayJob)
    }

    private fun ensureStrip(c: CharacterInfo, action: Int, dir: Int, key: Int): AvatarRenderer.ActionStrip? {
        strips[key]?.let { return it }
        // Once requested, a key is not submitted again here, even if decoding yields nothing.
        if (requested.add(key)) {
            io.execute {
                runCatching {
                    avatars.actionInfo(c, action, dir)?.let { infos[key] = it }
                    avatars.animationStrip(c, action, dir, 0)?.let { strips[key] = it }
                }
            }
        }
        // Returns null until the background decode has stored the strip.
        return strips[key]
    }

    // ── Query ─────────────────────────────────────────────────────────

    /** Returns the world-space foot position for the billboard base. */
    fun worldPos(): FloatArray? {
        val f = frozen
        // The frozen position is used only while not walking.
        if (f != null && !walking) return f.pos
        val w = world ?: return null
        // Negative cells are clamped to 0 before conversion.
        return w.worldPos(cellX.coerceAtLeast(0f), cellY.coerceAtLeast(0f))
    }

    /** Plays the frame's event sound once when the sprite reaches a new frame. */
    private fun maybePlayFrameSound(info: AvatarRepository.ActionInfo?, action: Int, frame: Int) {
        val ws = sounds ?: return
        // This runs before the duplicate-frame check below, so it sees every call and keeps its
        // own once-per-attack guard.
        maybePlayBareHandSwing(info, action, frame)
        if (info == null || info.eventIds.isEmpty()) return
        if (soundAction == action && soundFrame == frame) return
        if (soundAction != action) {
            soundAction = action
            soundFrame = -1
        } else if (frame < soundFrame) {
            // A frame number lower than the last one means the loop wrapped, so its sounds may
            // play again.
            soundFrame = -1 // loop wrap
        }
        soundFrame = frame
        val evId = info.eventIds.getOrNull(frame)
        if (evId == null || evId < 0) return
        val wavName = info.sounds.getOrNull(evId) ?: return
        // "atk" is replaced by the weapon's attack sound; if none resolves, nothing plays.
        if (wavName.equals("atk", ignoreCase = true)) {
            val path = WeaponSoundTable.resolveAtkSound(baseCharacter?.weapon ?: 0) ?: return
            ws.play(path)
        } else {
            ws.play(wavName)
        }
    }

    /** When unarmed, plays the bare-hand swing sound on the swing frame, once per attack start. */
    private fun maybePlayBareHandSwing(info: AvatarRepository.ActionInfo?, action: Int, frame: Int) {
        val ws = sounds ?: return
        if (!isAttackAction(action)) return
        if (!WeaponSoundTable.isUnarmed(baseCharacter?.weapon ?: 0)) return
        // The frame count comes from the event id list; an empty or missing list plays nothing.
        val frameCount = info?.eventIds?.takeIf { it.isNotEmpty() }?.size ?: return
        if (frame != WeaponSoundTable.bareHandSwingFrame(frameCount)) return
        val attackStart = attackWallStartMs
        // With no attack start time recorded (0), the once-per-attack guard does not apply.
        if (attackStart > 0L && bareHandSwingStart == attackStart) return
        bareHandSwingStart = attackStart
        ws.play(WeaponSoundTable.bareHandSwingSound())
    }

    /**
     * Build companion sprites (cart then falcon). [spriteDir] matches [AvatarRenderer] billboard draws.
     */
    private fun buildCompanions(
        worldPos: FloatArray,
        spriteDir: Int,
        nowMs: Long,
        bodyPixelH: Float,
        bodyFootPadPx: Float,
    ): List<CompanionBillboard> {
        val base = baseCharacter ?: return emptyList()
        val world = world
        val companions = ArrayList<CompanionBillboard>(2)

        val cartNum = effectiveCartNum()
        if (cartNum > 0) {
            val isSoul = JobSprites.isSuperNoviceJob(base.jobId)
            val sprPath = JobSprites.cartSprPath(cartNum, isSoul)
            val actPath = JobSprites.cartActPath(cartNum, isSoul)
            if (sprPath != null && actPath != null) {
                // Actions 0, 2 and 4 hold the cart on frame 0.
                val freezeIdle = action == 0 || action == 2 || action == 4
                val stripKey = CompanionLayout.companionStripKey(1, cartNum, action, spriteDir)
                val id = CompanionLayout.companionId(0L, 1)
                // Walk animation scales with walk speed: 150 ms per cell gives factor 1, and 300
                // ms gives factor 2, so frames advance half as fast.
                val frame = companionFrame(id, stripKey, action, freezeIdle, nowMs, sprPath, actPath, if (action == 1) walkSpeedMs / 150f else 1f)
                // The trail moves before the frame check, so the cart keeps following even when no
                // bitmap is ready.
                CompanionLayout.followCart(cartTrail, world, worldPos[0], worldPos[2], entityDir)
                frame?.let {
                    companions.add(
                        CompanionBillboard(
                            id = id,
                            originX = cartTrail.x,
                            originY = worldPos[1],
                            originZ = cartTrail.z,
                            bitmap = it,
                            bodyFootPadPx = companionLast[id]?.footPadPx ?: 0f,
                            isCart = true,
                        ),
                    )
                }
            }
        }

        if (EffectState.hasFalcon(effectState)) {
            val sprPath = JobSprites.falconSprPath(base.jobId)
            val actPath = JobSprites.falconActPath(base.jobId)
            // Only the low eight bits of the job id go into the key.
            val stripKey = CompanionLayout.companionStripKey(2, base.jobId and 0xFF, 0, spriteDir)
            val id = CompanionLayout.companionId(0L, 2)
            val frame = companionFrame(id, stripKey, 0, false, nowMs, sprPath, actPath)
            frame?.let {
                val off = CompanionLayout.facingWorldOffset(
                    world,
                    entityDir,
                    false,
                    0.5f,
                )
                companions.add(
                    CompanionBillboard(
                        id = id,
                        originX = worldPos[0] + off[0],
                        originY = worldPos[1],
                        originZ = worldPos[2] + off[2],
                        bitmap = it,
                        bodyFootPadPx = companionLast[id]?.footPadPx ?: 0f,
                        isCart = false,
                        spriteVerticalPx = CompanionLayout.falconRisePx(bodyPixelH, bodyFootPadPx),
                    ),
                )
            }
        }

        return companions
    }

    private val companionStrips = ConcurrentHashMap<Long, AvatarRenderer.ActionStrip>()
    private val companionInfos = ConcurrentHashMap<Long, AvatarRepository.ActionInfo>()
    private val companionRequested = ConcurrentHashMap.newKeySet<Long>()
    /** Per-companion animation phase anchor so loops do not jump on strip rebuild. */
    private val companionAnimStart = ConcurrentHashMap<Long, Long>()
    private val companionLast = ConcurrentHashMap<Long, CompanionLast>()

    private fun companionFrame(
        id: Long,
        key: Long,
        action: Int,
        freezeIdle: Boolean,
        nowMs: Long,
        sprRel: String,
        actRel: String,
        walkPhaseSpeedFactor: Float = 1f,
    ): Bitmap? {
        val last = companionLast.getOrPut(id) { CompanionLast() }
        // A cached strip is reused only while the strip key is unchanged; any change in action,
        // direction or cart triggers a new lookup.
        var strip = if (last.key == key) last.strip else null
        if (strip == null) {
            // The direction passed to the decoder is the low three bits of the strip key.
            ensureCompanionStrip(key, sprRel, actRel, action, (key and 7L).toInt())
            companionStrips[key]?.let { built ->
                last.key = key
                last.strip = built
                // The delay defaults to 120 ms and is kept at least 1 so the frame division below
                // cannot divide by zero.
                last.delayMs = (companionInfos[key]?.delayMs ?: 120f).coerceAtLeast(1f)
                strip = built
            }
        }
        val s = strip
        // Until the background decode finishes, the previous bitmap (or null) is shown.
        val frames = s?.frames ?: return last.bitmap
        val n = frames.size
        if (n <= 0) return last.bitmap
        // The phase anchor is set on first use and kept across strip changes. Example: 500 ms
        // elapsed at a 120 ms delay gives frame 4 % n.
        val start = companionAnimStart.getOrPut(id) { nowMs }
        val frame = if (freezeIdle) {
            0
        } else {
            val delay = (last.delayMs * walkPhaseSpeedFactor).coerceAtLeast(1f)
            ((nowMs - start) / delay).toInt().coerceAtLeast(0) % n
        }
        // Recycled bitmaps are skipped, leaving the last good frame in place.
        frames.getOrNull(frame.coerceIn(0, n - 1))?.let { if (!it.isRecycled) { last.bitmap = it; s.bodyFootPadPx.also { f -> last.footPadPx = f } } }
        return last.bitmap
    }

    private fun ensureCompanionStrip(
        key: Long,
        sprRel: String,
        actRel: String,
        action: Int,
        dir: Int,
    ) {
        if (companionStrips[key] != null) return
        if (!companionRequested.add(key)) return
        io.execute {
            runCatching {
                avatars.pathActionInfo(actRel, action, dir)?.let { companionInfos[key] = it }
                val strip = avatars.pathActionStrip(sprRel, actRel, action, dir, 0)
                if (strip != null) {
                    companionStrips[key] = strip
                } else {
                    // Clearing the request mark on a null strip or an exception lets a later frame
                    // retry.
                    companionRequested.remove(key)
                }
            }.onFailure {
                companionRequested.remove(key)
            }
        }
    }

    fun release() {
        io.shutdownNow()
    }

    companion object {
        // Neighbour offsets as (dx, dy) pairs: four cardinals, then four diagonals.
        private val STEP_DIRS = intArrayOf(1,0, -1,0, 0,1, 0,-1, 1,1, 1,-1, -1,1, -1,-1)

        /**
         * True when the wobble is only the fixed tip→foot hop: feet / forceFoot / tip
         * Chebyshev distances stay within one cell and ≤1 step from each other.
         */
        internal fun shouldIgnoreTinyForceWobble(
            feetCellX: Int, feetCellY: Int,
            forceFootX: Int, forceFootY: Int,
            tipCellX: Int, tipCellY: Int,
        ): Boolean {
            // Example: feet (10,10), force foot (11,10), tip (12,10) gives distances 2, 1 and 1,
            // so the wobble is ignored.
            val dFeeTip = max(abs(feetCellX - tipCellX), abs(feetCellY - tipCellY))
            val dForceTip = max(abs(forceFootX - tipCellX), abs(forceFootY - tipCellY))
            if (dForceTip > dFeeTip + 1) return false
            val dFeeForce = max(abs(feetCellX - forceFootX), abs(feetCellY - forceFootY))
            return dFeeForce <= 1 && abs(dForceTip - dFeeTip) <= 1
        }

        /**
         * Returns the first walkable cell within [range] of ([tx], [ty]), scanning squares of
         * growing radius with the scan order oriented by the player's side. Null if none.
         */
        internal fun findFreeCellNear(
            gat: GatFile,
            tx: Int, ty: Int, range: Int,
            playerCellX: Int, playerCellY: Int,
        ): Pair<Int, Int>? {
            // The scan direction flips with the player's side: if playerCellX < tx then ddx = -1,
            // so the first column tried at radius r is tx + r.
            val ddx = if (playerCellX < tx) -1 else 1
            val ddy = if (playerCellY < ty) -1 else 1
            // Each radius scans its whole square, including cells already tried at smaller radii;
            // radius 0 tests the target itself, and a negative range returns null.
            for (r in 0..range) {
                var offsetX = -r
                while (offsetX <= r) {
                    var offsetY = -r
                    while (offsetY <= r) {
                        val x = tx + offsetX * ddx
                        val y = ty + offsetY * ddy
                        if (gat.isWalkable(x, y)) return x to y
                        // Breaking at r instead of incrementing keeps offsetY from overflowing
                        // when r is Int.MAX_VALUE.
                        if (offsetY == r) break
                        offsetY++
                    }
                    if (offsetX == r) break
                    offsetX++
                }
            }
            return null
        }

        /**
         * Path from [startX],[startY] to [destX],[destY] on the GAT grid, optionally using
         * [sameMapWarps] as extra edges. Empty when start equals dest; null when the dest is
         * unwalkable, either end lies outside the GAT, or no route is found.
         */
        fun findPath(
            gat: GatFile,
            startX: Int, startY: Int,
            destX: Int, destY: Int,
            maxVisits: Int = 4096,
            preferClearance: Boolean = false,
            sameMapWarps: List<SameMapWarp> = emptyList(),
        ): List<IntArray>? {
            // This runs before the walkability check, so start == dest gives an empty path even on
            // a blocked cell.
            if (startX == destX && startY == destY) return emptyList()
            if (!gat.isWalkable(destX, destY)) return null
            val width = gat.width
            val height = gat.height
            // Both ends must lie inside the grid before either search indexes its arrays.
            if (startX in 0 until width && startY in 0 until height &&
                destX in 0 until width && destY in 0 until height
            ) {
                return if (preferClearance) {
                    findPathClearance(gat, startX, startY, destX, destY, maxVisits, sameMapWarps)
                } else {
                    findPathBfs(gat, startX, startY, destX, destY, maxVisits, sameMapWarps)
                }
            }
            return null
        }

        /** Keeps the leading run of [path] that moves at most one cell per step, starting next to the start cell. */
        fun trimPathBeforeWarpJump(path: List<IntArray>, startX: Int, startY: Int): List<IntArray> {
            if (path.isEmpty()) return path
            // If the first step is not adjacent to the start, nothing is kept.
            if (chebyshev(startX, startY, path[0][0], path[0][1]) > 1) return emptyList()
            val trimmed = ArrayList<IntArray>(path.size)
            trimmed.add(path[0])
            for (i in 1 until path.size) {
                val prev = trimmed.last()
                val cell = path[i]
                if (chebyshev(prev[0], prev[1], cell[0], cell[1]) > 1) break
                trimmed.add(cell)
            }
            return trimmed
        }

        /** 8-direction BFS; a cell with a same-map warp also links to the warp's landing cell. */
        private fun findPathBfs(
            gat: GatFile,
            startX: Int, startY: Int,
            destX: Int, destY: Int,
            maxVisits: Int,
            sameMapWarps: List<SameMapWarp>,
        ): List<IntArray>? {
            val width = gat.width
            val height = gat.height
            val cellCount = width * height
            val visited = BooleanArray(cellCount)
            val parent = IntArray(cellCount) { -1 }
            val queue = ArrayDeque<Int>()
            val startIdx = startX + startY * width
            visited[startIdx] = true
            queue.add(startIdx)
            // A maxVisits below 4096 is raised to 4096, so a smaller argument never shortens the
            // search; larger values do lengthen it.
            val visitCap = maxVisits.coerceAtLeast(4096)
            val warpsBySrc = indexWarpsBySrc(sameMapWarps, width, height)
            var visits = 0
            while (queue.isNotEmpty() && visits < visitCap) {
                val cur = queue.removeFirst()
                visits++
                val cx = cur % width
                val cy = cur / width
                if (cx == destX && cy == destY) {
                    return reconstructPath(parent, startIdx, destY * width + destX, width)
                }
                var d = 0
                while (d < STEP_DIRS.size) {
                    val nx = STEP_DIRS[d] + cx
                    val ny = cy + STEP_DIRS[d + 1]
                    d += 2
                    if (nx in 0 until width && ny in 0 until height) {
                        val next = nx + ny * width
                        if (!visited[next] && gat.canStep(cx, cy, nx, ny)) {
                            // Cells are marked visited when queued, not when dequeued, so each
                            // cell is queued once and keeps the first parent found; that gives the
                            // fewest steps, with diagonals counting as one.
                            visited[next] = true
                            parent[next] = cur
                            queue.add(next)
                        }
                    }
                }
                // Warp edges are added after the eight neighbours and cost one step, so a returned
                // path can jump straight to the landing cell; trimPathBeforeWarpJump cuts at that
                // jump.
                val warp = warpsBySrc[cur] ?: continue
                if (warp.destX in 0 until width && warp.destY in 0 until height &&
                    gat.isWalkable(warp.destX, warp.destY)
                ) {
                    val landing = warp.destX + warp.destY * width
                    if (!visited[landing]) {
                        visited[landing] = true
                        parent[landing] = cur
                        queue.add(landing)
                    }
                }
            }
            return null
        }
    }
}
