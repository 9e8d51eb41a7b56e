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

class MapRenderer : GLSurfaceView.Renderer {

    // ── Sprite/model program ───────────────────────────────────────────────
    private var program = 0
    /**
     * GL handles are 0 until a program is built on the GL thread.
     */
    private var uMVP = 0; private var uTex = 0; private var uAlpha = 0
    private var aPos = 0; private var aUV = 0; private var aColor = 0
    // Ground shader: lightmap and tile-color sampling, separate 48-byte-stride program.
    private var groundProgram = 0
    private var gUMVP = 0; private var gUTex = 0; private var gULightmap = 0; private var gUTileColor = 0
    private var gAPos = 0; private var gAUV = 0; private var gALightUV = 0; private var gATileUV = 0; private var gAColor = 0
    // Water shader.
    private var waterProgram = 0
    private var wUMVP = 0; private var wUTex = 0; private var wUOpacity = 0
    private var wUWaveHeight = 0; private var wUWavePitch = 0; private var wUWaterOffset = 0
    private var wAPos = 0; private var wAUV = 0
    private var waterDraw: Draw? = null
    /**
     * Fixed room for 32 frame textures. Only the first waterFrameCount entries are meaningful.
     */
    private val waterFrameTex = IntArray(32)
    private var waterFrameCount = 0
    private var waterFallbackTex = 0

    // ── Camera ─────────────────────────────────────────────────────────────
    private var eyeX = 0f; private var eyeY = 0f; private var eyeZ = 0f
    private var lookX = 0f; private var lookY = 0f; private var lookZ = 1f
    /**
     * Camera target fields are volatile because they are written off the GL thread and read while
     * rendering.
     */
    @Volatile private var targetX = 500f
    @Volatile private var targetY = 0f
    @Volatile private var targetZ = 500f
    @Volatile private var distance = DISTANCE_DEFAULT
    @Volatile private var yaw = 0.4f
    @Volatile private var pitch = PITCH_DEFAULT
    @Volatile private var indoorCameraActive = false
    @Volatile var quakeOffsetProvider: (() -> Float)? = null
    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val mvp = FloatArray(16)
    private val invView = FloatArray(16)
    private var aspect = 1f
    private var vpW = 1f
    private var vpH = 1f
    private val cameraRightScratch = FloatArray(3)
    private val cameraUpScratch = FloatArray(3)
    private val cameraUpPlanarScratch = FloatArray(3)
    private var softZViewReady = false
    private val softZTmp = FloatArray(4)
    private val softZFoot = FloatArray(4)

    // ── GL resources ───────────────────────────────────────────────────────
    private var whiteTex = 0
    private var shadowTex = 0; private var shadowTexDirty = false
    private var playerTex = 0; private var playerTexDirty = false
    private var lightmapTex = 0
    private var neutralLightmapTex = 0
    private var tileColorTex = 0
    private var quadVbo = 0
    private var quadVboBytes = 0
    /**
     * 4096 bytes is 1024 floats, which is 128 vertices at the 32-byte stride.
     */
    private val quadBuf: FloatBuffer =
        ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private var maxAnisotropy = 0f
    private val texCache = HashMap<String, Int>()
    private val strTexCache = HashMap<Int, Int>()
    private var pendingUpload = false
    @Volatile var onUploadComplete: (() -> Unit)? = null
    @Volatile var lightmapEnabled: Boolean = true
    @Volatile var fpsStats: FpsStats? = null
        private set

    // Body-frame foot pad in screen pixels, set per frame via [setPlayerFrame].
    @Volatile var playerBodyFootPadPx: Float = 0f

    // ── World data ─────────────────────────────────────────────────────────
    @Volatile var world: MapWorld? = null
        set(value) { field = value; pendingUpload = true }
    private val groundDraws = ArrayList<Draw>()
    private val modelDraws = ArrayList<Draw>()
    private val skillUnitModelDraws = ArrayList<Draw>()
    @Volatile private var pendingSkillUnitBatches: List<MapWorld.Batch>? = null
    private var skillUnitRevUploaded = -1
    /**
     * Any assignment, including null, flags the player texture for rebuild on the GL thread.
     */
    @Volatile var playerBitmap: Bitmap? = null
        set(value) { field = value; playerTexDirty = true }
    /**
     * Any assignment flags the shadow texture the same way as the player bitmap.
     */
    @Volatile var shadowBitmap: Bitmap? = null
        set(value) { field = value; shadowTexDirty = true }
    @Volatile var showPlayerShadow: Boolean = true
    @Volatile var playerAlpha: Float = 1f
    @Volatile var playerTintR: Float = 1f
    @Volatile var playerTintG: Float = 1f
    @Volatile var playerTintB: Float = 1f
    @Volatile var playerShadowScale: Float = 1f
    private var playerPixelW = 50f
    private var playerPixelH = 70f
    private var shadowPixelW = 35f
    private var shadowPixelH = 17f

    // ── Entity billboards ──────────────────────────────────────────────────
    @Volatile private var nearbyEntities: List<EntityBillboard> = emptyList()

    /** Scratch list of owned billboards. */
    private val nearbyOwned = ArrayList<EntityBillboard>(128)
    /**
     * Entries past this count are leftovers and must not be read.
     */
    private var nearbyOwnedCount = 0
    private var nearbyDirty = false
    private val nearbyKeepIds = HashSet<Long>(64)
    private val nearbyStaleIds = ArrayList<Long>(16)
    private val entityDraws = HashMap<Long, EntityDraw>()
    private val entitySortScratch = ArrayList<EntityDraw>(64)
    /**
     * 48 floats is 6 vertices of 8 floats, two triangles per quad.
     */
    private val billboardVerts = FloatArray(48)

    // Far to near by view depth, then by draw order.
    private val entityDrawOrder = Comparator<EntityDraw> { a, b ->
        val depthA = (a.x - eyeX) * lookX + (a.y - eyeY) * lookY + (a.z - eyeZ) * lookZ
        val depthB = (b.x - eyeX) * lookX + (b.y - eyeY) * lookY + (b.z - eyeZ) * lookZ
        // Reversed comparison sorts larger depth first, so farther billboards draw before nearer
        // ones they may overlap.
        val byDepth = depthB.compareTo(depthA)
        if (byDepth == 0) a.drawOrder.compareTo(b.drawOrder) else byDepth
    }

    // Draw order first, then far to near by view depth.
    private val uiOverlayDrawOrder = Comparator<EntityDraw> { a, b ->
        val byOrder = a.drawOrder.compareTo(b.drawOrder)
        // Draw order wins outright here. Depth only breaks ties between entries with the same
        // order.
        if (byOrder != 0) {
            byOrder
        } else {
            val depthA = (a.x - eyeX) * lookX + (a.y - eyeY) * lookY + (a.z - eyeZ) * lookZ
            val depthB = (b.x - eyeX) * lookX + (b.y - eyeY) * lookY + (b.z - eyeZ) * lookZ
            depthB.compareTo(depthA)
        }
    }

    @Volatile private var warpEffects: List<WarpEffect> = emptyList()
    private val warpUnitCylinder = WarpFx.generateUnitCylinder(20)
    private val squareUnitCylinder = WarpFx.generateUnitCylinder(4)
    private val guardArcCylinder = WarpFx.generateUnitCylinder(8, 5, 5f)
    private val grandcrossArcCylinder = WarpFx.generateUnitCylinder(20, 5, 1f)
    /**
     * The unit cylinder has 5 floats per vertex, expanded here to 8 per vertex. For example, 100
     * input floats are 20 vertices, giving 160 output floats.
     */
    private val warpCylinderVerts = FloatArray(warpUnitCylinder.size / 5 * 8)
    @Volatile var warpRingBitmap: Bitmap? = null
    private var warpRingTex = 0
    /**
     * Holds the bitmap last turned into warpRingTex. A new reference in warpRingBitmap differing
     * from it marks the texture stale. The other ...Uploaded fields pair with their ...Bitmap
     * fields the same way.
     */
    private var warpRingUploaded: Bitmap? = null
    @Volatile var warpPok1Bitmap: Bitmap? = null
    private var warpPok1Tex = 0
    private var warpPok1Uploaded: Bitmap? = null

    /** Skill cylinder pulses. */
    @Volatile private var skillCylinders: List<SkillCylinderFx.Pulse> = emptyList()
    private val cylinderAgesScratch = ArrayList<Long>(8)

    /** Flat song ground tiles. */
    @Volatile private var songTiles: List<SongGroundFx.FlatTile> = emptyList()

    /** Land Protector ground tiles. */
    @Volatile private var landProtectorTiles: List<SkillFxController.LandProtectorTile> = emptyList()

    /** Reused scratch buffer for the land-protector quad upload. */
    private val landProtectorVerts = FloatArray(6 * 8)
    @Volatile var landProtectorBitmap: Bitmap? = null
    private var landProtectorTex = 0
    private var landProtectorUploaded: Bitmap? = null

    /** Quad horn effects. */
    @Volatile private var quadHorns: List<SkillQuadHornFx.Horn> = emptyList()
    /**
     * 96 floats is 12 vertices of 8 floats.
     */
    private val quadHornVerts = FloatArray(96)
    @Volatile var skillIceHornBitmap: Bitmap? = null
    private var skillIceHornTex = 0
    private var iceHornUploaded: Bitmap? = null
    @Volatile var skillStoneHornBitmap: Bitmap? = null
    private var skillStoneHornTex = 0
    private var stoneHornUploaded: Bitmap? = null

    /** Lock-on ground decals. */
    @Volatile private var lockOnDecals: List<SkillFxController.LockOnDecal> = emptyList()
    private val lockOnVerts = FloatArray(48)
    private var skillLockOnTex = 0
    private var skillLockOnUploaded: Bitmap? = null

    @Volatile private var naviGroundDecals: List<NaviGroundDecal> = emptyList()
    /** Bitmap -> GL texture for navi ground decals. */
    private val naviGroundTexByBmp = HashMap<Bitmap, Int>(12)
    private val naviGroundVerts = FloatArray(48) // 6 verts x 8 floats

    /** Resurrection ring ground decals. */
    @Volatile private var resurrectionRingDecals: List<SkillFxController.ResurrectionRingDecal> = emptyList()
    private val resurrectionRingVerts = FloatArray(48)
    private var skillResurrectionRingTex = 0
    private var skillResurrectionRingUploaded: Bitmap? = null

    /** Level-99 auras. */
    @Volatile private var level99Auras: List<Level99AuraController.Active> = emptyList()
    /**
     * One 8-float vertex per swirl index.
     */
    private val auraSwirlTris = FloatArray(Level99AuraFx.SWIRL_INDEX_COUNT * 8)
    private val auraGroundVerts = FloatArray(48)
    private val auraBubbleVerts = FloatArray(48)
    @Volatile var auraRingBitmap: Bitmap? = null
    private var auraRingTex = 0
    private var auraRingUploaded: Bitmap? = null
    @Volatile var auraPikapikaBitmap: Bitmap? = null
    private var auraPikaTex = 0
    private var auraPikaUploaded: Bitmap? = null
    @Volatile var auraWhitelightBitmap: Bitmap? = null
    private var auraWhiteTex = 0
    private var auraWhiteUploaded: Bitmap? = null

    @Volatile private var songTileTex = 0

    /** STR effect layers to draw. */
    @Volatile private var strLayers: List<StrFxController.LayerDraw> = emptyList()
    private val strLayerVerts = FloatArray(48)

    // ── Skill textures ─────────────────────────────────────────────────────
    @Volatile var skillBashBitmap: Bitmap? = null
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
     * Called per frame with the current player sprite, its body foot pad and whether the shadow is
     * shown.
     */
    fun setPlayerFrame(bmp: Bitmap?, bodyFootPadPx: Float, showShadow: Boolean) {
        // Compared by reference, so handing in the same Bitmap each frame does not flag a
        // re-upload. A different object with identical pixels still does.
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
        /**
         * Only texels with alpha exactly 0 are dropped. Any partly transparent texel is kept and
         * blended, unlike the ground shader's 0.1 cutoff.
         */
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
        /**
         * Lighting example: c.rgb 0.5, vColor 1.0, lm.a 0.8, lm.rgb 0.2 gives 0.5*0.8+0.2 = 0.6.
         * The clamp keeps bright lightmap adds from exceeding 1. A tileUV of exactly (0,0) means
         * no tile color is applied.
         */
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
        /**
         * Queried to learn the device's largest supported anisotropy. The value actually set is
         * capped by ANISOTROPY_CAP.
         */
        private const val GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FF

        /** Upper bound for anisotropic filtering. */
        private const val ANISOTROPY_CAP = 8f

        // ── Depth / soft-2D params ─────────────────────────────────────────
        private const val BODY_DEPTH_TEST_BIAS = 3f

        private const val SOFT_Z_PLANE_OFFSET = 2.5f
        /**
         * Water vertices bob on a sine wave whose phase is in degrees. Positions are scaled by
         * 0.2, and a checkerboard term of +1, -1 or 0 by cell parity staggers neighbouring cells.
         * Example: x=10, z=0 gives rx=2, rz=0 and diff=1. With offset 0 and pitch 60, the phase is
         * 0.5*60*3 = 90 degrees, so height equals uWaveHeight.
         */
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
        /**
         * Texture alpha is ignored, so every water fragment gets the same uOpacity.
         */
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
         * Zoom distance range in world units. The default 250 is 100 + 4 steps of 37.5.
         */
        const val DISTANCE_MIN = 100f
        const val DISTANCE_MAX = 500f
        const val DISTANCE_DEFAULT = 250f

        /** Tighter zoom-out cap indoors. */
        const val DISTANCE_MAX_INDOOR = 250f
        const val DISTANCE_MAX_PORTRAIT = 900f
        const val DISTANCE_MAX_PORTRAIT_INDOOR = 450f
        /**
         * From 100 to 500 is 400 units, about 10.7 steps. The last step must be clamped to the
         * max.
         */
        const val DISTANCE_STEP = 37.5f
        /**
         * Pitch is kept in radians. The default of 50 degrees sits inside the 38 to 55 degree
         * window.
         */
        private val PITCH_DEFAULT = Math.toRadians(50.0).toFloat()
        private val PITCH_MAX = Math.toRadians(55.0).toFloat()
        private val PITCH_MIN = Math.toRadians(38.0).toFloat()

        // Indoor camera limits: narrower pitch window, tighter yaw.
        private val INDOOR_YAW_MIN = Math.toRadians(25.0).toFloat()
        private val INDOOR_YAW_MAX = Math.toRadians(60.0).toFloat()
        private val INDOOR_YAW_DEFAULT = Math.toRadians(40.0).toFloat()
        /**
         * Indoor pitch window of 44 to 52 degrees contains the 50 degree default, the same as
         * outdoors.
         */
        private val INDOOR_PITCH_MIN = Math.toRadians(44.0).toFloat()
        private val INDOOR_PITCH_MAX = Math.toRadians(52.0).toFloat()
        private val INDOOR_PITCH_DEFAULT = Math.toRadians(50.0).toFloat()
        const val SPRITE_SCALE = 1.5f
        private val SPRITE_PX = 0.21428573f
        private const val ROBROWSER_XSIZE = 5f
        private const val ROBROWSER_TO_NATIVE = 5f
        private const val FOOT_LIFT_PX = 0f
        private const val ENTITY_LINGER_MS = 1500L
        private const val HIDDEN_NPC_PICK_W_PX = 50f
        private const val HIDDEN_NPC_PICK_H_PX = 45f
        private const val WARP_PICK_RADIUS_PX = 72f
    }
}
