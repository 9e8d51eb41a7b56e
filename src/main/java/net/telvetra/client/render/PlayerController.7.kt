package net.telvetra.client.render

import android.os.SystemClock
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import net.telvetra.client.model.CharacterInfo
import net.telvetra.client.model.EffectState
import net.telvetra.client.model.StatusTint
import net.telvetra.client.net.MapEntityStore
import net.telvetra.client.sprite.AvatarRenderer
import net.telvetra.client.sprite.AvatarRepository
import net.telvetra.client.sprite.ShadowTable
import net.telvetra.client.world.MapWorld

class PlayerController(private val avatars: AvatarRepository) {

    private var world: MapWorld? = null

    // Base character identity; its job picks the local fast-move pose.
    private var baseCharacter: CharacterInfo? = null

    // The character currently rendered.
    private var character: CharacterInfo? = null

    companion object {
        private val LOCAL_GUNSLINGER_JOBS = setOf(24, 4211, 4215, 4224, 4228)
    }

    // Pose used while fast-moving for the local job, or -1 when the job has none.
    private fun fastMovePoseForLocalJob(): Int =
        when (baseCharacter?.jobId) {
            in LOCAL_MONK_JOBS -> 5
            in LOCAL_GUNSLINGER_JOBS -> 12
            else -> -1
        }

    private fun clearFastMoveState() {
        // The walk speed is restored only when a positive value was saved on entering fast move.
        if (fastMoving && savedWalkSpeedForFast > 0) {
            walkSpeedMs = savedWalkSpeedForFast
        }
        savedWalkSpeedForFast = -1
        fastMoving = false
        fastMoveTrail = false
        preserveFastDir = false
    }

    // --- position / movement (cell space) ---------------------------------
    private var cellX = 0f
    private var cellY = 0f
    private var fromX = 0; private var fromY = 0
    private var toX = 0; private var toY = 0
    private var segStartMs = 0L
    private var segDurationMs = 0L
    @Volatile
    private var walkSpeedMs = 150
    @Volatile
    private var attackSpeedMs = 0
    private var walking = false

    private var fastMoving = false
    private var fastMoveTrail = false
    private var preserveFastDir = false
    private var savedWalkSpeedForFast = -1

    private class Frozen(val cellX: Float, val cellY: Float, val pos: FloatArray)

    private var frozen: Frozen? = null

    /** Follows a short server-reported walk from the current cell; false when no usable path exists. */
    private fun followServerWalk(destX: Int, destY: Int): Boolean {
        // Already standing on the destination counts as success without starting a walk.
        if (destX == fromX && destY == fromY) return true
        val file = world?.gat ?: return false
        // Server walks longer than four cells in Chebyshev distance are not followed locally, and
        // the caller gets false.
        if (chebyshev(fromX, fromY, destX, destY) > 4) return false
        val found = findPath(file, fromX, fromY, destX, destY) ?: return false
        // An empty path means nothing to walk, which is still treated as success.
        if (found.isEmpty()) return true
        path.clear()
        path.addAll(found)
        enterWalk(SystemClock.uptimeMillis())
        startSegment(SystemClock.uptimeMillis())
        return true
    }

    /**
     * Snaps to the server cell. Resetting the segment start keeps interpolation from continuing
     * from the old position.
     */
    private fun applyServerPose(cellX: Int, cellY: Int, stopWalk: Boolean) {
        frozen = null
        hasPendingSegFrom = false
        if (stopWalk) {
            path.clear()
            walking = false
            clearFastMoveState()
            clearPendingAttack()
            clearPendingSkill()
            if (action == 1) {
                lastWalkCycleMs = SystemClock.uptimeMillis()
                action = 0
            }
        }
        fromX = cellX
        fromY = cellY
        toX = cellX
        toY = cellY
        this.cellX = cellX.toFloat()
        this.cellY = cellY.toFloat()
        segFromX = this.cellX
        segFromY = this.cellY
    }

    private var serverX = 0
    private var serverY = 0
    private var hasServerPos = false

    private var awaitingAck = false
    private var moveSentAtMs = 0L

    private val path = ArrayDeque<IntArray>()
    private var segFromX = 0f
    private var segFromY = 0f
    private var pendingSegFromX = 0f
    private var pendingSegFromY = 0f
    private var hasPendingSegFrom = false

    // --- animation state --------------------------------------------------
    private var action = 0          // current avatar action id
    private var entityDir = 0       // facing of travel
    private var animStartMs = 0L
    private var oneShot = false     // action plays once instead of looping
    private var attackEndIdle = false // a finished attack returns to idle (0) rather than action 4

    private var performing = false
    private var castChanneling = false
    private var castHoldUntilMs = 0L
    private var castImpactHoldMs = 0
    private var castImpactHoldUntilMs = 0L
    private var castRaiseHandUntilFrame = 0
    private var castImpactFrame = -1
    private var onCastImpact: (() -> Unit)? = null

    // --- body-state status overrides --------------------------------------
    // Body state code; drives pose overrides and the status tint.
    @Volatile
    private var bodyState = 0
    // Per-character status bits (EffectState); drives invisibility.
    @Volatile
    private var effectState = 0
    // Per-character buff bits that feed the status tint.
    @Volatile
    private var energyCoat = false
    @Volatile
    private var quicken = false
    @Volatile
    private var fury = false
    @Volatile
    private var bladeStop = false
    @Volatile
    private var marionette = false
    @Volatile
    var healthState = 0
    // True while the joystick free-walk loop is driving this avatar.
    var joystickActive: Boolean = false
    private var onWalkSettled: (() -> Unit)? = null
    private var onNaviContinue: (() -> Boolean)? = null
    private val queuedWalkSteps = ArrayList<IntArray>()
    private var suppressJoystickAckUntilMs = 0L

    private var pendingAttackGid = 0L
    private var pendingSkillGid = 0L
    private var pendingSkillGround = false
    private var pendingPickupId = 0L

    private val strips = ConcurrentHashMap<Int, AvatarRenderer.ActionStrip>()
    private val infos = ConcurrentHashMap<Int, AvatarRepository.ActionInfo>()
    private val requested = ConcurrentHashMap.newKeySet<Int>()
    private var seenAssetVersion = 0
    private val companionStrips = ConcurrentHashMap<Long, AvatarRenderer.ActionStrip>()
    private val companionInfos = ConcurrentHashMap<Long, AvatarRepository.ActionInfo>()
    private val companionRequested = ConcurrentHashMap.newKeySet<Long>()

    private var lastWalkCycleMs = 0L

    private var multiHitRemaining = 0
    private var multiHitNextMs = 0L
    private var multiHitIntervalMs = 0L
    private var multiHitForceDual = false

    private var walkAnimStartMs = 0L
    private var walkAnimValid = false

    private fun startSegment(now: Long) {
        frozen = null
        if (path.isEmpty()) { walking = false; return }
        val nxt = path.removeFirst()
        toX = nxt[0]; toY = nxt[1]
        // Casting, the skill pose and a preserved fast-move heading keep the current facing.
        if (!castChanneling && action != 12 && !preserveFastDir) {
            entityDir = worldDir(toX - fromX, toY - fromY)
        }
        // A pending start point lets a redirect begin from the rendered position;
        // the duration scales by the remaining distance over the full step.
        if (hasPendingSegFrom) {
            segFromX = pendingSegFromX
            segFromY = pendingSegFromY
            hasPendingSegFrom = false
        } else {
            segFromX = fromX.toFloat(); segFromY = fromY.toFloat()
        }
        val baseDur = MapEntityStore.moveDurationMs(fromX, fromY, toX, toY, walkSpeedMs).toFloat()
        val totalDist = Math.hypot(
            (toX - fromX).toDouble(), (toY - fromY).toDouble(),
        ).toFloat().coerceAtLeast(0.001f)
        val remain = Math.hypot(
            (toX - segFromX).toDouble(), (toY - segFromY).toDouble(),
        ).toFloat().coerceAtLeast(0.001f)
        // Scales the full step time by how much of the step is left. For example, a 150 ms step
        // redirected with 0.4 of its length remaining runs for 60 ms.
        segDurationMs = (baseDur * (remain / totalDist)).toLong().coerceAtLeast(1)
        segStartMs = now
    }

    // --- per-frame update -------------------------------------------------

    fun update(now: Long, yaw: Float): Result? {
        val world = world ?: return null
        val character = character ?: return null

        // Fire due multi-hit swings, at most eight per frame.
        var fired = 0
        // At most eight swings fire per frame, so a long stall cannot burst a whole backlog at
        // once.
        while (multiHitRemaining > 0 && now >= multiHitNextMs && fired < 8) {
            attack(multiHitForceDual, true)
            multiHitRemaining--
            multiHitNextMs += multiHitIntervalMs
            fired++
        }
        // If swings are still overdue after the cap, the next one is rescheduled from now instead
        // of firing the rest of the backlog.
        if (fired > 0 && multiHitRemaining > 0 && multiHitNextMs < now) {
            multiHitNextMs = now + multiHitIntervalMs
        }

        val assetVersion = avatars.assetVersion
        // A new asset version drops every cached strip and request, so they are fetched again from
        // the new assets.
        if (assetVersion != seenAssetVersion) {
            seenAssetVersion = assetVersion
            strips.clear()
            infos.clear()
            requested.clear()
            companionStrips.clear()
            companionInfos.clear()
            companionRequested.clear()
        }

        // Give up on a move request the server did not answer in time.
        if (awaitingAck && now - moveSentAtMs > 750L) {
            awaitingAck = false
            if (walking) {
                path.clear()
                if (hasServerPos && chebyshev(fromX, fromY, serverX, serverY) > 2) {
                    cutWalkAtFeet()
                    if (action == 1) {
                        lastWalkCycleMs = now
                        action = 0
                    }
                }
            }
            maybeContinueLongWalk()
        }

        val segT: Float
        if (walking) {
            // The next long-walk chunk is requested while at most three steps remain, so the walk
            // does not stall at the end of the path. Joystick mode drives its own steps.
            if (path.size <= 3 && !joystickActive && (hasContinueWalk() || onNaviContinue != null) &&
                queuedWalkSteps.isEmpty()
            ) {
                maybeContinueLongWalk()
            }
            var progress = (now - segStartMs) / segDurationMs.coerceAtLeast(1L).toFloat()
            while (progress >= 1f && walking) {
                fromX = toX
                fromY = toY
                if (path.isNotEmpty()) {
                    // The next segment starts at the scheduled end of the previous one, not at
                    // now, so time left over from a long frame carries into the next step.
                    startSegment(segStartMs + segDurationMs)
                } else {
                    walking = false
                    if (!drainQueuedWalkAck()) {
                        // Outside joystick mode, continuing a long walk waits until the
                        // suppression time has passed.
                        if (joystickActive || suppressJoystickAckUntilMs == 0L ||
                            SystemClock.uptimeMillis() >= suppressJoystickAckUntilMs
                        ) {
                            maybeContinueLongWalk()
                        }
                        // A fast move ends with its walk. The pose goes back to idle unless action
                        // 8 is showing.
                        if (fastMoving) {
                            clearFastMoveState()
                            if (action != 8) {
                                lastWalkCycleMs = now
                                action = 0
                                oneShot = false
                                animStartMs = now
                            }
                        } else if (action == 1 && !walking && queuedWalkSteps.isEmpty() && !hasContinueWalk() &&
                            !awaitingAck
                        ) {
                            lastWalkCycleMs = now
                            action = 0
                        }
                        if (!walking) {
                            if (pendingAttackGid != 0L) {
                                flushPendingAttack()
                            } else if (pendingSkillGround || pendingSkillGid != 0L) {
                                flushPendingSkill()
                            } else if (pendingPickupId != 0L) {
                                flushPendingPickup()
                            } else if (!awaitingAck &&
                                (suppressJoystickAckUntilMs == 0L || now >= suppressJoystickAckUntilMs)
                            ) {
                                onWalkSettled?.invoke()
                            }
                            // Pinning progress to 1 makes the loop exit with segT at the end of
                            // the final segment.
                            progress = 1f
                            continue
                        }
                    }
                }
                progress = (now - segStartMs) / segDurationMs.coerceAtLeast(1L).toFloat()
            }
            segT = progress.coerceIn(0f, 1f)
            lastWalkCycleMs = now
        } else {
            segT = 1f
        }

        if (!walking && action != 1 && walkAnimValid) {
            // The walk cycle phase is kept for one second after stopping, so a quickly resumed
            // walk continues its cycle instead of restarting it.
            if (lastWalkCycleMs > 0L && now - lastWalkCycleMs >= 1000L) {
                invalidateWalkAnim()
            }
        }
        tickPendingAttackFire(now)
        tickPendingSkillFire(now)
        tickPendingPickupFire(now)
        tickFollow(now)

        // Body state 2 forces the looping action 9 unless action 8 or 9 is already showing.
        if (bodyState == 2 && action != 8 && action != 9) {
            action = 9
            oneShot = false
            animStartMs = now
        }

        // A frozen pose applies only while standing. Any walk overrides it.
        val frozen = if (walking) null else this.frozen
        cellX = when {
            frozen != null -> frozen.cellX
            walking -> segFromX + (toX - segFromX) * segT
            else -> fromX.toFloat()
        }
        cellY = when {
            frozen != null -> frozen.cellY
            walking -> segFromY + (toY - segFromY) * segT
            else -> fromY.toFloat()
        }
        val pos = when {
            frozen != null -> frozen.pos
            walking -> world.worldPos(cellX, cellY)
            else -> world.worldPos(fromX.toFloat(), fromY.toFloat())
        }

        val spriteDir = spriteDirection(entityDir, yaw)
        // Packs action and direction into one cache key, for example action 1 facing 3 gives 11.
        // It stays unique while spriteDir is below 8.
        val key = action * 8 + spriteDir
        val strip = ensureStrip(character, action, spriteDir, key)
        val info = infos[key]
        var delayMs = (info?.delayMs ?: 120f).coerceAtLeast(1f)
        val frames = strip?.frames
        val count = frames?.size ?: info?.frameCount ?: 1
        if (action == 1) {
            // Walk frame delay is authored for a 150 ms step, so a 75 ms walk speed halves a 120
            // ms delay to 60 ms.
            delayMs = delayMs / 150f * walkSpeedMs
        } else if (isAttackAction(action)) {
            // One attack plays across attackSpeedMs for the whole strip, for example 600 ms over 6
            // frames gives 100 ms per frame.
            delayMs = attackSpeedMs.toFloat() / count.coerceAtLeast(1)
        } else if (performing && action == 12) {
            delayMs = 250f
        }

        var frame: Int
        if (count > 0) {
            // A cast ends once its hold time has passed, or at once when no hold time is set.
            if (castChanneling && (castHoldUntilMs <= 0L || now >= castHoldUntilMs)) {
                endCast()
            }
            val act = action
            // Walking uses its own start time, so the cycle continues across segments instead of
            // restarting on every step.
            val start = if (act == 1 && walkAnimValid) walkAnimStartMs else animStartMs
            frame = ((now - start) / delayMs).toInt()
            // Casting and fast-moving show only the first frame of the pose.
            if (castChanneling || fastMoving) {
                frame = 0
            } else if (performing && act == 12) {
                // Loop a short span of the skill pose while performing.
                val first = 1.coerceAtMost((count - 1).coerceAtLeast(0))
                val span = 3.coerceAtMost((count - first).coerceAtLeast(1))
                frame = frame.coerceAtLeast(0) % span + first
            } else if (oneShot && act == 12 && castRaiseHandUntilFrame > 0) {
                // The raise-hand pose ends at the given frame, capped to the strip length, and
                // then returns to idle.
                if (frame >= castRaiseHandUntilFrame.coerceAtMost(count.coerceAtLeast(1))) {
                    castRaiseHandUntilFrame = 0
                    action = 0
                    oneShot = false
                    animStartMs = now
                    frame = 0
                }
            } else if (oneShot && act == 12 && (castImpactHoldMs > 0 || castImpactHoldUntilMs > 0L)) {
                // Hold the impact frame for the requested time, then return to idle.
                if (castImpactFrame < 0) {
                    castImpactFrame = resolveCastImpactFrame(info, count)
                }
                val impact = castImpactFrame
                val holdUntil = castImpactHoldUntilMs
                // Reaching the impact frame starts the hold timer and fires onCastImpact once.
                // Zeroing castImpactHoldMs keeps the callback from firing again.
                if (holdUntil > 0L || frame >= impact) {
                    if (holdUntil <= 0L) {
                        castImpactHoldUntilMs = now + castImpactHoldMs.coerceAtLeast(1)
                        castImpactHoldMs = 0
                        onCastImpact?.invoke()
                        frame = impact
                    } else if (now >= holdUntil) {
                        clearCastImpactHold()
                        action = 0
                        oneShot = false
                        animStartMs = now
                        frame = 0
                    } else {
                        frame = impact
                    }
                }
            } else if (!oneShot) {
                // Actions 0 and 2 animate only through the strip's band frames. Without a band
                // they stay on frame 0.
                if (act == 0 || act == 2) {
                    val bandFrames = (strip?.bandFrames ?: 1).coerceAtLeast(1)
                    frame = if (bandFrames > 1) {
                        val bandDelay = (strip?.bandDelayMs ?: 0f).takeIf { it > 1f } ?: delayMs
                        ((now - animStartMs) / bandDelay).toInt().coerceAtLeast(0) % bandFrames
                    } else {
                        0
                    }
                } else if (act != 9 && bodyState != 1 && bodyState != 6) {
                    frame %= count
                } else {
                    frame = 0
                }
            } else if (frame >= count) {
                // Action 8 holds its last frame instead of ending.
                if (act == 8) {
                    frame = count - 1
                } else if (isAttackAction(act) || action == 6) {
                    val wasAction6 = action == 6
                    // A finished attack goes to action 4 unless attackEndIdle asked for idle. The
                    // flag is cleared so it applies to one attack only.
                    action = if (attackEndIdle && isAttackAction(action)) 0 else 4
                    attackEndIdle = false
                    oneShot = false
                    animStartMs = now
                    // Action 6 ending while standing still counts as the avatar settling.
                    if (wasAction6 && !walking) {
                        onWalkSettled?.invoke()
                    }
                    frame = 0
                } else {
                    action = if (action == 12) 4 else 0
                    oneShot = false
                    animStartMs = now
                    frame = 0
                }
            }
        } else {
            frame = 0
        }

        val bitmap = if (frames != null) {
            // The frame is clamped to the strip, so a stale index after an action change cannot go
            // out of range.
            frames.getOrNull(frame.coerceIn(0, (frames.size - 1).coerceAtLeast(0)))
        } else {
            null
        }
        maybePlayFrameSound(info, action, frame)
        val invisible = EffectState.isInvisible(effectState)
        // Invisible avatars and actions 2 and 8 cast no shadow.
        val castShadow = !invisible && action != 2 && action != 8
        val companions = if (action != 8 && !invisible) {
            buildCompanions(
                pos, spriteDir, now, (bitmap?.height ?: 0).toFloat(),
                strip?.bodyFootPadPx ?: 0f,
            )
        } else {
            emptyList()
        }
        val tint = StatusTint.rgb(bodyState, healthState, energyCoat, quicken, fury, bladeStop, marionette)
        return Result(
            pos[0], pos[1], pos[2], bitmap, castShadow, strip?.bodyFootPadPx ?: 0f, companions,
            ShadowTable.size(character.jobId), if (invisible) 0f else tint[3], tint[0], tint[1], tint[2],
        )
    }

}
