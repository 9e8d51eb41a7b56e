/*
 * Bakes model batches from the prepared ground and world data, stores them on the world, and turns
 * any exception into a failed Result.
 */
package net.telvetra.client

import android.util.Log
import net.telvetra.client.world.MapWorld

internal suspend fun MainActivity.bakeMapModels(
    prepared: MapWorld.Prepared,
    world: MapWorld,
): Result<Unit> {
    val models = runCatching {
        world.modelBatches = (MapWorld.bakeModels(
            prepared.gnd,
            prepared.rsw,
            { resolveData(it) },
            { setMapLoadStatus(it) },
        ))
        Unit
    }
    // On failure, the error message also appears in the map load status.
    models.onFailure { e ->
        setMapLoadStatus("Models failed: ${e.message}")
        Log.e("MainActivity", "model bake failed", e)
    }
    return models
}
