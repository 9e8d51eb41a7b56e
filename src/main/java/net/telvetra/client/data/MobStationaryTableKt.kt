@file:JvmName("MobStationaryTableKt")

package net.telvetra.client.data

import net.telvetra.client.model.MapActor

/** True if [this] actor should render rooted. */
fun MapActor.isRooted(): Boolean = MobStationaryTable.contains(jobId)

/** True if [actor] should render rooted. */
@JvmName("isRootedActor")
fun isRooted(actor: MapActor): Boolean = actor.isRooted()
