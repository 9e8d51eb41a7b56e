package net.telvetra.client

import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telvetra.client.data.MsgStringTable
import net.telvetra.client.data.NaviRouteHop
import net.telvetra.client.data.NavigationRepository
import net.telvetra.client.net.NavigationPackets
import net.telvetra.client.net.QuestPackets
import net.telvetra.client.net.SkillPackets
import net.telvetra.client.render.MapGlView
import net.telvetra.client.render.NavigationGroundController
import net.telvetra.client.render.NavigationGroundFx
import net.telvetra.client.render.PlayerController
import net.telvetra.client.sprite.NpcSpriteRepository
import net.telvetra.client.sprite.QuestInfoRepository
import net.telvetra.client.ui.AdaptiveSkillOverlay
import net.telvetra.client.ui.Ep5WorldMapOverlay
import net.telvetra.client.ui.MiniMapOverlay
import net.telvetra.client.ui.NavigationOverlay
import net.telvetra.client.ui.QuestOverlay
import net.telvetra.client.ui.QuestStatusOverlay
import net.telvetra.client.ui.RoWindowChrome
import net.telvetra.client.ui.SkillOverlay
import net.telvetra.client.ui.refreshIfVisible

private const val TAG = "MapWindows"

/**
 * The map windows of the HUD: the skill tree ([MainActivity.skillOverlay]: level up, use on a target or the
 * ground, hotkeys), navigation ([MainActivity.navigation]: search, route, ground arrows), the mini map
 * ([MainActivity.miniMap]; a tap opens the world map), the world map, the quest window and the quest HUD
 * ([MainActivity.questOverlay], [MainActivity.questStatusOverlay]). Bound to each map session's stores and
 * refreshed as the live state's sequence counters move.
 */
internal fun MainActivity.installMapWindows() {
    val match = FrameLayout.LayoutParams.MATCH_PARENT
    val skills = SkillOverlay(
        this, uiTextures, lifecycleScope, skillInfo,
        onUpgrade = { id -> viewModel.mapSession?.send(SkillPackets.buildUpgradeSkill(id)) },
        onUseSkill = { id, lv, inf -> useSkill(id, lv, inf) },
        onAssignHotkey = { id, lv, type -> hotkeyOverlay?.addSkill(id, lv, type) },
    )
    skillOverlay = skills
    mapHost.addView(AdaptiveSkillOverlay(this, skills, uiTextures, lifecycleScope), FrameLayout.LayoutParams(match, match))

    val naviGround = NavigationGroundController()
    glView.setNavigationGround(naviGround)
    val navi = NavigationOverlay(
        this, uiTextures, dataStore, NavigationRepository(this, dataStore), NpcSpriteRepository(dataStore), lifecycleScope,
        currentMap = { viewModel.state.value.mapLive?.mapName ?: loadedMapName.orEmpty() },
        currentPos = { viewModel.state.value.mapLive.let { (it?.x ?: lastMapCellX).toFloat() to (it?.y ?: lastMapCellY).toFloat() } },
        onRoute = { _, hops -> showNaviRoute(naviGround, hops) },
        onStop = {
            naviRouteJob?.cancel()
            naviGround.markers = emptyList()
            boundNaviRouteMap = null
        },
        resolveMsg = { id, fallback -> MsgStringTable.get(msgTable, id, fallback) },
        currentGat = { currentWorld?.gat },
    )
    navigation = navi
    mapHost.addView(navi, FrameLayout.LayoutParams(match, match))

    val worldMap = Ep5WorldMapOverlay(
        this, uiTextures, lifecycleScope,
        currentMap = { NavigationRepository.normalizeMap(loadedMapName.orEmpty()) },
        onSectionTap = { id, label -> navi.navigateTo(id, 0, 0, label) },
    )
    mapHost.addView(worldMap, FrameLayout.LayoutParams(match, match))
    miniMap = MiniMapOverlay(this, uiTextures, lifecycleScope, onTap = { toggleWorldMap() }).also {
        val size = RoWindowChrome.css(this, MINI_MAP_SIZE)
        mapHost.addView(it, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
    }

    val questInfo = QuestInfoRepository(dataStore)
    val quests = QuestOverlay(this, questInfo) { id, active ->
        viewModel.mapSession?.send(QuestPackets.buildActiveQuest(id, active))
    }
    questOverlay = quests
    val questHud = QuestStatusOverlay(this, questInfo, uiTextures, lifecycleScope, onOpenQuest = { id -> quests.show(id) })
    questStatusOverlay = questHud
    mapHost.addView(questHud, FrameLayout.LayoutParams(match, match))
    mapHost.addView(quests, FrameLayout.LayoutParams(match, match))

    mapSessionListeners += { session ->
        val live = viewModel.state.value.mapLive
        skills.bind(session?.skills, live?.jobId ?: 0)
        skills.setCharacter(live?.charId)
        quests.bind(session?.quests)
        questHud.bind(session?.quests)
        if (session != null && live != null) navi.onMapEntered(live.mapName, live.x, live.y)
    }
    lifecycleScope.launch {
        var skillSeq = -1
        viewModel.state.collect { s ->
            val live = s.mapLive ?: return@collect
            if (live.skillSeq != skillSeq) {
                skillSeq = live.skillSeq
                skills.refreshIfVisible()
            }
            quests.updateFromSeq(live.questSeq)
            questHud.updateFromSeq(live.questSeq, questInfo.revision())
            miniMap?.setPlayerPos(live.x.toFloat(), live.y.toFloat())
        }
    }
    lifecycleScope.launch {
        viewModel.mapEvents.collect { e ->
            when (e) {
                is NavigationPackets.NavigateTo -> navi.navigateTo(e.map, e.x, e.y)
                // Change Cart's auto-run opens the cart picker (installMerchantWindows), not another cast.
                is SkillPackets.SkillEntry -> if (e.skillId != SkillPackets.MC_CHANGECART) useSkill(e.skillId, e.level, skillInfo.resolveInf(e.skillId, e.type, e.spCost))
            }
        }
    }
}

/** Opens or closes the world map (menu "map", a tap on the mini map). */
internal fun MainActivity.toggleWorldMap() {
    (0 until mapHost.childCount).map(mapHost::getChildAt).filterIsInstance<Ep5WorldMapOverlay>().firstOrNull()?.toggle()
}

/**
 * Casts [skillId] at [level] by its target type [inf]: a ground skill waits for a cell and a target skill for
 * an actor tapped on the map view (which sends it); a self skill goes out at once on the own character.
 */
internal fun MainActivity.useSkill(skillId: Int, level: Int, inf: Int) {
    when {
        SkillPackets.isGround(inf) -> {
            glView.pendingTargetSkill = null
            glView.pendingGroundSkill = MapGlView.PendingGroundSkill(skillId, level)
        }
        SkillPackets.needsEntityTarget(inf) || SkillPackets.isTrapTarget(inf) -> {
            glView.pendingGroundSkill = null
            glView.pendingTargetSkill = MapGlView.PendingTargetSkill(
                skillId, level,
                allowSelf = SkillPackets.isSupportTarget(inf),
                trapTarget = SkillPackets.isTrapTarget(inf),
                allowDead = SkillPackets.allowsDeadTarget(skillId),
            )
        }
        else -> viewModel.state.value.mapLive?.let {
            viewModel.mapSession?.send(SkillPackets.buildUseSkill(skillId, level, it.accountId))
        }
    }
}

/**
 * The route's leg on the map the character is on: the walking path from its cell to the first hop here (a
 * warp, or the goal) as ground arrows.
 */
private fun MainActivity.showNaviRoute(ground: NavigationGroundController, hops: List<NaviRouteHop>) {
    naviRouteJob?.cancel()
    val world = currentWorld ?: return
    val here = NavigationRepository.normalizeMap(world.mapName)
    val hop = hops.firstOrNull { NavigationRepository.normalizeMap(it.map) == here } ?: return
    val live = viewModel.state.value.mapLive ?: return
    naviRouteJob = lifecycleScope.launch {
        val path = withContext(Dispatchers.IO) {
            PlayerController.findPath(world.gat, live.x, live.y, hop.x, hop.y)?.map { it[0] to it[1] }
        }
        if (path == null || currentWorld !== world) {
            Log.i(TAG, "no walking path on $here to ${hop.x},${hop.y}")
            return@launch
        }
        ground.markers = NavigationGroundFx.build(listOf(live.x to live.y) + path)
        boundNaviRouteMap = here
    }
}

private const val MINI_MAP_SIZE = 120
