package net.telvetra.client.render

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * Pure geometry/animation math for the level‑99 aura: rising swirl bands, the ground slab
 * layers and the dust bubble columns. Everything here is GL/Minecraft‑free so it can be
 * unit‑tested standalone.
 */
object Level99AuraFx {

    // ── game → world conversion ──
    const val GAME_TO_WORLD = 2.2f

    // ── ground slab ──
    private const val GROUND_SIZE_MIN = 115f
    private const val GROUND_SIZE_MAX = 170f
    const val GROUND_SIZE = 100f
    private const val GROUND_MESH_SCALE = 5f      // quad side = size / 35 * 5
    const val GROUND_DISTANCE = 15f
    const val GROUND_LIFT = 0.5f
    const val GROUND_A = 0.45f
    const val BASE_LIFT = 0.5f
    const val PASS_COUNT = 2

    // ── vortex band + rising swirl ──
    private const val INNER_CIRCLE_SCALE = 0.6f
    const val CELL_SCALE = 10f
    const val SCALE_MULT = INNER_CIRCLE_SCALE     // 0.6 extra on the inner layer
    const val DEFAULT_LV = 99
    const val E_DIVISION = 21                     // subdivisions per band
    // Two vertices (base + raised edge) per subdivision.
    val SWIRL_VERTS_PER_BAND = 2 * E_DIVISION
    // 6 indices (2 tris) per gap between neighbouring subdivisions.
    val SWIRL_INDEX_COUNT = 6 * (E_DIVISION - 1)
    // Swirl tint RGBA: 0x64 0x64 0xFF, a=120/255.
    const val SWIRL_R = 0x64 / 255f
    const val SWIRL_G = 0x64 / 255f
    const val SWIRL_B = 1f
    const val SWIRL_A = 120 / 255f
    const val SWIRL_STRIDE = 5

    // ── dust bubbles ──
    const val REF_RADIUS = 2.4f
    /**
     * 2.4 × 2.2 × 0.6 ≈ 3.17 world units.
     */
    const val BUBBLE_RADIUS_WORLD = REF_RADIUS * GAME_TO_WORLD * SCALE_MULT
    const val BUBBLE_COLUMNS = 4
    const val ANCHORS_PER_COL = 4
    // Bubble tint RGB: 0x50 0x50 0xFF.
    const val BUBBLE_R = 0x50 / 255f
    const val BUBBLE_G = 0x50 / 255f
    const val BUBBLE_B = 1f
    const val REF_ALPHA_OFFSET = 20f
    const val REF_ALPHA_GAIN = 30f
    // Respawning anchors come back anywhere in [0, REF_SEED_MAX].
    const val REF_SEED_MAX = 99f
    const val REF_SPEED = 0.15f                   // fall per frame
    const val FULL_DISPLAY_ANGLE = 315f

    /**
     * One rising ring band. [process] counts animation frames, [rotStart] is the band's
     * rotation in degrees, [riseAngle] its tilt in radians and [spinSpeed] its spin in
     * degrees per frame. [height] holds each subdivision's current height; [flag1] marks
     * the subdivisions that reached full height.
     */
    data class SwirlBand(
        var process: Float = 0f,
        var rotStart: Float,
        val maxHeight: Float,
        val distance: Float,
        val riseAngle: Float,
        val spinSpeed: Float,
        val height: FloatArray = FloatArray(E_DIVISION),
        val flag1: BooleanArray = BooleanArray(E_DIVISION),
    )

    /** Three bands a quarter turn apart, starting at process 0. */
    fun createSwirlBands(): Array<SwirlBand> = Array(3) { i ->
        SwirlBand(
            rotStart = i * 90f,
            maxHeight = (15 - i * 2) * 2.2f,
            distance = (3.9f + i * 0.2f) * 2.2f * INNER_CIRCLE_SCALE,
            riseAngle = (55f - i * 5f) * DEG,
            spinSpeed = (3 + i).toFloat(),
        )
    }

    /**
     * Advance one band by [frames]: process and rotation move on, then the height profile
     * is recomputed.
     */
    fun advanceSwirlBand(band: SwirlBand, frames: Float) {
        if (frames <= 0f) return
        band.process += frames
        band.rotStart = (band.rotStart + band.spinSpeed * frames) % 360f
        updateHeightProfile(band)
    }

    /**
     * Subdivision i rises along sin(90 + (i − 10)·9) of the band's max height while
     * process ≤ 90, saturating (flag1) once it reaches ~99% of its max.
     */
    private fun updateHeightProfile(band: SwirlBand) {
        for (i in 0 until E_DIVISION) {
            if (band.flag1[i]) continue
            // The angle runs from 0° at i = 0 through 90° at i = 10 to 180° at i = 20, so the
            // profile is an arch: zero at both ends and full maxHeight in the middle subdivision.
            val s = sin(((90 + (i - 10) * 9) * DEG).toDouble()).toFloat()
            val clip = band.maxHeight * s
            // Past 90 the height is no longer recomputed. It keeps its last value and is only
            // re-clamped below.
            if (band.process <= 90f) {
                band.height[i] = band.maxHeight * s * sin(band.process * DEG)
            }
            band.height[i] = max(0f, min(band.height[i], clip))
            // End subdivisions have clip 0 and flag on the first update. Others flag once
            // sin(process) passes 0.99, near process 82, so a frozen height normally lands at
            // least 99% up even if a step jumps past 90.
            if (band.height[i] >= clip * 0.99f) band.flag1[i] = true
        }
    }

    /**
     * Fill [out] (room [SWIRL_INDEX_COUNT] verts × 8 floats) with one band's triangle
     * list (GL_TRIANGLES, 2 tris per gap between subdivisions); returns [SWIRL_INDEX_COUNT].
     * Vertex = pos(x,y,z) + uv(u = subdivision fraction, v = 1 base / 0 raised edge) + rgb.
     */
    fun fillSwirlBandTris(band: SwirlBand, fx: Float, fy: Float, fz: Float, out: FloatArray): Int {
        // (base, raised edge) per subdivision.
        val cosR = cos(band.riseAngle).toFloat()
        val sinR = sin(band.riseAngle).toFloat()
        val scratch = swirlScratch
        var si = 0
        for (i in 0 until E_DIVISION) {
            // 15.75° per subdivision × 20 gaps = 315° (FULL_DISPLAY_ANGLE), so each band leaves a
            // 45° opening.
            val a = (band.rotStart + 15.75f * i) * DEG
            val cs = cos(a).toFloat()
            val sn = sin(a).toFloat()
            val radX = band.distance * cs
            val radY = band.distance * sn
            val h = band.height[i]
            val hy = h * cosR
            val hh = -(h * sinR)                 // the tilt lowers the raised edge
            val ring = i.toFloat() / (E_DIVISION - 1)
            scratch[si++] = fx + radX; scratch[si++] = fy; scratch[si++] = fz + radY
            scratch[si++] = ring; scratch[si++] = 1f; scratch[si++] = SWIRL_R; scratch[si++] = SWIRL_G; scratch[si++] = SWIRL_B
            // cs·hy + radX = cs·(distance + hy): the raised edge sits further out along the same
            // radius. For band 0 (33 high, 55° tilt) that is about 18.9 out and 27.0 down.
            scratch[si++] = fx + (cs * hy + radX); scratch[si++] = fy + hh; scratch[si++] = fz + (radY + hy * sn)
            scratch[si++] = ring; scratch[si++] = 0f; scratch[si++] = SWIRL_R; scratch[si++] = SWIRL_G; scratch[si++] = SWIRL_B
        }
        // expand verts → triangle list (2 tris per gap)
        var indices = 0
        for (i in 0 until E_DIVISION - 1) {
            // Even scratch vertices are bases and odd ones raised edges. Each gap becomes (c0, v0,
            // c1) and (v0, v1, c1).
            val c0 = i * 2; val v0 = c0 + 1; val c1 = c0 + 2; val v1 = c0 + 3
            indices = triVert(scratch, c0, out, indices); indices = triVert(scratch, v0, out, indices)
            indices = triVert(scratch, c1, out, indices); indices = triVert(scratch, v0, out, indices)
            indices = triVert(scratch, v1, out, indices); indices = triVert(scratch, c1, out, indices)
        }
        // 20 gaps × 6 = 120 vertices, so [out] needs at least 960 floats.
        return SWIRL_INDEX_COUNT
    }

    private fun triVert(src: FloatArray, vert: Int, dst: FloatArray, di: Int): Int {
        System.arraycopy(src, vert * 8, dst, di, 8)
        return di + 8
    }

    /**
     * 42 verts × 8 = 336 floats, shared by every call, so calls must not overlap. This must stay
     * below SWIRL_VERTS_PER_BAND, a plain val that would still read 0 if this initializer ran
     * first.
     */
    private val swirlScratch = FloatArray(SWIRL_VERTS_PER_BAND * 8)

    // ── ground slab lifecycle ──

    /**
     * One ground quad layer. [riseAngle] drives the size wobble, [direction] (±1) whether
     * the sizes grow or shrink, [size0]/[size1] are the current X/Z sizes and
     * [initial0]/[initial1] the sizes they snap back to.
     */
    data class GroundLayer(
        var riseAngle: Float = 0f,
        var direction: Float = 1f,
        var size0: Float,
        var size1: Float,
        val initial0: Float,
        val initial1: Float,
        val distance: Float = GROUND_DISTANCE,
        var frameAcc: Int = 0,
    )

    /** Two layers: 115 growing first, 130 shrinking first. */
    fun createGroundLayers(): Array<GroundLayer> = arrayOf(
        GroundLayer(size0 = GROUND_SIZE_MIN, size1 = GROUND_SIZE_MIN,
            initial0 = GROUND_SIZE_MIN, initial1 = GROUND_SIZE_MIN),
        GroundLayer(direction = -1f, size0 = 130f, size1 = 130f,
            initial0 = 130f, initial1 = 130f),
    )

    /** Runs [advanceGroundLayerFrame] once per whole frame in [frames]. */
    fun advanceGroundLayer(layer: GroundLayer, frames: Float, layerIndex: Int) {
        if (frames <= 0f) return
        // The fraction is dropped, not carried over: 2.7 frames runs two steps, and a delta under
        // 1 never moves the layer.
        repeat(frames.toInt().coerceAtLeast(0)) {
            advanceGroundLayerFrame(layer, layerIndex)
        }
    }

    /**
     * One whole frame for one layer: rotation = (acc*3)%360; every 60 frames the direction
     * flips and sizes that already passed their initial in the new direction snap back to it.
     * Both sizes then move by the layer's wobbling footprint / 50 and clamp to
     * [GROUND_SIZE_MIN / 2, GROUND_SIZE_MAX].
     */
    fun advanceGroundLayerFrame(layer: GroundLayer, layerIndex: Int) {
        layer.frameAcc++
        layer.riseAngle = (layer.frameAcc * 3) % 360f
        if (layer.frameAcc > 0 && layer.frameAcc % 60 == 0) {
            layer.direction *= -1f
            // Only size0 decides the snap, but both sizes return to their initials.
            if ((layer.direction < 0 && layer.size0 < layer.initial0)
                || (layer.direction > 0 && layer.size0 > layer.initial0)) {
                layer.size0 = layer.initial0
                layer.size1 = layer.initial1
            }
        }
        val spread = layerIndex * 23f
        val d = layer.distance * 0.1f * (sin(layer.riseAngle * DEG) + 1f)
        // With distance 15, c stays in 12..15, so each frame moves a size by 0.24..0.3 × direction
        // for layer 0.
        val c = layer.distance * 0.8f + d
        // This equals c·|cos s + sin s|, and circleZ equals c·|cos s − sin s|. Layer 0 (s = 0)
        // gets c for both. Layer 1 (s = 23°) gets about 1.31c and 0.53c.
        val circleX = abs(cos(spread * DEG) * c - cos((90f + spread) * DEG) * c)
        val circleZ = abs(sin((180f + spread) * DEG) * c - sin((spread + 270f) * DEG) * c)
        layer.size0 += circleX * layer.direction / 50f
        layer.size1 += circleZ * layer.direction / 50f
        // The range is [57.5, 170].
        layer.size0 = layer.size0.coerceIn(GROUND_SIZE_MIN / 2f, GROUND_SIZE_MAX)
        layer.size1 = layer.size1.coerceIn(GROUND_SIZE_MIN / 2f, GROUND_SIZE_MAX)
    }

    /**
     * Fill [out] (room 6 verts × 8 floats) with the flat ground slab quad centred at
     * ([fx],[fy],[fz]) — two triangles rotated by [angleRad] about the vertical axis;
     * XZ scaled by [GROUND_MESH_SCALE]/35. Vertex = pos + uv + white rgb.
     */
    fun fillGroundQuad(fx: Float, fy: Float, fz: Float, sizeX: Float, sizeZ: Float, angleRad: Float, out: FloatArray): Int {
        // size / 35 × 5 = size / 7, so a 115 size gives a side of about 16.4.
        val gx = sizeX / 35f * GROUND_MESH_SCALE
        val gz = sizeZ / 35f * GROUND_MESH_SCALE
        val cosA = cos(angleRad)
        val sinA = sin(angleRad)
        for (k in 0 until 6) {                           // pattern order 0,1,2 + 3,4,5 verts
            val x = groundCorners[k * 2] * gx
            val z = groundCorners[k * 2 + 1] * gz
            out[k * 8]     = fx + (x * cosA - z * sinA)
            out[k * 8 + 1] = fy
            out[k * 8 + 2] = fz + (x * sinA + z * cosA)
            out[k * 8 + 3] = groundUvs[k * 2]
            out[k * 8 + 4] = groundUvs[k * 2 + 1]
            out[k * 8 + 5] = 1f; out[k * 8 + 6] = 1f; out[k * 8 + 7] = 1f
        }
        return 6
    }

    /**
     * Both triangles share the (-,-)/(+,+) diagonal.
     */
    private val groundCorners = floatArrayOf(             // x/z of each pattern vert
        -0.5f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f,
        -0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f,
    )
    private val groundUvs = floatArrayOf(                 // corner UVs
        0f, 0f, 1f, 0f, 1f, 1f,
        0f, 0f, 1f, 1f, 0f, 1f,
    )

    // ── dust bubbles ──

    /** An anchor's position relative to its column. */
    data class BubbleAnchor(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)

    data class BubbleColumn(
        val anchors: Array<BubbleAnchor> = Array(ANCHORS_PER_COL) {
            // Even anchors start in [-REF_ALPHA_OFFSET, 0], odd ones in [0, REF_SEED_MAX].
            val y = if (it % 2 == 0) -Random.nextFloat() * REF_ALPHA_OFFSET
                    else Random.nextFloat() * REF_SEED_MAX
            BubbleAnchor(y = y)
        },
        // 16 phase slots; each anchor reads its x/z pair from ANCHOR_PHASE.
        val phases: FloatArray = FloatArray(16) { Random.nextFloat() * 360f },
        val phaseTargets: FloatArray = FloatArray(16) { Random.nextFloat() * 360f },
    )

    fun createBubbleColumns(): Array<BubbleColumn> = Array(BUBBLE_COLUMNS) { BubbleColumn() }

    /** Linear ramp anchored at the spawn floor, clamped to 0..250/255. */
    fun computeBubbleAlpha(localY: Float): Float =
        ((localY + REF_ALPHA_OFFSET) * REF_ALPHA_GAIN + 250f).coerceIn(0f, 250f) / 255f

    /**
     * Advance one bubble column by [frames]: all 16 phase slots walk first, then the
     * anchors drift and fall using them.
     */
    fun advanceBubbleColumn(column: BubbleColumn, frames: Float) {
        if (frames <= 0f) return
        // Anchors read this step's walked phases. A respawn then rerolls its slots after the walk.
        updatePhases(column, frames)
        for (a in 0 until ANCHORS_PER_COL) updateAnchor(column, a, frames)
    }

    /**
     * Each phase walks toward its target by (2..3)·step degrees the shorter way round;
     * once the target is within that step the phase lands on it and a new target is rolled.
     */
    private fun updatePhases(column: BubbleColumn, step: Float) {
        for (i in 0 until ANCHORS_PER_COL * 4) {
            val phase = column.phases[i]
            var target = column.phaseTargets[i]
            // This is the shortest signed difference in [−180, 180). Phase 350 and target 10 give
            // +20. Both stay in [0, 360), so the sum before % is never negative.
            val delta = ((target - phase + 540f) % 360f) - 180f
            val walk = (2f + Random.nextFloat()) * step
            // Landing exactly on the target keeps the walk from overshooting and oscillating
            // around it.
            if (abs(delta) <= walk) {
                column.phases[i] = target
                target = Random.nextFloat() * 360f
            } else {
                column.phases[i] = wrapDeg(phase + sign(delta) * walk)
            }
            column.phaseTargets[i] = target
        }
    }

    /**
     * Anchors below zero sway in x/z by the sine of their phase pair; every anchor falls by
     * REF_SPEED per step and, once below [REF_RESET_Y], respawns at the column axis at a
     * random height with fresh phases.
     */
    private fun updateAnchor(column: BubbleColumn, anchorIndex: Int, step: Float) {
        val anchor = column.anchors[anchorIndex]
        val sx = ANCHOR_SIGNS[anchorIndex][0]
        val sz = ANCHOR_SIGNS[anchorIndex][1]
        val px = ANCHOR_PHASE[anchorIndex][0]
        val pz = ANCHOR_PHASE[anchorIndex][1]
        // Anchors above zero fall straight down. Sway begins once they cross zero.
        if (anchor.y < 0f) {
            anchor.x += sx * REF_DRIFT_K * sin(column.phases[px] * DEG) * step
            anchor.z += sz * REF_DRIFT_K * sin(column.phases[pz] * DEG) * step
        }
        // A full fall from 99 to −30 takes about 860 frames.
        anchor.y -= step * REF_SPEED
        if (anchor.y < REF_RESET_Y) {
            anchor.x = 0f; anchor.z = 0f
            anchor.y = Random.nextFloat() * REF_SEED_MAX
            column.phases[px] = Random.nextFloat() * 360f
            column.phaseTargets[px] = Random.nextFloat() * 360f
            column.phases[pz] = Random.nextFloat() * 360f
            column.phaseTargets[pz] = Random.nextFloat() * 360f
        }
    }

    const val REF_RESET_Y = -30f
    const val REF_DRIFT_K = 0.15f                 // x/z sway per step
    /**
     * Read only inside functions. A property initializer placed above this line would see 0.
     */
    private val DEG = (Math.PI / 180.0).toFloat()
    // Per anchor: x/z drift signs and the two phase slots it reads.
    private val ANCHOR_SIGNS = arrayOf(intArrayOf(1, 1), intArrayOf(-1, -1), intArrayOf(1, -1), intArrayOf(-1, 1))
    private val ANCHOR_PHASE = arrayOf(intArrayOf(0, 2), intArrayOf(4, 6), intArrayOf(8, 10), intArrayOf(12, 14))

    /**
     * Kotlin % keeps the dividend's sign, so negatives are shifted into [0, 360).
     */
    private fun wrapDeg(a: Float): Float { val m = a % 360f; return if (m < 0f) m + 360f else m }

    /**
     * Write one camera-facing quad (6 verts, 2 tris, GL_TRIANGLES, 8 floats per vertex) to
     * [out] at world ([cx],[cy],[cz]) with half-extent [half], tinted [r]/[g]/[b]. Built
     * from the camera basis [right]/[up] so it always faces the camera.
     */
    fun fillBillboardQuad(
        cx: Float, cy: Float, cz: Float, half: Float,
        right: FloatArray, up: FloatArray,
        r: Float, g: Float, b: Float, out: FloatArray,
    ): Int {
        val rx = right[0]; val ry = right[1]; val rz = right[2]
        val ux = up[0]; val uy = up[1]; val uz = up[2]

        fun corner(rs: Float, us: Float, u: Float, v: Float, i: Int) {
            val wx = cx + rs * rx + us * ux
            val wy = cy + rs * ry + us * uy
            val wz = cz + rs * rz + us * uz
            out[i] = wx; out[i + 1] = wy; out[i + 2] = wz
            out[i + 3] = u; out[i + 4] = v
            out[i + 5] = r; out[i + 6] = g; out[i + 7] = b
        }
        // two triangles: (-,-) (+,-) (+,+) | (+,+) (-,+) (-,-), UVs 0..1 per corner
        corner(-half, -half, 0f, 0f, 0); corner(half, -half, 1f, 0f, 8); corner(half, half, 1f, 1f, 16)
        corner(half, half, 1f, 1f, 24); corner(-half, half, 0f, 1f, 32); corner(-half, -half, 0f, 0f, 40)
        return 6
    }
}
