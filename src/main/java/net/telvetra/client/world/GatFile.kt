package net.telvetra.client.world

import java.io.File
import kotlin.math.abs
import kotlin.math.floor

/**
 * Parser + data holder for RO `.gat` ground altitude files.
 *
 * GAT format:
 *   Header:
 *     magic "GRAT" (4 bytes, ASCII)
 *     version (2 bytes, skipped)
 *     width  (i32)
 *     height (i32)
 *   Cell:
 *     altitude[0..3]  (4 × f32)
 *     type            (i32)
 */
class GatFile(
    val width: Int,
    val height: Int,
    /** Per-cell: four corner altitudes. Size = width * height. */
    val cells: Array<FloatArray>,
    /** Cell walkability type. Size = width * height. */
    val types: IntArray,
) {
    /** Packed (x, y) cells that are treated as blocked regardless of their GAT type. Empty by default. */
    @Volatile
    var skillBlockedCells: Set<Long> = emptySet()

    fun typeAt(x: Int, y: Int): Int {
        if (x < 0 || y < 0 || x >= width || y >= height) return TYPE_NON_WALKABLE
        return types[x + y * width]
    }

    /** Whether cell (x, y) can be walked on. Out-of-range cells read as non-walkable. */
    fun isWalkable(x: Int, y: Int): Boolean {
        if (x < 0 || y < 0 || x >= width || y >= height) return false
        // Skill-blocked cells override the GAT type, so even type 0 or 3 reads as blocked here.
        if (skillBlockedCells.contains(packCell(x, y))) return false
        return isWalkableType(typeAt(x, y))
    }

    /**
     * Whether one step from ([fromX], [fromY]) to ([toX], [toY]) is allowed.
     *
     * The destination must be walkable, and a diagonal step also needs both orthogonal legs
     * ((x±1, y) and (x, y±1)) walkable so movement can't cut through a blocked corner.
     */
    fun canStep(fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        if (!isWalkable(toX, toY)) return false
        val dx = toX - fromX
        val dy = toY - fromY
        // Only single-tile moves count; staying in place or jumping two tiles is refused even onto
        // a walkable cell.
        if (abs(dx) > 1 || abs(dy) > 1 || (dx == 0 && dy == 0)) return false
        if (dx != 0 && dy != 0) {
            if (!isWalkable(fromX + dx, fromY)) return false
            if (!isWalkable(fromX, fromY + dy)) return false
        }
        return true
    }

    /** Override a cell's walkability type in place. Out of range is ignored. */
    fun setType(x: Int, y: Int, type: Int) {
        if (x < 0 || y < 0 || x >= width || y >= height) return
        types[x + y * width] = type
    }

    /** Integer-coordinate form of the bilinear overload. */
    fun heightAt(x: Int, y: Int): Float = heightAt(x.toFloat(), y.toFloat())

    /**
     * World-space altitude at real-valued tile coordinates: bilinear blend of the four corner heights
     * of the containing cell. Out-of-range coordinates clamp to the edge cells.
     */
    fun heightAt(fx: Float, fy: Float): Float {
        if (width <= 0 || height <= 0) return 0f
        // The half-tile shift puts integer coordinates at cell centres: fx = 2.0 gives cx = 2, u =
        // 0.5, and fx = 2.3 gives u = 0.8.
        val tx = fx + 0.5f
        val ty = fy + 0.5f
        val cx = floor(tx).toInt().coerceIn(0, width - 1)
        val cy = floor(ty).toInt().coerceIn(0, height - 1)
        // Past the map edge the clamped cell index leaves u or v outside 0..1, so this pins height
        // to the edge corners.
        val u = (tx - cx).coerceIn(0f, 1f)
        val v = (ty - cy).coerceIn(0f, 1f)
        val h = cells[cx + cy * width]
        // Corners 0 and 1 are blended along x first, then corners 2 and 3, then the two results
        // along y.
        val south = h[0] + (h[1] - h[0]) * u
        val north = h[2] + (h[3] - h[2]) * u
        return south + (north - south) * v
    }

    companion object {
        const val TYPE_WALKABLE = 0
        const val TYPE_NON_WALKABLE = 1
        const val TYPE_WALKABLE_WATER = 3
        const val TYPE_CLIFF = 5

        /**
         * Only types 0 and 3 are walkable; cliffs and every unknown type are blocked.
         */
        fun isWalkableType(type: Int): Boolean = type == TYPE_WALKABLE || type == TYPE_WALKABLE_WATER

        fun load(file: File): GatFile = load(file.readBytes())

        fun load(bytes: ByteArray): GatFile {
            val reader = RoReader(bytes)
            require(reader.magic(4) == "GRAT") { "not a GAT file" }
            reader.skip(2) // version
            val width = reader.i32()
            val height = reader.i32()
            val total = width * height
            val cells = Array(total) { FloatArray(4) }
            val types = IntArray(total)
            // Cells are stored row-major (index x + y * width), each as four f32 altitudes then
            // one i32 type, 20 bytes per cell.
            for (i in 0 until total) {
                val c = cells[i]
                c[0] = reader.f32(); c[1] = reader.f32(); c[2] = reader.f32(); c[3] = reader.f32()
                types[i] = reader.i32()
            }
            return GatFile(width, height, cells, types)
        }

        /** Pack a (x, y) tile into a single Long: y in bits 16..31, x in the low 16 bits. */
        fun packCell(x: Int, y: Int): Long =
            ((y.toLong() and 0xFFFFL) shl 16) or (x.toLong() and 0xFFFFL)
    }
}
