package net.telvetra.client.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.Log
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import net.telvetra.client.world.MapWorld

class MapRenderer : GLSurfaceView.Renderer {

    // GL resources (allocated on the GL thread)
    private var program = 0; private var aPos = 0; private var aUV = 0; private var aColor = 0
    private var uMVP = 0; private var uTex = 0; private var uAlpha = 0

    // Lightmapped ground program.
    private var groundProgram = 0
    private var gAPos = 0; private var gAUV = 0; private var gALightUV = 0; private var gATileUV = 0; private var gAColor = 0
    private var gUMVP = 0; private var gUTex = 0; private var gULightmap = 0; private var gUTileColor = 0
    private var lightmapTex = 0; private var neutralLightmapTex = 0
    private var tileColorTex = 0

    // Water program and its fallback plane
    private var waterProgram = 0
    private var wAPos = 0
    private var wAUV = 0
    private var wUMVP = 0
    private var wUTex = 0
    private var wUWaveHeight = 0
    private var wUWavePitch = 0
    private var wUWaterOffset = 0
    private var wUOpacity = 0
    private var waterDraw: MapRenderer.Draw? = null
    private var waterFallbackTex = 0

    private var shadowTex = 0
    // Warp portal textures.
    private var warpRingTex = 0
    private var warpPok1Tex = 0
    // Aura textures and the bitmaps last uploaded to them.
    private var auraRingTex = 0; private var auraPikaTex = 0; private var auraWhiteTex = 0
    private var auraRingUploaded: Bitmap? = null
    private var auraPikaUploaded: Bitmap? = null
    private var auraWhiteUploaded: Bitmap? = null
    private var skillBashTex = 0
    private var skillMagnumTex = 0
    private var skillFirePillarTex = 0
    private var skillBeginSpellTex = 0
    private var skillSafetyWallTex = 0
    private var skillHealTex = 0
    private var skillSanctuaryTex = 0
    private var skillGuardTex = 0
    private var skillDefenderTex = 0
    private var skillReflectShieldTex = 0
    private var skillPortalTex = 0
    private var skillPortalAlphaTex = 0
    private var skillLockOnTex = 0
    private var skillResurrectionRingTex = 0
    // Ground decal textures, keyed by their source bitmap.
    private val naviGroundTexByBmp = HashMap<Bitmap, Int>(12)
    /**
     * Replaced as a whole list rather than mutated, so the GL thread always reads a consistent
     * snapshot.
     */
    @Volatile private var naviGroundDecals: List<NaviGroundDecal> = emptyList()
    private var skillIceHornTex = 0
    private var skillStoneHornTex = 0
    private var landProtectorTex = 0
    private var landProtectorUploaded: Bitmap? = null
    private var iceHornUploaded: Bitmap? = null
    private var stoneHornUploaded: Bitmap? = null
    private var warpRingUploaded: Bitmap? = null
    private var warpPok1Uploaded: Bitmap? = null
    private var skillBashUploaded: Bitmap? = null
    private var skillMagnumUploaded: Bitmap? = null
    private var skillFirePillarUploaded: Bitmap? = null
    private var skillBeginSpellUploaded: Bitmap? = null
    private var skillSafetyWallUploaded: Bitmap? = null
    private var skillHealUploaded: Bitmap? = null
    private var skillSanctuaryUploaded: Bitmap? = null
    private var skillGuardUploaded: Bitmap? = null
    private var skillPortalUploaded: Bitmap? = null
    private var skillPortalAlphaUploaded: Bitmap? = null
    private var skillLockOnUploaded: Bitmap? = null
    private var skillResurrectionRingUploaded: Bitmap? = null
    // Frame-time counters, updated around each drawn frame.
    @Volatile private var fpsStats: FpsStats? = null
    private var playerTex = 0
    private var playerTexDirty = false
    private var shadowTexDirty = false
    private val entityDraws = HashMap<Long, EntityDraw>()
    private var whiteTex = 0
    private var quadVbo = 0
    private var quadVboBytes = 0
    private val groundDraws = ArrayList<MapRenderer.Draw>()
    private val modelDraws = ArrayList<MapRenderer.Draw>()
    private val skillUnitModelDraws = ArrayList<MapRenderer.Draw>()
    // Skill-unit batches awaiting GL upload.
    @Volatile private var pendingSkillUnitBatches: List<MapWorld.Batch>? = null
    private var skillUnitRevUploaded = 0
    private var pendingUpload = false
    // Set when entity billboard draws must be rebuilt.
    private var nearbyDirty = false

    // Texture cache: key -> GL texture id (GL-thread only; freed in onSurfaceCreated)
    private val texCache = HashMap<String, Int>()

    // Texture cache keyed by integer id (freed in onSurfaceCreated).
    private val strTexCache = HashMap<Int, Int>()

    // Viewport size and aspect ratio
    private var aspect = 1f
    private var vpW = 1f
    private var vpH = 1f

    // Camera distance in world units.
    @Volatile private var distance = 250f

    /**
     * Set from any thread. It is consumed at most once per registration by notifyUploadComplete.
     */
    @Volatile var onUploadComplete: (() -> Unit)? = null

    // Runs the callback once; failures inside it are swallowed.
    private fun notifyUploadComplete() {
        // The field is read once into a local because it is volatile and another thread may
        // replace it between the check and the call.
        val callback = onUploadComplete ?: return
        // The field is cleared before invoking, so the callback runs once. A callback that
        // registers a new one keeps it for the next upload.
        onUploadComplete = null
        // Exceptions from the callback are swallowed so they never reach the GL thread's frame
        // loop.
        runCatching { callback.invoke() }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // Equal depths pass, so the later of two co-planar fragments wins.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        // Both faces are drawn.
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Standard non-premultiplied blending: result = src * srcAlpha + dst * (1 - srcAlpha).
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
        // Shared textured program. Output RGB is the texel times the vertex color, and output
        // alpha is texel alpha times uAlpha.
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
        // The ground shader discards texels under 0.1 alpha, and a tile UV of exactly (0,0) skips
        // the tile tint. Example with no tint: texel 0.5, vColor 1.0, lm.a 0.8, lm.rgb 0.1 gives
        // 0.5*0.8+0.1 = 0.5, clamped to [0,1].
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
        // Worked wave phase for aPos.x=10, aPos.z=5: rx=2, rz=1, x=0, y=1, diff=-1, so the sine
        // argument in degrees is uWaterOffset + uWavePitch. Fragment alpha is always uOpacity;
        // texel alpha is ignored.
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
        // -1 is below the field's initial 0, marking that nothing has been uploaded in this
        // context yet.
        skillUnitRevUploaded = -1
        // The water VBO is released before the draw is dropped; the fallback texture and frames
        // follow.
        waterDraw?.let { deleteVbo(it.vbo) }
        waterDraw = null
        quadVbo = 0
        quadVboBytes = 0
        for (t in texCache.values) deleteTex(t)
        texCache.clear()
        for (t in strTexCache.values) deleteTex(t)
        strTexCache.clear()
        // A handle of 0 means "no texture", so only real ids are deleted and every handle ends at
        // 0.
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
        // Forgetting the last uploaded bitmaps means none counts as already on the GPU, so each
        // texture is uploaded again when next needed.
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
        // Ground decal textures are keyed by bitmap, so clearing the map forces one upload per
        // distinct bitmap again.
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
        skillPortalUploaded = null
        skillPortalAlphaUploaded = null
        skillLockOnUploaded = null
        skillResurrectionRingUploaded = null

        // Drop per-entity billboard VBO cache so it rebuilds with fresh handles next frame.
        entityDraws.clear()
        nearbyDirty = true
        // These helpers keep their own cached objects, which belong to the previous context like
        // everything above.
        EntityLifeBars.clearCache()
        EntityNamePlates.clearCache()
        EntityCastBars.clearCache()

        // These flags make the next frames rebuild the map geometry and the player and shadow
        // textures in the new context.
        pendingUpload = true
        playerTexDirty = true
        shadowTexDirty = true
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // Floors of 1 keep later divisions by the viewport size finite when the surface reports 0.
        vpW = width.coerceAtLeast(1).toFloat()
        vpH = height.coerceAtLeast(1).toFloat()
        // Zero height falls back to a square aspect. Example: 1920x1080 gives 1.777…; zero width
        // gives 0.
        aspect = if (height <= 0) 1f else width.toFloat() / height
        // Keep the camera distance within the current allowed range.
        distance = distance.coerceIn(100f, distanceMax())
        Log.i("MapRenderer", "viewport ${width}x$height aspect=$aspect")
    }

    override fun onDrawFrame(gl: GL10?) {
        // The volatile field is read once, so beginDraw goes to the instance present at frame
        // start.
        val stats = fpsStats
        stats?.beginDraw()
        // endDraw runs in finally, so begin and end stay paired even when drawFrame throws.
        try {
            drawFrame()
        } finally {
            fpsStats?.endDraw()
        }
    }
}
