package net.telvetra.client.render

import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.sprite.EffectTableRepository
import net.telvetra.client.world.FloatList
import net.telvetra.client.world.MapLight
import net.telvetra.client.world.MapWorld
import net.telvetra.client.world.Mat4
import net.telvetra.client.world.RsmFile

/**
 * Bakes named [RsmFile] ground-unit effects into world-space triangle
 * batches, one set per unit id.
 *
 * Sequencing (per call to [upsert]):
 *
 *  1. If the same `unitId` is already live with the same `(named,
 *     cellX, cellY)`, do nothing. Repeat calls are harmless.
 *  2. If the named-effect template is already cached, splice its vertex
 *     data straight into a fresh batch list and store it as [Live] under
 *     the unit id.
 *  3. Otherwise, stash a [Pending] entry and kick a single
 *     `Dispatchers.IO` load for `named`. On completion the template
 *     is cached and any pending [Pending] whose `named` matches is
 *     promoted to [Live] and translated to its world coords.
 *     Multiple units with the same template fan out from one bake.
 */
class SkillUnitRsmController(
    private val dataStore: RemoteDataStore,
    private val scope: CoroutineScope,
) {
    /** Active ground unit, one entry per `unitId`. Stores
     *  pre-translated triangle batches. */
    data class Live(
        val unitId: Long,
        val named: String,
        val cellX: Int,
        val cellY: Int,
        val batches: List<MapWorld.Batch>,
    )

    /** Pending unit waiting on the named RSM bake. Replaced cleanly if
     *  the same unit id arrives twice before the bake completes. */
    private data class Pending(
        val unitId: Long,
        val named: String,
        val cellX: Int,
        val cellY: Int,
        val worldX: Float,
        val worldY: Float,
        val worldZ: Float,
        val light: MapLight,
    )

    /**
     * The shown code never removes entries from these caches or miss sets, not even in clear() or
     * remove().
     */
    private val rsmCache = ConcurrentHashMap<String, RsmFile>()
    private val rsmMiss: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val texFileCache = ConcurrentHashMap<String, File>()
    private val texMiss: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Per-`named` cached vertex template — the full mesh baked at the
     * origin. Multiple [Live] entries can share a template.
     */
    private data class Template(
        val parts: List<Pair<File?, FloatArray>>,
    )

    private val templateCache = ConcurrentHashMap<String, Template>()
    private val templateMiss: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val loadingNamed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val pending = ConcurrentHashMap<Long, Pending>()
    private val live = ConcurrentHashMap<Long, Live>()

    /**
     * Monotonic revision, bumped whenever the *set* of live units
     * changes (template promotion, removal, retain). Not bumped on
     * no-op calls.
     */
    private val rev = AtomicInteger(0)

    fun revision(): Int = rev.get()

    /** Drop every entry. */
    fun clear() {
        pending.clear()
        /**
         * Clearing pending alone does not bump rev, because only the live set feeds the snapshot.
         */
        if (live.isNotEmpty()) {
            live.clear()
            rev.incrementAndGet()
        }
    }

    /** Drop one unit. */
    fun remove(unitId: Long) {
        pending.remove(unitId)
        if (live.remove(unitId) != null) rev.incrementAndGet()
    }

    /**
     * Add or refresh one unit. The `worldX` / `worldY` / `worldZ`
     * arguments are the final world-space translation the assembled
     * effect should sit at.
     */
    fun upsert(
        unitId: Long,
        named: String,
        cellX: Int,
        cellY: Int,
        worldX: Float,
        worldY: Float,
        worldZ: Float,
        light: MapLight = MapLight.FULL,
    ) {
        // Only name and cell are compared, so a repeat call with the same cell but different world
        // coordinates or light keeps the existing batches.
        pending.remove(unitId)
        val existing = live[unitId]
        if (existing != null && existing.named == named &&
            existing.cellX == cellX && existing.cellY == cellY
        ) {
            // No-op refresh of an identical unit.
            return
        }
        val template = templateCache[named]
        if (template != null) {
            commitLive(unitId, named, cellX, cellY, worldX, worldY, worldZ, template)
            return
        }
        // This warning is logged again on every upsert for a known-missing name.
        if (named in templateMiss) {
            Log.w(TAG, "trap bake failed named=$named unit=$unitId (known miss)")
            return
        }
        // Stash and kick the (single) bake for this template.
        pending[unitId] = Pending(unitId, named, cellX, cellY, worldX, worldY, worldZ, light)
        // The template is cached by name only, so the light of the request that starts the bake is
        // the one baked in. Later lights for the same name are not applied.
        requestTemplate(named, light)
    }

    /** Snapshot of the merged batch list for the renderer. */
    fun snapshotBatches(): List<MapWorld.Batch> {
        if (live.isEmpty()) return emptyList()
        // The capacity of two batches per unit is only a sizing guess.
        val out = ArrayList<MapWorld.Batch>(live.size * 2)
        for (l in live.values) out.addAll(l.batches)
        return out
    }

    /**
     * Trim [live] down to a whitelist of unit ids. [pending] is trimmed
     * too, so any in-flight bake whose unit we no longer know about
     * doesn't promote on completion.
     */
    fun retainOnly(ids: Set<Long>) {
        var changed = false
        val pit = pending.keys.iterator()
        while (pit.hasNext()) {
            if (pit.next() !in ids) pit.remove()
        }
        val it = live.keys.iterator()
        while (it.hasNext()) {
            if (it.next() !in ids) {
                it.remove()
                changed = true
            }
        }
        // Dropping pending entries doesn't change the snapshot, so only live removals bump rev.
        if (changed) rev.incrementAndGet()
    }

    private fun requestTemplate(named: String, light: MapLight) {
        // add() returns false while a bake for this name is in flight, so concurrent upserts for
        // one name share a single launch.
        if (!loadingNamed.add(named)) return
        scope.launch(Dispatchers.IO) {
            // Exceptions from the bake are caught here and treated like a null result, so the name
            // is recorded as a miss.
            val result = runCatching { bakeTemplate(named, light) }
            result.exceptionOrNull()?.let { ex ->
                Log.w(TAG, "bake crashed named=$named", ex)
            }
            val template = result.getOrNull()
            loadingNamed.remove(named)
            if (template == null) {
                // Misses are never cleared in this class. Later upserts for this name stop at the
                // templateMiss check and are not retried.
                templateMiss.add(named)
                // Drop any pending entries for this named — they'll
                // never be promoted.
                pending.entries.removeIf { it.value.named == named }
                Log.w(TAG, "trap template miss named=$named")
                return@launch
            }
            templateCache[named] = template
            // Promote every queued unit that asked for this named.
            flushPending(named, template)
        }
    }

    private fun flushPending(named: String, template: Template) {
        val now = pending.entries.filter { it.value.named == named }
        if (now.isEmpty()) return
        for (entry in now) {
            val id = entry.key
            val p = entry.value
            // The entry is removed as it is committed, and only while it is still the snapshotted
            // one, so a later flush for the same name cannot promote it twice.
            pending.computeIfPresent(id) { _, cur ->
                if (cur == p) {
                    commitLive(
                        unitId = id,
                        named = p.named,
                        cellX = p.cellX,
                        cellY = p.cellY,
                        worldX = p.worldX,
                        worldY = p.worldY,
                        worldZ = p.worldZ,
                        template = template,
                    )
                    null
                } else {
                    cur
                }
            }
        }
    }

    private fun commitLive(
        unitId: Long,
        named: String,
        cellX: Int,
        cellY: Int,
        worldX: Float,
        worldY: Float,
        worldZ: Float,
        template: Template,
    ) {
        val batches = instanceFrom(template, worldX, worldY, worldZ)
        live[unitId] = Live(unitId, named, cellX, cellY, batches)
        rev.incrementAndGet()
    }

    /**
     * Stamps the cached template's vertices out at an instance offset.
     * Each part clones the underlying [FloatArray] so later instances
     * don't share the cached array.
     */
    private fun instanceFrom(
        template: Template,
        x: Float,
        y: Float,
        z: Float,
    ): List<MapWorld.Batch> {
        if (template.parts.isEmpty()) return emptyList()
        val out = ArrayList<MapWorld.Batch>(template.parts.size)
        for ((tex, src) in template.parts) {
            out.add(MapWorld.Batch(tex, translateVerts(src, x, y, z)))
        }
        return out
    }

    /** Runs on `Dispatchers.IO`. Returns null on any soft failure. */
    private fun bakeTemplate(named: String, light: MapLight): Template? {
        val m = EffectTableRepository.named(named) ?: return null
        if (m.kind != EffectTableRepository.Kind.RSM || m.file.isBlank()) return null
        val rsm = rsmOf(m.file) ?: return null
        val grouped = HashMap<String, FloatList>()
        // The identity matrix bakes at the origin. World placement is added per instance in
        // translateVerts.
        rsm.bakeInto(Mat4(), light, grouped)
        // An empty bake is cached as a template, not as a miss. Units using it go live with no
        // batches, and rev still bumps.
        if (grouped.isEmpty()) return Template(emptyList())
        val parts = ArrayList<Pair<File?, FloatArray>>(grouped.size)
        for ((tex, list) in grouped) {
            // A texture that can't be fetched yields a null file, and its triangles are still kept
            // as a part.
            val f = resolveTex(tex)
            parts.add(f to list.toFloatArray())
        }
        return Template(parts)
    }

    private fun rsmOf(fileStem: String): RsmFile? {
        rsmCache[fileStem]?.let { return it }
        if (fileStem in rsmMiss) return null
        // Backslashes become slashes, e.g. stem "a\b" gives "model/a/b.rsm".
        val remote = "model/$fileStem.rsm".replace('\\', '/')
        val f = dataStore.ensureFile(remote)
        if (f == null) {
            Log.w(TAG, "missing $remote (${dataStore.lastError})")
            rsmMiss.add(fileStem)
            return null
        }
        val parsed = runCatching { RsmFile.load(f) }
            .onFailure { Log.w(TAG, "RSM load failed $remote: ${it.message}") }
            .getOrNull()
            ?: run {
                rsmMiss.add(fileStem)
                return null
            }
        rsmCache[fileStem] = parsed
        return parsed
    }

    private fun resolveTex(texName: String): File? {
        texFileCache[texName]?.let { return it }
        if (texName in texMiss) return null
        val f = dataStore.ensureFile("texture/$texName")
        if (f == null) {
            texMiss.add(texName)
            return null
        }
        texFileCache[texName] = f
        return f
    }

    /**
     * Add `(x, y, z)` to the first three floats of every
     * [VERT_FLOATS]-float vertex. Returns a fresh [FloatArray] so each
     * instance owns its own data; a zero-delta call still produces a
     * copy so callers can mutate the result safely.
     */
    private fun translateVerts(src: FloatArray, x: Float, y: Float, z: Float): FloatArray {
        // A zero offset still returns a copy, so no live entry ever shares the cached array.
        if (x == 0f && y == 0f && z == 0f) return src.copyOf()
        val out = src.copyOf()
        var i = 0
        // Only the first three floats of each 8-float vertex shift. For 16 floats, indices 0–2 and
        // 8–10 change. A trailing group shorter than three floats is left alone.
        while (i + 2 < out.size) {
            out[i] = out[i] + x
            out[i + 1] = out[i + 1] + y
            out[i + 2] = out[i + 2] + z
            i += VERT_FLOATS
        }
        return out
    }

    companion object {
        private const val TAG = "SkillUnitRsm"
        private const val VERT_FLOATS = 8
    }
}
