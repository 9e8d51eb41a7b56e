/*
 * Feeds the map view, the combat and skill effect controllers and the player controller with
 * lookups into the current map session and live state. The local character can appear under its
 * account id or its char id; its position, job, facing and weapon come from the player controller,
 * while other actors come from the entity controller or the session's entity store. Each frame,
 * the ground-unit sync compares the skill-unit store's revision with the last one seen. It then
 * starts or removes each unit's visual and rebakes named units into models. A collector of "too
 * far" answers adopts the server's attack range and retries the attack with approach.
 */
package net.telvetra.client

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.model.EffectState
import net.telvetra.client.net.AttackTooFar
import net.telvetra.client.net.ChatPackets
import net.telvetra.client.net.SkillUnitStore
import net.telvetra.client.render.CombatFxController
import net.telvetra.client.render.EntityLifeBars
import net.telvetra.client.render.Level99AuraController
import net.telvetra.client.render.SkillCylinderFx
import net.telvetra.client.render.SkillFxController
import net.telvetra.client.render.SkillUnitRsmController
import net.telvetra.client.render.SongGroundFx
import net.telvetra.client.sprite.EffectTableRepository
import net.telvetra.client.sprite.JobSprites
import net.telvetra.client.sprite.WeaponItemTable

/**
 * The map view's and the map controllers' hooks, from the map session's state: the walk stick, the actors' world
 * positions, jobs and weapons for the combat and skill effects (with the cells' positions, the facings, the local
 * player and its said lines), the ground units, Sight and Ruwach, the local life bar and the level-99 auras, the
 * followed actor's cell, and the server's "too far" answer to an attack (the player approaches with the server's
 * range).
 */
internal fun MainActivity.installMapHooks(combatFx: CombatFxController, skillFx: SkillFxController) {
    val session = { viewModel.mapSession }
    // An id counts as local if it matches either the live account id or the live char id. Before
    // live state exists, nothing is local.
    val local = { aid: Long -> viewModel.state.value.mapLive?.let { aid == it.accountId || aid == it.charId } == true }
    // The local character's position and job come from the player controller; other ids come from
    // the entity controller. An unknown actor yields null or job 0.
    val worldPos = { aid: Long -> if (local(aid)) player.worldPos() else entityController?.worldPos(aid) }
    val jobId = { aid: Long -> if (local(aid)) player.displayJobId() else entityController?.actor(aid)?.jobId ?: 0 }
    // Gathers every id whose effect bits include bit, adding the own account id when the live
    // state has it. For example, the bit on actor 7 and on the self gives {7, accountId}.
    val withEffect = { bit: Int ->
        val self = viewModel.state.value.mapLive?.takeIf { it.effectState and bit != 0 }?.accountId
        val actors = session()?.entities?.snapshot().orEmpty().filter { it.effectState and bit != 0 }.map { it.id }
        (actors + listOfNotNull(self)).toSet()
    }
    // The stick offset is measured from the touch-down point. For example, an anchor of (200, 600)
    // and a move to (260, 560) steer with (60, -40), turned by the camera yaw.
    var stickAnchor: Pair<Float, Float>? = null
    var stick = 0f to 0f
    val steer = { player.requestJoystickSteer(glView.cameraYaw(), stick.first, stick.second) }
    val unitModels = SkillUnitRsmController(dataStore, lifecycleScope)
    // Both revisions start at -1, so the first sync always rebuilds units and models.
    var unitRevision = -1
    var modelRevision = -1
    // Each ground unit's own visual, by unit and effect, with what removes it.
    val unitVisuals = HashMap<Pair<Long, Int>, () -> Unit>()
    glView.apply {
        onWalkStickBegin = { x, y -> stickAnchor = x to y }
        onWalkStickMove = { x, y -> stickAnchor?.let { (ax, ay) -> stick = x - ax to y - ay; steer() } }
        // Releasing the stick clears the anchor, which also stops the per-tick refill below.
        onWalkStickEnd = { stickAnchor = null; player.stopJoystickSteer() }
        // While the stick is held, the walk goes on each time its cells are used up.
        onPlayerTick = { _, _, _ -> if (stickAnchor != null && player.needsJoystickRefill()) steer() }
        // Tapping an actor asks the server for its name.
        onInspectEntity = { aid -> session()?.requestName(aid) }
        isFalconDiving = combatFx::isFalconDiving
        sightAids = { withEffect(EffectState.SIGHT) }
        ruwachAids = { withEffect(EffectState.RUWACH) }
        // Returns the first ground unit standing exactly on the tapped cell, or null.
        resolveTrapUnitAt = { x, y -> session()?.skillUnits?.snapshot()?.firstOrNull { it.x == x && it.y == y }?.unitId }
        localLife = {
            viewModel.state.value.mapLive?.let { live ->
                EntityLifeBars.Snapshot(ActorObjectType.PC, live.hp, live.maxHp, live.sp, live.maxSp)
            }
        }
        // Collects actors of level 99 or higher plus the self at base level 99 or higher.
        // Candidates whose world position is unknown are dropped.
        level99AuraCandidates = {
            val actors = session()?.entities?.snapshot().orEmpty().filter { it.clevel >= 99 }
                .map { Triple(it.id, it.clevel, EffectState.isInvisible(it.effectState)) }
            val self = viewModel.state.value.mapLive?.takeIf { it.baseLevel >= 99 }
                ?.let { Triple(it.accountId, it.baseLevel, EffectState.isInvisible(it.effectState)) }
            (actors + listOfNotNull(self)).mapNotNull { (aid, level, invisible) ->
                worldPos(aid)?.let { Level99AuraController.Candidate(aid, level, invisible, it[0], it[1], it[2]) }
            }
        }
        // The named ground units of the session's store, baked into models for the renderer; each unit also shows
        // its effect row's own visual while it stands.
        syncSkillUnits = {
            val units = session()?.skillUnits
            val world = currentWorld
            if (units != null && world != null && units.revision() != unitRevision) {
                // Nothing is rebuilt unless the store's revision moved and a world is loaded.
                unitRevision = units.revision()
                val all = units.snapshot()
                // Visuals are keyed by (unit, effect). A key no longer standing has its remover
                // called. A new key starts its visual once, so a unit whose effect id changes
                // swaps its visual.
                val standing = all.map { it.unitId to it.effectId }.toSet()
                unitVisuals.keys.filter { it !in standing }.forEach { unitVisuals.remove(it)?.invoke() }
                for (unit in all) unitVisuals.getOrPut(unit.unitId to unit.effectId) {
                    showUnitVisual(skillFx, unit, world.worldPos(unit.x, unit.y))
                }
                // Only units with a named effect become models. retainOnly drops models of units
                // that are gone, and the filter keeps the !! below from failing.
                val named = all.filter { it.namedEffect != null }
                unitModels.retainOnly(named.map { it.unitId }.toSet())
                for (unit in named) {
                    val at = world.worldPos(unit.x, unit.y)
                    unitModels.upsert(unit.unitId, unit.namedEffect!!, unit.x, unit.y, at[0], at[1], at[2])
                }
            }
            if (unitModels.revision() != modelRevision) {
                modelRevision = unitModels.revision()
                setSkillUnitModels(unitModels.snapshotBatches(), modelRevision)
            }
        }
    }
    combatFx.resolveWorldPos = worldPos
    combatFx.resolveJobId = jobId
    combatFx.resolveAttackStartMs = { aid ->
        if (local(aid)) player.attackStartMs() else entityController?.attackStartMs(aid)
    }
    combatFx.isPlayerLike = { aid ->
        local(aid) || entityController?.actor(aid)?.let { ActorObjectType.isPcLike(it.objectType) } == true
    }
    // For actors that are neither local nor known to the entity controller, the weapon view is 0.
    combatFx.resolveWeaponView = { aid ->
        if (local(aid)) player.weaponLook else entityController?.actor(aid)?.weapon ?: 0
    }
    // Only hits on the local character play the player's hurt reaction.
    combatFx.onHurt = { aid -> if (local(aid)) player.hurt() }
    val cellPos = { x: Int, y: Int -> currentWorld?.worldPos(x, y) }
    skillFx.resolveWorldPos = worldPos
    skillFx.resolveCellPos = cellPos
    skillFx.resolveJobId = jobId
    skillFx.resolveFacingDir = { aid -> if (local(aid)) player.facingDir else session()?.entities?.get(aid)?.dir }
    // The local character's facing is bumped on the player controller; other actors are bumped in
    // the entity store.
    skillFx.bumpEntityDirection = { aid -> if (local(aid)) player.bumpFacing() else session()?.entities?.bumpDir(aid) }
    skillFx.isLocalPlayer = local
    // The line is said under the live name, which is empty when there is no live state.
    skillFx.requestPublicSay = { session()?.send(ChatPackets.buildSay(viewModel.state.value.mapLive?.name.orEmpty(), it)) }
    // The STR controller is optional, so these hooks are skipped when it is absent.
    strFxController?.resolveWorldPos = worldPos
    strFxController?.resolveCellPos = cellPos
    player.onCastImpact = { viewModel.state.value.mapLive?.let { skillFx.notifyCastImpact(it.accountId) } }
    // An unlearned or unknown skill reports level 0.
    player.resolveSkillLevel = { id -> session()?.skills?.get(id)?.level ?: 0 }
    // Following walks up to where the followed actor is headed.
    player.resolveFollowCell = { aid -> session()?.entities?.get(aid)?.let { (it.toX ?: it.x) to (it.toY ?: it.y) } }
    // The class number comes from item info, then the weapon table, and otherwise the item id
    // itself.
    JobSprites.itemClassNum = { id -> itemInfo.classNum(id) ?: WeaponItemTable.classNum(id) ?: id }
    lifecycleScope.launch {
        viewModel.mapEvents.filterIsInstance<AttackTooFar>().collect { tooFar ->
            player.setAttackRange(tooFar.currentAttRange)
            // The retry always approaches, using the range the server just reported.
            player.requestAttack(tooFar.targetAid, tooFar.targetX, tooFar.targetY, approach = true)
        }
    }
}

/**
 * Starts [unit]'s own visual at [at], its cell's world position: its song ground, or its effect row's cylinder,
 * land protector, ice wall horns, Demonstration beams, Venom Dust puffs or looping STR. Gives what removes it.
 */
private fun MainActivity.showUnitVisual(skillFx: SkillFxController, unit: SkillUnitStore.Unit, at: FloatArray):
    () -> Unit {
    val (x, y, z) = at
    val id = unit.unitId
    val named = unit.namedEffect
    // Song grounds are checked before the effect table and win over any entry.
    if (named != null && SongGroundFx.isSongGround(named)) {
        skillFx.spawnSongGround(id, x, y, z, named)
        return { skillFx.removeSongGround(id) }
    }
    // Without an effect table entry, nothing is shown and the remover does nothing.
    val entry = EffectTableRepository.entry(unit.effectId) ?: return {}
    // The entry's name is matched when it has one, otherwise its file. A portal counts as ready
    // only when the name is "readyportal".
    val cylinder = when (entry.named ?: entry.file) {
        "portal", "readyportal" -> skillFx.spawnPortalCylinder(x, y, z, ready = entry.named == "readyportal")
        "safetywall" -> skillFx.spawnSafetyWallCylinder(x, y, z)
        "sanctuary" -> skillFx.spawnSanctuaryCylinder(x, y, z)
        "magnus" -> skillFx.spawnMagnusCylinder(x, y, z)
        "firepillar_on" -> skillFx.spawnFirePillarCylinder(x, y, z)
        "property_ground_red" -> skillFx.spawnPropertyGroundCylinder(x, y, z, SkillCylinderFx.Kind.PROPERTY_GROUND_RED)
        "property_ground_blue" -> skillFx.spawnPropertyGroundCylinder(x, y, z, SkillCylinderFx.Kind.PROPERTY_GROUND_BLUE)
        "property_ground_yellow" -> skillFx.spawnPropertyGroundCylinder(x, y, z, SkillCylinderFx.Kind.PROPERTY_GROUND_YELLOW)
        "land_protector" -> {
            // Removal needs the handle this call returns.
            val pulse = skillFx.spawnLandProtector(x, y, z)
            return { skillFx.removeLandProtector(pulse) }
        }
        "icewall" -> {
            // The horns are keyed by unit id and cell, and removed by unit id.
            skillFx.spawnIceWallHorns(x, y, z, id, unit.x, unit.y)
            return { skillFx.removeQuadHornsForUnit(id) }
        }
        "demonstration" -> {
            skillFx.spawnDemonstrationUnit(id, x, y, z)
            return { skillFx.removeDemonstrationUnit(id) }
        }
        "venomdust_unit" -> {
            skillFx.spawnVenomDustUnit(id, x, y, z)
            return { skillFx.removeVenomDustUnit(id) }
        }
        else -> null
    }
    // All cylinder kinds are removed through the handle their spawn returned.
    if (cylinder != null) return { skillFx.removeCylinder(cylinder) }
    val strFx = strFxController
    // Only STR-kind entries get a visual, and only when the STR controller exists. Otherwise the
    // remover is a no-op.
    if (entry.kind != EffectTableRepository.Kind.STR || strFx == null) return {}
    val file = EffectTableRepository.resolveFile(entry) ?: return {}
    // The loop is keyed by unit id, so stopUnit ends exactly this unit's STR.
    strFx.spamAtCell(file, unit.x, unit.y, loop = true, unitKey = id)
    return { strFx.stopUnit(id) }
}
