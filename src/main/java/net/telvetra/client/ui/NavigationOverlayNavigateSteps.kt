package net.telvetra.client.ui

import kotlin.jvm.internal.Ref

import net.telvetra.client.render.PlayerController
import net.telvetra.client.world.GatFile

/** The path steps (x,y) from [pathStartX],[pathStartY] to the [walkable] cell on [gat]. */
internal fun navigateSteps(
    gat: GatFile, pathStartX: Ref.IntRef, pathStartY: Ref.IntRef,
    walkable: Pair<Int, Int>, sameMapWarps: List<PlayerController.SameMapWarp>,
): List<IntArray> =
    PlayerController.findPath(
        gat, pathStartX.element, pathStartY.element,
        walkable.first, walkable.second,
        gat.width * gat.height, true,
        sameMapWarps,
    ) ?: emptyList()
