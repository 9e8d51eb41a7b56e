package net.telvetra.client.render

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import net.telvetra.client.world.MapWorld

class MapRenderer : GLSurfaceView.Renderer {
    companion object {
        private val PITCH_MIN = Math.toRadians(38.0).toFloat()
        private val PITCH_MAX = Math.toRadians(55.0).toFloat()

        private val INDOOR_YAW_MIN = Math.toRadians(25.0).toFloat()
        private val INDOOR_YAW_MAX = Math.toRadians(60.0).toFloat()
        private val INDOOR_YAW_DEFAULT = Math.toRadians(40.0).toFloat()
        private val INDOOR_PITCH_MIN = Math.toRadians(44.0).toFloat()
        private val INDOOR_PITCH_MAX = Math.toRadians(52.0).toFloat()
        private val INDOOR_PITCH_DEFAULT = Math.toRadians(50.0).toFloat()
    }

    // True when the active map is indoor; switches the camera to the indoor limits.
    @Volatile private var indoorCameraActive = false

    /**
     * targetY is also the plane height used by pickGround.
     */
    @Volatile private var targetX = 500f
    @Volatile private var targetY = 0f
    @Volatile private var targetZ = 500f
    // Orbit around the target position. All radians for yaw/pitch.
    @Volatile var distance = 250f
    @Volatile var yaw = 0.4f
    @Volatile var pitch = PITCH_DEFAULT

    fun setNearbyEntities(list: List<EntityBillboard>, count: Int = list.size) {
        // Count is clamped to the list size, so an oversized or negative count cannot index past
        // the input.
        val n = count.coerceIn(0, list.size)
        // The pool only grows. Entries are copied rather than referenced, so the caller may reuse
        // its list after this returns.
        while (nearbyOwned.size < n) nearbyOwned.add(EntityBillboard())
        for (i in 0 until n) nearbyOwned[i].copyFrom(list[i])
        nearbyOwnedCount = n
        // Drops bitmap references held by unused pool slots so those bitmaps are not kept alive.
        for (i in n until nearbyOwned.size) nearbyOwned[i].bitmap = null
        // Publishes a view of the pool, not a copy. Later calls overwrite the entries it shows.
        nearbyEntities = if (n == 0) emptyList() else nearbyOwned.subList(0, n)
        nearbyDirty = true
    }

    fun setWarpEffects(list: List<WarpEffect>) {
        warpEffects = list
    }

    fun setSkillCylinders(list: List<SkillCylinderFx.Pulse>) {
        skillCylinders = list
    }

    fun setSongTiles(list: List<SongGroundFx.FlatTile>) {
        // The same instance means no change, so the field is left untouched.
        if (list === songTiles) return
        songTiles = list
    }

    fun setLandProtectorTiles(list: List<SkillFxController.LandProtectorTile>) {
        if (list === landProtectorTiles) return
        landProtectorTiles = list
    }

    fun setQuadHorns(list: List<SkillQuadHornFx.Horn>) {
        quadHorns = list
    }

    fun setLockOns(list: List<SkillFxController.LockOnDecal>) {
        lockOnDecals = list
    }

    fun setNavigationGroundDecals(list: List<NaviGroundDecal>) {
        // Takes a copy, so later edits to the caller's list do not affect what is drawn.
        naviGroundDecals = if (list.isEmpty()) emptyList() else ArrayList(list)
    }

    fun setResurrectionRings(list: List<SkillFxController.ResurrectionRingDecal>) {
        resurrectionRingDecals = list
    }

    fun setLevel99Auras(list: List<Level99AuraController.Active>) {
        level99Auras = if (list.isEmpty()) emptyList() else ArrayList(list)
    }

    fun setStrLayers(list: List<StrFxController.LayerDraw>) {
        strLayers = list
    }

    fun setFpsStats(fpsStats: FpsStats?) {
        this.fpsStats = fpsStats
    }

    @Volatile
    private var fpsStats: FpsStats? = null

    @Volatile
    var quakeOffsetProvider: (() -> Float)? = null

    @Volatile
    private var naviGroundDecals: List<NaviGroundDecal> = emptyList()

    @Volatile
    var skillBeginSpellBitmap: Bitmap? = null

    @Volatile
    var skillBashBitmap: Bitmap? = null

    @Volatile
    var skillMagnumBitmap: Bitmap? = null

    @Volatile
    var skillDefenderBitmap: Bitmap? = null

    @Volatile
    var skillStoneHornBitmap: Bitmap? = null

    @Volatile
    var skillGuardBitmap: Bitmap? = null

    @Volatile
    var skillHealBitmap: Bitmap? = null

    @Volatile
    var skillSafetyWallBitmap: Bitmap? = null

    @Volatile
    var skillSanctuaryBitmap: Bitmap? = null

    @Volatile
    var skillReflectShieldBitmap: Bitmap? = null

    @Volatile
    private var level99Auras: List<Level99AuraController.Active> = emptyList()

    @Volatile
    var skillIceHornBitmap: Bitmap? = null

    @Volatile
    private var strLayers: List<StrFxController.LayerDraw> = emptyList()

    @Volatile
    var skillPortalBitmap: Bitmap? = null

    @Volatile
    var skillPortalAlphaBitmap: Bitmap? = null

    @Volatile
    var warpRingBitmap: Bitmap? = null

    @Volatile
    var warpPok1Bitmap: Bitmap? = null

    @Volatile
    var auraRingBitmap: Bitmap? = null

    @Volatile
    var auraPikapikaBitmap: Bitmap? = null

    @Volatile
    var skillFirePillarBitmap: Bitmap? = null

    @Volatile
    var auraWhitelightBitmap: Bitmap? = null

    @Volatile
    var landProtectorBitmap: Bitmap? = null

    @Volatile
    private var resurrectionRingDecals: List<SkillFxController.ResurrectionRingDecal> = emptyList()

    /** Projects a screen point onto the plane y = targetY; returns (x, z) or null. */
    fun pickGround(screenX: Float, screenY: Float): FloatArray? {
        val inv = FloatArray(16)
        // The inverse maps clip space back to world space. A singular MVP cannot be inverted, so
        // no pick is possible.
        if (!Matrix.invertM(inv, 0, mvp, 0)) return null
        // Screen pixels to normalized device coordinates. With vpW = 1080, screenX = 540 gives
        // ndcX = 0 and screenX = 0 gives -1. Y is flipped because screen Y grows downward.
        val ndcX = (2f * screenX / vpW) - 1f
        val ndcY = 1f - (2f * screenY / vpH)
        val near = FloatArray(4)
        val far = FloatArray(4)
        // Unprojects the same screen point at the near (z = -1) and far (z = 1) clip planes to
        // form the pick ray.
        Matrix.multiplyMV(near, 0, inv, 0, floatArrayOf(ndcX, ndcY, -1f, 1f), 0)
        Matrix.multiplyMV(far, 0, inv, 0, floatArrayOf(ndcX, ndcY, 1f, 1f), 0)
        // Guards the perspective divide below against division by zero.
        if (near[3] == 0f || far[3] == 0f) return null
        val nx = near[0] / near[3]
        val ny = near[1] / near[3]
        val nz = near[2] / near[3]
        val fx = far[0] / far[3]
        val fy = far[1] / far[3]
        val fz = far[2] / far[3]
        val denom = fy - ny
        // A ray nearly parallel to the ground plane has no usable intersection.
        if (kotlin.math.abs(denom) < 1e-5f) return null
        // Ray parameter where y reaches targetY. t = 0 is the near point and t = 1 is the far
        // point.
        val t = (targetY - ny) / denom
        // A negative t means the plane lies behind the near point, so nothing on screen hits it.
        if (t < 0f) return null
        return floatArrayOf(nx + (fx - nx) * t, nz + (fz - nz) * t)
    }

    /** Maximum camera distance; larger in portrait (aspect < 1). */
    fun distanceMax(): Float = when {
        // Portrait allows a farther zoom than landscape, both indoor and outdoor.
        indoorCameraActive && aspect < 1f -> 450f
        indoorCameraActive -> 250f
        aspect < 1f -> 900f
        else -> 500f
    }

    fun setIndoorMap(indoor: Boolean) {
        indoorCameraActive = indoor
        if (indoor) {
            // Indoor maps reset to fixed defaults and to the widest zoom, then are clamped to the
            // indoor limits.
            yaw = INDOOR_YAW_DEFAULT
            pitch = INDOOR_PITCH_DEFAULT
            distance = distanceMax()
        }
        clampCamera()
    }

    fun clampCamera() {
        if (indoorCameraActive) {
            // Yaw is limited only indoors. Outdoors it is left free to orbit.
            yaw = yaw.coerceIn(INDOOR_YAW_MIN, INDOOR_YAW_MAX)
            pitch = pitch.coerceIn(INDOOR_PITCH_MIN, INDOOR_PITCH_MAX)
        } else {
            pitch = pitch.coerceIn(PITCH_MIN, PITCH_MAX)
        }
        // The distance floor is always 100. The ceiling depends on indoor mode and aspect.
        distance = distance.coerceIn(100f, distanceMax())
    }

    fun setTarget(x: Float, y: Float, z: Float) {
        targetX = x; targetY = y; targetZ = z
    }

    /** True while a model reload is queued (see [reloadModels]). */
    val isUploadPending: Boolean get() = pendingUpload

    /** Marks the map models for re-upload. */
    fun reloadModels() {
        pendingUpload = true
    }

    /**
     * Drops all GL objects for the current map (VBOs, textures, lightmap) and clears the world.
     */
    fun releaseMapResources() {
        deleteDraws(groundDraws)
        deleteDraws(modelDraws)
        deleteDraws(skillUnitModelDraws)
        pendingSkillUnitBatches = null
        skillUnitRevUploaded = -1
        waterDraw?.let { deleteVbo(it.vbo) }
        waterDraw = null
        clearWaterFrames()
        // Each id is zeroed after deletion, so a repeat call deletes nothing twice.
        if (lightmapTex != 0) {
            deleteTex(lightmapTex)
            lightmapTex = 0
        }
        if (tileColorTex != 0) {
            deleteTex(tileColorTex)
            tileColorTex = 0
        }
        for (tex in texCache.values) deleteTex(tex)
        texCache.clear()
        if (whiteTex != 0) {
            deleteTex(whiteTex)
            whiteTex = 0
        }
        if (neutralLightmapTex != 0) {
            deleteTex(neutralLightmapTex)
            neutralLightmapTex = 0
        }
        if (waterFallbackTex != 0) {
            deleteTex(waterFallbackTex)
            waterFallbackTex = 0
        }
        setWorld(null)
        // Any queued reload is dropped, so nothing is uploaded for the released map.
        pendingUpload = false
    }

    /**
     * Queues skill-unit models for upload. Skipped when the revision is already uploaded
     * and nothing is queued.
     */
    fun setSkillUnitModels(batches: List<MapWorld.Batch>, revision: Int) {
        // The skip happens only when this revision is already recorded and nothing is still
        // queued. A queued but unconsumed batch is always replaced.
        if (revision == skillUnitRevUploaded && pendingSkillUnitBatches == null) return
        pendingSkillUnitBatches = batches
        skillUnitRevUploaded = revision
    }

    /** Queues an empty skill-unit model set and resets the uploaded revision. */
    fun clearSkillUnitModels() {
        pendingSkillUnitBatches = emptyList()
        // The -1 sentinel makes the next setSkillUnitModels call with any other revision queue its
        // batches.
        skillUnitRevUploaded = -1
    }

    @Volatile private var warpEffects: List<WarpEffect> = emptyList()
    @Volatile private var skillCylinders: List<SkillCylinderFx.Pulse> = emptyList()
    @Volatile private var songTiles: List<SongGroundFx.FlatTile> = emptyList()
    @Volatile private var landProtectorTiles: List<SkillFxController.LandProtectorTile> = emptyList()
    @Volatile private var quadHorns: List<SkillQuadHornFx.Horn> = emptyList()
    @Volatile private var lockOnDecals: List<SkillFxController.LockOnDecal> = emptyList()

    @Volatile private var nearbyEntities: List<EntityBillboard> = emptyList()
    // Backing store for [nearbyEntities]; reused so each update avoids allocating a new list.
    private val nearbyOwned = ArrayList<EntityBillboard>(128)
    private var nearbyOwnedCount = 0
    private var nearbyDirty = false

    /** Toggles lightmap blending. */
    @Volatile
    var lightmapEnabled: Boolean = true

    private val groundDraws = ArrayList<Draw>()
    private val modelDraws = ArrayList<Draw>()
    private val skillUnitModelDraws = ArrayList<Draw>()
    private var skillUnitRevUploaded = 0
    @Volatile private var pendingSkillUnitBatches: List<MapWorld.Batch>? = null

    private var waterDraw: Draw? = null

    private var lightmapTex = 0
    private var neutralLightmapTex = 0
    private var tileColorTex = 0
    private var whiteTex = 0
    private var waterFallbackTex = 0
    /** Cached GL textures; freed in [releaseMapResources]. */
    private val texCache = HashMap<String, Int>()

    // Cached MVP for screen->world picking.
    private val mvp = FloatArray(16)

    // Set by [reloadModels] when a model re-upload is due.
    private var pendingUpload = false

    private var aspect = 0f
    private var vpW = 0f; private var vpH = 0f
}
