/*
 * Keeps every non-local actor on the current map by id and changes an actor only by storing a
 * modified copy under the same key. Spawns go through upsert, while pose, facing, movement, look
 * and status updates go through the other public methods. Status for an id not yet present is
 * parked in the pending maps until upsert folds it in. A walk is held as a start cell, a target
 * cell, a start time and a per-cell speed, and walkStopped freezes it at the reached cell before a
 * new pose is set. snapshot drops expired actors and settles finished walks, and queued multi-hit
 * attacks play only when tickMultiHitAttacks is called.
 */
package net.telvetra.client.net

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sign
import net.telvetra.client.data.isRooted
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.model.MapActor
import net.telvetra.client.sprite.HatEffectRepository
import net.telvetra.client.sprite.WeaponAction

/**
 * Either of the two ids counts as the local player: upsert never stores it, and most mutators
 * return early for it through isLocal.
 */
class MapEntityStore(
  private val localAccountId: Long,
  private val localCharId: Long) {

  /**
   * Writes here store a new copy() under the id rather than changing the stored object, which lets
   * snapshot and settleIfArrived use conditional remove and replace against the exact instance
   * they read.
   */
  private val actors = ConcurrentHashMap<Long, MapActor>()

  /** Cart type that arrived before the actor spawned — applied in [upsert]. */
  private val pendingCartType = ConcurrentHashMap<Long, Int>()

  /** Effect-state bits set before the actor spawned — OR-ed in on [upsert]. */
  private val pendingEffectOr = ConcurrentHashMap<Long, Int>()

  /** HP/MaxHP that arrived before the actor spawned — applied in [upsert]. */
  private val pendingLife = ConcurrentHashMap<Long, LongArray>()

  /** Actors with energy coat on; re-applied on every [upsert]. */
  private val energyCoatAids = ConcurrentHashMap.newKeySet<Long>()

  /** Energy coat switched on before the actor spawned. */
  private val pendingEnergyCoat = ConcurrentHashMap.newKeySet<Long>()

  /** Actors with quicken on; re-applied on every [upsert]. */
  private val quickenAids = ConcurrentHashMap.newKeySet<Long>()

  /**
   * Quicken switched on before the actor spawned; upsert moves the id into quickenAids.
   */
  private val pendingQuicken = ConcurrentHashMap.newKeySet<Long>()

  /** Actors with fury on; re-applied on every [upsert]. */
  private val furyAids = ConcurrentHashMap.newKeySet<Long>()

  /**
   * Fury switched on before the actor spawned; upsert moves the id into furyAids.
   */
  private val pendingFury = ConcurrentHashMap.newKeySet<Long>()

  /** Actors with guard on; re-applied on every [upsert]. */
  private val guardAids = ConcurrentHashMap.newKeySet<Long>()

  /**
   * Guard switched on before the actor spawned; upsert moves the id into guardAids.
   */
  private val pendingGuard = ConcurrentHashMap.newKeySet<Long>()

  /** Action to use on the next [setCast] instead of 12. */
  private val castRelease = ConcurrentHashMap<Long, Int>()

  /** Next [setCast] goes straight to [setPerform]. */
  private val castIntoPerform = ConcurrentHashMap.newKeySet<Long>()

  /**
   * Follow-up hits queued for one attacker. tickMultiHitAttacks changes remaining and nextMs in
   * place, while the other fields stay fixed from the moment setMultiHitAttack queues them.
   */
  private class MultiHitAttack(
    var remaining: Int,
    var nextMs: Long,
    val intervalMs: Int,
    val attackSpeedMs: Int,
    val targetId: Long,
    val leftDamage: Int)

  /** Pending follow-up hits per attacker. */
  private val multiHitAttacks = ConcurrentHashMap<Long, MultiHitAttack>()

  /** Local player cell, used when an actor targets the local player. */
  @Volatile private var localCellX = 0
  @Volatile private var localCellY = 0
  /**
   * Stays false until the first setLocalCell, so targetCell never resolves the local player to
   * cell (0,0) before a position is known.
   */
  @Volatile private var localCellValid = false

  /**
   * Records the local player's cell so that lookDir can turn other actors toward it.
   */
  fun setLocalCell(x: Int, y: Int) {
    localCellX = x
    localCellY = y
    localCellValid = true
  }

  /**
   * Reading also writes. An actor is dropped once nowMs reaches its removeAtMs (removeAtMs 5000
   * with nowMs 5000 is dropped), and remove(id, actor) skips an entry that was replaced after it
   * was read. A walk whose time is up is settled into the map before it is returned.
   */
  fun snapshot(nowMs: Long = System.currentTimeMillis()): List<MapActor> {
    val out = ArrayList<MapActor>(actors.size)
    for (actor in actors.values) {
      if (actor.removeAtMs != 0L && actor.removeAtMs <= nowMs) {
        if (actors.remove(actor.id, actor)) log("expired id=${actor.id} job=${actor.jobId} type=${actor.objectType}")
        continue
      }
      out.add(settleIfArrived(actor, nowMs))
    }
    return out
  }

  /**
   * Clears the actors together with every pending cache, flag set and cast or multi-hit queue, so
   * nothing recorded for an old id can be folded into a later upsert of that id. Logs only when
   * actors were present.
   */
  fun clear() {
    val count = actors.size
    actors.clear()
    pendingCartType.clear()
    pendingEffectOr.clear()
    pendingLife.clear()
    energyCoatAids.clear()
    pendingEnergyCoat.clear()
    quickenAids.clear()
    pendingQuicken.clear()
    furyAids.clear()
    pendingFury.clear()
    guardAids.clear()
    pendingGuard.clear()
    castRelease.clear()
    castIntoPerform.clear()
    multiHitAttacks.clear()
    if (count > 0) log("cleared $count actors (map change)")
  }

  fun get(id: Long): MapActor? = actors[id]

  /**
   * Order matters here. Local ids and job 139 are rejected, the object type is normalized, and
   * undrawable actors are dropped. Then pending cart, effect bits, trail and guard flags and
   * cached life are applied to the incoming copy. On a refresh, guild and party fields the
   * incoming copy lacks are carried over from the stored one.
   */
  fun upsert(actor: MapActor) {
    var merged = actor
    // The local player is not tracked here.
    if (isLocal(actor.id)) return
    if (merged.jobId == 139) return
    // Unknown object type with a monster job: treat it as object type 5.
    if (!ActorObjectType.isMobLike(merged.objectType) &&
        !ActorObjectType.isPcLike(merged.objectType) &&
        !ActorObjectType.isNpcLike(merged.objectType) &&
        !ActorObjectType.isWarp(merged.objectType) &&
        ActorObjectType.isMonsterJob(merged.jobId)) {
      merged = merged.copy(objectType = 5)
    }
    // For example, an unknown object type with job 50 is kept because 50 lies in 45..5999. An
    // unknown type with job 6000 is kept only if isHumanJob or isMonsterJob accepts it.
    val drawable =
        ActorObjectType.isNpcLike(merged.objectType) ||
            ActorObjectType.isMobLike(merged.objectType) ||
            ActorObjectType.isPcLike(merged.objectType) ||
            ActorObjectType.isHumanJob(merged.jobId) ||
            merged.jobId == 45 ||
            ActorObjectType.isMonsterJob(merged.jobId) ||
            (merged.jobId in 45..5999)
    if (!drawable) return

    val prev = actors[merged.id]
    // When the incoming cart is 0, a pending cart wins, and otherwise the stored cart is kept if
    // it is positive. A prior cart 3 with nothing pending and an incoming 0 therefore stays 3. A
    // nonzero incoming cart wins, and any pending value is discarded.
    val pendingCart =
        if (merged.cartType == 0) {
          pendingCartType.remove(merged.id) ?: prev?.cartType?.takeIf { it > 0 }
        } else {
          pendingCartType.remove(merged.id)
          null
        }
    pendingCart?.let { if (it > 0) merged = merged.copy(cartType = it) }
    // Pending bits are OR-ed onto the incoming effect state, not substituted for it.
    pendingEffectOr.remove(merged.id)?.let { merged = merged.copy(effectState = merged.effectState or it) }
    // A pending flag is promoted into the live set. An id already in the set is flagged again on
    // every re-spawn until setEnergyCoat(false) removes it, even when the incoming copy has the
    // flag off.
    if (pendingEnergyCoat.remove(merged.id) || merged.id in energyCoatAids) {
      energyCoatAids.add(merged.id)
      merged = merged.copy(energyCoat = true)
    }
    if (pendingQuicken.remove(merged.id) || merged.id in quickenAids) {
      quickenAids.add(merged.id)
      merged = merged.copy(quicken = true)
    }
    if (pendingFury.remove(merged.id) || merged.id in furyAids) {
      furyAids.add(merged.id)
      merged = merged.copy(fury = true)
    }
    if (pendingGuard.remove(merged.id) || merged.id in guardAids) {
      guardAids.add(merged.id)
      merged = merged.copy(isGuard = true)
    }
    // Cached HP wins; otherwise HP is reconciled with the stored copy (see mergeLifeOnUpsert).
    val life = mergeLifeOnUpsert(prev, merged)
    merged = life
    // Only on a refresh. Blank party, guild and rank strings and a guildId of 0 keep the stored
    // values. emblemVer keeps the stored value only when the incoming copy has neither a guild id
    // nor a version.
    if (prev != null) {
      // attackEndIdle stays set when the stored copy had it and the incoming action is 5, 10 or
      // 11; otherwise the incoming value is used.
      val attackEnd =
        life.attackEndIdle ||
          (prev.attackEndIdle && isAttackAct(life.action))
      merged =
        merged.copy(
          partyName = life.partyName.ifBlank { prev.partyName },
          guildName = life.guildName.ifBlank { prev.guildName },
          guildRank = life.guildRank.ifBlank { prev.guildRank },
          attackEndIdle = attackEnd,
          guildId = life.guildId.takeIf { it != 0L } ?: prev.guildId,
          emblemVer = if (life.guildId != 0L || life.emblemVer != 0) life.emblemVer else prev.emblemVer,
        )
    }
    // Only a newly seen id is logged; refreshes stay silent.
    val replaced = actors.put(merged.id, merged)
    if (replaced == null) {
      log(
          "upsert+ id=${merged.id} job=${merged.jobId} type=${merged.objectType} at ${merged.x},${merged.y} name='${merged.name}' cart=${merged.cartType} fx=${merged.effectState} n=${actors.size}")
    }
  }

  /**
   * Direction keeps its low four bits (18 becomes 2) and head direction is clamped to 0..2; rooted
   * actors keep their facing.
   */
  fun setDir(id: Long, dir: Int, headDir: Int = 0) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    if (isRooted(cur)) return
    actors[id] = cur.copy(dir = dir and 0xf, headDir = headDir.coerceIn(0, 2))
  }

  /**
   * Turns within eight directions, wrapping past 7: dir 7 plus 2 steps gives 9 and 7 = 1.
   */
  fun bumpDir(id: Long, steps: Int = 2) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    if (isRooted(cur)) return
    actors[id] = cur.copy(dir = (cur.dir + steps) and 7)
  }

  /**
   * Maps a look type onto one look field. Hair is at least 1, and type 2 also sets the shield from
   * value2. Types 9 to 11, and any type not listed, return without a write.
   */
  fun applyLook(change: ActorPackets.SpriteChange) {
    if (isLocal(change.aid)) return
    val cur = actors[change.aid] ?: return
    val next =
      when (change.lookType) {
        0 -> cur.copy(jobId = change.value)
        1 -> cur.copy(hair = change.value.coerceAtLeast(1))
        2 -> cur.copy(weapon = change.value, shield = change.value2)
        3 -> cur.copy(headBottom = change.value)
        4 -> cur.copy(headTop = change.value)
        5 -> cur.copy(headMid = change.value)
        6 -> cur.copy(hairColor = change.value)
        7 -> cur.copy(clothesColor = change.value)
        8 -> cur.copy(shield = change.value)
        12 -> cur.copy(robe = change.value)
        // Other look types are ignored.
        else -> return
      }
    actors[change.aid] = next
  }

  /** Clear look slots whose sprite matches the hat-effect bindings (all of them when [hatEfIds] is empty). */
  fun clearHatLooks(aid: Long, hatEfIds: List<Int>) {
    if (isLocal(aid)) return
    val original = actors[aid] ?: return
    var cur = original
    // An empty list means every known hat-effect id. Ids without a look binding are skipped. A
    // slot is zeroed only when it still shows the bound sprite, so a different item in that slot
    // is left alone.
    val ids = if (hatEfIds.isEmpty()) HatEffectRepository.allHatEfIds() else hatEfIds
    for (efId in ids) {
      val binding = HatEffectRepository.lookBinding(efId) ?: continue
      cur =
        when (binding.slot) {
          HatEffectRepository.LookSlot.HEAD_TOP ->
            if (cur.headTop == binding.viewSprite) cur.copy(headTop = 0) else cur
          HatEffectRepository.LookSlot.HEAD_MID ->
            if (cur.headMid == binding.viewSprite) cur.copy(headMid = 0) else cur
          HatEffectRepository.LookSlot.HEAD_BOTTOM ->
            if (cur.headBottom == binding.viewSprite) cur.copy(headBottom = 0) else cur
          HatEffectRepository.LookSlot.ROBE ->
            if (cur.robe == binding.viewSprite) cur.copy(robe = 0) else cur
        }
    }
    // copy() is called only when a slot is cleared, so this identity check writes and logs only on
    // an actual change.
    if (cur !== original) {
      actors[aid] = cur
      log("hat look off aid=$aid ids=$ids")
    }
  }

  /**
   * Type VANISH_DIED plays the dead pose. VANISH_OUT_OF_SIGHT schedules removal after the grace
   * period for snapshot to carry out. Every other type removes the actor at once. Static NPCs
   * ignore every type except a death.
   */
  fun vanish(id: Long, type: Int = 0, nowMs: Long = System.currentTimeMillis()) {
    val cur = actors[id] ?: return
    // Static NPCs are only removed by a death vanish.
    if (type != VANISH_DIED && isStaticNpc(cur)) {
      log("vanish ignored (static npc) id=$id type=$type job=${cur.jobId} obj=${cur.objectType}")
      return
    }
    // Death: play the dead pose in place.
    if (type == VANISH_DIED) {
      // Players get removeAtMs 0, so snapshot never expires them; they keep the dead pose until a
      // later action replaces it.
      if (ActorObjectType.isPcLike(cur.objectType)) {
        // Players stay on the map.
        actors[id] =
            walkStopped(cur).copy(
                removeAtMs = 0L,
                dying = true,
                action = 8)
        log("vanish died PC id=$id job=${cur.jobId} (stay)")
        return
      }
      // An already scheduled removal is kept, not extended. An actor scheduled out of sight for
      // 4000 that then dies still goes at 4000.
      if (cur.removeAtMs != 0L) return
      // With nowMs 10000, the body is dropped by the first snapshot at or after 15000.
      actors[id] =
          walkStopped(cur).copy(
              removeAtMs = nowMs + DEATH_LINGER_MS,
              dying = true,
              action = 8)
      log("vanish died id=$id job=${cur.jobId} obj=${cur.objectType} in ${DEATH_LINGER_MS}ms")
      return
    }
    val grace =
        when (type) {
          VANISH_OUT_OF_SIGHT -> OUT_OF_SIGHT_GRACE_MS
          else -> 0L
        }
    if (grace <= 0L) {
      actors.remove(id)
      log("vanish immediate id=$id type=$type job=${cur.jobId} obj=${cur.objectType}")
      return
    }
    // Repeated out-of-sight vanishes do not push the removal time later.
    if (cur.removeAtMs != 0L) return
    actors[id] = cur.copy(removeAtMs = nowMs + grace, dying = false)
    log("vanish scheduled id=$id type=$type job=${cur.jobId} obj=${cur.objectType} in ${grace}ms")
  }

  /**
   * Starts a walk. Facing comes from the source-to-destination delta, or from the packet's dir
   * when both cells match. Any pending removal and dying state is cancelled, and rooted actors are
   * not moved.
   */
  fun move(id: Long, move: ActorPackets.MoveData, nowMs: Long, speed: Int? = null) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    if (isRooted(cur)) return
    val dx = move.x1 - move.x0
    val dy = move.y1 - move.y0
    val facing = facingFromDelta(dx, dy) ?: move.dir
    // Start from the packet's source cell when the position is unknown or too far off;
    // otherwise keep the current position.
    val hasKnownPos = cur.x != 0 || cur.y != 0
    val resync =
        !hasKnownPos ||
            hypot((cur.x - move.x0).toDouble(), (cur.y - move.y0).toDouble()) > MOVE_RESYNC_CELLS
    val startX = if (resync) move.x0 else cur.x
    val startY = if (resync) move.y0 else cur.y
    actors[id] =
        cur.copy(
            x = startX,
            y = startY,
            dir = facing,
            toX = move.x1,
            toY = move.y1,
            speed = speed ?: cur.speed,
            moveStartMs = nowMs,
            isFastMoving = false,
            fastMoveTrail = false,
            preserveDirection = false,
            removeAtMs = 0L,
            dying = false,
            action = 1)
  }

  /**
   * Fast slide to a cell at [speedMs] per cell.
   * @param trail draw a blur trail while sliding.
   * @param keepDirection keep the current facing instead of facing the destination.
   * @param pose action while sliding; defaults to the current action (1 becomes 0).
   * @return false when the actor is unknown, local or already on the cell.
   */
  fun fastMoveTo(
      id: Long,
      toX: Int,
      toY: Int,
      nowMs: Long,
      speedMs: Int = FAST_MOVE_SPEED_MS,
      keepDirection: Boolean = false,
      trail: Boolean = false,
      pose: Int? = null
  ): Boolean {
    // walkStopped uses the given nowMs, so the slide begins from wherever a current walk has
    // reached. When that is already the target, movement is cleared, the pose is kept (1 becomes
    // 0), and false is returned.
    if (isLocal(id)) return false
    val cur = actors[id] ?: return false
    val walkStopped = walkStopped(cur, nowMs)
    if (walkStopped.x == toX && walkStopped.y == toY) {
      actors[id] =
          walkStopped.copy(
              toX = null,
              toY = null,
              moveStartMs = 0L,
              isFastMoving = false,
              fastMoveTrail = false,
              preserveDirection = false,
              action =
                  when {
                    walkStopped.action == 8 -> 8
                    walkStopped.action == 1 -> 0
                    else -> walkStopped.action
                  })
      return false
    }
    val dir =
        if (keepDirection) {
          walkStopped.dir
        } else {
          facingFromDelta(toX - walkStopped.x, toY - walkStopped.y) ?: walkStopped.dir
        }
    // Without a pose, a walking actor (action 1) slides in action 0 and any other action is kept.
    val stepPose = pose ?: if (walkStopped.action == 1) 0 else walkStopped.action
    actors[id] =
        walkStopped.copy(
            dir = dir,
            speed = speedMs.coerceAtLeast(1),
            toX = toX,
            toY = toY,
            moveStartMs = nowMs,
            isFastMoving = true,
            fastMoveTrail = trail,
            preserveDirection = keepDirection,
            removeAtMs = 0L,
            dying = walkStopped.action == 8,
            action = stepPose)
    return true
  }

  /**
   * Only action 2 stops a walk; other actions leave it running, and snapshot settles it later. The
   * actor is marked dying only for action 8, and any removal and the perform, raise-hand and
   * attack-end flags are cleared.
   */
  fun setAction(id: Long, action: Int) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    val stopMove = action == 2
    actors[id] =
        (if (stopMove) walkStopped(cur) else cur).copy(
            removeAtMs = 0L,
            dying = action == 8,
            action = action,
            performing = false,
            raiseHandCast = false,
            attackEndIdle = false)
  }

  /**
   * Cast-idle pose before the cast itself.
   *
   * @param releaseAction action for the next [setCast]; 12 is the default release.
   * @param intoPerform next [setCast] goes straight to [setPerform] (only with release 12).
   */
  fun beginCastIdle(
      id: Long,
      targetId: Long = 0L,
      cellX: Int = 0,
      cellY: Int = 0,
      releaseAction: Int = 12,
      intoPerform: Boolean = false
  ) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    val dir = lookDir(cur, targetId, cellX, cellY)
    // A release of 12 removes the entry so that setCast uses its default 12; any other release is
    // stored for the next setCast.
    if (releaseAction == 12) castRelease.remove(id) else castRelease[id] = releaseAction
    // An into-perform request is honored only with release 12; in every other case an earlier
    // request is dropped.
    if (intoPerform && releaseAction == 12) castIntoPerform.add(id)
    else castIntoPerform.remove(id)
    // Only player-like actors and object types 8, 9 and 10 show the release pose; others idle.
    val idleAction =
        if (ActorObjectType.isPcLike(cur.objectType) ||
            cur.objectType == 8 ||
            cur.objectType == 9 ||
            cur.objectType == 10) {
          releaseAction
        } else {
          0
        }
    actors[id] =
        walkStopped(cur).copy(
            dir = dir ?: cur.dir,
            removeAtMs = 0L,
            dying = false,
            action = idleAction,
            performing = false,
            raiseHandCast = false)
  }

  /** Cast pose; goes to [setPerform] instead when [beginCastIdle] asked for it. */
  fun setCast(id: Long, targetId: Long = 0L, cellX: Int = 0, cellY: Int = 0) {
    if (isLocal(id)) return
    // The request is consumed before the actor lookup, so it applies to the next setCast only,
    // whether or not the actor exists.
    if (castIntoPerform.remove(id)) {
      setPerform(id, targetId, cellX, cellY)
      return
    }
    val cur = actors[id] ?: return
    // A performing actor ignores casts, and its castRelease entry stays for a later setCast.
    if (cur.performing) return
    val dir = lookDir(cur, targetId, cellX, cellY)
    val stopped = walkStopped(cur)
    val release = castRelease.remove(id) ?: 12
    actors[id] =
        stopped.copy(
            dir = dir ?: cur.dir,
            removeAtMs = 0L,
            dying = false,
            action = release,
            performing = false,
            raiseHandCast = false)
  }

  /** Raised-hand pose (action 12). */
  fun setRaiseHand(id: Long, targetId: Long = 0L, cellX: Int = 0, cellY: Int = 0) {
    // Uses the same action 12 as perform, but with raiseHandCast set and performing cleared, so
    // clearPerform does not reset it. Any pending release or into-perform request is dropped.
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    if (cur.dying) return
    castRelease.remove(id)
    castIntoPerform.remove(id)
    val dir = lookDir(cur, targetId, cellX, cellY)
    actors[id] =
        walkStopped(cur).copy(
            dir = dir ?: cur.dir,
            removeAtMs = 0L,
            dying = false,
            action = 12,
            performing = false,
            raiseHandCast = true)
  }

  /** Pickup pose (action 3) facing the target. */
  fun setSkillPickup(id: Long, targetId: Long = 0L, cellX: Int = 0, cellY: Int = 0) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    if (cur.dying) return
    // Drops a pending cast release; an into-perform request is left in place.
    castRelease.remove(id)
    val dir = lookDir(cur, targetId, cellX, cellY)
    actors[id] =
        walkStopped(cur).copy(
            dir = dir ?: cur.dir,
            removeAtMs = 0L,
            dying = false,
            action = 3,
            performing = false,
            raiseHandCast = false)
  }

  /** Perform pose (action 12); stays until [clearPerform] or another action replaces it. */
  fun setPerform(id: Long, targetId: Long = 0L, cellX: Int = 0, cellY: Int = 0) {
    // performing makes setCast ignore casts until clearPerform, or a setAction or attack, resets
    // the flag.
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    if (cur.dying) return
    castRelease.remove(id)
    castIntoPerform.remove(id)
    val dir = lookDir(cur, targetId, cellX, cellY)
    actors[id] =
        walkStopped(cur).copy(
            dir = dir ?: cur.dir,
            removeAtMs = 0L,
            dying = false,
            action = 12,
            performing = true,
            raiseHandCast = false)
  }

  /** End the perform pose; action 12 falls back to 0. */
  fun clearPerform(id: Long) {
    if (isLocal(id)) return
    // The into-perform request is dropped even when the actor is missing or is not performing.
    castIntoPerform.remove(id)
    val cur = actors[id] ?: return
    if (!cur.performing) return
    actors[id] =
        cur.copy(
            performing = false,
            action = if (cur.action == 12) 0 else cur.action)
  }

  /**
   * Face a target actor or cell.
   * Resolves [targetId] to a known actor or the local player cell.
   */
  fun lookTo(id: Long, targetId: Long = 0L, cellX: Int = 0, cellY: Int = 0) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    if (isRooted(cur)) return
    // Nothing is written when no direction resolves or the facing is already correct.
    val dir = lookDir(cur, targetId, cellX, cellY) ?: return
    if (dir == cur.dir) return
    actors[id] = cur.copy(dir = dir)
  }

  /** Facing toward the target's cell, else toward (cellX,cellY); null when neither is usable. */
  private fun lookDir(cur: MapActor, targetId: Long, cellX: Int, cellY: Int): Int? {
    // A target equal to the actor itself is ignored, and an unresolvable target falls back to the
    // cell. From (10,10), a target at (12,8) gives delta (2,-2) and facing 5. Cell (0,0) means no
    // cell.
    if (targetId != 0L && targetId != cur.id) {
      val t = targetCell(targetId)
      if (t != null) return facingFromDelta(t.first - cur.x, t.second - cur.y)
    }
    if (cellX != 0 || cellY != 0) return facingFromDelta(cellX - cur.x, cellY - cur.y)
    return null
  }

  private fun targetCell(id: Long): Pair<Int, Int>? {
    // Stored actors take precedence; the local id resolves only after setLocalCell.
    actors[id]?.let { return it.x to it.y }
    if (isLocal(id) && localCellValid) return localCellX to localCellY
    return null
  }

  fun setAttack(
    id: Long,
    attackSpeedMs: Int,
    targetId: Long = 0L,
    leftDamage: Int = 0,
    endIdle: Boolean = false) {
    if (isLocal(id)) return
    // Any queued follow-up hits for this attacker are dropped, so an older multi-hit cannot replay
    // over this attack.
    multiHitAttacks.remove(id)
    applyAttack(id, attackSpeedMs, targetId, leftDamage, endIdle)
  }

  /**
   * Multi-hit attack — plays the first hit now and queues the rest for [tickMultiHitAttacks].
   */
  fun setMultiHitAttack(
    id: Long,
    attackSpeedMs: Int,
    targetId: Long,
    hits: Int,
    intervalMs: Int = 200,
    leftDamage: Int = 0,
  ) {
    if (isLocal(id)) return
    applyAttack(id, attackSpeedMs, targetId, leftDamage, endIdle = false)
    // With hits at 1 or below, no follow-ups are queued and any earlier queue is removed. With
    // hits 3, interval 200 and now 1000, two follow-ups are queued, the first due at 1200.
    // Intervals below 30 ms are raised to 30.
    val followUps = (hits - 1).coerceAtLeast(0)
    if (followUps <= 0) {
      multiHitAttacks.remove(id)
      return
    }
    val now = System.currentTimeMillis()
    multiHitAttacks[id] =
        MultiHitAttack(
          remaining = followUps,
          nextMs = now + intervalMs.coerceAtLeast(30),
          intervalMs = intervalMs.coerceAtLeast(30),
          attackSpeedMs = attackSpeedMs.coerceAtLeast(1),
          targetId = targetId,
          leftDamage = leftDamage,
        )
  }

  /** Play queued follow-up hits that are due, at most 8 per attacker per call. */
  fun tickMultiHitAttacks(nowMs: Long = System.currentTimeMillis()) {
    if (multiHitAttacks.isEmpty()) return
    val iter = multiHitAttacks.entries.iterator()
    while (iter.hasNext()) {
      val (attackerId, mh) = iter.next()
      var fired = 0
      // With interval 200, nextMs 1000 and nowMs 1650, hits fire at 1000, 1200, 1400 and 1600,
      // which is four, leaving nextMs at 1800. The cap of 8 bounds one call after a long stall.
      while (nowMs >= mh.nextMs && mh.remaining > 0 && fired < 8) {
        applyAttack(attackerId, mh.attackSpeedMs, mh.targetId, mh.leftDamage, endIdle = false)
        mh.remaining--
        mh.nextMs += mh.intervalMs
        fired++
      }
      if (mh.remaining <= 0) {
        iter.remove()
      } else if (fired > 0 && mh.nextMs < nowMs) {
        mh.nextMs = nowMs + mh.intervalMs
      }
    }
  }

  /**
   * Attack with left-hand damage uses action 11; otherwise the action comes from the weapon, job
   * and sex. Only the target sets the facing, since the cell is passed as (0,0). The walk stops
   * and attackSpeed is at least 1.
   */
  private fun applyAttack(
    id: Long,
    attackSpeedMs: Int,
    targetId: Long,
    leftDamage: Int,
    endIdle: Boolean = false,
  ) {
    val cur = actors[id] ?: return
    val actAtk = if (leftDamage > 0) 11 else WeaponAction.attackAct(cur.weapon, cur.jobId, cur.sex)
    val dir = lookDir(cur, targetId, 0, 0)
    val stopped = walkStopped(cur)
    actors[id] =
        stopped.copy(
            dir = dir ?: cur.dir,
            attackSpeed = attackSpeedMs.coerceAtLeast(1),
            removeAtMs = 0L,
            dying = false,
            action = actAtk,
            performing = false,
            raiseHandCast = false,
            attackEndIdle = endIdle)
  }

  fun setHurt(id: Long) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    if (cur.dying) return
    if (isRooted(cur)) return
    // Mob-like actors and jobs 1000..3999 use action 3, everything else action 6.
    val actHurt =
        when {
          ActorObjectType.isMobLike(cur.objectType) -> 3
          cur.jobId in 1000..3999 -> 3
          else -> 6
        }
    // Only the walk stops and the action changes; removal, dying and cast flags are untouched.
    actors[id] =
        walkStopped(cur).copy(action = actHurt)
  }

  /**
   * Stop a walk at the interpolated cell for [nowMs] and clear all movement state.
   */
  private fun walkStopped(actor: MapActor, nowMs: Long = System.currentTimeMillis()): MapActor {
    val toX = actor.toX
    val toY = actor.toY
    // With no walk in progress, only the movement fields are cleared and the position is
    // unchanged.
    if (toX == null || toY == null || actor.moveStartMs <= 0L) {
      return actor.copy(
          toX = null,
          toY = null,
          moveStartMs = 0L,
          isFastMoving = false,
          fastMoveTrail = false,
          preserveDirection = false)
    }
    // From (10,10) to (14,10) at speed 100, the walk lasts 400 ms. After 100 ms, t is 0.25 and x
    // rounds to 11; past 400 ms, t clamps to 1 and x is 14.
    val durationMs = moveDurationMs(actor.x, actor.y, toX, toY, actor.speed)
    val t = ((nowMs - actor.moveStartMs).toFloat() / durationMs).coerceIn(0f, 1f)
    return actor.copy(
        x = (actor.x + (toX - actor.x) * t).roundToInt(),
        y = (actor.y + (toY - actor.y) * t).roundToInt(),
        toX = null,
        toY = null,
        moveStartMs = 0L,
        isFastMoving = false,
        fastMoveTrail = false,
        preserveDirection = false)
  }

  fun setEffectState(id: Long, effectState: Int) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    // Replaces the whole mask. Unlike setEffectBit, nothing is cached for an id that has not
    // spawned.
    actors[id] = cur.copy(effectState = effectState)
  }

  /** Body, health and effect state in one update. */
  fun setStateChange(id: Long, bodyState: Int, healthState: Int, effectState: Int) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    actors[id] =
        cur.copy(effectState = effectState, bodyState = bodyState, healthState = healthState)
  }

  /** Set or clear one effect-state bit; cached until the actor spawns. */
  fun setEffectBit(id: Long, bit: Int, on: Boolean) {
    if (isLocal(id)) return
    val cur = actors[id]
    if (cur == null) {
      // Setting a bit ORs it into the cache. Clearing removes it, and the entry is dropped when no
      // bits remain: a cached 6 cleared of 2 becomes 4, and clearing 4 then removes the entry.
      if (on) pendingEffectOr.merge(id, bit) { a, b -> a or b }
      else pendingEffectOr.compute(id) { _, v ->
        val rest = bit.inv() and (v ?: 0)
        if (rest == 0) null else rest
      }
      return
    }
    val next = if (on) cur.effectState or bit else cur.effectState and bit.inv()
    // Nothing is written when the bit already has the requested value.
    if (next == cur.effectState) return
    actors[id] = cur.copy(effectState = next)
  }

  /**
   * Cart type (negative values count as 0); cached until the actor spawns.
   */
  fun setCartType(id: Long, cartType: Int) {
    if (isLocal(id)) return
    val next = cartType.coerceAtLeast(0)
    val cur = actors[id]
    if (cur == null) {
      // A value of 0, including a negative one such as -3, removes a pending cart instead of
      // caching it.
      if (next > 0) pendingCartType[id] = next else pendingCartType.remove(id)
      return
    }
    if (cur.cartType == next) return
    actors[id] = cur.copy(cartType = next)
  }

  /** Energy coat — blur trail while on. */
  fun setEnergyCoat(id: Long, on: Boolean) = setTrailFlag(id, on, energyCoatAids, pendingEnergyCoat) { m, v -> if (m.energyCoat == v) m else m.copy(energyCoat = v) }

  fun hasEnergyCoat(id: Long): Boolean = id in energyCoatAids

  /**
   * A copy, so callers can iterate it without seeing later changes.
   */
  fun energyCoatAids(): Set<Long> = energyCoatAids.toSet()

  /** Quicken — blur trail while on. */
  fun setQuicken(id: Long, on: Boolean) = setTrailFlag(id, on, quickenAids, pendingQuicken) { m, v -> if (m.quicken == v) m else m.copy(quicken = v) }

  fun hasQuicken(id: Long): Boolean = id in quickenAids

  fun quickenAids(): Set<Long> = quickenAids.toSet()

  /** Fury — blur trail while on. */
  fun setFury(id: Long, on: Boolean) = setTrailFlag(id, on, furyAids, pendingFury) { m, v -> if (m.fury == v) m else m.copy(fury = v) }

  fun hasFury(id: Long): Boolean = id in furyAids

  fun furyAids(): Set<Long> = furyAids.toSet()

  fun setBladeStop(id: Long, on: Boolean) {
    // No local-player check and no pending cache; an id not yet stored is ignored.
    val cur = actors[id] ?: return
    if (cur.bladeStop == on) return
    actors[id] = cur.copy(bladeStop = on)
  }

  fun setMarionette(id: Long, on: Boolean) {
    // No local-player check and no pending cache; an id not yet stored is ignored.
    val cur = actors[id] ?: return
    if (cur.marionette == on) return
    actors[id] = cur.copy(marionette = on)
  }

  /** Guard flag; cached until the actor spawns. */
  fun setGuard(id: Long, on: Boolean) = setTrailFlag(id, on, guardAids, pendingGuard) { m, v -> if (m.isGuard == v) m else m.copy(isGuard = v) }

  fun hasGuard(id: Long): Boolean = id in guardAids

  /** Adds the ids that should get a blur trail this frame. */
  fun collectBlurTrailAids(into: MutableSet<Long>) {
    // into is only added to and never cleared here. Actors in a fast move, or carrying
    // fastMoveTrail, are included alongside the three flag sets.
    into.addAll(energyCoatAids)
    into.addAll(quickenAids)
    into.addAll(furyAids)
    for (actor in actors.values) {
      if (actor.fastMoveTrail || actor.isFastMoving) into.add(actor.id)
    }
  }

  private fun setTrailFlag(
    id: Long,
    on: Boolean,
    aids: MutableSet<Long>,
    pending: MutableSet<Long>,
    update: (MapActor, Boolean) -> MapActor,
  ) {
    if (isLocal(id)) return
    // Turning a flag on for a stored actor adds the id to the live set and updates the copy. For
    // an absent id, the flag goes only to the pending set, which upsert promotes.
    if (on) {
      if (actors.containsKey(id)) {
        aids.add(id)
        val cur = actors[id] ?: return
        val next = update(cur, true)
        // update returns the same instance when the flag already matches, so this identity check
        // skips a needless write.
        if (next !== cur) actors[id] = next
      } else {
        pending.add(id)
      }
      return
    }
    // Turning off clears both sets whether or not the actor is present.
    aids.remove(id)
    pending.remove(id)
    val cur = actors[id] ?: return
    val next = update(cur, false)
    if (next !== cur) actors[id] = next
  }

  /** HP/MaxHP; cached until the actor spawns. */
  fun setLife(id: Long, hp: Long, maxHp: Long) {
    if (isLocal(id)) return
    val cur = actors[id]
    if (cur == null) {
      // A cached entry needs maxHp above 0, and its HP is floored at 0. A live actor stores the
      // values as given.
      if (maxHp > 0L) pendingLife[id] = longArrayOf(hp.coerceAtLeast(0L), maxHp)
      else pendingLife.remove(id)
      return
    }
    if (cur.hp == hp && cur.maxHp == maxHp) return
    actors[id] = cur.copy(hp = hp, maxHp = maxHp)
  }

  /** Reduce known HP by a damage amount, clamped at zero. */
  fun applyCombatDamage(id: Long, totalDamage: Int) {
    if (isLocal(id) || totalDamage <= 0) return
    val cur = actors[id] ?: return
    // Unknown HP (maxHp 0 or less, or negative hp) is left unchanged. HP 50 taking 80 damage
    // becomes 0.
    if (cur.maxHp <= 0L || cur.hp < 0L) return
    val next = (cur.hp - totalDamage).coerceAtLeast(0L)
    if (next == cur.hp) return
    actors[id] = cur.copy(hp = next)
  }

  private fun mergeLifeOnUpsert(prev: MapActor?, incoming: MapActor): MapActor {
    // Cached HP from setLife overrides whatever the spawn carried.
    val lifeCache = pendingLife.remove(incoming.id)
    if (lifeCache != null) {
      return incoming.copy(hp = lifeCache[0], maxHp = lifeCache[1])
    }
    if (prev == null) return incoming
    val hadLife = prev.hp >= 0L && prev.maxHp > 0L
    val hasNewLife = incoming.hp >= 0L && incoming.maxHp > 0L
    // Life counts as known when hp is at least 0 and maxHp is above 0. Without incoming life, the
    // stored HP and SP are kept. With both known, the lower HP wins, so stored 300/500 and
    // incoming 400/500 give 300. SP and maxSp come from the incoming copy only when they are
    // valid.
    return when {
      !hasNewLife && hadLife ->
          incoming.copy(
              hp = prev.hp,
              maxHp = prev.maxHp,
              sp = prev.sp,
              maxSp = prev.maxSp)
      hasNewLife && hadLife ->
          incoming.copy(
              hp = minOf(prev.hp, incoming.hp),
              maxHp = incoming.maxHp,
              sp = if (incoming.sp >= 0L) incoming.sp else prev.sp,
              maxSp = if (incoming.maxSp > 0L) incoming.maxSp else prev.maxSp)
      else -> incoming
    }
  }

  fun setIdentity(
      id: Long,
      name: String,
      partyName: String,
      guildName: String,
      guildRank: String
  ) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    // A blank name keeps the old one, but party, guild and rank are overwritten even when blank,
    // unlike in upsert.
    actors[id] =
        cur.copy(
            name = name.ifBlank { cur.name },
            partyName = partyName,
            guildName = guildName,
            guildRank = guildRank)
  }

  fun stop(id: Long, x: Int, y: Int) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    // Facing prefers the direction of the interrupted walk, then the direction toward the stop
    // cell, then the current facing. Walking from (10,10) toward (20,10) and stopped at (12,10),
    // the actor faces 6.
    val stopDir =
        if (cur.toX != null && cur.toY != null) {
          facingFromDelta(cur.toX!! - cur.x, cur.toY!! - cur.y)
        } else {
          facingFromDelta(x - cur.x, y - cur.y)
        } ?: cur.dir
    actors[id] =
        cur.copy(
            x = x,
            y = y,
            dir = stopDir,
            toX = null,
            toY = null,
            moveStartMs = 0,
            isFastMoving = false,
            fastMoveTrail = false,
            preserveDirection = false,
            removeAtMs = 0L,
            dying = false,
            action = if (cur.action == 1) 0 else cur.action)
  }

  fun jump(id: Long, x: Int, y: Int) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    // Moves straight to the cell facing the jump direction, cancels any walk and pending removal,
    // and turns a walking pose into 0.
    val jumpDir = facingFromDelta(x - cur.x, y - cur.y) ?: cur.dir
    actors[id] =
        cur.copy(
            x = x,
            y = y,
            dir = jumpDir,
            toX = null,
            toY = null,
            moveStartMs = 0,
            isFastMoving = false,
            fastMoveTrail = false,
            preserveDirection = false,
            removeAtMs = 0L,
            dying = false,
            action = if (cur.action == 1) 0 else cur.action)
  }

  /** Feign death — dead pose (action 8) without removal; cleared when [active] is false. */
  fun setFeignDead(id: Long, active: Boolean) {
    if (isLocal(id)) return
    val cur = actors[id] ?: return
    if (active) {
      actors[id] =
          walkStopped(cur).copy(
              removeAtMs = 0L,
              dying = true,
              action = 8)
    } else if (cur.dying && cur.removeAtMs == 0L) {
      actors[id] = cur.copy(removeAtMs = 0L, dying = false, action = 0)
    }
  }

  private fun isLocal(id: Long): Boolean = id == localAccountId || id == localCharId

  /**
   * Used only by upsert to decide whether attackEndIdle carries over.
   */
  private fun isAttackAct(action: Int): Boolean =
      action == 5 || action == 10 || action == 11

  private fun settleIfArrived(actor: MapActor, nowMs: Long): MapActor {
    val toX = actor.toX ?: return actor
    val toY = actor.toY ?: return actor
    if (actor.moveStartMs <= 0L) return actor
    val durationMs = moveDurationMs(actor.x, actor.y, toX, toY, actor.speed)
    // Duration is recomputed from the stored start cell and speed, and an unfinished walk is
    // returned as is.
    if (nowMs - actor.moveStartMs < durationMs) return actor
    val facing =
        if (actor.action == 1) {
          facingFromDelta(toX - actor.x, toY - actor.y) ?: actor.dir
        } else {
          actor.dir
        }
    val settled =
        actor.copy(
            x = toX,
            y = toY,
            toX = null,
            toY = null,
            moveStartMs = 0,
            isFastMoving = false,
            fastMoveTrail = false,
            preserveDirection = false,
            dir = facing,
            action =
                when {
                  // Arrival leaves action 8 alone, and a fast move ends in action 0 even when a
                  // custom pose was used. Facing is recomputed only for action 1.
                  actor.action == 8 -> 8
                  actor.isFastMoving -> 0
                  actor.action == 1 -> 0
                  else -> actor.action
                })
    // The write happens only if the entry is still the instance read. Returning the current entry
    // lets a concurrent write take precedence over the settled copy.
    actors.replace(actor.id, actor, settled)
    return actors[actor.id] ?: settled
  }

  /**
   * Optional sink for diagnostic lines; while it is null, log does nothing.
   */
  var logger: ((String) -> Unit)? = null

  private fun log(msg: String) { logger?.invoke(msg) }

  companion object {
    /** Cell distance beyond which a move packet's source cell replaces the known position. */
    const val MOVE_RESYNC_CELLS = 16.0

    const val KNOCKBACK_SPEED_MS = 20
    /** Default per-cell speed of [fastMoveTo]. */
    const val FAST_MOVE_SPEED_MS = 15

    /** How long a dead non-player body stays before removal. */
    const val DEATH_LINGER_MS = 5000L

    /** Delay before an out-of-sight actor is removed. */
    const val OUT_OF_SIGHT_GRACE_MS = 3000L

    /**
     * Type codes for vanish. Only VANISH_DIED and VANISH_OUT_OF_SIGHT are handled specially; every
     * other code removes the actor at once.
     */
    const val VANISH_DIED = 1
    const val VANISH_OUT_OF_SIGHT = 0
    const val VANISH_EXIT = 2
    const val VANISH_TELEPORT = 3
    const val VANISH_TRICKDEAD = 4

    /** Non-attackable NPC-like actors, job 45 and jobs 46..999. */
    fun isStaticNpc(actor: MapActor): Boolean {
      // An attackable mob is never static, whatever its job. An NPC-like type with job 0 is
      // static, and so is a mob type with job 500 that isAttackableMob rejects.
      if (ActorObjectType.isAttackableMob(actor.objectType, actor.jobId)) return false
      if (!ActorObjectType.isNpcLike(actor.objectType) && actor.jobId != 45 && actor.jobId !in 46..999) {
        return false
      }
      return true
    }

    /** Straight-line distance in cells times per-cell speed, at least 1 ms. */
    fun moveDurationMs(x0: Int, y0: Int, x1: Int, y1: Int, speed: Int): Long {
      // From (0,0) to (3,4) at speed 150, the move lasts 750 ms. The same cell gives 0.001 times
      // the speed, which clamps to 1 ms, so callers never divide by zero.
      val distance =
          hypot((x1 - x0).toDouble(), (y1 - y0).toDouble()).toFloat().coerceAtLeast(0.001f)
      return (distance * speed.coerceAtLeast(1)).toLong().coerceAtLeast(1L)
    }

    fun facingFromDelta(dx: Int, dy: Int): Int? {
      // Returns null for no movement, so callers keep their current facing.
      if (dx == 0 && dy == 0) return null
      // Only the signs matter: (5,-1) and (1,-9) both give 5. +y is 0, -x is 2, -y is 4 and +x is
      // 6, with the diagonals between them.
      val sx = dx.sign
      val sy = dy.sign
      return when {
        sx > 0 && sy > 0 -> 7
        sx > 0 && sy == 0 -> 6
        sx > 0 && sy < 0 -> 5
        sx == 0 && sy < 0 -> 4
        sx < 0 && sy < 0 -> 3
        sx < 0 && sy == 0 -> 2
        sx < 0 && sy > 0 -> 1
        else -> 0
      }
    }
  }
}
