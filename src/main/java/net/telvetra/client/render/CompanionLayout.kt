package net.telvetra.client.render

import kotlin.math.hypot
import net.telvetra.client.world.MapWorld

/**
 * The companion id scheme plus the cart-trail geometry, as pure logic with no rendering types.
 */
object CompanionLayout {
    /** Companion overlay kinds, stored in bits 56..59 of a companion id. */
    const val KIND_CART = 1
    const val KIND_FALCON = 2
    const val KIND_LIFE = 3
    const val KIND_DIALOG = 4
    const val KIND_NAME = 5
    const val KIND_SHOP = 6
    const val KIND_CAST = 7
    const val KIND_CHAT = 8
    const val KIND_EMOTION = 9
    /**
     * Kinds must stay within 0..15, since companionId masks them with 0xF and a larger value would
     * alias another kind.
     */
    const val KIND_LOCKON = 10

    /** The cart trails this many cells behind the leader. */
    const val CART_CELLS = 1.2f

    /** Once the cart is farther than this many cells from its owner it is reseated behind them. */
    private const val SNAP_CELLS = 4f

    /** World size of one cell when no map is loaded. */
    private const val DEFAULT_CELL_WORLD = 5f

    const val FALCON_CELLS = 0.5f

    /** Multiplier applied to the falcon's rise above the foot. */
    const val FALCON_HEAD_CLEAR = 1.0f

    private const val FALLBACK_BODY_PX = 110f

    /** Cell-column delta (x, z) indexed by facing direction 0..7. */
    private val DIR_CELL = arrayOf(
        intArrayOf(0, 1),
        intArrayOf(-1, 1),
        intArrayOf(-1, 0),
        intArrayOf(-1, -1),
        intArrayOf(0, -1),
        intArrayOf(1, -1),
        intArrayOf(1, 0),
        intArrayOf(1, 1),
    )

    /**
     * Reads only bits 56..59 and does not check the tag, unlike the overlay tests below.
     */
    fun isFalconCompanion(id: Long): Boolean = companionKind(id) == KIND_FALCON

    /** Companion kinds drawn as camera-facing UI overlays. */
    fun isUiOverlay(id: Long): Boolean = isCompanion(id) && when (companionKind(id)) {
        CompanionLayout.KIND_NAME, CompanionLayout.KIND_SHOP, CompanionLayout.KIND_LIFE, CompanionLayout.KIND_DIALOG, CompanionLayout.KIND_CAST, CompanionLayout.KIND_CHAT -> true
        else -> false
    }

    /** The subset of [isUiOverlay] drawn for the nearest entity only. */
    fun isNearestUiOverlay(id: Long): Boolean = isCompanion(id) && when (companionKind(id)) {
        CompanionLayout.KIND_LIFE, CompanionLayout.KIND_CAST -> true
        else -> false
    }

    /** The subset of [isUiOverlay] whose texture carries text. */
    fun isTextOverlay(id: Long): Boolean = isCompanion(id) && when (companionKind(id)) {
        CompanionLayout.KIND_NAME, CompanionLayout.KIND_SHOP, CompanionLayout.KIND_DIALOG, CompanionLayout.KIND_CHAT -> true
        else -> false
    }

    /**
     * Drags the cart after its owner so it stays at most [cells] cells away; seats it behind the
     * owner when it is not yet active or has fallen more than [SNAP_CELLS] cells behind.
     */
    fun followCart(trail: CartTrail, w: MapWorld?, ownerX: Float, ownerZ: Float, dir: Int, cells: Float = CART_CELLS) {
        // World units per cell: the map width divided by the cell grid width.
        val cellWorld = if (w != null) w.worldWidth / w.gat.width else DEFAULT_CELL_WORLD
        // An inactive trail is seated first, so the cart never drags in from its starting position
        // of 0, 0.
        if (!trail.active) {
            seatCart(trail, w, ownerX, ownerZ, dir, cells)
        }
        var dx = ownerX - trail.x
        var dz = ownerZ - trail.z
        var dist = hypot(dx, dz)
        if (dist > SNAP_CELLS * cellWorld) {
            seatCart(trail, w, ownerX, ownerZ, dir, cells)
            // Deltas are recomputed after reseating so the slack pull below starts from the new
            // position.
            dx = ownerX - trail.x
            dz = ownerZ - trail.z
            dist = hypot(dx, dz)
        }
        val slack = cells * cellWorld
        // Moves the cart along the line to the owner until exactly slack remains. Dist 10 and
        // slack 6 give pull 0.4, a 4-unit step. The 0.0001 floor keeps the division off zero when
        // cells is zero or less.
        if (dist > slack && dist > 0.0001f) {
            val pull = (dist - slack) / dist
            trail.x = trail.x + dx * pull
            trail.z = trail.z + dz * pull
        }
    }

    private fun seatCart(trail: CartTrail, w: MapWorld?, ownerX: Float, ownerZ: Float, dir: Int, cells: Float) {
        val offset = facingWorldOffset(w, dir, true, cells)
        trail.x = ownerX + offset[0]
        trail.z = ownerZ + offset[2]
        trail.active = true
    }

    /**
     * World offset [x, y, z] of [cells] cells behind the facing [dir] (when [behind]) or beside it
     * (otherwise). Zero when no map is loaded.
     */
    fun facingWorldOffset(w: MapWorld?, dir: Int, behind: Boolean, cells: Float): FloatArray {
        if (w == null) {
            return floatArrayOf(0f, 0f, 0f)
        }
        // The mask folds any dir, negative included, into 0..7, so -1 becomes 7.
        val cell = DIR_CELL[dir and 7]
        val sign = if (behind) -1f else 1f
        val cellWidth = w.worldWidth / w.gat.width
        val cellDepth = w.worldDepth / w.gat.height
        // Beside turns the delta a quarter turn, (x, z) to (-z, x), and behind negates it. Dir 0
        // behind gives (0, -cells * cellDepth).
        val cx = if (behind) cell[0] else -cell[1]
        val cz = if (behind) cell[1] else cell[0]
        return floatArrayOf(cx * sign * cells * cellWidth, 0f, sign * cz * cells * cellDepth)
    }

    /** Companion id: owner id in the low 56 bits, kind in bits 56..59, tag 0x7 in the top nibble. */
    fun companionId(ownerId: Long, kind: Int): Long =
        (ownerId and 0xFFFFFFFFFFFFFFL) or (0x7L shl 60) or (kind.toLong() and 0xF).shl(56)

    fun isCompanion(id: Long): Boolean = (id ushr 60) == 0x7L

    fun companionKind(id: Long): Int = ((id ushr 56) and 0xF).toInt()

    /** Strip key: tag `0xC` in the top bits, kind in bits 52..55, variant in 40..51, action in 3..7, dir in 0..2. */
    fun companionStripKey(kind: Int, variant: Int, action: Int, dir: Int): Long =
        0xC000000000000000uL.toLong() or
            (kind.toLong() and 0xF).shl(52) or
            (variant.toLong() and 0xFFF).shl(40) or
            (action.toLong() and 0x1F).shl(3) or
            (dir.toLong() and 0x7)

    /**
     * Drops the tag and kind bits. Owner ids outside 0 until 2^56 do not survive the round trip
     * through companionId.
     */
    fun companionOwnerId(id: Long): Long = id and 0xFFFFFFFFFFFFFFL

    /**
     * Pixel rise of the falcon above the foot: the body's height without its foot pad, or
     * [FALLBACK_BODY_PX] when that is not above 1 px.
     */
    fun falconRisePx(bodyPixelH: Float, bodyFootPadPx: Float): Float {
        val bodyPx = bodyPixelH - bodyFootPadPx
        // A 90 px body with a 10 px pad gives 80. A pad of 89 or more falls back to 110.
        return (if (bodyPx > 1f) bodyPx else FALLBACK_BODY_PX) * FALCON_HEAD_CLEAR
    }

    class CartTrail {
        var active = false
        var x = 0f
        var z = 0f
    }
}
