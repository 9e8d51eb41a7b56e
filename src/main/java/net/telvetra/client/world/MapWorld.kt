package net.telvetra.client.world

import android.util.Log
import java.io.File

/**
 * One map's worth of world geometry, baked into flat triangle-list vertex arrays grouped by the
 * texture each batch should bind. Coordinates use the GAT world frame (x, y, z — y up).
 */
class MapWorld(
    val mapName: String,
    /** Ground faces, batched by texture id. */
    val groundBatches: List<Batch>,
    /** RSW 3D models, batched per texture (models' own texture lists flattened into one stream). */
    @Volatile var modelBatches: List<Batch>,
    val water: RswFile.Water,
    val gat: GatFile,
    /** GND mesh dimensions in cells (world = gndWidth*10 × gndHeight*10). */
    val gndWidth: Int,
    val gndHeight: Int,
    /** Water surface triangles, or empty if none. */
    val waterVertices: FloatArray = FloatArray(0),
    /** Water animation frames water00..water31.jpg; an entry is null when that frame didn't resolve. */
    val waterFrameFiles: List<File?> = emptyList(),
    /** Map-wide lightmap atlas for the ground shader. */
    @Volatile var lightmapAtlas: GndFile.LightmapAtlas? = null,
    /** Per-cell tile color map. */
    @Volatile var tileColorMap: GndFile.TileColorMap? = null,
    /** RSW ambient sound sources in world frame. */
    val sounds: List<MapSound> = emptyList(),
) {
    fun dropCpuAtlases() {}

    val waterLevel: Float get() = water.level

    /** World-space ground dimensions in world units (gndWidth*10, gndHeight*10). */
    val worldWidth: Float get() = gndWidth * 10f
    val worldDepth: Float get() = gndHeight * 10f

    /** World-space center of a map cell. */
    fun worldPos(cellX: Int, cellY: Int): FloatArray = worldPos(cellX.toFloat(), cellY.toFloat())
    fun worldPos(cellX: Int, cellY: Int, out: FloatArray): FloatArray =
        worldPos(cellX.toFloat(), cellY.toFloat(), out)

    /** Fractional cell position → world position using GAT dimensions (placement grid). */
    fun worldPos(cellX: Float, cellY: Float): FloatArray = worldPos(cellX, cellY, FloatArray(3))
    fun worldPos(cellX: Float, cellY: Float, out: FloatArray): FloatArray {
        // Cell centre scaled from the GAT grid onto the GND extent. With gndWidth 100 (1000 units)
        // and gat.width 200, xScale is 5, so cellX 3 maps to (3 + 0.5) * 5 = 17.5.
        val xScale = worldWidth / gat.width
        val zScale = worldDepth / gat.height
        out[0] = (cellX + 0.5f) * xScale
        out[1] = gat.heightAt(cellX, cellY)
        out[2] = (cellY + 0.5f) * zScale
        return out
    }

    /** World-space (x, z) → (cellX, cellY) integer cell indices using GAT dimensions. */
    fun cellFromWorld(worldX: Float, worldZ: Float): IntArray {
        val cell = IntArray(2)
        val xScale = worldWidth / gat.width
        val zScale = worldDepth / gat.height
        // Truncation inverts worldPos: a centre at (c + 0.5) * scale divides back to c + 0.5 and
        // truncates to c. Positions outside the map clamp to the edge cells rather than failing.
        cell[0] = (worldX / xScale).toInt().coerceIn(0, gat.width - 1)
        cell[1] = (worldZ / zScale).toInt().coerceIn(0, gat.height - 1)
        return cell
    }

    /**
     * A null textureFile means the texture did not resolve; the vertices are still drawn as a flat
     * triangle list.
     */
    class Batch(val textureFile: File?, val vertices: FloatArray)

    /** One ambient sound source in world coordinates. */
    data class MapSound(
        val file: String,
        val x: Float,
        val y: Float,
        val z: Float,
        val volume: Float,
        val range: Float,
        val height: Float,
        val cycleSec: Float,
    )

    companion object {
        private const val TAG = "MapWorld"

        /**
         * Loads a map via [resolve].
         *
         * @param includeModels false skips the 3D-object bake.
         */
        fun load(
            mapName: String,
            resolve: (String) -> File?,
            onProgress: (String) -> Unit = {},
            includeModels: Boolean = true,
        ): MapWorld = prepare(mapName, resolve, onProgress, includeModels).world

        /**
         * Compiles a map from its GND, GAT and RSW files, reporting coarse progress via
         * [onProgress]. Fails if the ground mesh has no vertices.
         *
         * [includeModels] mirrors [load]: when false, the MapWorld's modelBatches stay empty.
         */
        fun prepare(
            mapName: String,
            resolve: (String) -> File?,
            onProgress: (String) -> Unit = {},
            includeModels: Boolean = true,
        ): Prepared {
            // Drops everything after the last dot, then anything from the first NUL, then trims,
            // so "prontera.rsw" becomes "prontera"; a name with no dot is kept whole. A blank
            // result fails before any file is resolved.
            val name = mapName.substringBeforeLast('.').substringBefore('\u0000').trim()
            require(name.isNotEmpty()) { "empty map name" }

            onProgress("Loading $name.gnd")
            val gndFile = resolve("$name.gnd")
                ?: error("missing $name.gnd — fetch from data URL failed")
            val gnd = GndFile.load(gndFile)

            onProgress("Loading $name.gat")
            val gatFile = resolve("$name.gat")
                ?: error("missing $name.gat — fetch from data URL failed")
            val gat = GatFile.load(gatFile)

            onProgress("Loading $name.rsw")
            val rswFile = resolve("$name.rsw")
                ?: error("missing $name.rsw — fetch from data URL failed")
            val rsw = RswFile.load(rswFile)

            onProgress("Building ground (${gnd.width}x${gnd.height})")
            // A texture id outside gnd.textures gives a null textureFile instead of throwing.
            val groundBatches = gnd.buildGroundMesh(rsw.light).map { group ->
                Batch(
                    gnd.textures.getOrNull(group.textureId)?.let { resolve("texture/$it") },
                    group.vertices,
                )
            }
            // Fails when there are no batches or all of them are empty; an empty texture group on
            // its own is allowed.
            require(groundBatches.any { it.vertices.isNotEmpty() }) {
                "ground mesh empty for $name"
            }

            val modelBatches = if (includeModels) bakeModels(gnd, rsw, resolve, onProgress)
                else emptyList()

            // Shift RSW sound origins by half the ground size (same x/z offset as model placements).
            val halfW = gnd.width * 10f / 2f
            // With gnd.width 100, halfW is 1000 / 2 = 500.
            val halfH = gnd.height * 10f / 2f
            // Volume is clamped to 0..1; the other sound fields pass through unchanged.
            val sounds = rsw.sounds.map { s ->
                MapSound(
                    s.file, s.pos[0] + halfW, s.pos[1], s.pos[2] + halfH,
                    s.volume.coerceIn(0f, 1f), s.range, s.height.toFloat(), s.cycleSec,
                )
            }

            val waterVerts = gnd.buildWaterMesh(rsw.water.level, rsw.water.waveHeight)
            // Frames are looked up only when the water mesh has triangles. The list always holds
            // 32 entries with nulls left in place, so index i is frame "ii" ("00" to "31").
            val waterFrames = if (waterVerts.isNotEmpty()) {
                // 32 animation frames with two-digit frame numbers.
                val prefix = "texture/워터/water${rsw.water.type}"
                (0 until 32).map { i -> resolve("$prefix${i.toString().padStart(2, '0')}.jpg") }
            } else emptyList()
            // gnd and rsw are returned alongside the world so bakeModels can run later without
            // parsing them again.
            return Prepared(
                MapWorld(
                    name, groundBatches, modelBatches,
                    rsw.water, gat, gnd.width, gnd.height,
                    waterVerts, waterFrames,
                    gnd.lightmapAtlas(), gnd.tileColorMap(), sounds,
                ),
                gnd, rsw,
            )
        }

        /**
         * Bakes RSW 3D objects into per-texture vertex batches.
         *
         * Resolution is fault-tolerant: a missing or unparseable model is skipped (map renders
         * partially) and a missing texture leaves that batch's textureFile null.
         */
        fun bakeModels(
            gnd: GndFile,
            rsw: RswFile,
            resolve: (String) -> File?,
            onProgress: (String) -> Unit = {},
        ): List<Batch> {
            val light = rsw.light
            onProgress("Baking ${rsw.models.size} models")
            val halfW = gnd.width * 10f / 2f
            val halfH = gnd.height * 10f / 2f
            // Parsed models cached by model file name; failures are recorded once per name
            // for a summary log.
            val modelCache = HashMap<String, RsmFile?>()
            val modelVertsByTexture = HashMap<String, FloatList>()
            val unresolvedModels = LinkedHashMap<String, String>()
            var modelsLoaded = 0; var modelsMissing = 0
            for (obj in rsw.models) {
                // getOrPut treats a stored null as absent, so a name that failed is resolved and
                // parsed again at each of its placements; putIfAbsent keeps only the first reason
                // per name.
                val rsm = modelCache.getOrPut(obj.modelName) {
                    val name = obj.modelName
                    val path = "model/$name"
                    val modelFile = resolve(path)
                    if (modelFile == null) {
                        unresolvedModels.putIfAbsent(name, "file not found ($path)")
                        null
                    } else {
                        runCatching { RsmFile.load(modelFile) }
                            .onFailure { unresolvedModels.putIfAbsent(name, "parse failed: ${it.message ?: it.javaClass.simpleName}") }
                            .getOrNull()
                    }
                }
                // Counts placements, not unique names, so one missing model placed five times adds
                // five.
                if (rsm == null) { modelsMissing++; continue }
                // The object's placement as an affine matrix (translate → Rz → Rx → Ry → scale).
                val placement = Mat4().also { m ->
                    m.translate(obj.pos[0] + halfW, obj.pos[1], obj.pos[2] + halfH)
                    // RSW rotations are in degrees and are converted to radians for Mat4.
                    m.rotateZ(Math.toRadians(obj.rot[2].toDouble()).toFloat())
                    m.rotateX(Math.toRadians(obj.rot[0].toDouble()).toFloat())
                    m.rotateY(Math.toRadians(obj.rot[1].toDouble()).toFloat())
                    m.scale(obj.scale)
                }
                // The float total before baking, so after - before is what this placement added.
                val before = modelVertsByTexture.values.sumOf { it.size }
                rsm.bakeInto(placement, light, modelVertsByTexture)
                if (obj.modelName.contains("다리") || obj.modelName.contains("bridge", ignoreCase = true)) {
                    val after = modelVertsByTexture.values.sumOf { it.size }
                    Log.i(TAG, "bridge bake model=${obj.modelName} pos=${obj.pos.contentToString()} " +
                        "scale=${obj.scale.contentToString()} floats+=${after - before} texs=${rsm.textures}")
                }
                modelsLoaded++
                if (modelsLoaded % 40 == 0) {
                    onProgress("Baked $modelsLoaded/${rsw.models.size} models")
                }
            }
            if (unresolvedModels.isNotEmpty()) {
                // Logs at most 40 names. With 55 unresolved, 40 are listed and "+15 more" is
                // appended.
                val shown = unresolvedModels.entries.take(40).joinToString("\n") { "  model/${it.key} — ${it.value}" }
                val more = (unresolvedModels.size - 40).coerceAtLeast(0)
                Log.w(TAG, "unresolved map models: ${unresolvedModels.size} unique " +
                    "($modelsMissing placements)\n$shown${if (more > 0) "\n  … +$more more" else ""}")
            }
            onProgress("Models ready ($modelsLoaded ok, $modelsMissing missing placements, " +
                "${unresolvedModels.size} unique)")
            val missingTextures = LinkedHashSet<String>()
            // One Batch per texture name, in HashMap iteration order rather than placement order.
            // An unresolved texture keeps its vertices with a null textureFile.
            val result = modelVertsByTexture.map { (texName, verts) ->
                val file = resolve("texture/$texName")
                if (file == null) missingTextures.add(texName)
                // Diagnostic log for bridge textures.
                if (texName.contains("prt-bri", ignoreCase = true) ||
                    texName.contains("pron-b-01", ignoreCase = true)
                ) {
                    // Counts vertices at 8 floats each.
                    val n = verts.size / 8
                    Log.i(TAG, "bridge tex batch texture/$texName verts=$n file=${file?.path ?: "MISSING"}")
                }
                Batch(file, verts.toFloatArray())
            }
            if (missingTextures.isNotEmpty()) {
                val shown = missingTextures.take(40).joinToString("\n") { "  texture/$it" }
                val more = (missingTextures.size - 40).coerceAtLeast(0)
                Log.w(TAG, "unresolved model textures: ${missingTextures.size}\n$shown" +
                    (if (more > 0) "\n  … +$more more" else ""))
            }
            return result
        }
    }

    /** The built world together with its parsed GND and RSW files. */
    data class Prepared(val world: MapWorld, val gnd: GndFile, val rsw: RswFile)
}
