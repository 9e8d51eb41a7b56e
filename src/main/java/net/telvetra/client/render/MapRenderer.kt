package net.telvetra.client.render

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.ArrayList
import java.util.Comparator
import java.util.HashMap
import java.util.HashSet
import net.telvetra.client.world.MapWorld
import android.opengl.Matrix
import net.telvetra.client.model.ActorObjectType
import net.telvetra.client.sprite.NpcSprites
import kotlin.collections.emptyList
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import android.opengl.GLES20
import android.util.Log
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import android.os.SystemClock
import kotlin.math.hypot
import android.graphics.BitmapFactory
import android.opengl.GLUtils
import java.io.File
import java.lang.ref.WeakReference
import net.telvetra.client.world.WeatherSky

class MapRenderer : GLSurfaceView.Renderer {

    // ── Sprite/model program ───────────────────────────────────────────────
    private var program = 0
    /**
     * Attribute and uniform locations of the sprite/model program, looked up in onSurfaceCreated;
     * GL ignores uniform calls made at location -1 if a name was optimised out.
     */
    private var uMVP = 0; private var uTex = 0; private var uAlpha = 0
    private var aPos = 0; private var aUV = 0; private var aColor = 0
    // Ground shader: lightmap and tile-color sampling, separate 48-byte-stride program.
    private var groundProgram = 0
    /**
     * Ground program locations. Ground vertices are 12 floats (48 bytes): position, surface UV,
     * lightmap UV, tile-colour UV and RGB colour, at the byte offsets used in drawGroundBatch.
     */
    private var gUMVP = 0; private var gUTex = 0; private var gULightmap = 0; private var gUTileColor = 0
    private var gAPos = 0; private var gAUV = 0; private var gALightUV = 0; private var gATileUV = 0; private var gAColor = 0
    // Water shader.
    private var waterProgram = 0
    /**
     * Water program locations; drawWater sets the wave uniforms every frame from MapWorld.water.
     */
    private var wUMVP = 0; private var wUTex = 0; private var wUOpacity = 0
    private var wUWaveHeight = 0; private var wUWavePitch = 0; private var wUWaterOffset = 0
    private var wAPos = 0; private var wAUV = 0
    /**
     * Water VBO built by buildWater. Its tex stays 0 because drawWater picks the frame texture
     * from waterFrameTex each frame.
     */
    private var waterDraw: Draw? = null
    /**
     * Up to 32 water animation frames indexed by frame number, with 0 marking a missing frame. The
     * ids come from texForFile and belong to texCache, which is why clearWaterFrames only zeroes
     * them instead of deleting them.
     */
    private val waterFrameTex = IntArray(32)
    /**
     * Count of non-zero entries in waterFrameTex; drawWater uses it to decide whether a loaded
     * frame can cover a missing one.
     */
    private var waterFrameCount = 0
    /**
     * Lazily built 2×2 texture that drawWater uses when no frame texture is loaded.
     */
    private var waterFallbackTex = 0

    // ── Camera ─────────────────────────────────────────────────────────────
    private var eyeX = 0f; private var eyeY = 0f; private var eyeZ = 0f
    /**
     * Eye position and unit view direction, recomputed in drawFrame every frame. The look vector
     * drives the sprite depth sort, the behind-camera test in drawVisible and the foot shift in
     * applyDepthCorrection.
     */
    private var lookX = 0f; private var lookY = 0f; private var lookZ = 1f
    /**
     * Orbit target at the followed character's feet. -Y is up in this scene (see the setLookAtM up
     * vector), so targetY is the ground height under the feet.
     */
    @Volatile private var targetX = 500f
    @Volatile private var targetY = 0f
    @Volatile private var targetZ = 500f
    /**
     * Orbit distance in world units. Outside writes may leave it out of range; drawFrame clamps it
     * to DISTANCE_MIN..distanceMax() before use.
     */
    @Volatile var distance = DISTANCE_DEFAULT
    /**
     * Yaw and pitch in radians. Larger pitch raises the eye, as eyeY = targetY - distance *
     * sin(pitch) with -Y as up.
     */
    @Volatile var yaw = 0.4f
    @Volatile var pitch = PITCH_DEFAULT
    /**
     * Set by setIndoorMap; switches clampCamera and distanceMax to the indoor limits.
     */
    @Volatile private var indoorCameraActive = false
    /**
     * Optional per-frame shake amount. It is added to the eye's x, and 0.7 times it to the eye's
     * z, while the look-at target stays put, so the view direction also wobbles.
     */
    @Volatile var quakeOffsetProvider: (() -> Float)? = null
    /**
     * proj, view and mvp hold the last drawn frame's matrices. pickGround, projectToScreen and the
     * hit tests read them between frames, so before the first frame mvp is all zeros.
     */
    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val mvp = FloatArray(16)
    /**
     * Inverse of view, refreshed after the model pass. applyDepthCorrection reads it, guarded by
     * softZViewReady in case the inversion failed.
     */
    private val invView = FloatArray(16)
    /**
     * Width over height, 1 until onSurfaceChanged runs; a value below 1 (portrait) selects the
     * larger portrait zoom caps.
     */
    private var aspect = 1f
    /**
     * Viewport size in pixels, kept at least 1 so the NDC conversions never divide by zero.
     */
    private var vpW = 1f
    private var vpH = 1f
    /**
     * Result arrays of cameraRight, cameraUp and cameraUpPlanar. Each call overwrites its own
     * array, so callers read the values before calling the same function again.
     */
    private val cameraRightScratch = FloatArray(3)
    private val cameraUpScratch = FloatArray(3)
    private val cameraUpPlanarScratch = FloatArray(3)
    /**
     * True when the last invertM(view) succeeded; applyDepthCorrection does nothing while it is
     * false.
     */
    private var softZViewReady = false
    /**
     * softZTmp is scratch shared by projectToScreen and applyDepthCorrection; softZFoot holds the
     * foot point during depth correction.
     */
    private val softZTmp = FloatArray(4)
    private val softZFoot = FloatArray(4)

    // ── GL resources ───────────────────────────────────────────────────────
    private var whiteTex = 0
    /**
     * Player and shadow textures with dirty flags. The bitmap setters raise a flag, and the next
     * drawFrame re-uploads before drawing.
     */
    private var shadowTex = 0; private var shadowTexDirty = false
    private var playerTex = 0; private var playerTexDirty = false
    /**
     * Lightmap and tile-colour textures made from the world's raw RGBA atlases. While they are 0,
     * the ground pass binds the neutral lightmap or the white texture instead.
     */
    private var lightmapTex = 0
    /**
     * Opaque black 2×2 lightmap, used when the map has no lightmap or lightmapEnabled is false.
     */
    private var neutralLightmapTex = 0
    private var tileColorTex = 0
    /**
     * Shared dynamic VBO for per-frame geometry (sprites, decals, effects) and its current GPU
     * size in bytes. drawDynamic reallocates it with glBufferData only when it is too small;
     * otherwise it updates it with glBufferSubData.
     */
    private var quadVbo = 0
    private var quadVboBytes = 0
    /**
     * CPU staging buffer for drawDynamic. Its 4096 bytes hold 1024 floats, which is 128 vertices
     * of 8 floats; larger vertex arrays are not drawn.
     */
    private val quadBuf: FloatBuffer =
        ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * Device anisotropy limit, 0 until applyAnisotropy first queries it.
     */
    private var maxAnisotropy = 0f
    /**
     * File-backed textures keyed by path plus flag suffixes (see texForFile). They are deleted in
     * releaseMapResources and onSurfaceCreated.
     */
    private val texCache = HashMap<String, Int>()
    /**
     * STR layer textures keyed by System.identityHashCode of the bitmap. Identity hash codes can
     * repeat, so strTexOwner keeps a weak reference to the source bitmap, and drawStrEffects
     * re-uploads when the referent is a different bitmap or has been collected.
     */
    private val strTexCache = HashMap<Int, Int>()
    private val strTexOwner = HashMap<Int, WeakReference<Bitmap>>()
    /**
     * Raised by assigning world, by reloadModels and in onSurfaceCreated. drawFrame runs
     * uploadWorld at the start of every frame while it stays set.
     */
    private var pendingUpload = false
    /**
     * One-shot callback. notifyUploadComplete clears it before invoking it, after the next upload
     * attempt, whether or not uploadWorld succeeded.
     */
    @Volatile var onUploadComplete: (() -> Unit)? = null
    /**
     * When false, the ground pass binds the neutral lightmap, so ground colour is just texture
     * times vertex colour.
     */
    @Volatile var lightmapEnabled: Boolean = true
    /**
     * Optional timing sink. onDrawFrame brackets each frame with beginDraw/endDraw, and drawFrame
     * stores batch and cull counts into it.
     */
    @Volatile var fpsStats: FpsStats? = null
        private set

    // Body-frame foot pad in screen pixels, set per frame via [setPlayerFrame].
    @Volatile var playerBodyFootPadPx: Float = 0f

    // ── World data ─────────────────────────────────────────────────────────
    @Volatile var world: MapWorld? = null
        set(value) { field = value; pendingUpload = true }
    /**
     * Map draw lists built by uploadWorld; the skill-unit list is built by
     * uploadSkillUnitModelsIfNeeded. Assigning world raises pendingUpload so the next frame
     * rebuilds them, and each rebuild first frees the previous VBOs through deleteDraws.
     */
    private val groundDraws = ArrayList<Draw>()
    private val modelDraws = ArrayList<Draw>()
    private val skillUnitModelDraws = ArrayList<Draw>()
    /**
     * Skill-unit batches waiting for upload: null means nothing is queued, and an empty list means
     * remove all current skill-unit draws.
     */
    @Volatile private var pendingSkillUnitBatches: List<MapWorld.Batch>? = null
    /**
     * Revision last queued through setSkillUnitModels, or -1 for none; it lets a repeated call
     * with the same revision be ignored.
     */
    private var skillUnitRevUploaded = -1
    /**
     * Latest player sprite frame. Assigning it marks playerTexDirty, so uploadPlayer runs at the
     * next frame start.
     */
    @Volatile var playerBitmap: Bitmap? = null
        set(value) { field = value; playerTexDirty = true }
    /**
     * Bitmap used for both player and entity shadows. Assigning it marks shadowTexDirty.
     */
    @Volatile var shadowBitmap: Bitmap? = null
        set(value) { field = value; shadowTexDirty = true }
    /**
     * Player draw parameters read every frame by drawPlayer and drawPlayerShadow. An alpha below
     * 0.02 hides both and makes hitTestPlayer return false.
     */
    @Volatile var showPlayerShadow: Boolean = true
    @Volatile var playerAlpha: Float = 1f
    /**
     * Per-vertex colour multipliers for the player quad, where 1 leaves the texture colour
     * unchanged.
     */
    @Volatile var playerTintR: Float = 1f
    @Volatile var playerTintG: Float = 1f
    @Volatile var playerTintB: Float = 1f
    /**
     * Multiplier on the player shadow's size; 0 or below skips the player shadow.
     */
    @Volatile var playerShadowScale: Float = 1f
    /**
     * Pixel size of the current player bitmap, updated by uploadPlayer and turned into world units
     * with SPRITE_PX; the defaults apply until the first upload.
     */
    private var playerPixelW = 50f
    private var playerPixelH = 70f
    /**
     * Pixel size of the shadow bitmap, updated by uploadShadow and used for both player and entity
     * shadows.
     */
    private var shadowPixelW = 35f
    private var shadowPixelH = 17f

    // ── Entity billboards ──────────────────────────────────────────────────
    @Volatile private var nearbyEntities: List<EntityBillboard> = emptyList()

    /** Scratch list of owned billboards. */
    private val nearbyOwned = ArrayList<EntityBillboard>(128)
    /**
     * Number of valid entries at the head of nearbyOwned. Entries past it are spare and have their
     * bitmap cleared.
     */
    private var nearbyOwnedCount = 0
    /**
     * Set by setNearbyEntities. drawFrame then runs syncNearbyTextures once and clears the flag.
     */
    private var nearbyDirty = false
    /**
     * Scratch set and list reused by syncNearbyTextures so a sync allocates nothing for
     * bookkeeping.
     */
    private val nearbyKeepIds = HashSet<Long>(64)
    private val nearbyStaleIds = ArrayList<Long>(16)
    /**
     * Per-entity render state keyed by entity id. It outlives a single snapshot, so textures are
     * reused across frames and lingering entities keep drawing; each entry owns its tex, which is
     * freed when the entry is removed.
     */
    private val entityDraws = HashMap<Long, EntityDraw>()
    private val entitySortScratch = ArrayList<EntityDraw>(64)
    /**
     * Six vertices of 8 floats (position, UV, RGB): the two triangles of one quad. Player, shadow
     * and billboard drawing share it, and each caller fills it and draws before the next caller
     * overwrites it.
     */
    private val billboardVerts = FloatArray(48)

    // Far to near by view depth, then by draw order.
    private val entityDrawOrder = Comparator<EntityDraw> { a, b ->
        val depthA = (a.x - eyeX) * lookX + (a.y - eyeY) * lookY + (a.z - eyeZ) * lookZ
        val depthB = (b.x - eyeX) * lookX + (b.y - eyeY) * lookY + (b.z - eyeZ) * lookZ
        val byDepth = depthB.compareTo(depthA)
        if (byDepth == 0) a.drawOrder.compareTo(b.drawOrder) else byDepth
    }

    // Draw order first, then far to near by view depth.
    private val uiOverlayDrawOrder = Comparator<EntityDraw> { a, b ->
        val byOrder = a.drawOrder.compareTo(b.drawOrder)
        if (byOrder != 0) {
            byOrder
        } else {
            val depthA = (a.x - eyeX) * lookX + (a.y - eyeY) * lookY + (a.z - eyeZ) * lookZ
            val depthB = (b.x - eyeX) * lookX + (b.y - eyeY) * lookY + (b.z - eyeZ) * lookZ
            depthB.compareTo(depthA)
        }
    }

    /**
     * Active warp portals. pickEntity also reads them and tests them before ordinary entities.
     */
    @Volatile private var warpEffects: List<WarpEffect> = emptyList()
    /**
     * Unit meshes built once by WarpFx.generateUnitCylinder with different arguments.
     * drawSkillCylinders picks one by effect kind, and warps use the first.
     */
    private val warpUnitCylinder = WarpFx.generateUnitCylinder(20)
    private val squareUnitCylinder = WarpFx.generateUnitCylinder(4)
    private val guardArcCylinder = WarpFx.generateUnitCylinder(8, 5, 5f)
    private val grandcrossArcCylinder = WarpFx.generateUnitCylinder(20, 5, 1f)
    /**
     * Scratch output for expanded cylinders, shared by warp and skill cylinders. drawDynamic drops
     * any single draw above 128 vertices, so an expansion must stay within that.
     */
    private val warpCylinderVerts = FloatArray(warpUnitCylinder.size / 5 * 8)
    /**
     * Every effect texture uses the same trio: a bitmap set from outside, its GL texture, and the
     * bitmap the texture was made from. The ensure methods re-upload only when the current bitmap
     * is a different, non-recycled instance.
     */
    @Volatile var warpRingBitmap: Bitmap? = null
    private var warpRingTex = 0
    private var warpRingUploaded: Bitmap? = null
    @Volatile var warpPok1Bitmap: Bitmap? = null
    private var warpPok1Tex = 0
    private var warpPok1Uploaded: Bitmap? = null

    /** Skill cylinder pulses. */
    @Volatile private var skillCylinders: List<SkillCylinderFx.Pulse> = emptyList()
    /**
     * Reusable list passed to SkillCylinderFx.overlappingInstanceAges, which fills it with the
     * ages of overlapping repeats of one layer.
     */
    private val cylinderAgesScratch = ArrayList<Long>(8)

    /** Flat song ground tiles. */
    @Volatile private var songTiles: List<SongGroundFx.FlatTile> = emptyList()

    /** Land Protector ground tiles. */
    @Volatile private var landProtectorTiles: List<SkillFxController.LandProtectorTile> = emptyList()

    /** Reused scratch buffer for the land-protector quad upload. */
    private val landProtectorVerts = FloatArray(6 * 8)
    /**
     * Land Protector texture trio, refreshed by ensureLandProtectorTexture with the same identity
     * rule as the other effect textures.
     */
    @Volatile var landProtectorBitmap: Bitmap? = null
    private var landProtectorTex = 0
    private var landProtectorUploaded: Bitmap? = null

    /** Quad horn effects. */
    @Volatile private var quadHorns: List<SkillQuadHornFx.Horn> = emptyList()
    /**
     * Scratch vertices for one quad horn: 96 floats, room for 12 vertices of 8 floats.
     */
    private val quadHornVerts = FloatArray(96)
    /**
     * Ice and stone horn textures. drawQuadHorns falls back to the portal or bash texture while
     * either one is missing.
     */
    @Volatile var skillIceHornBitmap: Bitmap? = null
    private var skillIceHornTex = 0
    private var iceHornUploaded: Bitmap? = null
    @Volatile var skillStoneHornBitmap: Bitmap? = null
    private var skillStoneHornTex = 0
    private var stoneHornUploaded: Bitmap? = null

    /** Lock-on ground decals. */
    @Volatile private var lockOnDecals: List<SkillFxController.LockOnDecal> = emptyList()
    /**
     * One quad's vertices for lock-on decals, rewritten for each decal.
     */
    private val lockOnVerts = FloatArray(48)
    private var skillLockOnTex = 0
    private var skillLockOnUploaded: Bitmap? = null

    /**
     * Navigation decals, drawn without depth testing; setNavigationGroundDecals stores a copy of
     * the caller's list.
     */
    @Volatile private var naviGroundDecals: List<NaviGroundDecal> = emptyList()
    /** Bitmap -> GL texture for navi ground decals. */
    private val naviGroundTexByBmp = HashMap<Bitmap, Int>(12)
    private val naviGroundVerts = FloatArray(48) // 6 verts x 8 floats

    /** Resurrection ring ground decals. */
    @Volatile private var resurrectionRingDecals: List<SkillFxController.ResurrectionRingDecal> = emptyList()
    /**
     * Vertex scratch for one resurrection ring quad; the texture follows the bitmap of the decal
     * being drawn.
     */
    private val resurrectionRingVerts = FloatArray(48)
    private var skillResurrectionRingTex = 0
    private var skillResurrectionRingUploaded: Bitmap? = null

    /** Level-99 auras. */
    @Volatile private var level99Auras: List<Level99AuraController.Active> = emptyList()
    /**
     * Room for SWIRL_INDEX_COUNT vertices of 8 floats, filled per band by
     * Level99AuraFx.fillSwirlBandTris.
     */
    private val auraSwirlTris = FloatArray(Level99AuraFx.SWIRL_INDEX_COUNT * 8)
    private val auraGroundVerts = FloatArray(48)
    private val auraBubbleVerts = FloatArray(48)
    /**
     * Aura textures. The ring swirl falls back to the warp ring bitmap in ensureAuraTextures, then
     * to warpRingTex in drawLevel99Auras.
     */
    @Volatile var auraRingBitmap: Bitmap? = null
    private var auraRingTex = 0
    private var auraRingUploaded: Bitmap? = null
    @Volatile var auraPikapikaBitmap: Bitmap? = null
    private var auraPikaTex = 0
    private var auraPikaUploaded: Bitmap? = null
    @Volatile var auraWhitelightBitmap: Bitmap? = null
    private var auraWhiteTex = 0
    private var auraWhiteUploaded: Bitmap? = null

    /**
     * Plain white texture built on first use by ensureSongTileTexture, so song tile colour comes
     * entirely from the vertex RGB.
     */
    @Volatile private var songTileTex = 0

    /** STR effect layers to draw. */
    @Volatile private var strLayers: List<StrFxController.LayerDraw> = emptyList()
    private val strLayerVerts = FloatArray(48)

    // ── Skill textures ─────────────────────────────────────────────────────
    @Volatile var skillBashBitmap: Bitmap? = null
    /**
     * Skill cylinder textures, refreshed by ensureSkillCylinderTextures. They are uploaded with
     * tile = true, so they are scaled to power-of-two size and wrap with GL_REPEAT.
     */
    private var skillBashTex = 0
    private var skillBashUploaded: Bitmap? = null
    @Volatile var skillBeginSpellBitmap: Bitmap? = null
    private var skillBeginSpellTex = 0
    private var skillBeginSpellUploaded: Bitmap? = null
    @Volatile var skillDefenderBitmap: Bitmap? = null
    private var skillDefenderTex = 0
    private var skillDefenderUploaded: Bitmap? = null
    @Volatile var skillFirePillarBitmap: Bitmap? = null
    private var skillFirePillarTex = 0
    private var skillFirePillarUploaded: Bitmap? = null
    @Volatile var skillGuardBitmap: Bitmap? = null
    private var skillGuardTex = 0
    private var skillGuardUploaded: Bitmap? = null
    @Volatile var skillHealBitmap: Bitmap? = null
    private var skillHealTex = 0
    private var skillHealUploaded: Bitmap? = null
    @Volatile var skillMagnumBitmap: Bitmap? = null
    private var skillMagnumTex = 0
    private var skillMagnumUploaded: Bitmap? = null
    @Volatile var skillPortalAlphaBitmap: Bitmap? = null
    private var skillPortalAlphaTex = 0
    private var skillPortalAlphaUploaded: Bitmap? = null
    @Volatile var skillPortalBitmap: Bitmap? = null
    private var skillPortalTex = 0
    private var skillPortalUploaded: Bitmap? = null
    @Volatile var skillReflectShieldBitmap: Bitmap? = null
    private var skillReflectShieldTex = 0
    private var skillReflectShieldUploaded: Bitmap? = null
    @Volatile var skillSafetyWallBitmap: Bitmap? = null
    private var skillSafetyWallTex = 0
    private var skillSafetyWallUploaded: Bitmap? = null
    @Volatile var skillSanctuaryBitmap: Bitmap? = null
    private var skillSanctuaryTex = 0
    private var skillSanctuaryUploaded: Bitmap? = null

    /**
     * Updates the player frame. The bitmap is reassigned only when it is a different instance, so
     * passing the same frame again does not mark the texture dirty and trigger a re-upload.
     */
    fun setPlayerFrame(bmp: Bitmap?, bodyFootPadPx: Float, showShadow: Boolean) {
        if (bmp !== playerBitmap) {
            playerBitmap = bmp // setter marks texDirty
        }
        playerBodyFootPadPx = bodyFootPadPx
        showPlayerShadow = showShadow
    }

    companion object {
        private const val TAG = "MapRenderer"

        // 48-byte stride: pos(3)+uv(2)+lightUV(2)+tileUV(2)+color(3).
        private const val GROUND_STRIDE = 48
        // 32-byte stride: pos(3)+uv(2)+color(3).
        private const val STRIDE = 32
        private const val VERT =
            """
            uniform mat4 uMVP;
            attribute vec3 aPos;
            attribute vec2 aUV;
            attribute vec3 aColor;
            varying vec2 vUV;
            varying vec3 vColor;
            void main() {
                gl_Position = uMVP * vec4(aPos, 1.0);
                vUV = aUV;
                vColor = aColor;
            }
        """
        private const val FRAG =
            """
            precision mediump float;
            uniform sampler2D uTex;
            uniform float uAlpha;
            varying vec2 vUV;
            varying vec3 vColor;
            void main() {
                vec4 c = texture2D(uTex, vUV);
                // roBrowser Models.js discards only fully transparent texels.
                if (c.a == 0.0) discard;
                gl_FragColor = vec4(c.rgb * vColor, c.a * uAlpha);
            }
        """
        // Ground shader:
        //   c     = surface texel; texels with c.a < 0.1 are discarded
        //   c.rgb *= uTileColor[tileUV] only when tileUV != (0,0); RGB only, since blending is on
        //   lit   = c.rgb * vColor * lightmap.a + lightmap.rgb
        private const val VERT_GROUND =
            """
            uniform mat4 uMVP;
            attribute vec3 aPos;
            attribute vec2 aUV;
            attribute vec2 aLightUV;
            attribute vec2 aTileUV;
            attribute vec3 aColor;
            varying vec2 vUV;
            varying vec2 vLightUV;
            varying vec2 vTileUV;
            varying vec3 vColor;
            void main() {
                gl_Position = uMVP * vec4(aPos, 1.0);
                vUV = aUV;
                vLightUV = aLightUV;
                vTileUV = aTileUV;
                vColor = aColor;
            }
        """
        private const val FRAG_GROUND =
            """
            precision mediump float;
            uniform sampler2D uTex;
            uniform sampler2D uLightmap;
            uniform sampler2D uTileColor;
            varying vec2 vUV;
            varying vec2 vLightUV;
            varying vec2 vTileUV;
            varying vec3 vColor;
            void main() {
                vec4 c = texture2D(uTex, vUV);
                if (c.a < 0.1) discard;
                if (vTileUV.s != 0.0 || vTileUV.t != 0.0) {
                    // RGB only: blending is on, so tinting alpha would punch
                    // translucent seams next to cells with no top surface.
                    c.rgb *= texture2D(uTileColor, vTileUV).rgb;
                }
                vec4 lm = texture2D(uLightmap, vLightUV);
                vec3 lit = c.rgb * vColor * lm.a + lm.rgb;
                gl_FragColor = vec4(clamp(lit, 0.0, 1.0), c.a);
            }
        """

        /** OpenGL ES anisotropic filtering extension tokens. */
        private const val GL_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FE
        private const val GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FF

        /** Upper bound for anisotropic filtering. */
        private const val ANISOTROPY_CAP = 8f

        // ── Depth / soft-2D params ─────────────────────────────────────────
        private const val BODY_DEPTH_TEST_BIAS = 3f

        /**
         * Distance the foot point is moved toward the camera, along the horizontal look direction,
         * before applyDepthCorrection reads its view depth.
         */
        private const val SOFT_Z_PLANE_OFFSET = 2.5f
        private const val VERT_WATER =
            """
            uniform mat4 uMVP;
            uniform float uWaveHeight;
            uniform float uWavePitch;
            uniform float uWaterOffset;
            attribute vec3 aPos;
            attribute vec2 aUV;
            varying vec2 vUV;
            const float PI = 3.14159265358979323846264;
            void main() {
                float rx = aPos.x * 0.2;
                float rz = aPos.z * 0.2;
                float x = mod(rx, 2.0);
                float y = mod(rz, 2.0);
                float diff = x < 1.0 ? (y < 1.0 ? 1.0 : -1.0) : 0.0;
                float height = sin((PI / 180.0) * (uWaterOffset + 0.5 * uWavePitch * (rx + rz + diff))) * uWaveHeight;
                gl_Position = uMVP * vec4(aPos.x, aPos.y + height, aPos.z, 1.0);
                vUV = aUV;
            }
        """
        private const val FRAG_WATER =
            """
            precision mediump float;
            uniform sampler2D uTex;
            uniform float uOpacity;
            varying vec2 vUV;
            void main() {
                vec4 c = texture2D(uTex, vUV);
                gl_FragColor = vec4(c.rgb, uOpacity);
            }
        """

        /**
         * Zoom range in world units. DISTANCE_MAX is the outdoor landscape cap; distanceMax
         * chooses between it and the other caps.
         */
        const val DISTANCE_MIN = 100f
        const val DISTANCE_MAX = 500f
        const val DISTANCE_DEFAULT = 250f

        /** Tighter zoom-out cap indoors. */
        const val DISTANCE_MAX_INDOOR = 250f
        /**
         * Portrait caps: in portrait the allowed distance grows to 900 outdoors and 450 indoors.
         */
        const val DISTANCE_MAX_PORTRAIT = 900f
        const val DISTANCE_MAX_PORTRAIT_INDOOR = 450f
        const val DISTANCE_STEP = 37.5f
        /**
         * Outdoor pitch starts at 50° and is clamped to 38°–55°; outdoors, yaw has no limit.
         */
        private val PITCH_DEFAULT = Math.toRadians(50.0).toFloat()
        private val PITCH_MAX = Math.toRadians(55.0).toFloat()
        private val PITCH_MIN = Math.toRadians(38.0).toFloat()

        // Indoor camera limits: narrower pitch window, tighter yaw.
        private val INDOOR_YAW_MIN = Math.toRadians(25.0).toFloat()
        /**
         * Indoor limits: yaw 25°–60° starting at 40°, and pitch 44°–52° starting at 50°.
         */
        private val INDOOR_YAW_MAX = Math.toRadians(60.0).toFloat()
        private val INDOOR_YAW_DEFAULT = Math.toRadians(40.0).toFloat()
        private val INDOOR_PITCH_MIN = Math.toRadians(44.0).toFloat()
        private val INDOOR_PITCH_MAX = Math.toRadians(52.0).toFloat()
        private val INDOOR_PITCH_DEFAULT = Math.toRadians(50.0).toFloat()
        const val SPRITE_SCALE = 1.5f
        /**
         * World units per sprite pixel. A 70-pixel-tall frame becomes 70 × 0.2142857 ≈ 15 world
         * units tall, and quads, shadows and pick boxes all use this factor.
         */
        private val SPRITE_PX = 0.21428573f
        private const val ROBROWSER_XSIZE = 5f
        private const val ROBROWSER_TO_NATIVE = 5f
        private const val FOOT_LIFT_PX = 0f
        /**
         * Grace time in milliseconds before a lingering entity that left the snapshot is dropped;
         * see syncNearbyTextures.
         */
        private const val ENTITY_LINGER_MS = 1500L
        /**
         * Fixed pick box for untextured hidden NPCs, 50 × 45 sprite pixels, which is about 10.7 ×
         * 9.6 world units.
         */
        private const val HIDDEN_NPC_PICK_W_PX = 50f
        private const val HIDDEN_NPC_PICK_H_PX = 45f
        /**
         * Screen-pixel radius within which a tap counts as hitting a warp's projected centre.
         */
        private const val WARP_PICK_RADIUS_PX = 72f

        // Object types whose entities stay on screen after they leave the snapshot.
        private fun shouldLingerEntity(objectType: Int): Boolean = when (objectType) {
            // Entities with these objectType codes get the ENTITY_LINGER_MS grace period; any
            // other type is removed at the first sync after it leaves the snapshot.
            0, 12, 5, 6, 7, 8, 9, 10 -> true
            else -> false
        }
    }

    /**
     * Copies the snapshot into the owned pool, so the caller may reuse its billboard objects
     * afterwards. count is clamped to the list size: count 10 with 6 items copies 6.
     * nearbyEntities becomes a subList view of the pool, so the next call rewrites those same
     * objects in place.
     */
    fun setNearbyEntities(list: List<EntityBillboard>, count: Int = list.size) {
        val n = count.coerceIn(0, list.size)
        while (nearbyOwned.size < n) nearbyOwned.add(EntityBillboard())
        for (i in 0 until n) nearbyOwned[i].copyFrom(list[i])
        nearbyOwnedCount = n
        // Spare pool slots drop their bitmap reference so they don't keep old frames reachable.
        for (i in n until nearbyOwned.size) nearbyOwned[i].bitmap = null
        nearbyEntities = if (n == 0) emptyList() else nearbyOwned.subList(0, n)
        nearbyDirty = true
    }

    /**
     * Stores the caller's list as is, without a copy; the warps in it are drawn and become
     * pickable from the next frame.
     */
    fun setWarpEffects(list: List<WarpEffect>) {
        warpEffects = list
    }

    fun setSkillCylinders(list: List<SkillCylinderFx.Pulse>) {
        skillCylinders = list
    }

    /**
     * The same list instance is ignored; any other list replaces the current one, even if its
     * contents are equal.
     */
    fun setSongTiles(list: List<SongGroundFx.FlatTile>) {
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

    /**
     * Takes a copy, so later changes to the caller's list don't reach the renderer; an empty list
     * maps to the shared emptyList().
     */
    fun setNavigationGroundDecals(list: List<NaviGroundDecal>) {
        naviGroundDecals = if (list.isEmpty()) emptyList() else ArrayList(list)
    }

    fun setResurrectionRings(list: List<SkillFxController.ResurrectionRingDecal>) {
        resurrectionRingDecals = list
    }

    /**
     * Copies non-empty lists the same way setNavigationGroundDecals does.
     */
    fun setLevel99Auras(list: List<Level99AuraController.Active>) {
        level99Auras = if (list.isEmpty()) emptyList() else ArrayList(list)
    }

    /**
     * Stores the list reference; drawStrEffects reads it between the world-sprite and UI-overlay
     * passes.
     */
    fun setStrLayers(list: List<StrFxController.LayerDraw>) {
        strLayers = list
    }

    fun setFpsStats(fpsStats: FpsStats?) {
        this.fpsStats = fpsStats
    }

    /** Projects a screen point onto the plane y = targetY; returns (x, z) or null. */
    fun pickGround(screenX: Float, screenY: Float): FloatArray? {
        // Uses the inverse of the last drawn mvp. Before any frame, mvp is all zeros, invertM
        // fails and the result is null.
        val inv = FloatArray(16)
        if (!Matrix.invertM(inv, 0, mvp, 0)) return null
        // Screen to normalised device coordinates, with y flipped: on a 1080-wide view, x = 540
        // maps to 0 and x = 0 maps to -1.
        val ndcX = (2f * screenX / vpW) - 1f
        val ndcY = 1f - (2f * screenY / vpH)
        val near = FloatArray(4)
        val far = FloatArray(4)
        // Unprojects the tap at the near (z = -1) and far (z = 1) clip planes to get a world-space
        // ray.
        Matrix.multiplyMV(near, 0, inv, 0, floatArrayOf(ndcX, ndcY, -1f, 1f), 0)
        Matrix.multiplyMV(far, 0, inv, 0, floatArrayOf(ndcX, ndcY, 1f, 1f), 0)
        if (near[3] == 0f || far[3] == 0f) return null
        val nx = near[0] / near[3]
        val ny = near[1] / near[3]
        val nz = near[2] / near[3]
        val fx = far[0] / far[3]
        val fy = far[1] / far[3]
        val fz = far[2] / far[3]
        // A ray with no change in y runs parallel to the ground plane and never meets it.
        val denom = fy - ny
        if (kotlin.math.abs(denom) < 1e-5f) return null
        // Fraction along near→far where y reaches targetY. Example: near y = -300, far y = 700 and
        // targetY = 0 give t = 0.3. A negative t means the plane lies behind the near point, so
        // the result is null.
        val t = (targetY - ny) / denom
        if (t < 0f) return null
        return floatArrayOf(nx + (fx - nx) * t, nz + (fz - nz) * t)
    }

    /** Maximum camera distance; larger in portrait (aspect < 1). */
    fun distanceMax(): Float = when {
        // Indoor caps take precedence over portrait caps: indoor portrait 450, indoor landscape
        // 250, outdoor portrait 900, outdoor landscape 500.
        indoorCameraActive && aspect < 1f -> DISTANCE_MAX_PORTRAIT_INDOOR
        indoorCameraActive -> DISTANCE_MAX_INDOOR
        aspect < 1f -> DISTANCE_MAX_PORTRAIT
        else -> DISTANCE_MAX
    }

    /**
     * Entering an indoor map resets the camera to the indoor defaults and zooms out to the indoor
     * cap. Leaving one keeps the current angles and only clamps them.
     */
    fun setIndoorMap(indoor: Boolean) {
        indoorCameraActive = indoor
        if (indoor) {
            yaw = INDOOR_YAW_DEFAULT
            pitch = INDOOR_PITCH_DEFAULT
            distance = distanceMax()
        }
        clampCamera()
    }

    /**
     * Clamps pitch and distance to the current limits; yaw is limited only indoors. Example:
     * indoors, a yaw of 1.2 rad (about 69°) becomes 60°.
     */
    fun clampCamera() {
        if (indoorCameraActive) {
            yaw = yaw.coerceIn(INDOOR_YAW_MIN, INDOOR_YAW_MAX)
            pitch = pitch.coerceIn(INDOOR_PITCH_MIN, INDOOR_PITCH_MAX)
        } else {
            pitch = pitch.coerceIn(PITCH_MIN, PITCH_MAX)
        }
        distance = distance.coerceIn(DISTANCE_MIN, distanceMax())
    }

    /**
     * Moves the orbit target; the camera follows on the next frame.
     */
    fun setTarget(x: Float, y: Float, z: Float) {
        targetX = x; targetY = y; targetZ = z
    }

    /** True while a model reload is queued (see [reloadModels]). */
    fun isUploadPending(): Boolean = pendingUpload

    /** Marks the map models for re-upload. */
    fun reloadModels() {
        // Forces uploadWorld on the next frame, which rebuilds every ground, model and water draw
        // from the current world.
        pendingUpload = true
    }

    /**
     * Drops all GL objects for the current map (VBOs, textures, lightmap) and clears the world.
     */
    fun releaseMapResources() {
        // Makes GL delete calls, so it needs the renderer's GL context current. Entity, player,
        // shadow and effect textures are left alone; only map-level objects are freed.
        deleteDraws(groundDraws)
        deleteDraws(modelDraws)
        deleteDraws(skillUnitModelDraws)
        pendingSkillUnitBatches = null
        skillUnitRevUploaded = -1
        waterDraw?.let { deleteVbo(it.vbo) }
        waterDraw = null
        clearWaterFrames()
        if (lightmapTex != 0) {
            deleteTex(lightmapTex)
            lightmapTex = 0
        }
        if (tileColorTex != 0) {
            deleteTex(tileColorTex)
            tileColorTex = 0
        }
        // texCache also owns the model and water frame textures, and waterFrameTex was zeroed just
        // above, so no freed id stays referenced.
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
        // Assigning null goes through the setter, which raises pendingUpload; the next line lowers
        // it again, so no upload is attempted for an empty world.
        world = null
        pendingUpload = false
    }

    /**
     * Queues skill-unit models for upload. Skipped when the revision is already uploaded
     * and nothing is queued.
     */
    fun setSkillUnitModels(batches: List<MapWorld.Batch>, revision: Int) {
        // Same revision with nothing queued is a no-op. Example: revision 7 was queued and then
        // consumed, so another call with 7 returns early, while a call with 8 queues its batches.
        if (revision == skillUnitRevUploaded && pendingSkillUnitBatches == null) return
        pendingSkillUnitBatches = batches
        skillUnitRevUploaded = revision
    }

    /** Queues an empty skill-unit model set and resets the uploaded revision. */
    fun clearSkillUnitModels() {
        // The empty queued list makes the next frame delete the current skill-unit draws.
        // Resetting to -1 lets any later revision, including a repeat of the old one, be queued
        // again.
        pendingSkillUnitBatches = emptyList()
        skillUnitRevUploaded = -1
    }

    /**
     * Returns the id of the warp or entity whose projected screen box is closest to the tap, or
     * null. Warps match within 72 px of their centre; entities need the tap inside their quad's
     * screen bounds grown by a halo. The lowest score wins, scores are pixel distances to a
     * centre, and lingering entities still in entityDraws remain pickable.
     */
    fun pickEntity(screenX: Float, screenY: Float): Long? {
        // Camera axes from the last frame's view, used to rebuild each quad's world corners before
        // projecting them.
        val right = cameraRight()
        val up = cameraUp()
        val rightX = right[0]
        val rightY = right[1]
        val rightZ = right[2]
        val upX = up[0]
        val upY = up[1]
        val upZ = up[2]

        var bestTag: Long? = null
        var bestScore = Float.MAX_VALUE

        val projected = FloatArray(2)
        for (warp in warpEffects) {
            // Warps whose centre fails projectToScreen (clip w near zero or depth out of range)
            // can't be picked.
            if (!projectToScreen(warp.x, warp.y, warp.z, projected)) continue
            val d = Math.hypot((screenX - projected[0]).toDouble(), (screenY - projected[1]).toDouble()).toFloat()
            if (d < WARP_PICK_RADIUS_PX && d < bestScore) {
                bestScore = d
                bestTag = warp.id
            }
        }

        for ((id, d) in entityDraws) {
            val type = d.objectType
            val isWarp = ActorObjectType.isWarp(type)
            // Entities that are none of mob-like, PC-like, NPC-like, item or warp are not
            // pickable.
            if (!ActorObjectType.isMobLike(type) &&
                !ActorObjectType.isPcLike(type) &&
                !ActorObjectType.isNpcLike(type) &&
                !ActorObjectType.isItem(type) &&
                !isWarp
            ) {
                continue
            }
            // Tap halo around the projected quad; warps get a wider one.
            val clickRadius = if (isWarp) 48f else 12f
            if (d.tex == 0) {
                // Untextured hidden NPCs: pick against a fixed 50 x 45 px quad.
                if (NpcSprites.isHiddenClickable(d.jobId)) {
                    // Half width 50 × SPRITE_PX / 2 ≈ 5.36 and height 45 × SPRITE_PX ≈ 9.64 world
                    // units, rising from the foot point.
                    val w = HIDDEN_NPC_PICK_W_PX * SPRITE_PX * 0.5f
                    val h = SPRITE_PX * HIDDEN_NPC_PICK_H_PX
                    val x = d.x
                    val y = d.y
                    val z = d.z
                    var minX = Float.POSITIVE_INFINITY
                    var maxX = Float.NEGATIVE_INFINITY
                    var minY = Float.POSITIVE_INFINITY
                    var maxY = Float.NEGATIVE_INFINITY
                    var hit = false
                    // Projects the four corners and keeps their screen-space bounding box; corners
                    // that fail to project are skipped.
                    for (ox in floatArrayOf(-w, w)) {
                        for (oy in floatArrayOf(0f, h)) {
                            val wx = x + rightX * ox + upX * oy
                            val wy = y + rightY * ox + upY * oy
                            val wz = z + rightZ * ox + upZ * oy
                            if (!projectToScreen(wx, wy, wz, projected)) {
                                continue
                            }
                            hit = true
                            val px = projected[0]
                            if (px < minX) minX = px
                            if (px > maxX) maxX = px
                            val py = projected[1]
                            if (py < minY) minY = py
                            if (py > maxY) maxY = py
                        }
                    }
                    // The tap must fall inside the box grown by 12 px on each side; the score is
                    // the distance to the box centre.
                    if (hit && !(screenX < minX - 12f) && !(screenX > maxX + 12f) &&
                        !(screenY < minY - 12f) && !(screenY > maxY + 12f)
                    ) {
                        val dist = Math.hypot(
                            (screenX - (minX + maxX) * 0.5f).toDouble(),
                            (screenY - (minY + maxY) * 0.5f).toDouble(),
                        ).toFloat()
                        if (dist < bestScore) {
                            bestScore = dist
                            bestTag = id
                        }
                    }
                }
                continue
            }
            // Quad size in world units. A 100 × 120 px texture gives a half width of 10.7 and a
            // height of 25.7.
            val w = d.pixelW * SPRITE_PX * 0.5f
            val h = (d.pixelH * SPRITE_PX).coerceAtLeast(1f)
            // Foot padding shifts the quad down by that many sprite pixels, the same shift
            // drawPlayer applies. Negative padding counts as 0.
            val footShiftPx = ((d.footPad - 0.0f) * SPRITE_PX).coerceAtLeast(0f)
            val rise = d.risePx * SPRITE_PX
            val x = d.x
            val y = d.y
            val z = d.z

            var minX = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var minY = Float.POSITIVE_INFINITY
            var maxY = Float.NEGATIVE_INFINITY
            var hit = false

            // A centred sprite has its middle at rise - footShift; otherwise its bottom edge sits
            // there.
            val bottomOffset = if (d.centered) {
                rise - footShiftPx - h * 0.5f
            } else {
                rise + (-footShiftPx)
            }
            val topOffset = bottomOffset + h
            for (ox in floatArrayOf(-w, w)) {
                for (oy in floatArrayOf(bottomOffset, topOffset)) {
                    val wx = x + rightX * ox + upX * oy
                    val wy = y + rightY * ox + upY * oy
                    val wz = z + rightZ * ox + upZ * oy
                    if (!projectToScreen(wx, wy, wz, projected)) {
                        continue
                    }
                    hit = true
                    val px = projected[0]
                    if (px < minX) minX = px
                    if (px > maxX) maxX = px
                    val py = projected[1]
                    if (py < minY) minY = py
                    if (py > maxY) maxY = py
                }
            }
            // No corner projected, so the entity is off the usable depth range and can't be hit.
            if (!hit) continue
            // The halo is 12 px for most types and 48 px for warps.
            if (screenX < minX - clickRadius || screenX > maxX + clickRadius ||
                screenY < minY - clickRadius || screenY > maxY + clickRadius
            ) {
                continue
            }
            val cx = (minX + maxX) * 0.5f
            val cy = (minY + maxY) * 0.5f
            var score = Math.hypot((screenX - cx).toDouble(), (screenY - cy).toDouble()).toFloat()
            // Companions of kind 6 and 8 win taps more easily.
            if (CompanionLayout.isCompanion(id) &&
                (CompanionLayout.companionKind(id) == 6 || CompanionLayout.companionKind(id) == 8)
            ) {
                // Example: a tap 30 px from such a companion's centre scores 10.5 and beats
                // another entity whose centre is 20 px away.
                score *= 0.35f
            }
            if (score < bestScore) {
                bestScore = score
                bestTag = id
            }
        }
        return bestTag
    }

    /**
     * Same test as the hidden-NPC branch of pickEntity, but for caller-supplied positions: each
     * target gets a fixed 50 × 45 px quad above its point and a 12 px halo, and the closest box
     * centre wins. Returns null for an empty list or when nothing is hit.
     */
    fun pickHiddenNpc(screenX: Float, screenY: Float, targets: List<HiddenPickTarget>): Long? {
        if (targets.isEmpty()) return null

        val right = cameraRight()
        val up = cameraUp()
        val rightX = right[0]
        val rightY = right[1]
        val rightZ = right[2]
        val upX = up[0]
        val upY = up[1]
        val upZ = up[2]
        val projected = FloatArray(2)
        val w = HIDDEN_NPC_PICK_W_PX * SPRITE_PX * 0.5f
        val h = SPRITE_PX * HIDDEN_NPC_PICK_H_PX
        var bestTag: Long? = null
        var bestScore = Float.MAX_VALUE

        for (target in targets) {
            val x = target.x
            val y = target.y
            val z = target.z
            var minX = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var minY = Float.POSITIVE_INFINITY
            var maxY = Float.NEGATIVE_INFINITY
            var hit = false
            for (ox in floatArrayOf(-w, w)) {
                for (oy in floatArrayOf(0f, h)) {
                    val wx = x + rightX * ox + upX * oy
                    val wy = y + rightY * ox + upY * oy
                    val wz = z + rightZ * ox + upZ * oy
                    if (!projectToScreen(wx, wy, wz, projected)) {
                        continue
                    }
                    hit = true
                    val px = projected[0]
                    if (px < minX) minX = px
                    if (px > maxX) maxX = px
                    val py = projected[1]
                    if (py < minY) minY = py
                    if (py > maxY) maxY = py
                }
            }
            if (!hit) continue
            if (screenX < minX - 12f || screenX > maxX + 12f ||
                screenY < minY - 12f || screenY > maxY + 12f
            ) {
                continue
            }
            val dist = Math.hypot(
                (screenX - (minX + maxX) * 0.5f).toDouble(),
                (screenY - (minY + maxY) * 0.5f).toDouble(),
            ).toFloat()
            if (dist < bestScore) {
                bestScore = dist
                bestTag = target.id
            }
        }
        return bestTag
    }

    /**
     * Tests a tap against the player's quad at the orbit target, grown by 12 px. A missing texture
     * or an alpha below 0.02 means no hit, the same conditions under which drawPlayer skips
     * drawing.
     */
    fun hitTestPlayer(screenX: Float, screenY: Float): Boolean {
        if (playerTex == 0) return false
        if (playerAlpha < 0.02f) return false
        val right = cameraRight()
        val up = cameraUp()
        val rightX = right[0]
        val rightY = right[1]
        val rightZ = right[2]
        val upX = up[0]
        val upY = up[1]
        val upZ = up[2]
        val projected = FloatArray(2)
        // Screen bounds of the player quad.
        val h = (playerPixelH * SPRITE_PX).coerceAtLeast(1f)
        val w = playerPixelW * SPRITE_PX * 0.5f
        // Same foot-pad shift and size as drawPlayer, so the box matches the drawn quad.
        val footShiftPx = ((playerBodyFootPadPx - 0.0f) * SPRITE_PX).coerceAtLeast(0f)
        val cx = targetX
        val cy = targetY
        val cz = targetZ
        val bottom = -footShiftPx
        val top = h - footShiftPx
        var minX = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        var hit = false
        for (ox in floatArrayOf(-w, w)) {
            for (oy in floatArrayOf(bottom, top)) {
                val wx = cx + rightX * ox + upX * oy
                val wy = cy + rightY * ox + upY * oy
                val wz = cz + rightZ * ox + upZ * oy
                if (!projectToScreen(wx, wy, wz, projected)) {
                    continue
                }
                hit = true
                val px = projected[0]
                if (px < minX) minX = px
                if (px > maxX) maxX = px
                val py = projected[1]
                if (py < minY) minY = py
                if (py > maxY) maxY = py
            }
        }
        if (!hit) return false
        // The ranges are closed, so a tap exactly 12 px outside the box still counts.
        return screenX in (minX - 12f)..(maxX + 12f) && screenY in (minY - 12f)..(maxY + 12f)
    }

    /**
     * Projects a world point with the last mvp into pixels, with the origin at the top left. It
     * fails when clip w is near zero or NDC depth lies outside ±1.1, slightly beyond the clip
     * range. Example: NDC (0.5, -0.5) on a 1080 × 1920 view gives (810, 1440).
     */
    private fun projectToScreen(wx: Float, wy: Float, wz: Float, out: FloatArray): Boolean {
        softZTmp[0] = wx
        softZTmp[1] = wy
        softZTmp[2] = wz
        softZTmp[3] = 1f
        Matrix.multiplyMV(softZTmp, 0, mvp, 0, softZTmp, 0)
        val tw = softZTmp[3]
        if (abs(tw) < 1e-6f) {
            return false
        }
        val nx = softZTmp[0] / tw
        val ny = softZTmp[1] / tw
        val nz = softZTmp[2] / tw
        if (nz < -1.1f || nz > 1.1f) {
            return false
        }
        val sx = (nx * 0.5f + 0.5f) * vpW
        val sy = (1f - (ny * 0.5f + 0.5f)) * vpH
        out[0] = sx
        out[1] = sy
        return true
    }

    // Runs the callback once; failures inside it are swallowed.
    private fun notifyUploadComplete() {
        // The callback is read and cleared before it runs, so it runs once, and a new callback it
        // installs is kept for the next upload.
        val callback = onUploadComplete ?: return
        onUploadComplete = null
        runCatching { callback.invoke() }
    }

    /**
     * Runs for each new EGL context. It sets fixed GL state, builds the three programs, and
     * discards every GL id from any earlier context so later frames recreate them in this one.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // Equal depths pass, so the later of two co-planar fragments wins.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        // Both faces are drawn.
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        // Straight alpha blending is the default; passes that switch to additive or STR blend
        // modes set it back when they finish.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val vs = """
            uniform mat4 uMVP;
            attribute vec3 aPos;
            attribute vec2 aUV;
            attribute vec3 aColor;
            varying vec2 vUV;
            varying vec3 vColor;
            void main() {
                gl_Position = uMVP * vec4(aPos, 1.0);
                vUV = aUV;
                vColor = aColor;
            }
        """
        val fs = """
            precision mediump float;
            uniform sampler2D uTex;
            uniform float uAlpha;
            varying vec2 vUV;
            varying vec3 vColor;
            void main() {
                vec4 c = texture2D(uTex, vUV);
                // roBrowser Models.js discards only fully transparent texels.
                if (c.a == 0.0) discard;
                gl_FragColor = vec4(c.rgb * vColor, c.a * uAlpha);
            }
        """
        // buildProgram returns 0 on a compile or link error; drawFrame then clears the screen and
        // draws nothing.
        program = buildProgram(vs, fs)
        aPos = GLES20.glGetAttribLocation(program, "aPos")
        aUV = GLES20.glGetAttribLocation(program, "aUV")
        aColor = GLES20.glGetAttribLocation(program, "aColor")
        uMVP = GLES20.glGetUniformLocation(program, "uMVP")
        uTex = GLES20.glGetUniformLocation(program, "uTex")
        uAlpha = GLES20.glGetUniformLocation(program, "uAlpha")

        // Ground program: texture tinted by the tile-color atlas, then lit by the
        // vertex color scaled by lightmap alpha plus the lightmap RGB.
        groundProgram = buildProgram(
            vs = """
            uniform mat4 uMVP;
            attribute vec3 aPos;
            attribute vec2 aUV;
            attribute vec2 aLightUV;
            attribute vec2 aTileUV;
            attribute vec3 aColor;
            varying vec2 vUV;
            varying vec2 vLightUV;
            varying vec2 vTileUV;
            varying vec3 vColor;
            void main() {
                gl_Position = uMVP * vec4(aPos, 1.0);
                vUV = aUV;
                vLightUV = aLightUV;
                vTileUV = aTileUV;
                vColor = aColor;
            }
        """,
            fs = """
            precision mediump float;
            uniform sampler2D uTex;
            uniform sampler2D uLightmap;
            uniform sampler2D uTileColor;
            varying vec2 vUV;
            varying vec2 vLightUV;
            varying vec2 vTileUV;
            varying vec3 vColor;
            void main() {
                vec4 c = texture2D(uTex, vUV);
                if (c.a < 0.1) discard;
                if (vTileUV.s != 0.0 || vTileUV.t != 0.0) {
                    // RGB only: blending is on, so tinting alpha would punch
                    // translucent seams next to cells with no top surface.
                    c.rgb *= texture2D(uTileColor, vTileUV).rgb;
                }
                vec4 lm = texture2D(uLightmap, vLightUV);
                vec3 lit = c.rgb * vColor * lm.a + lm.rgb;
                gl_FragColor = vec4(clamp(lit, 0.0, 1.0), c.a);
            }
        """
        )
        // Ground program locations; a groundProgram of 0 skips the ground pass.
        gAPos = GLES20.glGetAttribLocation(groundProgram, "aPos")
        gAUV = GLES20.glGetAttribLocation(groundProgram, "aUV")
        gALightUV = GLES20.glGetAttribLocation(groundProgram, "aLightUV")
        gATileUV = GLES20.glGetAttribLocation(groundProgram, "aTileUV")
        gAColor = GLES20.glGetAttribLocation(groundProgram, "aColor")
        gUMVP = GLES20.glGetUniformLocation(groundProgram, "uMVP")
        gUTex = GLES20.glGetUniformLocation(groundProgram, "uTex")
        gULightmap = GLES20.glGetUniformLocation(groundProgram, "uLightmap")
        gUTileColor = GLES20.glGetUniformLocation(groundProgram, "uTileColor")

        // Water program: vertices wave vertically by
        // sin(deg2rad * (uWaterOffset + 0.5 * uWavePitch * (rx + rz + diff))) * uWaveHeight.
        waterProgram = buildProgram(
            vs = """
            uniform mat4 uMVP;
            uniform float uWaveHeight;
            uniform float uWavePitch;
            uniform float uWaterOffset;
            attribute vec3 aPos;
            attribute vec2 aUV;
            varying vec2 vUV;
            const float PI = 3.14159265358979323846264;
            void main() {
                float rx = aPos.x * 0.2;
                float rz = aPos.z * 0.2;
                float x = mod(rx, 2.0);
                float y = mod(rz, 2.0);
                float diff = x < 1.0 ? (y < 1.0 ? 1.0 : -1.0) : 0.0;
                float height = sin((PI / 180.0) * (uWaterOffset + 0.5 * uWavePitch * (rx + rz + diff))) * uWaveHeight;
                gl_Position = uMVP * vec4(aPos.x, aPos.y + height, aPos.z, 1.0);
                vUV = aUV;
            }
        """,
            fs = """
            precision mediump float;
            uniform sampler2D uTex;
            uniform float uOpacity;
            varying vec2 vUV;
            void main() {
                vec4 c = texture2D(uTex, vUV);
                gl_FragColor = vec4(c.rgb, uOpacity);
            }
        """
        )
        // Water program locations; drawWater returns early while waterProgram is 0.
        wAPos = GLES20.glGetAttribLocation(waterProgram, "aPos")
        wAUV = GLES20.glGetAttribLocation(waterProgram, "aUV")
        wUMVP = GLES20.glGetUniformLocation(waterProgram, "uMVP")
        wUTex = GLES20.glGetUniformLocation(waterProgram, "uTex")
        wUWaveHeight = GLES20.glGetUniformLocation(waterProgram, "uWaveHeight")
        wUWavePitch = GLES20.glGetUniformLocation(waterProgram, "uWavePitch")
        wUWaterOffset = GLES20.glGetUniformLocation(waterProgram, "uWaterOffset")
        wUOpacity = GLES20.glGetUniformLocation(waterProgram, "uOpacity")

        Log.i("MapRenderer", "GL ready program=" + program + " ground=" + groundProgram + " water=" + waterProgram)

        // The EGL context may be new, so every previous GL object is dropped and
        // rebuilt on a later frame.
        deleteDraws(groundDraws)
        deleteDraws(modelDraws)
        deleteDraws(skillUnitModelDraws)
        pendingSkillUnitBatches = null
        skillUnitRevUploaded = -1
        waterDraw?.let { deleteVbo(it.vbo) }
        waterDraw = null
        // The shared dynamic VBO is forgotten rather than deleted, so ensureQuadVbo generates a
        // fresh one in this context.
        quadVbo = 0
        quadVboBytes = 0
        for (t in texCache.values) deleteTex(t)
        texCache.clear()
        for (t in strTexCache.values) deleteTex(t)
        strTexCache.clear()
        strTexOwner.clear()
        if (whiteTex != 0) { deleteTex(whiteTex); whiteTex = 0 }
        if (neutralLightmapTex != 0) { deleteTex(neutralLightmapTex); neutralLightmapTex = 0 }
        if (waterFallbackTex != 0) { deleteTex(waterFallbackTex); waterFallbackTex = 0 }
        clearWaterFrames()
        if (playerTex     != 0) { deleteTex(playerTex);     playerTex     = 0 }
        if (shadowTex     != 0) { deleteTex(shadowTex);     shadowTex     = 0 }
        if (lightmapTex != 0) { deleteTex(lightmapTex); lightmapTex = 0 }
        if (tileColorTex != 0) { deleteTex(tileColorTex); tileColorTex = 0 }
        if (warpRingTex != 0) { deleteTex(warpRingTex); warpRingTex = 0 }
        if (warpPok1Tex != 0) { deleteTex(warpPok1Tex); warpPok1Tex = 0 }
        if (auraRingTex != 0) { deleteTex(auraRingTex); auraRingTex = 0 }
        if (auraPikaTex != 0) { deleteTex(auraPikaTex); auraPikaTex = 0 }
        if (auraWhiteTex != 0) { deleteTex(auraWhiteTex); auraWhiteTex = 0 }
        if (songTileTex != 0) { deleteTex(songTileTex); songTileTex = 0 }
        auraRingUploaded = null
        auraPikaUploaded = null
        auraWhiteUploaded = null
        if (skillBashTex != 0) { deleteTex(skillBashTex); skillBashTex = 0 }
        if (skillMagnumTex != 0) { deleteTex(skillMagnumTex); skillMagnumTex = 0 }
        if (skillFirePillarTex != 0) { deleteTex(skillFirePillarTex); skillFirePillarTex = 0 }
        if (skillBeginSpellTex != 0) { deleteTex(skillBeginSpellTex); skillBeginSpellTex = 0 }
        if (skillSafetyWallTex != 0) { deleteTex(skillSafetyWallTex); skillSafetyWallTex = 0 }
        if (skillHealTex != 0) { deleteTex(skillHealTex); skillHealTex = 0 }
        if (skillSanctuaryTex != 0) { deleteTex(skillSanctuaryTex); skillSanctuaryTex = 0 }
        if (skillGuardTex != 0) { deleteTex(skillGuardTex); skillGuardTex = 0 }
        if (skillDefenderTex != 0) { deleteTex(skillDefenderTex); skillDefenderTex = 0 }
        if (skillReflectShieldTex != 0) { deleteTex(skillReflectShieldTex); skillReflectShieldTex = 0 }
        if (skillPortalTex != 0) { deleteTex(skillPortalTex); skillPortalTex = 0 }
        if (skillPortalAlphaTex != 0) { deleteTex(skillPortalAlphaTex); skillPortalAlphaTex = 0 }
        if (skillLockOnTex != 0) { deleteTex(skillLockOnTex); skillLockOnTex = 0 }
        if (skillResurrectionRingTex != 0) { deleteTex(skillResurrectionRingTex); skillResurrectionRingTex = 0 }
        naviGroundTexByBmp.values.forEach { if (it != 0) deleteTex(it) }
        naviGroundTexByBmp.clear()
        naviGroundDecals = emptyList()
        if (skillIceHornTex != 0) { deleteTex(skillIceHornTex); skillIceHornTex = 0 }
        if (skillStoneHornTex != 0) { deleteTex(skillStoneHornTex); skillStoneHornTex = 0 }
        if (landProtectorTex != 0) { deleteTex(landProtectorTex); landProtectorTex = 0 }
        landProtectorUploaded = null
        iceHornUploaded = null
        stoneHornUploaded = null
        warpRingUploaded = null
        warpPok1Uploaded = null
        skillBashUploaded = null
        skillMagnumUploaded = null
        skillFirePillarUploaded = null
        skillBeginSpellUploaded = null
        skillSafetyWallUploaded = null
        skillHealUploaded = null
        skillSanctuaryUploaded = null
        skillGuardUploaded = null
        skillDefenderUploaded = null
        skillReflectShieldUploaded = null
        skillPortalUploaded = null
        skillPortalAlphaUploaded = null
        skillLockOnUploaded = null
        skillResurrectionRingUploaded = null

        // Drop per-entity billboard VBO cache so it rebuilds with fresh handles next frame.
        entityDraws.clear()
        // Forces syncNearbyTextures on the next frame so entity textures are uploaded again; the
        // life bar, name plate and cast bar helpers drop their caches too.
        nearbyDirty = true
        EntityLifeBars.clearCache()
        EntityNamePlates.clearCache()
        EntityCastBars.clearCache()

        // Rebuild the map, player texture and shadow texture on the next frame.
        pendingUpload = true
        playerTexDirty = true
        shadowTexDirty = true
    }

    /**
     * Stores the viewport size. A zero height gives aspect 1, and a zero size counts as 1 pixel
     * for the maths. Rotating to portrait raises distanceMax; rotating back lowers it, and the
     * distance is clamped again.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        vpW = width.coerceAtLeast(1).toFloat()
        vpH = height.coerceAtLeast(1).toFloat()
        aspect = if (height <= 0) 1f else width.toFloat() / height
        // Keep the camera distance within the current allowed range.
        distance = distance.coerceIn(DISTANCE_MIN, distanceMax())
        Log.i("MapRenderer", "viewport ${width}x$height aspect=$aspect")
    }

    /**
     * The timing brackets close even when drawFrame throws.
     */
    override fun onDrawFrame(gl: GL10?) {
        val stats = fpsStats
        stats?.beginDraw()
        try {
            drawFrame()
        } finally {
            stats?.endDraw()
        }
    }

    // ── 渲染 ──────────────────────────────────────────────────────────────
    private fun drawFrame() {
        // Pending uploads run first, so this frame already draws the new data. The completion
        // callback fires even if uploadWorld threw; the error is only logged.
        if (pendingUpload) {
            try { uploadWorld() } catch (t: Throwable) { Log.e("MapRenderer","uploadWorld failed",t) }
            notifyUploadComplete()
        }
        if (playerTexDirty) {
            try { uploadPlayer() } catch (t: Throwable) { Log.e("MapRenderer","uploadPlayer failed",t) }
        }
        if (shadowTexDirty) {
            try { uploadShadow() } catch (t: Throwable) { Log.e("MapRenderer","uploadShadow failed",t) }
        }

        // The flag is cleared even if the sync threw, so a failed sync is not retried until the
        // next setNearbyEntities call.
        if (nearbyDirty) {
            try { syncNearbyTextures() } catch (t: Throwable) { Log.e("MapRenderer","syncNearby failed",t) }
            nearbyDirty = false
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // With no program or no world, the frame shows only the clear colour.
        if (program == 0) return
        val w = world ?: return
        distance = distance.coerceIn(DISTANCE_MIN, distanceMax())
        clampCamera()

        // 15° vertical field of view, with near plane 5 and far plane 5000; drawVisible uses the
        // same far distance.
        Matrix.perspectiveM(proj, 0, 15f, aspect, 5f, 5000f)
        val hyp = distance * cos(pitch)
        // targetY 是脚下高度；眼睛沿 -Y（上方）偏移 distance*sin(pitch)。
        val quakePad = quakeOffsetProvider?.invoke() ?: 0f
        // Worked example: distance 250, pitch 50° and yaw 0.4 give hyp = 160.7 and eye = target +
        // (62.6, -191.5, -148.0) before any shake. The -191.5 in y puts the eye above the target.
        eyeX = targetX + sin(yaw) * hyp + quakePad
        eyeY = targetY - distance * sin(pitch)
        // 震动偏移时，z 也略微跟随
        eyeZ = targetZ - hyp * cos(yaw) + quakePad * 0.7f
        // Unit look direction. The length is floored at 1e-6 so a zero distance can't divide by
        // zero.
        run {
            val dx = targetX - eyeX
            val dy = targetY - eyeY
            val dz = targetZ - eyeZ
            val len = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(1e-6f)
            lookX = dx / len; lookY = dy / len; lookZ = dz / len
        }
        // up 向量取 (0, -1, 0)：-Y 朝上。
        Matrix.setLookAtM(view, 0, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, 0f, -1f, 0f)
        // mvp = proj × view. Picking keeps using this one until the next frame replaces it.
        Matrix.multiplyMM(mvp, 0, proj, 0, view, 0)

        // A. 地面（独立 shader，顶点含 lightmap / tileColor UV）
        if (groundProgram != 0 && groundDraws.isNotEmpty()) {
            // Sampler units: 0 holds the surface texture (bound per batch), 1 the lightmap, and 2
            // the tile colour.
            GLES20.glUseProgram(groundProgram)
            GLES20.glUniformMatrix4fv(gUMVP, 1, false, mvp, 0)
            GLES20.glUniform1i(gUTex, 0)
            GLES20.glUniform1i(gULightmap, 1)
            // 纹理单元 2：tileColor（未上传时用白色纹理）
            GLES20.glUniform1i(gUTileColor, 2)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            // The neutral lightmap is opaque black, so lm.a = 1 and lm.rgb = 0 and the shader
            // reduces to c.rgb × vColor. A white tile-colour texture likewise leaves c unchanged.
            val lm = if (lightmapEnabled) lightmapTex.takeIf { it != 0 } else null
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lm ?: neutralLightmapTexture())
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
            val tc = tileColorTex.takeIf { it != 0 } ?: whiteTexture()
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tc)
            // Switches back to unit 0 so drawGroundBatch's bind replaces the surface texture, not
            // the tile colour.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            for (d in groundDraws) drawGroundBatch(d)
        }

        // B. 模型
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uMVP, 1, false, mvp, 0)
        GLES20.glUniform1i(uTex, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // 视锥剔除 + draw 计数
        var modelCulled = 0
        // Batches whose bounding sphere is wholly behind the camera or beyond the far plane are
        // skipped and counted.
        for (d in modelDraws) {
            if (!drawVisible(d)) { modelCulled++; continue }
            drawBatch(d)
        }
        fpsStats?.let {
            it.groundBatches = groundDraws.size
            it.modelBatches = modelDraws.size
            it.modelCulled = modelCulled
        }

        // Skill-unit models queued since the last frame are uploaded here, between the two model
        // passes, and drawn with the same culling.
        uploadSkillUnitModelsIfNeeded()
        for (d in skillUnitModelDraws) { if (drawVisible(d)) drawBatch(d) }
        // invView comes from this frame's final view; the billboard and effect passes below rely
        // on it through applyDepthCorrection.
        softZViewReady = Matrix.invertM(invView, 0, view, 0)

        // C. 技能/地面特效，然后水面；实体在水面之后绘制
        drawWarpEffects()
        drawSkillCylinders()
        drawSongTiles()
        drawLandProtectorTiles()
        drawQuadHorns()
        drawLevel99Auras()
        drawLockOns()
        drawNavigationGround()
        drawResurrectionRings()
        drawWater(w)

        // World sprites and the player come first, then STR layers, then the UI-overlay sprites,
        // which draw without depth testing.
        drawNearbyEntities(uiOverlaysOnly = false)
        drawStrEffects()
        drawNearbyEntities(uiOverlaysOnly = true)
    }

    /** 绑定 Draw 的 VBO/纹理并一次 drawArrays；d.count<=0 或 vbo==0 时 no-op */
    private fun drawGroundBatch(d: Draw) {
        // Ground byte offsets: position 0, UV 12, lightmap UV 20, tile UV 28, colour 36, stride
        // 48. The texture bind targets the active unit, which drawFrame leaves at unit 0.
        if (d.count <= 0 || d.vbo == 0) return
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, d.tex)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, d.vbo)
        GLES20.glEnableVertexAttribArray(gAPos)
        GLES20.glVertexAttribPointer(gAPos, 3, GLES20.GL_FLOAT, false, GROUND_STRIDE, 0)
        GLES20.glEnableVertexAttribArray(gAUV)
        GLES20.glVertexAttribPointer(gAUV, 2, GLES20.GL_FLOAT, false, GROUND_STRIDE, 12)
        GLES20.glEnableVertexAttribArray(gALightUV)
        GLES20.glVertexAttribPointer(gALightUV, 2, GLES20.GL_FLOAT, false, GROUND_STRIDE, 20)
        GLES20.glEnableVertexAttribArray(gATileUV)
        GLES20.glVertexAttribPointer(gATileUV, 2, GLES20.GL_FLOAT, false, GROUND_STRIDE, 28)
        GLES20.glEnableVertexAttribArray(gAColor)
        GLES20.glVertexAttribPointer(gAColor, 3, GLES20.GL_FLOAT, false, GROUND_STRIDE, 36)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, d.count)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /** 绑定 Draw 的 VBO/纹理并一次 drawArrays；d.count<=0 或 vbo==0 时 no-op。alpha 透明渐变用。 */
    private fun drawBatch(d: Draw, alpha: Float = 1f) = drawBound(d.tex, d.vbo, d.count, alpha)

    /** 共享模型/形象精灵着色器的 VBO 绘制；资源句柄由调用方持有。 */
    private fun drawBound(tex: Int, vbo: Int, count: Int, alpha: Float = 1f) {
        // Sprite byte offsets: position 0, UV 12, colour 20, stride 32. Expects the sprite program
        // to be in use. Alpha is clamped to 0..1 before it becomes uAlpha, and an empty count or a
        // 0 VBO draws nothing.
        if (count <= 0 || vbo == 0) return
        GLES20.glUniform1f(uAlpha, alpha.coerceIn(0f, 1f))
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, STRIDE, 0)
        GLES20.glEnableVertexAttribArray(aUV)
        GLES20.glVertexAttribPointer(aUV,  2, GLES20.GL_FLOAT, false, STRIDE, 12)
        GLES20.glEnableVertexAttribArray(aColor)
        GLES20.glVertexAttribPointer(aColor, 3, GLES20.GL_FLOAT, false, STRIDE, 20)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /**
     * 球形视锥剔除：包围球是否整个落在摄像机后方。
     * 简化原则：球心沿 forward 投影 < -radius 才剔除。FOV 判断放过一些（多画一点），
     * 但避免边缘遮挡。distance 远裁剪也过滤。
     */
    private fun drawVisible(d: Draw): Boolean {
        // Draws without bounds (minX at its -inf default) are never culled. Example: eye at the
        // origin, look (0,0,1), sphere centre at z = -50 with radius 20 gives dotFwd + radius =
        // -30, which is culled; radius 60 gives +10, which is drawn.
        if (d.minX == Float.NEGATIVE_INFINITY) return true
        val cx = (d.minX + d.maxX) * 0.5f
        val cy = (d.minY + d.maxY) * 0.5f
        val cz = (d.minZ + d.maxZ) * 0.5f
        val rx = (d.maxX - d.minX) * 0.5f
        val ry = (d.maxY - d.minY) * 0.5f
        val rz = (d.maxZ - d.minZ) * 0.5f
        val radius = sqrt(rx * rx + ry * ry + rz * rz)
        // 球心相对相机
        val dx = cx - eyeX; val dy = cy - eyeY; val dz = cz - eyeZ
        val dist2 = dx * dx + dy * dy + dz * dz
        // 沿 forward 方向的有向距离；< -radius 表示全在相机后面 → 剔除
        val dotFwd = dx * lookX + dy * lookY + dz * lookZ
        if (dotFwd + radius < 0f) return false
        // 远裁剪（与透视矩阵远平面 5000 对齐）
        val far = 5000f
        if (dist2 > (far + radius) * (far + radius)) return false
        return true
    }

    /**
     * 在玩家脚底画阴影 billboard。
     */
    private fun drawPlayerShadow() {
        // Skipped when the shadow is hidden, untextured or scaled to 0, or when the player is
        // nearly transparent. worldW and worldH are half sizes: a 35 × 17 px shadow at scale 1
        // spans about 7.5 × 3.6 world units.
        if (!showPlayerShadow || shadowTex == 0 || playerShadowScale <= 0f) return
        if (playerAlpha < 0.02f) return

        val rightRaw = cameraRight()
        val upRaw = cameraUp()
        val rxf = rightRaw[0]; val ryf = rightRaw[1]; val rzf = rightRaw[2]
        val uxf = upRaw[0]; val uyf = upRaw[1]; val uzf = upRaw[2]

        val worldW = shadowPixelW * SPRITE_PX * 0.5f * playerShadowScale
        val worldH = shadowPixelH * SPRITE_PX * 0.5f * playerShadowScale
        val cx = targetX
        val cz = targetZ
        // 阴影贴在 targetY（脚底），略抬高 0.05
        val groundY = targetY - 0.05f
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            -worldW, -worldH, 0f, 1f, billboardVerts, 0)
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            worldW, -worldH, 1f, 1f, billboardVerts, 8)
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            worldW, worldH, 1f, 0f, billboardVerts, 16)
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            -worldW, -worldH, 0f, 1f, billboardVerts, 24)
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            worldW, worldH, 1f, 0f, billboardVerts, 32)
        drawShadowCorner(cx, rxf, uxf, groundY, ryf, uyf, cz, rzf, uzf,
            -worldW, worldH, 0f, 0f, billboardVerts, 40)

        // Depth is flattened with an extra bias of 3 toward the camera, and depth writes are off,
        // so the shadow doesn't hide the player sprite drawn next at the same spot.
        applyDepthCorrection(billboardVerts, cx, groundY, cz, extraBias = 3f)
        GLES20.glDepthMask(false)
        drawQuad(shadowTex, billboardVerts)
        GLES20.glDepthMask(true)
    }

    /**
     * Writes one shadow vertex: the centre offset along camera right and the tilted up axis, the
     * UV, and white colour so the texture is drawn untinted.
     */
    private fun drawShadowCorner(
        cx: Float, rx: Float, ux: Float, cy: Float,
        ry: Float, uy: Float, cz: Float,
        rz: Float, uz: Float, right: Float, up: Float, u: Float, v: Float,
        dst: FloatArray, off: Int
    ) {
        dst[off]     = cx  + rx * right  + ux * up
        dst[off + 1] = cy  + ry * right  + uy * up
        dst[off + 2] = cz  + rz * right  + uz * up
        dst[off + 3] = u
        dst[off + 4] = v
        dst[off + 5] = 1f
        dst[off + 6] = 1f
        dst[off + 7] = 1f
    }

    /**
     * 在角色当前位置画 Billboard——始终面朝摄像机。
     */
    private fun drawPlayer() {
        // Player billboard at the orbit target, tinted by playerTint and faded by playerAlpha. It
        // is depth-flattened with BODY_DEPTH_TEST_BIAS (3) plus the pitch bias and drawn without
        // writing depth.
        val tex = playerTex
        if (tex == 0) return
        val alpha = playerAlpha.coerceIn(0f, 1f)
        if (alpha < 0.02f) return

        val rightRaw = cameraRight()
        val upRaw = cameraUp()
        val rxf = rightRaw[0]; val ryf = rightRaw[1]; val rzf = rightRaw[2]
        val uxf = upRaw[0]; val uyf = upRaw[1]; val uzf = upRaw[2]

        // 精灵像素尺寸 × SPRITE_PX → 世界单位；高度至少 1
        val frameH = (playerPixelH * SPRITE_PX).coerceAtLeast(1f)
        val frameW = playerPixelW * SPRITE_PX
        // 脚底透明留白换算为世界单位，精灵整体下移这么多
        val footPad = (playerBodyFootPadPx * SPRITE_PX).coerceAtLeast(0f)
        val bottomY = -footPad
        val topY = frameH - footPad
        val leftX = -frameW * 0.5f
        val rightX = frameW * 0.5f
        val cx = targetX
        val cy = targetY
        val cz = targetZ

        val u0 = 0f; val u1 = 1f
        // v runs from 1 at the bottom edge to 0 at the top, so bitmap row 0 appears at the top of
        // the quad.
        val v0 = 1f; val v1 = 0f

        // 构造 2 三角 billboard（6 顶点，带 UV 与玩家染色）
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, leftX, bottomY, u0, v0, billboardVerts, 0)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, rightX, bottomY, u1, v0, billboardVerts, 8)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, rightX, topY, u1, v1, billboardVerts, 16)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, leftX, bottomY, u0, v0, billboardVerts, 24)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, rightX, topY, u1, v1, billboardVerts, 32)
        drawPlayerCorner(cx, rxf, uxf, cy, ryf, uyf, cz, rzf, uzf, leftX, topY, u0, v1, billboardVerts, 40)
        applyDepthCorrection(billboardVerts, cx, cy, cz, extraBias = BODY_DEPTH_TEST_BIAS)
        GLES20.glDepthMask(false)
        drawQuad(tex, billboardVerts, alpha)
        GLES20.glDepthMask(true)
    }

    /**
     * Same corner placement as drawShadowCorner, but it writes the player tint as the vertex
     * colour.
     */
    private fun drawPlayerCorner(
        cx: Float, rx: Float, ux: Float, cy: Float, ry: Float, uy: Float, cz: Float, rz: Float, uz: Float,
        horz: Float, vert: Float, u: Float, v: Float, dst: FloatArray, off: Int
    ) {
        dst[off]     = cx  + rx * horz  + ux * vert
        dst[off + 1] = cy  + ry * horz  + uy * vert
        dst[off + 2] = cz  + rz * horz  + uz * vert
        dst[off + 3] = u
        dst[off + 4] = v
        dst[off + 5] = playerTintR
        dst[off + 6] = playerTintG
        dst[off + 7] = playerTintB
    }

    /**
     * Reconciles entityDraws with the latest snapshot. Present ids get their deadline cleared.
     * Absent lingering types get now + 1500 ms once. Other absent ids get now and are removed in
     * this same pass. Example: a lingering entity missing at 10 000 ms is dropped by the first
     * sync at or after 11 500 ms, and a sync runs only after another setNearbyEntities call.
     */
    private fun syncNearbyTextures() {
        val list = nearbyEntities
        val now = SystemClock.uptimeMillis()
        val keepIds = nearbyKeepIds
        keepIds.clear()
        for (e in list) {
            keepIds.add(e.id)
        }
        for ((id, st) in entityDraws) {
            if (id in keepIds) {
                st.lingerUntilMs = 0L
            } else if (shouldLingerEntity(st.objectType)) {
                if (st.lingerUntilMs == 0L) {
                    st.lingerUntilMs = now + ENTITY_LINGER_MS
                }
            } else {
                st.lingerUntilMs = now
            }
        }
        // Stale ids are collected first and removed afterwards, so the map isn't changed while its
        // keys are being iterated.
        val stale = nearbyStaleIds
        stale.clear()
        for (id in entityDraws.keys) {
            if (id in keepIds) continue
            val st = entityDraws[id]
            val deadline = st?.lingerUntilMs ?: 0L
            if (deadline != 0L && now >= deadline) {
                stale.add(id)
            }
        }
        for (id in stale) {
            val s = entityDraws.remove(id)
            // Removed entries free their texture; ids present in the new snapshot are never stale.
            if (s != null && s.tex != 0) deleteTex(s.tex)
        }
        // Copies every field of each present entity. The texture is rebuilt only when there is
        // none, the bitmap instance changed, or the filter mode changed.
        for (b in list) {
            val st = entityDraws.getOrPut(b.id) { EntityDraw() }
            st.id = b.id
            st.x = b.x
            st.y = b.y
            st.z = b.z
            st.faceDirX = b.faceDirX
            st.faceDirY = b.faceDirY
            st.faceDirZ = b.faceDirZ
            // An entity is a UI overlay when the snapshot says so or CompanionLayout marks its id
            // as one. Alpha is clamped to 0..1 and scale to at least 0.
            st.uiOverlay = b.uiOverlay || CompanionLayout.isUiOverlay(b.id)
            st.noDepth = b.noDepth
            st.risePx = b.risePx
            st.slidePx = b.slidePx
            st.alpha = b.alpha.coerceIn(0f, 1f)
            st.scale = b.scale.coerceAtLeast(0f)
            st.scaleY = b.scaleY
            st.centered = b.centered
            st.showShadow = b.showShadow
            st.shadowScale = b.shadowScale
            st.objectType = b.objectType
            st.jobId = b.jobId
            st.drawOrder = b.drawOrder
            st.additive = b.additive
            st.tintR = b.tintR
            st.tintG = b.tintG
            st.tintB = b.tintB
            st.lingerUntilMs = 0L
            val bmp = b.bitmap
            if (bmp != null && !bmp.isRecycled &&
                (st.tex == 0 || bmp !== st.lastBmp || b.nearestFilter != st.nearestFilter)
            ) {
                // The new texture is made before the old one is deleted, and the pixel size and
                // foot pad follow the new bitmap.
                val newTex = uploadBitmap(bmp, false, false, nearest = b.nearestFilter)
                if (st.tex != 0) deleteTex(st.tex)
                st.tex = newTex
                st.lastBmp = bmp
                st.nearestFilter = b.nearestFilter
                st.pixelW = bmp.width.toFloat().coerceAtLeast(1f)
                st.pixelH = bmp.height.toFloat().coerceAtLeast(1f)
                st.footPad = b.bodyFootPadPx
                continue
            }
            // With the same bitmap, only a positive foot pad replaces the stored one, so a 0
            // doesn't erase an earlier pad.
            if (bmp != null && b.bodyFootPadPx > 0f) {
                st.footPad = b.bodyFootPadPx
            }
        }
    }

    /**
     * Draws warp rings additively without depth writes. For each warp, every WarpFx layer at every
     * overlapping age becomes a cylinder, and samples with alpha under 0.02 or height under 0.05
     * are skipped. Particles follow with the pok1 texture when it exists.
     */
    private fun drawWarpEffects() {
        val effects = warpEffects
        if (effects.isEmpty()) return
        ensureWarpTextures()
        val ringTex = warpRingTex
        if (ringTex == 0) return

        val now = System.currentTimeMillis()
        GLES20.glDepthMask(false)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        for (fx in effects) {
            val ages = WarpFx.duplicateAges(now, fx.startMs)
            for (layer in WarpFx.LAYERS) {
                for (age in ages) {
                    val sample = WarpFx.sampleAnim(layer, age)
                    if (sample.alpha < 0.02f || sample.height < 0.05f) continue
                    val vertCount = WarpFx.expandCylinder(
                        warpUnitCylinder,
                        fx.x,
                        fx.y,
                        fx.z,
                        sample,
                        warpCylinderVerts,
                    )
                    // Both the ring geometry and its alpha go through drawDynamic, which drops a
                    // draw larger than 128 vertices.
                    drawInterleaved(ringTex, warpCylinderVerts, vertCount, sample.alpha)
                }
            }
        }

        val pokTex = warpPok1Tex
        if (pokTex != 0) {
            for (fx in effects) {
                // Particle positions, sizes and alphas come from WarpFx for this warp id and time.
                // Each is a centred square billboard, depth-tested, and it inherits this pass's
                // disabled depth writes.
                val particles = WarpFx.particlesForWarp(fx.id, fx.x, fx.y, fx.z, now, fx.startMs, 0L)
                for (pt in particles) {
                    if (pt.alpha < 0.02f) continue
                    drawCenteredBillboard(
                        tex = pokTex,
                        fx = pt.x,
                        fy = pt.y,
                        fz = pt.z,
                        pixelW = pt.sizePx,
                        pixelH = pt.sizePx,
                        depthTest = true,
                        alpha = pt.alpha,
                    )
                }
            }
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    /**
     * Draws active skill cylinder pulses with depth writes off. The blend function changes only
     * when a pulse's kind wants a different mode from the previous pulse's.
     */
    private fun drawSkillCylinders() {
        val cylinders = skillCylinders
        if (cylinders.isEmpty()) return
        ensureSkillCylinderTextures()

        val now = System.currentTimeMillis()
        GLES20.glDepthMask(false)
        var additiveBlend = true
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        for (pulse in cylinders) {
            val elapsed = (now - pulse.startMs).coerceAtLeast(0L)
            val totalMs = SkillCylinderFx.effectiveDurationMs(pulse)
            val loopUntilKill = SkillCylinderFx.isPersistent(pulse.kind)
            // Pulses past pulseLifetimeMs are skipped, but they stay in the list until the caller
            // replaces it.
            if (elapsed >= SkillCylinderFx.pulseLifetimeMs(pulse)) continue

            val wantBlend = SkillCylinderFx.additiveBlend(pulse.kind)
            if (wantBlend != additiveBlend) {
                additiveBlend = wantBlend
                if (wantBlend) {
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
                } else {
                    GLES20.glBlendFunc(
                        GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    )
                }
            }

            // Rotating kinds spin at now/4 degrees, i.e. 250° per second, wrapped into [0, 2π);
            // other kinds use the pulse's own fixed angle.
            val spinY = if (SkillCylinderFx.rotates(pulse.kind)) {
                var spin = (now / 4.0) / 180.0 * Math.PI
                spin %= Math.PI * 2.0
                if (spin < 0) spin += Math.PI * 2.0
                spin.toFloat()
            } else {
                SkillCylinderFx.pulseAngleY(pulse)
            }

            val cylinderMesh = when (pulse.kind) {
                SkillCylinderFx.Kind.SANCTUARY,
                SkillCylinderFx.Kind.MAGNUS,
                SkillCylinderFx.Kind.GRANDCROSS -> squareUnitCylinder
                SkillCylinderFx.Kind.GUARD -> guardArcCylinder
                SkillCylinderFx.Kind.GRANDCROSS_ARC -> grandcrossArcCylinder
                else -> warpUnitCylinder
            }

            for ((layerIdx, layer) in SkillCylinderFx.layers(pulse.kind).withIndex()) {
                val layerElapsedMs = elapsed - SkillCylinderFx.layerDelayMs(pulse.kind, layerIdx)
                // Each layer starts after its delay. A non-persistent pulse stops drawing a layer
                // once totalMs has passed since that layer started; persistent kinds keep going
                // until removed from the list.
                if (layerElapsedMs < 0 || (!loopUntilKill && layerElapsedMs >= totalMs)) continue
                val ages = SkillCylinderFx.overlappingInstanceAges(layer, layerElapsedMs, cylinderAgesScratch)
                // useAlpha1Texture layers use the portal alpha texture, or the portal texture when
                // that is missing. A resulting 0 skips the layer.
                val tex = when {
                    layer.useAlpha1Texture ->
                        skillPortalAlphaTex.takeIf { it != 0 } ?: skillPortalTex
                    else -> skillCylinderTex(pulse.kind)
                }
                if (tex == 0) continue
                // The layer's repeat cycle, or the whole duration when the layer doesn't repeat.
                // endHold asks sample to hold the final state for persistent, non-repeating layers
                // whose animation isn't 4.
                val cycle = layer.repeatCycleMs.takeIf { it > 0 } ?: totalMs
                val endHold = loopUntilKill &&
                    layer.animation != 4 &&
                    layer.repeatCycleMs <= 0L
                for (age in ages) {
                    val sample = SkillCylinderFx.sample(layer, age, durationMs = cycle, persistent = endHold)
                    if (sample.alpha < 0.02f || sample.height < 0.05f) continue
                    val vertCount = SkillCylinderFx.expandCylinder(
                        cylinderMesh,
                        pulse.x,
                        pulse.y,
                        pulse.z,
                        sample,
                        layer,
                        warpCylinderVerts,
                        spinY,
                    )
                    drawInterleaved(tex, warpCylinderVerts, vertCount, sample.alpha)
                }
            }
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    /**
     * Flat song tiles at their y plus 0.05, which with -Y as up sits slightly below the tile
     * height. Colour comes from the tile's RGB on a white texture, and alpha from t.a; tiles under
     * 0.01 alpha are skipped.
     */
    private fun drawSongTiles() {
        val tiles = songTiles
        if (tiles.isEmpty()) return
        ensureSongTileTexture()
        if (songTileTex == 0) return
        GLES20.glDepthMask(false)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val v = FloatArray(6 * 8)
        for (t in tiles) {
            if (t.a < 0.01f) continue
            val ty = t.y + 0.05f
            val h = t.half
            fun corner(dx: Float, dz: Float, u: Float, w: Float, off: Int) {
                v[off] = t.x + dx
                v[off + 1] = ty
                v[off + 2] = t.z + dz
                v[off + 3] = u
                v[off + 4] = w
                v[off + 5] = t.r
                v[off + 6] = t.g
                v[off + 7] = t.b
            }
            // Two triangles share the (-h,-h) and (h,h) corners; v runs from 1 on the -z edge to 0
            // on the +z edge.
            corner(-h, -h, 0f, 1f, 0)
            corner(h, -h, 1f, 1f, 8)
            corner(h, h, 1f, 0f, 16)
            corner(-h, -h, 0f, 1f, 24)
            corner(h, h, 1f, 0f, 32)
            corner(-h, h, 0f, 0f, 40)
            drawInterleaved(songTileTex, v, 6, t.a)
        }
        GLES20.glDepthMask(true)
    }

    /**
     * Same quad layout as the song tiles, but with white vertex colour and full alpha, textured
     * with the Land Protector bitmap.
     */
    private fun drawLandProtectorTiles() {
        val tiles = landProtectorTiles
        if (tiles.isEmpty()) return
        ensureLandProtectorTexture()
        if (landProtectorTex == 0) return
        GLES20.glDepthMask(false)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val v = landProtectorVerts
        for (t in tiles) {
            val ty = t.y + 0.05f
            val h = t.half
            fun corner(dx: Float, dz: Float, u: Float, w: Float, off: Int) {
                v[off] = t.x + dx
                v[off + 1] = ty
                v[off + 2] = t.z + dz
                v[off + 3] = u
                v[off + 4] = w
                v[off + 5] = 1f
                v[off + 6] = 1f
                v[off + 7] = 1f
            }
            corner(-h, -h, 0f, 1f, 0)
            corner(h, -h, 1f, 1f, 8)
            corner(h, h, 1f, 0f, 16)
            corner(-h, -h, 0f, 1f, 24)
            corner(h, h, 1f, 0f, 32)
            corner(-h, h, 0f, 0f, 40)
            drawInterleaved(landProtectorTex, v, 6, 1f)
        }
        GLES20.glDepthMask(true)
    }

    /**
     * Nothing changes while the bitmap is null or recycled, so the last good texture stays in use.
     */
    private fun ensureLandProtectorTexture() {
        val current = landProtectorBitmap
        if (current == null || current.isRecycled) return
        if (current === landProtectorUploaded) return
        if (landProtectorTex != 0) deleteTex(landProtectorTex)
        landProtectorTex = uploadBitmap(current, false, false)
        landProtectorUploaded = current
    }

    /**
     * Built once and kept until onSurfaceCreated deletes it.
     */
    private fun ensureSongTileTexture() {
        if (songTileTex != 0) return
        val bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xffffffff.toInt())
        songTileTex = uploadBitmap(bmp, false, false)
    }

    /**
     * Level-99 auras in three additive passes: swirl bands, ground pads each turned 23° more than
     * the previous layer, and bubble billboards repeated RenderPerf.auraPassCount times. A pass
     * count of zero disables the whole aura.
     */
    private fun drawLevel99Auras() {
        val list = level99Auras
        if (list.isEmpty()) return
        // Nothing to draw when RenderPerf allows no aura passes.
        val passes = RenderPerf.auraPassCount()
        if (passes == 0) return

        ensureAuraTextures()

        GLES20.glDepthMask(false)
        // Additive blend: the aura brightens whatever it overlaps.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        val right = cameraRight()
        val up = cameraUp()

        // Resolve textures once. The swirl falls back to warpRingTex when its own
        // texture is missing.
        val swirlTex = if (auraRingTex != 0) auraRingTex else warpRingTex
        val groundTex = auraPikaTex
        val bubbleTex = auraWhiteTex

        // ── Spiralling bands. ──
        if (swirlTex != 0) {
            for (i in list.indices) {
                val a = list[i]
                for (b in a.swirl) {
                    val n = Level99AuraFx.fillSwirlBandTris(
                        band = b, fx = a.x, fy = a.y, fz = a.z, out = auraSwirlTris,
                    )
                    // The swirl alpha is 120/255 ≈ 0.47 for every band.
                    drawInterleaved(swirlTex, auraSwirlTris, n, 120f / 255f)
                }
            }
        }

        // ── Ground pads, each layer rotated a further 23 degrees. ──
        if (groundTex != 0) {
            for (i in list.indices) {
                val a = list[i]
                // Sit the ground pad low, at the player's foot level.
                val baseY = a.y - 0.5f
                for (t in a.ground.indices) {
                    val g = a.ground[t]
                    // Layer t turns by t × 23°, converted to radians, so layer 2 turns 46°.
                    val n = Level99AuraFx.fillGroundQuad(
                        fx = a.x, fy = baseY, fz = a.z, sizeX = g.size0, sizeZ = g.size1,
                        angleRad = t * 23f * 0.017453292f, out = auraGroundVerts,
                    )
                    drawInterleaved(groundTex, auraGroundVerts, n, 0.45f)
                }
            }
        }

        // ── Bubble sphere: billboard quads placed on the bubble anchors. ──
        if (bubbleTex != 0) {
            for (i in list.indices) {
                val a = list[i]
                val baseY = a.y - 0.5f
                for (b in a.bubbles) {
                    for (v in b.anchors) {
                        if (v.y > 0f) continue // skip upper hemisphere
                        val alpha = Level99AuraFx.computeBubbleAlpha(v.y)
                        if (alpha < 0.02f) continue
                        // Anchor offsets are scaled by 2.2 around (a.x, baseY, a.z), and each
                        // bubble's alpha comes from its anchor's y.
                        val bx = a.x + v.x * 2.2f
                        val by = baseY + v.y * 2.2f
                        val bz = a.z + v.z * 2.2f
                        val sz = 3.1680002f
                        val n = Level99AuraFx.fillBillboardQuad(
                            cx = bx, cy = by, cz = bz, half = sz, right = right, up = up,
                            r = 80f / 255f, g = 80f / 255f, b = 255f / 255f, out = auraBubbleVerts,
                        )
                        // Repeat the bubble quad [RenderPerf.auraPassCount] times.
                        for (p in 0 until passes) {
                            drawInterleaved(bubbleTex, auraBubbleVerts, n, alpha)
                        }
                    }
                }
            }
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    /**
     * Lock-on decals lie flat on the ground with depth testing and writes off, so they show
     * through geometry. Each is rotated about Y by rotationY, with vertex colour (1, brightness,
     * brightness), so lowering brightness reduces green and blue but not red.
     */
    private fun drawLockOns() {
        val list = lockOnDecals
        if (list.isEmpty()) return

        // Wall-through decal: no depth read or write so the reticule stays visible
        // over blocks.
        GLES20.glDepthMask(false)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val verts = lockOnVerts
        for (d in list) {
            if (d.size < 0.05f || d.brightness < 0.02f) continue
            ensureLockOnTexture(d.bitmap)
            val tex = skillLockOnTex
            if (tex == 0) continue

            val half = d.size * 0.5f
            val cosR = Math.cos(d.rotationY.toDouble()).toFloat()
            val sinR = Math.sin(d.rotationY.toDouble()).toFloat()
            val lift = 0.15f
            val y = d.y - lift
            val b1 = d.brightness
            val b2 = d.brightness

            fun corner(dx: Float, dz: Float, u: Float, v: Float, slot: Int) {
                // Standard 2D rotation of the corner offset: rotationY = π/2 maps (half, 0) to (0,
                // half).
                val rx = (dx * cosR - dz * sinR)
                val rz = (dx * sinR + dz * cosR)
                val b = slot * 8
                verts[b + 0] = d.x + rx
                verts[b + 1] = y
                verts[b + 2] = d.z + rz
                verts[b + 3] = u
                verts[b + 4] = v
                verts[b + 5] = 1f
                verts[b + 6] = b1
                verts[b + 7] = b2
            }
            // Two triangles.
            corner(-half, -half, 0f, 0f, 0); corner(half, -half, 1f, 0f, 1); corner(half, half, 1f, 1f, 2)
            corner(half, half, 1f, 1f, 3); corner(-half, half, 0f, 1f, 4); corner(-half, -half, 0f, 0f, 5)
            drawQuad(tex, verts, 1f)
        }

        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(true)
    }

    /**
     * Navigation decals are axis-aligned ground quads placed 0.15 toward -Y from the decal height
     * and drawn without depth testing, each with its own alpha. Missing, recycled, tiny or nearly
     * transparent decals are skipped.
     */
    private fun drawNavigationGround() {
        val list = naviGroundDecals
        if (list.isEmpty()) return

        GLES20.glDepthMask(false)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val verts = naviGroundVerts
        for (d in list) {
            val bmp = d.bitmap ?: continue
            if (bmp.isRecycled) continue
            if (d.size < 0.05f || d.alpha < 0.02f) continue
            val tex = ensureNaviGroundTexture(bmp)
            if (tex == 0) continue

            val half = d.size * 0.5f
            val lift = 0.15f
            val y = d.y - lift

            fun corner(dx: Float, dz: Float, u: Float, v: Float, slot: Int) {
                val b = slot * 8
                verts[b + 0] = d.x + dx
                verts[b + 1] = y
                verts[b + 2] = d.z + dz
                verts[b + 3] = u
                verts[b + 4] = v
                verts[b + 5] = 1f
                verts[b + 6] = 1f
                verts[b + 7] = 1f
            }
            corner(-half, -half, 0f, 0f, 0); corner(half, -half, 1f, 0f, 1); corner(half, half, 1f, 1f, 2)
            corner(half, half, 1f, 1f, 3); corner(-half, half, 0f, 1f, 4); corner(-half, -half, 0f, 0f, 5)
            drawQuad(tex, verts, d.alpha)
        }

        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(true)
    }

    /**
     * Caches one texture per bitmap instance. A failed upload (0) is not cached, so it is tried
     * again on the next frame. Entries stay until onSurfaceCreated clears the map.
     */
    private fun ensureNaviGroundTexture(bmp: Bitmap): Int {
        naviGroundTexByBmp[bmp]?.let { return it }
        val t = uploadBitmap(bmp, false, false)
        if (t != 0) naviGroundTexByBmp[bmp] = t
        return t
    }

    /**
     * Resurrection rings use the same layout as navigation decals, but with additive blending,
     * 0.12 toward -Y, and the texture taken from each decal's bitmap.
     */
    private fun drawResurrectionRings() {
        val list = resurrectionRingDecals
        if (list.isEmpty()) return

        GLES20.glDepthMask(false)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        // Additive blend.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        val verts = resurrectionRingVerts
        for (d in list) {
            if (d.size < 0.05f || d.alpha < 0.02f) continue
            ensureResurrectionRingTexture(d.bitmap)
            val tex = skillResurrectionRingTex
            if (tex == 0) continue

            val half = d.size * 0.5f
            val lift = 0.12f
            val y = d.y - lift

            fun corner(dx: Float, dz: Float, u: Float, v: Float, slot: Int) {
                val b = slot * 8
                verts[b + 0] = d.x + dx
                verts[b + 1] = y
                verts[b + 2] = d.z + dz
                verts[b + 3] = u
                verts[b + 4] = v
                verts[b + 5] = 1f
                verts[b + 6] = 1f
                verts[b + 7] = 1f
            }
            corner(-half, -half, 0f, 0f, 0); corner(half, -half, 1f, 0f, 1); corner(half, half, 1f, 1f, 2)
            corner(half, half, 1f, 1f, 3); corner(-half, half, 0f, 1f, 4); corner(-half, -half, 0f, 0f, 5)
            drawQuad(tex, verts, d.alpha)
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(true)
    }

    /** Picks the texture for a cylinder effect; a missing texture falls back to a related one. */
    private fun skillCylinderTex(kind: SkillCylinderFx.Kind): Int = when (kind) {
        // A fallback can still be 0 if its own texture is missing as well; drawSkillCylinders then
        // skips the layer.
        SkillCylinderFx.Kind.GUARD -> skillGuardTex.takeIf { it != 0 } ?: skillHealTex
        SkillCylinderFx.Kind.BASH -> skillBashTex
        SkillCylinderFx.Kind.MAGNUM -> skillMagnumTex
        SkillCylinderFx.Kind.BEGIN_SPELL, SkillCylinderFx.Kind.BEGIN_SPELL_EARTH ->
            skillBeginSpellTex
        SkillCylinderFx.Kind.HEAL, SkillCylinderFx.Kind.HEAL_HIT -> skillHealTex
        SkillCylinderFx.Kind.ITEM_HEAL ->
            skillHealTex
        SkillCylinderFx.Kind.BEGIN_SPELL_WATER,
        SkillCylinderFx.Kind.READY_PORTAL, SkillCylinderFx.Kind.PORTAL, SkillCylinderFx.Kind.TELEPORT ->
            skillPortalTex
        SkillCylinderFx.Kind.BEGIN_SPELL_POISON, SkillCylinderFx.Kind.SAFETY_WALL -> skillSafetyWallTex
        SkillCylinderFx.Kind.SANCTUARY -> skillSanctuaryTex.takeIf { it != 0 } ?: skillHealTex
        SkillCylinderFx.Kind.DEFENDER -> skillDefenderTex.takeIf { it != 0 } ?: skillBashTex
        SkillCylinderFx.Kind.REFLECT_SHIELD ->
            skillReflectShieldTex.takeIf { it != 0 } ?: skillBeginSpellTex
        SkillCylinderFx.Kind.FIRE_PILLAR ->
            skillFirePillarTex.takeIf { it != 0 } ?: skillMagnumTex
        SkillCylinderFx.Kind.PROPERTY_GROUND_BLUE -> skillPortalTex
        SkillCylinderFx.Kind.PROPERTY_GROUND_YELLOW -> skillBeginSpellTex
        SkillCylinderFx.Kind.FURY, SkillCylinderFx.Kind.CHAIN_COMBO_RING -> skillBeginSpellTex
        SkillCylinderFx.Kind.ABSORB_RING -> skillPortalTex
        SkillCylinderFx.Kind.ASURA_RING -> skillHealTex
        SkillCylinderFx.Kind.MAGNUS, SkillCylinderFx.Kind.PROPERTY_GROUND_RED,
        SkillCylinderFx.Kind.GRANDCROSS, SkillCylinderFx.Kind.GRANDCROSS_ARC -> skillMagnumTex
        SkillCylinderFx.Kind.BEGIN_SPELL_FIRE -> skillMagnumTex
        SkillCylinderFx.Kind.BEGIN_SPELL_WIND, SkillCylinderFx.Kind.BEGIN_SPELL_HOLY -> skillHealTex
        SkillCylinderFx.Kind.COLDBOLT_LAND -> skillPortalTex
    }

    /** Draws each active quad horn, one draw per horn per frame, with alpha blending.
     *  Progress and alpha come from [SkillQuadHornFx.sample]. */
    private fun drawQuadHorns() {
        // One draw per live horn. Elapsed time outside [0, durationMs) or alpha under 0.02 skips
        // it. texKind 0 picks ice and any other value picks stone.
        val list = quadHorns
        if (list.isEmpty()) return
        ensureQuadHornTextures()
        val nowMs = System.currentTimeMillis()
        GLES20.glDepthMask(false)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        for (h in list) {
            val elapsed = nowMs - h.startMs
            if (elapsed < 0L || elapsed >= h.durationMs) continue
            val s = SkillQuadHornFx.sample(h, elapsed)
            if (s.alpha < 0.02f) continue
            val tex = when (h.texKind) {
                0 -> skillIceHornTex.takeIf { it != 0 } ?: skillPortalTex   // portal texture as fallback
                else -> skillStoneHornTex.takeIf { it != 0 } ?: skillBashTex // bash texture as fallback
            }
            if (tex == 0) continue
            val n = SkillQuadHornFx.expandHorn(SkillQuadHornFx.UNIT_PYRAMID, h, s, quadHornVerts)
            drawInterleaved(tex, quadHornVerts, n, s.alpha)
        }
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    /**
     * Uploads each horn bitmap when a new, non-recycled instance appears, tiled (power-of-two,
     * GL_REPEAT).
     */
    private fun ensureQuadHornTextures() {
        val ib = skillIceHornBitmap
        if (ib != null && !ib.isRecycled && ib !== iceHornUploaded) {
            if (skillIceHornTex != 0) deleteTex(skillIceHornTex)
            skillIceHornTex = uploadBitmap(ib, false, true)
            iceHornUploaded = ib
        }
        val sb = skillStoneHornBitmap
        if (sb != null && !sb.isRecycled && sb !== stoneHornUploaded) {
            if (skillStoneHornTex != 0) deleteTex(skillStoneHornTex)
            skillStoneHornTex = uploadBitmap(sb, false, true)
            stoneHornUploaded = sb
        }
    }

    /**
     * Draws STR layers in list order, each with its own blend pair and colour alpha. Planar layers
     * use the unskewed up axis, and the others use the pitch-tilted one.
     */
    private fun drawStrEffects() {
        val layers = strLayers
        if (layers.isEmpty()) return

        val right = cameraRight()
        val up    = cameraUp()
        val upP   = cameraUpPlanar()

        GLES20.glDepthMask(false)
        // Layers flagged skipSoftZ draw with the depth test off; the state is
        // only toggled when it changes between consecutive layers.
        var noDepth = false
        for (layer in layers) {
            val bitmap = layer.bitmap
            if (bitmap.isRecycled) continue
            // Identity hash codes can repeat for another bitmap, so the weak owner is compared by
            // reference, and a mismatch deletes and re-uploads. Example: bitmap A is collected and
            // a new bitmap B gets the same hash; owner.get() is null, so B gets a new texture.
            val key = System.identityHashCode(bitmap)
            var tex = strTexCache[key] ?: 0
            if (tex != 0 && strTexOwner[key]?.get() !== bitmap) {
                deleteTex(tex)
                strTexCache.remove(key)
                strTexOwner.remove(key)
                tex = 0
            }
            // A failed upload (0) skips the layer this frame and caches nothing.
            if (tex == 0) {
                tex = uploadBitmap(bitmap, false, false)
                if (tex == 0) continue
                strTexCache[key] = tex
                strTexOwner[key] = WeakReference(bitmap)
            }
            val up = if (layer.planarBillboard) upP else up
            StrFxController.expandWorldQuad(layer, right, up, SPRITE_PX, strLayerVerts)
            // Depth test: off for skipSoftZ layers, back on otherwise.
            if (layer.skipSoftZ) {
                if (!noDepth) { GLES20.glDisable(GLES20.GL_DEPTH_TEST); noDepth = true }
            } else {
                if (noDepth) { GLES20.glEnable(GLES20.GL_DEPTH_TEST); noDepth = false }
                applyDepthCorrection(strLayerVerts, layer.x, layer.y, layer.z)
            }
            // Each layer sets its blend pair through StrFxController.glBlend; straight alpha is
            // restored after the loop.
            GLES20.glBlendFunc(StrFxController.glBlend(layer.srcBlend),
                               StrFxController.glBlend(layer.dstBlend))
            drawQuad(tex, strLayerVerts, layer.colorA)
        }
        if (noDepth) GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
    }

    /**
     * The ring texture is tiled (power-of-two, GL_REPEAT) and the particle texture is clamped;
     * both re-upload only for a new, non-recycled bitmap.
     */
    private fun ensureWarpTextures() {
        warpRingBitmap?.let { b ->
            if (!b.isRecycled && b !== warpRingUploaded) {
                if (warpRingTex != 0) deleteTex(warpRingTex)
                warpRingTex = uploadBitmap(b, false, true)
                warpRingUploaded = b
            }
        }
        warpPok1Bitmap?.let { b ->
            if (!b.isRecycled && b !== warpPok1Uploaded) {
                if (warpPok1Tex != 0) deleteTex(warpPok1Tex)
                warpPok1Tex = uploadBitmap(b, false, false)
                warpPok1Uploaded = b
            }
        }
    }

    /**
     * With no auraRingBitmap, the warp ring bitmap is uploaded into auraRingTex, as a texture
     * separate from warpRingTex.
     */
    private fun ensureAuraTextures() {
        val ring = auraRingBitmap ?: warpRingBitmap
        ring?.let { b ->
            if (!b.isRecycled && b !== auraRingUploaded) {
                if (auraRingTex != 0) deleteTex(auraRingTex)
                auraRingTex = uploadBitmap(b, false, true)
                auraRingUploaded = b
            }
        }
        auraPikapikaBitmap?.let { b ->
            if (!b.isRecycled && b !== auraPikaUploaded) {
                if (auraPikaTex != 0) deleteTex(auraPikaTex)
                auraPikaTex = uploadBitmap(b, false, false)
                auraPikaUploaded = b
            }
        }
        auraWhitelightBitmap?.let { b ->
            if (!b.isRecycled && b !== auraWhiteUploaded) {
                if (auraWhiteTex != 0) deleteTex(auraWhiteTex)
                auraWhiteTex = uploadBitmap(b, false, false)
                auraWhiteUploaded = b
            }
        }
    }

    /**
     * Every skill cylinder texture follows the same identity rule and is uploaded tiled. A
     * recycled replacement is ignored, and the old texture stays.
     */
    private fun ensureSkillCylinderTextures() {
        skillBashBitmap?.let { b ->
            if (!b.isRecycled && b !== skillBashUploaded) {
                if (skillBashTex != 0) deleteTex(skillBashTex)
                skillBashTex = uploadBitmap(b, false, true); skillBashUploaded = b
            }
        }
        skillMagnumBitmap?.let { b ->
            if (!b.isRecycled && b !== skillMagnumUploaded) {
                if (skillMagnumTex != 0) deleteTex(skillMagnumTex)
                skillMagnumTex = uploadBitmap(b, false, true); skillMagnumUploaded = b
            }
        }
        skillFirePillarBitmap?.let { b ->
            if (!b.isRecycled && b !== skillFirePillarUploaded) {
                if (skillFirePillarTex != 0) deleteTex(skillFirePillarTex)
                skillFirePillarTex = uploadBitmap(b, false, true); skillFirePillarUploaded = b
            }
        }
        skillBeginSpellBitmap?.let { b ->
            if (!b.isRecycled && b !== skillBeginSpellUploaded) {
                if (skillBeginSpellTex != 0) deleteTex(skillBeginSpellTex)
                skillBeginSpellTex = uploadBitmap(b, false, true); skillBeginSpellUploaded = b
            }
        }
        skillSafetyWallBitmap?.let { b ->
            if (!b.isRecycled && b !== skillSafetyWallUploaded) {
                if (skillSafetyWallTex != 0) deleteTex(skillSafetyWallTex)
                skillSafetyWallTex = uploadBitmap(b, false, true); skillSafetyWallUploaded = b
            }
        }
        skillHealBitmap?.let { b ->
            if (!b.isRecycled && b !== skillHealUploaded) {
                if (skillHealTex != 0) deleteTex(skillHealTex)
                skillHealTex = uploadBitmap(b, false, true); skillHealUploaded = b
            }
        }
        skillSanctuaryBitmap?.let { b ->
            if (!b.isRecycled && b !== skillSanctuaryUploaded) {
                if (skillSanctuaryTex != 0) deleteTex(skillSanctuaryTex)
                skillSanctuaryTex = uploadBitmap(b, false, true); skillSanctuaryUploaded = b
            }
        }
        skillGuardBitmap?.let { b ->
            if (!b.isRecycled && b !== skillGuardUploaded) {
                if (skillGuardTex != 0) deleteTex(skillGuardTex)
                skillGuardTex = uploadBitmap(b, false, true); skillGuardUploaded = b
            }
        }
        skillDefenderBitmap?.let { b ->
            if (!b.isRecycled && b !== skillDefenderUploaded) {
                if (skillDefenderTex != 0) deleteTex(skillDefenderTex)
                skillDefenderTex = uploadBitmap(b, false, true); skillDefenderUploaded = b
            }
        }
        skillReflectShieldBitmap?.let { b ->
            if (!b.isRecycled && b !== skillReflectShieldUploaded) {
                if (skillReflectShieldTex != 0) deleteTex(skillReflectShieldTex)
                skillReflectShieldTex = uploadBitmap(b, false, true); skillReflectShieldUploaded = b
            }
        }
        skillPortalBitmap?.let { b ->
            if (!b.isRecycled && b !== skillPortalUploaded) {
                if (skillPortalTex != 0) deleteTex(skillPortalTex)
                skillPortalTex = uploadBitmap(b, false, true); skillPortalUploaded = b
            }
        }
        skillPortalAlphaBitmap?.let { b ->
            if (!b.isRecycled && b !== skillPortalAlphaUploaded) {
                if (skillPortalAlphaTex != 0) deleteTex(skillPortalAlphaTex)
                skillPortalAlphaTex = uploadBitmap(b, false, true); skillPortalAlphaUploaded = b
            }
        }
    }

    /**
     * A single texture slot serves all lock-on decals; a decal with a different bitmap replaces
     * the texture in it.
     */
    private fun ensureLockOnTexture(bmp: Bitmap) {
        if (!bmp.isRecycled && bmp !== skillLockOnUploaded) {
            if (skillLockOnTex != 0) deleteTex(skillLockOnTex)
            skillLockOnTex = uploadBitmap(bmp, false, false); skillLockOnUploaded = bmp
        }
    }

    /**
     * A single texture slot serves all resurrection ring decals, replaced whenever the bitmap
     * instance changes.
     */
    private fun ensureResurrectionRingTexture(bmp: Bitmap) {
        if (!bmp.isRecycled && bmp !== skillResurrectionRingUploaded) {
            if (skillResurrectionRingTex != 0) deleteTex(skillResurrectionRingTex)
            skillResurrectionRingTex = uploadBitmap(bmp, false, false); skillResurrectionRingUploaded = bmp
        }
    }

    /**
     * Alias of drawDynamic for effect vertex arrays that carry an explicit vertex count.
     */
    private fun drawInterleaved(tex: Int, verts: FloatArray, vertCount: Int, alpha: Float) {
        drawDynamic(tex, verts, vertCount, alpha)
    }

    // Draws the nearby entities in sorted order. In the world pass the player is drawn
    // in between, at its depth along the view direction; the UI overlay pass draws only
    // overlay entities and never the player.
    private fun drawNearbyEntities(uiOverlaysOnly: Boolean) {
        // With no entities, the world pass still draws the player and its shadow, and the UI pass
        // has nothing to draw.
        if (!uiOverlaysOnly && entityDraws.isEmpty()) {
            drawPlayerShadow(); drawPlayer(); return
        }
        if (entityDraws.isEmpty()) return
        entitySortScratch.clear()
        entitySortScratch.addAll(entityDraws.values)
        // World pass: far to near, with drawOrder breaking ties. UI pass: by drawOrder, with depth
        // breaking ties.
        entitySortScratch.sortWith(if (uiOverlaysOnly) uiOverlayDrawOrder else entityDrawOrder)

        // Player depth along the view direction; -inf in the UI pass so it never triggers.
        val playerLookZ = if (!uiOverlaysOnly)
            (targetX - eyeX) * lookX + (targetY - eyeY) * lookY + (targetZ - eyeZ) * lookZ
        else Float.NEGATIVE_INFINITY
        // In the UI pass the player counts as already drawn, so it is never drawn there.
        var playerDrawn = uiOverlaysOnly
        for (e in entitySortScratch) {
            // Draw the player just before the first sprite that is nearer the camera than
            // the player. Sprites with a negative drawOrder never trigger this.
            if (!uiOverlaysOnly && !playerDrawn) {
                val e_lookZ = (e.x - eyeX) * lookX + (e.y - eyeY) * lookY + (e.z - eyeZ) * lookZ
                // Example: player depth 200 and sorted entities at depths 260, 230 and 180. The
                // player is drawn just before the one at 180, so it covers the two behind it and
                // the nearer one covers the player.
                if (e_lookZ < playerLookZ && e.drawOrder >= 0) {
                    // Reset blending from a possible additive sprite before drawing the player.
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                    drawPlayerShadow(); drawPlayer()
                    playerDrawn = true
                }
            }
            // Untextured entities still take part in the player-insertion test above but draw
            // nothing; each pass draws only the entities whose uiOverlay flag matches it.
            if (e.tex == 0) continue
            if (e.uiOverlay != uiOverlaysOnly) continue
            // Entity shadows in the world pass are centred on the foot, 0.05 along +Y,
            // depth-tested without depth writes and depth-flattened.
            if (!uiOverlaysOnly && e.showShadow && shadowTex != 0 && e.shadowScale > 0f) {
                val s = e.shadowScale
                drawCenteredBillboard(shadowTex, e.x, e.y - 0.05f, e.z,
                    shadowPixelW * s, shadowPixelH * s,
                    true, false, true,
                    RenderPerf.SoftZMode.FULL)
            }
            if (e.additive) {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
            // A NaN scaleY means the uniform scale is used for the height too.
            val dh = if (e.scaleY.isNaN()) e.scale else e.scaleY
            // World sprites without noDepth are depth-tested and flattened with
            // BODY_DEPTH_TEST_BIAS, and none write depth. UI overlays skip the depth test and the
            // flattening.
            val cullDepth = !uiOverlaysOnly && !e.noDepth
            drawBillboard(e.tex, e.x, e.y, e.z,
                          e.pixelW * e.scale, e.pixelH * dh, e.footPad,
                          0f, e.risePx, e.slidePx,
                          cullDepth,
                          false,
                          cullDepth,
                          RenderPerf.SoftZMode.FULL,
                          if (uiOverlaysOnly) 0f else BODY_DEPTH_TEST_BIAS,
                          e.alpha,
                          e.centered,
                          e.tintR, e.tintG, e.tintB,
                          e.faceDirX,
                          e.faceDirY,
                          e.faceDirZ)
        }
        // No entity was nearer than the player: draw it last.
        if (!playerDrawn) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            drawPlayerShadow(); drawPlayer()
        }
        // Restore standard alpha blending.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    // Flattens every vertex onto the view-space depth of a point just in front of the sprite's foot.
    private fun applyDepthCorrection(
        verts: FloatArray,
        fx: Float,
        fy: Float,
        fz: Float,
        extraBias: Float = 0f,
    ) {
        // Needs this frame's invView. It pushes the foot point 2.5 units toward the camera along
        // the horizontal look direction, takes that point's view-space z, and adds the pitch bias
        // and extraBias. It then gives every 8-float vertex that view z and maps it back to world
        // space, so the whole quad sits at one view depth.
        if (!softZViewReady) return
        val pad = SOFT_Z_PLANE_OFFSET
        // Example: for look (0.6, -0.64, 0.48), flatLen = 0.768, so the foot moves 1.95 down in x
        // and 1.56 down in z, toward the eye.
        val flatLen = sqrt(lookX * lookX + lookZ * lookZ).coerceAtLeast(1e-6f)
        val fxFoot = fx - lookX / flatLen * pad
        val fzFoot = fz - lookZ / flatLen * pad
        softZFoot[0] = fxFoot
        softZFoot[1] = fy
        softZFoot[2] = fzFoot
        softZFoot[3] = 1f
        Matrix.multiplyMV(softZFoot, 0, view, 0, softZFoot, 0)
        val zShared = softZFoot[2] + spriteDepthBias() + extraBias

        var v = 0
        // Visits the position at the start of every 8-float vertex; the loop stops before a
        // partial vertex.
        while (v + 2 < verts.size) {
            softZTmp[0] = verts[v]
            softZTmp[1] = verts[v + 1]
            softZTmp[2] = verts[v + 2]
            softZTmp[3] = 1f
            Matrix.multiplyMV(softZTmp, 0, view, 0, softZTmp, 0)
            softZTmp[2] = zShared
            Matrix.multiplyMV(softZTmp, 0, invView, 0, softZTmp, 0)
            val w = softZTmp[3]
            if (abs(w) > 1e-6f) {
                verts[v] = softZTmp[0] / w
                verts[v + 1] = softZTmp[1] / w
                verts[v + 2] = softZTmp[2] / w
            }
            v += 8
        }
    }

    /**
     * OFF leaves the vertices untouched; FULL and FOOT_ONLY both run the same depth correction.
     */
    private fun applySoftZ(
        verts: FloatArray,
        fx: Float,
        fy: Float,
        fz: Float,
        extraBias: Float,
        mode: RenderPerf.SoftZMode,
    ) {
        when (mode) {
            RenderPerf.SoftZMode.OFF -> {}
            RenderPerf.SoftZMode.FULL, RenderPerf.SoftZMode.FOOT_ONLY ->
                applyDepthCorrection(verts, fx, fy, fz, extraBias)
        }
    }

    /**
     * Pitch-dependent depth bias, degrees / 50 × 5: 5 at 50° and 3.8 at 38°.
     */
    private fun spriteDepthBias(): Float = Math.toDegrees(pitch.toDouble()).toFloat() / 50f * 5f

    /**
     * Camera-facing quad centred on (fx, fy, fz), using the tilted up axis and white vertex
     * colour. Depth testing and writes are turned off just for this draw when requested;
     * restoreDepthMask = false leaves writes off for the caller to restore.
     */
    private fun drawCenteredBillboard(
        tex: Int,
        fx: Float,
        fy: Float,
        fz: Float,
        pixelW: Float,
        pixelH: Float,
        depthTest: Boolean,
        depthMask: Boolean = depthTest,
        softDepth: Boolean = false,
        softZMode: RenderPerf.SoftZMode = RenderPerf.SoftZMode.FULL,
        alpha: Float = 1f,
        restoreDepthMask: Boolean = true,
    ) {
        val right = cameraRight()
        val up = cameraUp()
        val rx = right[0]; val ry = right[1]; val rz = right[2]
        val ux = up[0]; val uy = up[1]; val uz = up[2]
        val halfW = pixelW * SPRITE_PX * 0.5f
        val halfH = pixelH * SPRITE_PX * 0.5f
        val v = billboardVerts
        fun put(i: Int, ox: Float, oy: Float, u: Float, uvy: Float) {
            v[i + 0] = fx + rx * ox + ux * oy
            v[i + 1] = fy + ry * ox + uy * oy
            v[i + 2] = fz + rz * ox + uz * oy
            v[i + 3] = u
            v[i + 4] = uvy
            v[i + 5] = 1f
            v[i + 6] = 1f
            v[i + 7] = 1f
        }
        put(0, -halfW, -halfH, 0f, 1f)
        put(8, halfW, -halfH, 1f, 1f)
        put(16, halfW, halfH, 1f, 0f)
        put(24, -halfW, -halfH, 0f, 1f)
        put(32, halfW, halfH, 1f, 0f)
        put(40, -halfW, halfH, 0f, 0f)
        if (softDepth) applySoftZ(v, fx, fy, fz, 0f, softZMode)
        if (!depthTest) GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        if (!depthMask) GLES20.glDepthMask(false)
        drawQuad(tex, v, alpha)
        if (!depthMask && restoreDepthMask) GLES20.glDepthMask(true)
        if (!depthTest) GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    /**
     * Entity sprite quad of pixelW × pixelH (height at least 1 world unit). It is raised by
     * risePx, shifted sideways by slidePx, and lowered by the foot pad minus liftPx, never by less
     * than 0. A non-zero faceDir rotates the quad in the screen plane; the depth-state handling
     * matches drawCenteredBillboard, except that writes are always restored.
     */
    private fun drawBillboard(
        tex: Int,
        fx: Float,
        fy: Float,
        fz: Float,
        pixelW: Float,
        pixelH: Float,
        footPadPx: Float,
        liftPx: Float,
        risePx: Float = 0f,
        slidePx: Float = 0f,
        depthTest: Boolean,
        depthMask: Boolean = depthTest,
        softDepth: Boolean = depthTest,
        softZMode: RenderPerf.SoftZMode = RenderPerf.SoftZMode.FULL,
        softDepthBias: Float = 0f,
        alpha: Float = 1f,
        centered: Boolean = false,
        tintR: Float = 1f,
        tintG: Float = 1f,
        tintB: Float = 1f,
        /** Facing direction; all zero keeps the billboard camera-facing. */
        faceDirX: Float = 0f,
        faceDirY: Float = 0f,
        faceDirZ: Float = 0f,
    ) {
        val right = cameraRight()
        val up = cameraUp()
        val rx = right[0]; val ry = right[1]; val rz = right[2]
        val ux = up[0]; val uy = up[1]; val uz = up[2]
        val h = (pixelH * SPRITE_PX).coerceAtLeast(1f)
        val halfW = pixelW * SPRITE_PX * 0.5f
        val pad = ((footPadPx - liftPx) * SPRITE_PX).coerceAtLeast(0f)
        val slide = slidePx * SPRITE_PX
        val rise = risePx * SPRITE_PX - pad
        // centered moves the quad down by half its height, so rise marks its middle.
        val yTop = if (centered) rise - h * 0.5f else rise
        val yBot = yTop + h
        val v = billboardVerts
        val yMid = yTop + h * 0.5f
        val fdx: Float
        val fdy: Float
        val u1x: Float
        val u1y: Float
        val u1z: Float
        // The face direction is split into components along camera right and the planar up axis,
        // then normalised to a cos/sin pair. Example: a direction along camera right gives fdx 0
        // and fdy 1, a 90° turn. A direction with no component in that plane falls back to no
        // rotation.
        if (faceDirX != 0f || faceDirY != 0f || faceDirZ != 0f) {
            val pu = cameraUpPlanar()
            val pux = pu[0]; val puy = pu[1]; val puz = pu[2]
            val m = hypot(faceDirX * rx + faceDirY * ry + faceDirZ * rz, faceDirX * pux + faceDirY * puy + faceDirZ * puz)
            if (m > 1e-6f) {
                fdx = (faceDirX * pux + faceDirY * puy + faceDirZ * puz) / m
                fdy = (faceDirX * rx + faceDirY * ry + faceDirZ * rz) / m
                u1x = pux; u1y = puy; u1z = puz
            } else {
                fdx = 1f; fdy = 0f
                u1x = ux; u1y = uy; u1z = uz
            }
        } else {
            fdx = 1f; fdy = 0f
            u1x = ux; u1y = uy; u1z = uz
        }
        // Rotates each corner around the quad's middle by the facing direction.
        fun put(i: Int, ox: Float, oyBase: Float, u: Float, uvy: Float) {
            // With fdx 1 and fdy 0 this reduces to (ox + slide, oyBase), the plain upright quad.
            val sx = oyBase - yMid
            val fx2 = fdx * ox + fdy * sx + slide
            val fy2 = yMid - fdy * ox + sx * fdx
            v[i + 0] = fx + rx * fx2 + u1x * fy2
            v[i + 1] = fy + ry * fx2 + u1y * fy2
            v[i + 2] = fz + rz * fx2 + u1z * fy2
            v[i + 3] = u
            v[i + 4] = uvy
            v[i + 5] = tintR
            v[i + 6] = tintG
            v[i + 7] = tintB
        }
        put(0, -halfW, yTop, 0f, 1f)
        put(8, halfW, yTop, 1f, 1f)
        put(16, halfW, yBot, 1f, 0f)
        put(24, -halfW, yTop, 0f, 1f)
        put(32, halfW, yBot, 1f, 0f)
        put(40, -halfW, yBot, 0f, 0f)
        if (softDepth) applySoftZ(v, fx, fy, fz, softDepthBias, softZMode)
        if (!depthTest) GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        if (!depthMask) GLES20.glDepthMask(false)
        drawQuad(tex, v, alpha)
        if (!depthMask) GLES20.glDepthMask(true)
        if (!depthTest) GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    /**
     * The first row of the column-major view matrix is the camera's x axis in world space; it is
     * normalised with the length floored at 1e-6.
     */
    private fun cameraRight(): FloatArray {
        val vx = view[0]; val vy = view[4]; val vz = view[8]
        val m = sqrt(vx * vx + vy * vy + vz * vz).coerceAtLeast(1e-6f)
        cameraRightScratch[0] = vx / m
        cameraRightScratch[1] = vy / m
        cameraRightScratch[2] = vz / m
        return cameraRightScratch
    }

    /**
     * The second row of view, normalised: the camera's true up axis, perpendicular to the view
     * direction.
     */
    private fun cameraUpPlanar(): FloatArray {
        val vx = view[1]; val vy = view[5]; val vz = view[9]
        val m = sqrt(vx * vx + vy * vy + vz * vz).coerceAtLeast(1e-6f)
        cameraUpPlanarScratch[0] = vx / m
        cameraUpPlanarScratch[1] = vy / m
        cameraUpPlanarScratch[2] = vz / m
        return cameraUpPlanarScratch
    }

    /**
     * Tilted up axis for billboards: camera up × (0.5 / pitchDeg + 1) plus the camera z axis
     * (third row) × pitchDeg / 50, not normalised. At 50° the weights are 1.01 and 1.0, a length
     * of about 1.42; at 38° they are about 1.013 and 0.76. Pitch is floored at 1° to keep the
     * division finite.
     */
    private fun cameraUp(): FloatArray {
        val ux = view[1]; val uy = view[5]; val uz = view[9]
        val fx = view[2]; val fy = view[6]; val fz = view[10]
        val pitchDeg = Math.toDegrees(pitch.toDouble()).toFloat().coerceAtLeast(1f)
        val horiz = pitchDeg / 50f
        val vert = 0.5f / pitchDeg + 1f
        cameraUpScratch[0] = ux * vert + fx * horiz
        cameraUpScratch[1] = uy * vert + fy * horiz
        cameraUpScratch[2] = uz * vert + fz * horiz
        return cameraUpScratch
    }

    /**
     * Builds all map GL objects from world; a null world just clears the flag. Old draws,
     * skill-unit models and water are freed first. The lightmap and tile colour are replaced only
     * when the world provides them; otherwise they are left as they are.
     */
    private fun uploadWorld() {
        val w = world ?: run {
            pendingUpload = false
            return
        }
        // The clear colour comes from WeatherSky for this map name, and is black when the map is
        // unknown.
        applySkyClear(w.mapName)

        deleteDraws(groundDraws)
        deleteDraws(modelDraws)
        deleteDraws(skillUnitModelDraws)
        pendingSkillUnitBatches = null
        skillUnitRevUploaded = -1
        waterDraw?.let { deleteVbo(it.vbo) }
        waterDraw = null
        clearWaterFrames()
        w.lightmapAtlas?.let { atlas ->
            if (lightmapTex != 0) {
                deleteTex(lightmapTex)
                lightmapTex = 0
            }
            lightmapTex = uploadRgbaTexture(atlas.width, atlas.height, atlas.rgba, mipmaps = true)
        }
        w.tileColorMap?.let { tc ->
            if (tileColorTex != 0) {
                deleteTex(tileColorTex)
                tileColorTex = 0
            }
            tileColorTex = uploadRgbaTexture(tc.width, tc.height, tc.rgba, mipmaps = true)
        }

        var totalTris = 0
        for (b in w.groundBatches) {
            if (b.vertices.isEmpty()) continue
            val tex = texForFile(b.textureFile, tile = false, colorKey = false, mipmaps = true)
            // Ground vertices are 12 floats each, so the count is size / 12; totalTris adds up
            // these vertex counts.
            groundDraws.add(Draw(tex, uploadVbo(b.vertices), b.vertices.size / 12))
            totalTris += b.vertices.size / 12
        }

        for (b in w.modelBatches) {
            if (b.vertices.isEmpty()) continue
            // Batches whose texture path contains one of two bridge sheet names get an extra log
            // line with their bounds; they are drawn the same way as any other batch.
            val texPath = b.textureFile?.path ?: ""
            val isBridge = texPath.contains("prt-bri", ignoreCase = true) ||
                texPath.contains("pron-b-01", ignoreCase = true)
            // Model textures are colour-keyed and clamped, without mipmaps; ground textures skip
            // colour keying and get mipmaps.
            val tex = texForFile(b.textureFile, tile = false, colorKey = true)
            val draw = modelDrawFromVerts(tex, b.vertices)
            if (isBridge) {
                Log.i(
                    "MapRenderer",
                    "upload bridge draw tex=${draw.tex} count=${draw.count} " +
                        "aabb=[${draw.minX},${draw.maxX}] y=[${draw.minY},${draw.maxY}] " +
                        "z=[${draw.minZ},${draw.maxZ}] file=$texPath",
                )
            }
            modelDraws.add(draw)
        }

        // Water comes last, then the flag is cleared. An exception before this point leaves
        // pendingUpload set, so the next frame tries the whole upload again.
        waterDraw = buildWater(w)
        pendingUpload = false
        Log.i(
            "MapRenderer",
            "uploaded map=${w.mapName} groundTris=${totalTris / 3} groundBatches=${groundDraws.size} " +
                "modelBatches=${modelDraws.size} waterFrames=$waterFrameCount " +
                "lightmap=${lightmapTex != 0} tileColor=${tileColorTex != 0}",
        )
    }

    /**
     * Consumes the queued batches once: the old skill-unit draws are deleted and replaced, and an
     * empty queue just deletes them.
     */
    private fun uploadSkillUnitModelsIfNeeded() {
        val batches = pendingSkillUnitBatches ?: return
        pendingSkillUnitBatches = null
        deleteDraws(skillUnitModelDraws)
        for (b in batches) {
            if (b.vertices.isEmpty()) continue
            val tex = texForFile(b.textureFile, tile = false, colorKey = true)
            skillUnitModelDraws.add(modelDrawFromVerts(tex, b.vertices))
        }
    }

    /**
     * A missing alpha component defaults to 1.
     */
    private fun applySkyClear(mapName: String) {
        val sky = WeatherSky.forMap(mapName)?.skyColor ?: WeatherSky.BLACK
        GLES20.glClearColor(sky[0], sky[1], sky[2], sky.getOrElse(3) { 1f })
    }

    /**
     * Returns null when the world has no water. Frame files 0–31 that exist are loaded tiled;
     * missing ones leave their slot at 0. Water vertices are 8 floats each.
     */
    private fun buildWater(w: MapWorld): Draw? {
        val verts = w.waterVertices
        if (verts.isEmpty()) return null
        waterFrameCount = 0
        for (i in 0 until 32) {
            val f = w.waterFrameFiles.getOrNull(i) ?: continue
            if (!f.isFile) continue
            waterFrameTex[i] = texForFile(f, tile = true, colorKey = false)
            if (waterFrameTex[i] != 0) waterFrameCount++
        }
        return Draw(tex = 0, vbo = uploadVbo(verts), count = verts.size / 8)
    }

    /**
     * Only forgets the ids; the textures themselves belong to texCache.
     */
    private fun clearWaterFrames() {
        waterFrameTex.fill(0)
        waterFrameCount = 0
    }

    /**
     * Worked example: at an uptime of 10 000 ms, ticks = 600. With animSpeed 3 the frame is 200
     * mod 32 = 8; with waveSpeed 2 the phase is (1200 mod 360) - 180 = -60°. A missing frame falls
     * back to the first loaded frame, then to the fallback texture.
     */
    private fun drawWater(w: MapWorld) {
        val d = waterDraw ?: return
        if (d.count <= 0 || d.vbo == 0 || waterProgram == 0) return
        // Time in 60 Hz ticks.
        val ticks = SystemClock.uptimeMillis() / 16.666666666666668
        val frame = ((ticks / w.water.animSpeed.coerceAtLeast(1)) % 32.0)
            .toInt().coerceIn(0, 31)
        val frameTex = waterFrameTex[frame].let {
            if (it != 0) it
            else if (waterFrameCount > 0) waterFrameTex.firstOrNull { t -> t != 0 } ?: waterFallbackTexture()
            else waterFallbackTexture()
        }
        // Wave phase in degrees, advancing with time and centred on zero.
        val waterOffset = (((ticks * w.water.waveSpeed) % 360.0) - 180.0).toFloat()
        // Water is drawn without depth writes and at a uniform opacity, and the sprite program is
        // selected again afterwards because the entity passes draw next.
        GLES20.glDepthMask(false)
        GLES20.glUseProgram(waterProgram)
        GLES20.glUniformMatrix4fv(wUMVP, 1, false, mvp, 0)
        GLES20.glUniform1i(wUTex, 0)
        GLES20.glUniform1f(wUWaveHeight, w.water.waveHeight)
        GLES20.glUniform1f(wUWavePitch, w.water.wavePitch)
        GLES20.glUniform1f(wUWaterOffset, waterOffset)
        GLES20.glUniform1f(wUOpacity, w.water.opacity)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTex)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, d.vbo)
        GLES20.glEnableVertexAttribArray(wAPos)
        GLES20.glVertexAttribPointer(wAPos, 3, GLES20.GL_FLOAT, false, STRIDE, 0)
        GLES20.glEnableVertexAttribArray(wAUV)
        GLES20.glVertexAttribPointer(wAUV, 2, GLES20.GL_FLOAT, false, STRIDE, 12)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, d.count)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glDepthMask(true)          // restore for opaque/cutout
        GLES20.glUseProgram(program)      // restore main shader
    }

    /** Uploads the latest player bitmap and frees the old texture. */
    private fun uploadPlayer() {
        // The new texture is made first, then the old one is deleted. With no usable bitmap, the
        // old texture is freed and drawPlayer skips the player.
        val bmp = playerBitmap
        if (bmp != null && !bmp.isRecycled) {
            val newTex = uploadBitmap(bmp, false, false)
            if (playerTex != 0) deleteTex(playerTex)
            playerTex = newTex
            playerPixelW = bmp.width.toFloat().coerceAtLeast(1f)
            playerPixelH = bmp.height.toFloat().coerceAtLeast(1f)
        } else if (playerTex != 0) {
            deleteTex(playerTex)
            playerTex = 0
        }
        playerTexDirty = false
    }

    /**
     * Uploads the shadow bitmap to [shadowTex] and resizes its billboard.
     * Without a usable [shadowBitmap] the old texture is freed and the flag just clears.
     */
    private fun uploadShadow() {
        // Unlike uploadPlayer, the old texture is deleted before the new upload.
        val bmp = shadowBitmap
        if (shadowTex != 0) { deleteTex(shadowTex); shadowTex = 0 }
        if (bmp != null && !bmp.isRecycled) {
            shadowTex = uploadBitmap(bmp, false, false)
            shadowPixelW = bmp.width.toFloat().coerceAtLeast(1f)
            shadowPixelH = bmp.height.toFloat().coerceAtLeast(1f)
        }
        shadowTexDirty = false
    }

    /**
     * Created once and cached; the temporary bitmap is recycled after upload.
     */
    private fun waterFallbackTexture(): Int {
        if (waterFallbackTex != 0) return waterFallbackTex
        // Translucent blue 2×2 fallback (ARGB 0x90407FBF).
        val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0x90407FBF.toInt())
        waterFallbackTex = uploadBitmap(bmp, colorKey = false, tile = true)
        bmp.recycle()
        return waterFallbackTex
    }

    /**
     * Opaque white 2×2, returned for missing or undecodable files and bound as the tile colour
     * when no atlas exists; multiplying by it leaves colours unchanged.
     */
    private fun whiteTexture(): Int {
        if (whiteTex != 0) return whiteTex
        val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xFFFFFFFF.toInt())
        whiteTex = uploadBitmap(bmp, colorKey = false, tile = true)
        bmp.recycle()
        return whiteTex
    }

    /**
     * Opaque black 2×2; as a lightmap it gives alpha 1 and adds no light.
     */
    private fun neutralLightmapTexture(): Int {
        if (neutralLightmapTex != 0) return neutralLightmapTex
        val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xFF000000.toInt())
        neutralLightmapTex = uploadBitmap(bmp, colorKey = false, tile = true)
        bmp.recycle()
        return neutralLightmapTex
    }

    /**
     * Cached per path and flags. Example: tile = false, colorKey = true and mipmaps = false give
     * the key path|clamp, and the same file with colorKey = false is a separate texture. Missing
     * or undecodable files return the shared white texture and are not cached.
     */
    private fun texForFile(file: File?, tile: Boolean, colorKey: Boolean = true, mipmaps: Boolean = false): Int {
        if (file == null || !file.isFile) return whiteTexture()
        val key = buildString {
            append(file.path)
            if (!tile) append("|clamp")
            if (!colorKey) append("|nokey")
            if (mipmaps) append("|mip")
        }
        texCache[key]?.let { return it }
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        val bmp = runCatching { BitmapFactory.decodeFile(file.absolutePath, opts) }.getOrNull()
            ?: run {
                Log.w("MapRenderer", "decode failed: ${file.path}")
                return whiteTexture()
            }
        // For bridge sheet files, logs the counts of fully transparent and fully opaque pixels
        // among up to the first 512 decoded pixels.
        val isBridgeSheet = file.path.contains("prt-bri", ignoreCase = true) ||
            file.path.contains("pron-b-01", ignoreCase = true)
        if (isBridgeSheet) {
            val n = minOf(512, bmp.width * bmp.height)
            val px = IntArray(n)
            bmp.getPixels(px, 0, minOf(bmp.width, n), 0, 0, minOf(bmp.width, n), maxOf(1, n / minOf(bmp.width, n)))
            var a0 = 0
            var a255 = 0
            for (c in px) {
                when (c ushr 24) {
                    0 -> a0++
                    255 -> a255++
                }
            }
            Log.i("MapRenderer", "bridge bmp decode ${file.name} ${bmp.width}x${bmp.height} cfg=${bmp.config} hasAlpha=${bmp.hasAlpha()} sample a0=$a0 a255=$a255 n=$n colorKey=$colorKey")
        }
        // The decoded bitmap is recycled after upload; the cache keeps only the GL id.
        val tex = uploadBitmap(bmp, colorKey, tile, mipmaps)
        bmp.recycle()
        texCache[key] = tex
        return tex
    }

    /**
     * Turns a bitmap into a GL texture. Colour keying may return a copy, and when src is already
     * mutable ARGB_8888 it rewrites src's pixels in place. Tiling or mipmaps then scale to
     * power-of-two size. Intermediate copies are recycled but src never is. tile selects
     * GL_REPEAT, nearest selects GL_NEAREST, and mipmaps adds trilinear filtering and anisotropy.
     */
    private fun uploadBitmap(src: Bitmap, colorKey: Boolean, tile: Boolean, mipmaps: Boolean = false, nearest: Boolean = false): Int {
        var bmp = if (colorKey) applyColorKey(src) else src
        if (tile || mipmaps) {
            val pow2 = ensurePot(bmp)
            // Recycles the colour-keyed copy when scaling has replaced it; src itself is kept.
            if (pow2 !== bmp && bmp !== src) bmp.recycle()
            bmp = pow2
        }
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        val tex = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        val wrap = if (tile) GLES20.GL_REPEAT else GLES20.GL_CLAMP_TO_EDGE
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap)
        val magFilter = if (nearest) GLES20.GL_NEAREST else GLES20.GL_LINEAR
        val minFilter = when {
            mipmaps -> GLES20.GL_LINEAR_MIPMAP_LINEAR
            nearest -> GLES20.GL_NEAREST
            else -> GLES20.GL_LINEAR
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        if (mipmaps) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
            applyAnisotropy()
        }
        if (bmp !== src) bmp.recycle()
        return tex
    }

    /** Direct GL upload of raw RGBA8 bytes (no Bitmap round-trip — preserves exact bytes). */
    private fun uploadRgbaTexture(width: Int, height: Int, rgba: ByteArray, mipmaps: Boolean = false): Int {
        // Mipmaps only for power-of-two sizes: 512 × 256 gets them and 1000 × 512 does not. The
        // bytes are uploaded unchanged as RGBA.
        val mip = mipmaps && isPowerOfTwo(width) && isPowerOfTwo(height)
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        val tex = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            if (mip) GLES20.GL_LINEAR_MIPMAP_LINEAR else GLES20.GL_LINEAR,
        )
        val buf = ByteBuffer.allocateDirect(rgba.size).order(ByteOrder.nativeOrder())
        buf.put(rgba).position(0)
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
            width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf,
        )
        if (mip) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
            applyAnisotropy()
        }
        return tex
    }

    /**
     * Works on the texture currently bound. It is skipped when the extension string lacks both
     * anisotropic extensions. The limit is read once and capped at ANISOTROPY_CAP (8), and a value
     * of 1 or less leaves the texture as it is.
     */
    private fun applyAnisotropy() {
        val exts = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: return
        if (!exts.contains("GL_EXT_texture_filter_anisotropic") &&
            !exts.contains("GL_OES_texture_filter_anisotropic")) return
        if (maxAnisotropy <= 0f) {
            val v = floatArrayOf(1f)
            GLES20.glGetFloatv(GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, v, 0)
            maxAnisotropy = v[0].coerceAtLeast(1f)
        }
        val aniso = minOf(ANISOTROPY_CAP, maxAnisotropy)
        if (aniso > 1f) {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL_TEXTURE_MAX_ANISOTROPY_EXT, aniso)
        }
    }

    /**
     * Scales each side up to the next power of two, capped at 1024: 300 × 200 becomes 512 × 256,
     * and 2000 × 600 becomes 1024 × 1024.
     */
    private fun ensurePot(bmp: Bitmap): Bitmap {
        val w = nearestPot(bmp.width)
        val h = nearestPot(bmp.height)
        if (w == bmp.width && h == bmp.height) return bmp
        return Bitmap.createScaledBitmap(bmp, w, h, true)
    }

    /**
     * Returns a bitmap in which bright magenta is transparent and every other pixel is opaque. If
     * the copy fails, the input is returned unkeyed.
     */
    private fun applyColorKey(bmp: Bitmap): Bitmap {
        var b = bmp
        // Copies when the input is immutable or not ARGB_8888; otherwise the input itself is
        // rewritten.
        if (!b.isMutable || b.config != Bitmap.Config.ARGB_8888) {
            b = b.copy(Bitmap.Config.ARGB_8888, true) ?: return bmp
        }
        val w = b.width; val h = b.height
        val pixels = IntArray(w * h)
        b.getPixels(pixels, 0, w, 0, 0, w, h)

        // Pass 1: color-key bright magenta to transparent; make fully transparent pixels opaque.
        val keyed = ArrayList<Int>(w * h / 2)
        for (i in pixels.indices) {
            val c = pixels[i]
            val r = (c ushr 16) and 0xFF
            val g = (c ushr 8) and 0xFF
            val bl = c and 0xFF
            val a = (c ushr 24) and 0xFF
            // Example: (250, 10, 240) is keyed, while (220, 0, 255) is not because its red is not
            // above 230.
            val isMagenta = r > 230 && g < 20 && bl > 230
            if (isMagenta) {
                pixels[i] = 0
                keyed.add(i)
            } else if (a == 0) {
                pixels[i] = (c and 0x00FFFFFF) or (0xFF shl 24)
            }
        }
        // Stored non-premultiplied, so keyed pixels keep the RGB written in pass 2 while their
        // alpha stays 0.
        b.setHasAlpha(true)
        b.setPremultiplied(false)

        // Pass 2: give each keyed pixel the average colour of its opaque neighbours (alpha stays 0)
        // so texture filtering does not darken the cut-out edges.
        if (keyed.isNotEmpty()) {
            keyed.forEach { idx ->
                val x = idx % w
                val y = idx / w
                var sr = 0; var sg = 0; var sb = 0; var n = 0
                for (yy in (y - 1).coerceAtLeast(0)..(y + 1).coerceAtMost(h - 1)) {
                    val row = yy * w
                    for (xx in (x - 1).coerceAtLeast(0)..(x + 1).coerceAtMost(w - 1)) {
                        val c = pixels[row + xx]
                        if (c ushr 24 != 0) { sr += (c ushr 16) and 0xFF; sg += (c ushr 8) and 0xFF; sb += c and 0xFF; n += 1 }
                    }
                }
                // Example: a keyed pixel whose three opaque neighbours have red 90, 120 and 150
                // gets red 120. Keyed neighbours have alpha 0 and are left out, and with n = 0 the
                // pixel stays black and transparent.
                if (n > 0) pixels[idx] = ((sr / n) shl 16) or ((sg / n) shl 8) or (sb / n)
            }
        }
        b.setPixels(pixels, 0, w, 0, 0, w, h)
        return b
    }

    /**
     * Smallest power of two at or above v, capped at 1024; 1 for v ≤ 1.
     */
    private fun nearestPot(v: Int): Int {
        var p = 1
        while (p < v) p = p shl 1
        return p.coerceAtMost(1024)
    }

    // Draws stride-8 vertices through the shared dynamic VBO.
    private fun drawQuad(tex: Int, verts: FloatArray, alpha: Float = 1f) {
        // The vertex count comes from the array length, so a 48-float quad array is 6 vertices.
        drawDynamic(tex, verts, verts.size / 8, alpha)
    }

    // Lazily creates the shared dynamic VBO. Returns false if no buffer could
    // be generated.
    private fun ensureQuadVbo(): Boolean {
        // Also records 0 bytes, so the first draw sizes the buffer with glBufferData.
        if (quadVbo != 0) return true
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        quadVbo = ids[0]
        quadVboBytes = 0
        return quadVbo != 0
    }

    // glDrawArrays over a stride-8 vertex array. vertCount is the number of
    // vertices. Copies the caller's floats into the reused quadBuf, then mirrors
    // them into quadVbo: the GPU storage is reallocated (GL_DYNAMIC_DRAW) only
    // when it is too small, otherwise it is updated in place.
    private fun drawDynamic(
        tex: Int,
        verts: FloatArray,
        vertCount: Int,
        alpha: Float,
    ) {
        // Skips texture 0, empty counts, counts beyond the array, and anything over 1024 floats.
        // Example: 6 vertices are 48 floats and 192 bytes; a VBO that is already 768 bytes gets
        // glBufferSubData, while a 96-byte one is reallocated.
        val n = vertCount * 8
        if (tex == 0 || n <= 0 || n > verts.size || n > quadBuf.capacity()) return
        if (!ensureQuadVbo()) return

        // Stage into the shared reused CPU buffer once
        quadBuf.clear()
        quadBuf.put(verts, 0, n)
        quadBuf.position(0)

        // 32 bytes per 8-float vertex.
        val bytes = vertCount * 32
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadVbo)
        if (bytes > quadVboBytes) {
            GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,
                bytes,
                quadBuf,
                GLES20.GL_DYNAMIC_DRAW
            )
            quadVboBytes = bytes
        } else {
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, bytes, quadBuf)
        }
        drawBound(tex, quadVbo, vertCount, alpha)
    }

    /**
     * Uploads the model vertices and records their axis-aligned bounds for drawVisible; the loop
     * reads x, y and z at the start of each 8-float vertex.
     */
    private fun modelDrawFromVerts(tex: Int, verts: FloatArray): Draw {
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var minZ = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        var maxZ = Float.NEGATIVE_INFINITY

        var i = 0
        while (i + 2 < verts.size) {
            val x = verts[i]
            val y = verts[i + 1]
            val z = verts[i + 2]
            if (x < minX) minX = x
            if (y < minY) minY = y
            if (z < minZ) minZ = z
            if (x > maxX) maxX = x
            if (y > maxY) maxY = y
            if (z > maxZ) maxZ = z
            i += 8
        }

        return Draw(
            tex = tex,
            vbo = uploadVbo(verts),
            count = verts.size / 8,
            minX = minX,
            minY = minY,
            minZ = minZ,
            maxX = maxX,
            maxY = maxY,
            maxZ = maxZ
        )
    }

    /**
     * Static VBO holding a copy of data; the caller frees it through deleteVbo or deleteDraws.
     */
    private fun uploadVbo(data: FloatArray): Int {
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        val vbo = ids[0]
        val fb = ByteBuffer.allocateDirect(data.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(data)
        fb.position(0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            data.size * 4,
            fb,
            GLES20.GL_STATIC_DRAW
        )
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        return vbo
    }

    /**
     * Id 0 is ignored, so unset handles can be passed in.
     */
    private fun deleteVbo(vbo: Int) {
        if (vbo != 0) GLES20.glDeleteBuffers(1, intArrayOf(vbo), 0)
    }

    /**
     * Same 0 guard for textures.
     */
    private fun deleteTex(tex: Int) {
        if (tex != 0) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
    }

    // Frees the VBO of every draw in the list, then empties it.
    private fun deleteDraws(list: ArrayList<Draw>) {
        for (draw in list) {
            deleteVbo(draw.vbo)
        }
        list.clear()
    }

    // Compiles and links a program; returns 0 if any stage fails.
    private fun buildProgram(vs: String, fs: String): Int {
        // Shaders that fail to compile are deleted inside compile. After a successful link they
        // stay attached and are not deleted here.
        val vertexShader = compile(GLES20.GL_VERTEX_SHADER, vs)
        val fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        if (vertexShader == 0 || fragmentShader == 0) return 0
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e("MapRenderer", "link: " + GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    // Compiles one shader; returns 0 on failure.
    private fun compile(type: Int, src: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, src)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e("MapRenderer", "shader: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * v & (v - 1) clears the lowest set bit: 64 & 63 = 0, while 96 & 95 = 64.
     */
    private fun isPowerOfTwo(v: Int): Boolean = v > 0 && (v and (v - 1)) == 0

    /**
     * A GPU batch: texture, VBO and vertex count, with optional world bounds. The infinite
     * defaults mean no bounds, and drawVisible treats such a draw as always visible.
     */
    private class Draw(
        val tex: Int,
        val vbo: Int,
        val count: Int,
        val minX: Float = Float.NEGATIVE_INFINITY,
        val minY: Float = Float.NEGATIVE_INFINITY,
        val minZ: Float = Float.NEGATIVE_INFINITY,
        val maxX: Float = Float.POSITIVE_INFINITY,
        val maxY: Float = Float.POSITIVE_INFINITY,
        val maxZ: Float = Float.POSITIVE_INFINITY,
    )

    /**
     * Mutable snapshot of one entity handed to setNearbyEntities. A NaN scaleY means the same as
     * scale; objectType -1 and a zero faceDir are the defaults.
     */
    class EntityBillboard {
        var x = 0f
        var y = 0f
        var z = 0f
        var bitmap: Bitmap? = null
        var bodyFootPadPx = 0f
        var showShadow = true
        var risePx = 0f
        var slidePx = 0f
        var alpha = 1f
        var scale = 1f
        var scaleY = Float.NaN
        var centered = false
        var objectType = -1
        var jobId = 0
        var shadowScale = 1f
        var drawOrder = 0
        var nearestFilter = false
        var additive = false
        var tintR = 1f
        var tintG = 1f
        var tintB = 1f
        var faceDirX = 0f
        var faceDirY = 0f
        var faceDirZ = 0f
        var uiOverlay = false
        var noDepth = false
        var id = 0L
        /**
         * Copies every field, the bitmap by reference only, so the copy shares its pixels with the
         * source.
         */
        fun copyFrom(o: EntityBillboard) {
            id = o.id
            x = o.x
            y = o.y
            z = o.z
            bitmap = o.bitmap
            bodyFootPadPx = o.bodyFootPadPx
            showShadow = o.showShadow
            risePx = o.risePx
            slidePx = o.slidePx
            alpha = o.alpha
            scale = o.scale
            scaleY = o.scaleY
            centered = o.centered
            objectType = o.objectType
            jobId = o.jobId
            shadowScale = o.shadowScale
            drawOrder = o.drawOrder
            nearestFilter = o.nearestFilter
            additive = o.additive
            tintR = o.tintR
            tintG = o.tintG
            tintB = o.tintB
            faceDirX = o.faceDirX
            faceDirY = o.faceDirY
            faceDirZ = o.faceDirZ
            uiOverlay = o.uiOverlay
            noDepth = o.noDepth
        }

        // Sets every field and returns `this` so call sites stay
        // inline-expression style.
        fun fill(
            id: Long,
            x: Float,
            y: Float,
            z: Float,
            bitmap: Bitmap?,
            bodyFootPadPx: Float,
            showShadow: Boolean,
            risePx: Float = 0f,
            offsetX: Float = 0f,
            alpha: Float = 1f,
            squashX: Float = 1f,
            squashY: Float = Float.NaN,
            centered: Boolean = false,
            kind: Int = -1,
            jobId: Int = 0,
            shadowScale: Float = 1f,
            drawOrder: Int = 0,
            nearestFilter: Boolean = false,
            additive: Boolean = false,
            tintR: Float = 1f,
            tintG: Float = 1f,
            tintB: Float = 1f,
            faceDirX: Float = 0f,
            faceDirY: Float = 0f,
            faceDirZ: Float = 0f,
            uiOverlay: Boolean = false,
            noDepth: Boolean = false,
        ): EntityBillboard {
            // Parameter names map onto fields: offsetX → slidePx, squashX → scale, squashY →
            // scaleY, kind → objectType.
            this.id = id
            this.x = x
            this.y = y
            this.z = z
            this.bitmap = bitmap
            this.bodyFootPadPx = bodyFootPadPx
            this.showShadow = showShadow
            this.risePx = risePx
            this.slidePx = offsetX
            this.alpha = alpha
            this.scale = squashX
            this.scaleY = squashY
            this.centered = centered
            this.objectType = kind
            this.jobId = jobId
            this.shadowScale = shadowScale
            this.drawOrder = drawOrder
            this.nearestFilter = nearestFilter
            this.additive = additive
            this.tintR = tintR
            this.tintG = tintG
            this.tintB = tintB
            this.faceDirX = faceDirX
            this.faceDirY = faceDirY
            this.faceDirZ = faceDirZ
            this.uiOverlay = uiOverlay
            this.noDepth = noDepth
            return this
        }
    }

    // A single entity to draw.
    private class EntityDraw(
        var id: Long = 0,
        var tex: Int = 0,
        var pixelW: Float = 1f,
        var pixelH: Float = 1f,
        var footPad: Float = 0f,
        var risePx: Float = 0f,
        var slidePx: Float = 0f,
        var alpha: Float = 1f,
        var scale: Float = 1f,
        var scaleY: Float = Float.NaN,
        var centered: Boolean = false,
        var showShadow: Boolean = true,
        var shadowScale: Float = 1f,
        var objectType: Int = -1,
        var jobId: Int = 0,
        var nearestFilter: Boolean = false,
        var drawOrder: Int = 0,
        var additive: Boolean = false,
        // Per-draw colour multiplier. Default opaque white = identity.
        var tintR: Float = 1f, var tintG: Float = 1f, var tintB: Float = 1f,
        // Render position.
        var x: Float = 0f, var y: Float = 0f, var z: Float = 0f,
        // Facing direction; all zero by default.
        var faceDirX: Float = 0f, var faceDirY: Float = 0f, var faceDirZ: Float = 0f,
        var uiOverlay: Boolean = false,
        var noDepth: Boolean = false,
        var lastBmp: android.graphics.Bitmap? = null,
        var lingerUntilMs: Long = 0L
    )

    /**
     * Position checked by pickHiddenNpc; its id is returned on a hit.
     */
    data class HiddenPickTarget(val id: Long, val x: Float, val y: Float, val z: Float)

    // A bitmap decal placed at (x, y, z) with the given size and alpha.
    data class NaviGroundDecal(
        val x: Float,
        val y: Float,
        val z: Float,
        val size: Float,
        val bitmap: Bitmap?,
        val alpha: Float = 1f
    )

    // Warp effect at (x, y, z), started at startMs.
    data class WarpEffect(val id: Long, val x: Float, val y: Float, val z: Float, val startMs: Long)
}
