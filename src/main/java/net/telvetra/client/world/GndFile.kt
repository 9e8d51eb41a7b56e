package net.telvetra.client.world

import java.io.File
import kotlin.math.abs

/**
 * A parsed GND ground mesh. Use [load] to parse, then [buildGroundMesh] to build
 * a textured mesh per texture group.
 */
class GndFile(
	val width: Int,
	val height: Int,
	val textures: List<String>,
	private val surfaces: List<Surface>,
	private val cubes: Array<Cube>,
	private val lightmap: Lightmap,
) {
	class Surface(val u: FloatArray, val v: FloatArray, val textureId: Int, val color: Int, val lightmapId: Int)
	/**
	 * The tile fields index surfaces; a negative value means no surface.
	 */
	class Cube(val h: FloatArray, val tileUp: Int, val tileFront: Int, val tileRight: Int)
	class Lightmap(val count: Int, val cellW: Int, val cellH: Int, val data: ByteArray) {
		val perCell: Int get() = cellW * cellH
	}

	class LightmapAtlas(
		val width: Int,
		val height: Int,
		val cols: Int,
		val rows: Int,
		val cell: Int,
		val rgba: ByteArray,
	)

	/** One texture's mesh: its bound texture index and tightly-packed interleaved vertex data. */
	class MeshGroup(val textureId: Int, val vertices: FloatArray)

	/**
	 * Null outside the grid, so edge cubes get no front or right wall.
	 */
	private fun cube(x: Int, y: Int): Cube? =
		if (x in 0..<width && y in 0..<height) cubes[x + y * width] else null

	/**
	 * Built on first use and then shared by addVert and lightmapAtlas().
	 */
	private val atlas: LightmapAtlas by lazy { buildLightmapAtlas() }

	/** The lightmap atlas to bind as a texture for the interleaved lightmap UVs. */
	fun lightmapAtlas(): LightmapAtlas = atlas

	/**
	 * Builds separate mesh groups partitioned by texture ID.
	 */
	fun buildGroundMesh(light: MapLight = MapLight.FULL): List<MeshGroup> {
		val groups = HashMap<Int, FloatList>()
		fun sink(textureId: Int) = groups.getOrPut(textureId) { FloatList(1024) }
		// One color serves the whole mesh and is clamped per vertex later. Ambient 0.5, opacity
		// 0.8 and diffuse 0.3 give 0.7; direction plays no part here.
		val lit = floatArrayOf(
			light.ambient[0] * light.opacity + light.diffuse[0],
			light.ambient[1] * light.opacity + light.diffuse[1],
			light.ambient[2] * light.opacity + light.diffuse[2],
		)

		// Build the lightmap atlas up front
		atlas
		for (y in 0..<height) for (x in 0..<width) {
			val cube = cubes[x + y * width]

			val x0 = x * CELL
			val x1 = (x + 1) * CELL
			val z0 = y * CELL
			val z1 = (y + 1) * CELL

			// Negative or out-of-range surface indices draw nothing.
			if (cube.tileUp >= 0 && cube.tileUp < surfaces.size) {
				val s = surfaces[cube.tileUp]
				// Corners land on the centers of texels x and x + 1 in a width-by-height image;
				// width 4 and x 1 give 0.375 and 0.625.
				val u0 = (x + 0.5f) / width
				val u1 = (x + 1.5f) / width
				val v0 = (y + 0.5f) / height
				val v1 = (y + 1.5f) / height

				// Corner heights are indexed 0 (x0,z0), 1 (x1,z0), 2 (x0,z1), 3 (x1,z1). Passing
				// them as 0, 1, 3, 2 walks the quad's edge so the two triangles cover it. Each
				// trailing int picks the surface u/v corner.
				addQuad(
					sink(s.textureId), s, lit,
					floatArrayOf(u0, v0, u1, v0, u1, v1, u0, v1),
					x0, cube.h[0], z0, 0,
					x1, cube.h[1], z0, 1,
					x1, cube.h[3], z1, 3,
					x0, cube.h[2], z1, 2,
				)
			}

			// Front wall between this cube and the one at y + 1
			cube(x, y + 1)?.let { nb ->
				if (cube.tileFront >= 0 && cube.tileFront < surfaces.size &&
					!coplanarWall(cube.h[2], cube.h[3], nb.h[0], nb.h[1])
				) {
					val s = surfaces[cube.tileFront]
					// The wall joins this cube's far edge (h[2], h[3]) to the neighbour's near
					// edge (h[0], h[1]), all at z1.
					addQuad(
						sink(s.textureId), s, lit, null,
						x0, cube.h[2], z1, 0,
						x1, cube.h[3], z1, 1,
						x1, nb.h[1], z1, 3,
						x0, nb.h[0], z1, 2,
					)
				}
			}

			// Right wall between this cube and the one at x + 1
			cube(x + 1, y)?.let { nb ->
				if (cube.tileRight >= 0 && cube.tileRight < surfaces.size &&
					!coplanarWall(cube.h[1], cube.h[3], nb.h[0], nb.h[2])
				) {
					val s = surfaces[cube.tileRight]
					// The same rule on the x1 edge: this cube's h[1] and h[3] against the
					// neighbour's h[0] and h[2].
					addQuad(
						sink(s.textureId), s, lit, null,
						x1, cube.h[1], z0, 1,
						x1, cube.h[3], z1, 0,
						x1, nb.h[2], z1, 2,
						x1, nb.h[0], z0, 3,
					)
				}
			}
		}

		// HashMap order, so groups come back in no fixed texture order.
		return groups.map { (id, list) -> MeshGroup(id, list.toFloatArray()) }
	}

	/** Water surface mesh */
	fun buildWaterMesh(waterLevel: Float, waveHeight: Float = 1f): FloatArray {
		val threshold = waterLevel - waveHeight // Only tiles with a corner height above this get water
		val list = FloatList(512)

		// Gives i % 5 / 5, except nonzero multiples of 5 give 1, so a tile ending at 5 gets 1
		// rather than 0.
		fun uv(i: Int) = if (i % 5 == 0 && i != 0) 1f else (i % 5) / 5f

		fun vert(x: Float, z: Float, u: Float, v: Float) {
			list.add(x, waterLevel, z)
			list.add(u); list.add(v)
			// Water vertices hold 8 floats (position, uv, light), not GROUND_FLOATS.
			list.add(1f, 1f, 1f) // lighting factor
		}

		for (y in 0..<height) for (x in 0..<width) {
			val cube = cubes[x + y * width]
			if (cube.tileUp < 0) continue

			// Check if any corner height is above threshold
			val inWater = cube.h.any { it > threshold }
			if (!inWater) continue

			val x0 = x * CELL; val x1 = (x + 1) * CELL
			val z0 = y * CELL; val z1 = (y + 1) * CELL
			val u0 = (x % 5) / 5f; val u1 = uv(x + 1)
			val v0 = (y % 5) / 5f; val v1 = uv(y + 1)

			vert(x0, z0, u0, v0); vert(x1, z0, u1, v0); vert(x1, z1, u1, v1)
			vert(x0, z0, u0, v0); vert(x1, z1, u1, v1); vert(x0, z1, u0, v1)
		}
		return list.toFloatArray()
	}

	/**
	 * No wall is built when both edge heights differ by less than 0.01, since there is no gap to
	 * fill.
	 */
	private fun coplanarWall(a0: Float, a1: Float, b0: Float, b1: Float): Boolean =
		abs(a0 - b0) < 1e-2f && abs(a1 - b1) < 1e-2f

	/** Appends a quad as the two triangles (a, b, c) and (a, c, d). */
	private fun addQuad(
		out: FloatList,
		s: Surface,
		lit: FloatArray,
		tileUv: FloatArray?,
		ax: Float, ay: Float, az: Float, ai: Int,
		bx: Float, by: Float, bz: Float, bi: Int,
		cx: Float, cy: Float, cz: Float, ci: Int,
		dx: Float, dy: Float, dz: Float, di: Int,
	) {
		addVert(out, s, lit, ax, ay, az, ai, tileU(tileUv, 0), tileV(tileUv, 0))
		addVert(out, s, lit, bx, by, bz, bi, tileU(tileUv, 1), tileV(tileUv, 1))
		addVert(out, s, lit, cx, cy, cz, ci, tileU(tileUv, 2), tileV(tileUv, 2))
		addVert(out, s, lit, ax, ay, az, ai, tileU(tileUv, 0), tileV(tileUv, 0))
		addVert(out, s, lit, cx, cy, cz, ci, tileU(tileUv, 2), tileV(tileUv, 2))
		addVert(out, s, lit, dx, dy, dz, di, tileU(tileUv, 3), tileV(tileUv, 3))
	}

	/**
	 * Walls pass null and get the anchor (0, 0).
	 */
	private fun tileU(uv: FloatArray?, i: Int): Float = uv?.get(i * 2) ?: 0f
	private fun tileV(uv: FloatArray?, i: Int): Float = uv?.get(i * 2 + 1) ?: 0f

	/**
	 * Appends a single interleaved ground vertex to [out].
	 */
	private fun addVert(out: FloatList, s: Surface, lit: FloatArray, x: Float, y: Float, z: Float, uvIndex: Int, tileU: Float, tileV: Float) {
		out.add(x, y, z)                                            // position
		out.add(s.u[uvIndex]); out.add(s.v[uvIndex])                // surface texture u/v
		// Clamped into the loaded lightmaps; with none loaded, every surface uses index 0.
		val id = s.lightmapId.coerceIn(0, (lightmap.count - 1).coerceAtLeast(0))
		val lx = id % atlas.cols; val ly = id / atlas.cols
		// Samples are inset an eighth of a cell from each edge. Corners 1 and 3 take the right
		// side and 2 and 3 the bottom. With cols 3 and id 5 (lx 2), corner 1 gives bu (2 + 0.875)
		// / 3 ≈ 0.958.
		val bu = (if (uvIndex == 1 || uvIndex == 3) .875f else .125f).let { (lx + it) / atlas.cols }
		val bv = (if (uvIndex == 2 || uvIndex == 3) .875f else .125f).let { (ly + it) / atlas.rows }
		// Rescales from grid fraction to texture fraction because the atlas is padded: 24 pixels
		// used of 32 multiplies by 0.75.
		out.add(bu * (atlas.cols.toFloat() * atlas.cell / atlas.width))   // lightmap u
		out.add(bv * (atlas.rows.toFloat() * atlas.cell / atlas.height))  // lightmap v
		out.add(tileU); out.add(tileV)                              // tile u/v anchor
		out.add(
			lit[0].coerceIn(0.0f, 1.0f),  // light[r]
			lit[1].coerceIn(0.0f, 1.0f),  // light[g]
			lit[2].coerceIn(0.0f, 1.0f)   // light[b]
		)
	}

	/**
	 * Packs the individual lightmaps into a single grid atlas image.
	 */
	private fun buildLightmapAtlas(): LightmapAtlas {
		val n = lightmap.count.coerceAtLeast(1)
		val cell = lightmap.cellW.coerceAtLeast(1)
		// A near-square grid: n 10 gives cols 3 (3.16 rounded) and rows 4.
		val cols = kotlin.math.sqrt(n.toDouble()).let { kotlin.math.round(it).toInt() }.coerceAtLeast(1)
		val rows = kotlin.math.ceil(n / cols.toDouble()).toInt().coerceAtLeast(1)
		// Padded up to a power of two, so 3 cells of 8 pixels (24) become 32 wide; the spare area
		// keeps the opaque black fill.
		val w = pot(cols * cell)
		val h = pot(rows * cell)
		val rgba = ByteArray(w * h * 4)
		for (i in 0..<w * h) {
			val p = i * 4
			rgba[p] = 0
			rgba[p + 1] = 0
			rgba[p + 2] = 0
			rgba[p + 3] = 0xFF.toByte()
		}

		val pc = lightmap.perCell
		for (i in 0..<lightmap.count) {
			// Cell i sits at column i % cols, row i / cols; with cols 3, i 5 starts at pixel (2 *
			// cell, 1 * cell).
			val ox = (i % cols) * cell
			val oy = (i / cols) * cell
			val src = i * pc * 4
			// Each lightmap is walked as a cell-by-cell square, with cellW used for both sides.
			for (y in 0..<cell) for (x in 0..<cell) {
				val idx = y * cell + x
				val d = ((oy + y) * w + (ox + x)) * 4
				// Each lightmap is stored as perCell alpha bytes followed by perCell RGB triples,
				// so color starts perCell bytes past src and alpha is read at src + idx.
				val cr = lightmap.data[src + pc + idx * 3].toInt() and 0xFF
				val cg = lightmap.data[src + pc + idx * 3 + 1].toInt() and 0xFF
				val cb = lightmap.data[src + pc + idx * 3 + 2].toInt() and 0xFF
				// Quantize to 4 bits per channel.
				rgba[d] = ((cr shr 4) shl 4).toByte()
				rgba[d + 1] = ((cg shr 4) shl 4).toByte()
				rgba[d + 2] = ((cb shr 4) shl 4).toByte()
				rgba[d + 3] = lightmap.data[src + idx]
			}
		}

		return LightmapAtlas(w, h, cols, rows, cell, rgba)
	}

	/** An RGBA image of per-tile ground colors (byte 0..255), walking cube grid. */
	class TileColorMap(val width: Int, val height: Int, val rgba: ByteArray)

	fun tileColorMap(): TileColorMap {
		val out = ByteArray(width * height * 4)
		for (y in 0..<height) {
			for (x in 0..<width) {
				val cube = cubes[x + y * width]
				// Tiles without a valid top surface stay all zero, alpha included.
				if (cube.tileUp in 0..<surfaces.size) {
					val c = surfaces[cube.tileUp].color
					val o = (x + y * width) * 4
					// Color is packed as ARGB; unpack to RGBA.
					out[o] = (c shr 16 and 0xFF).toByte()
					out[o + 1] = (c shr 8 and 0xFF).toByte()
					out[o + 2] = (c and 0xFF).toByte()
					out[o + 3] = (c shr 24 and 0xFF).toByte()
				}
			}
		}
		return TileColorMap(width, height, out)
	}

	companion object {
		/** World units per ground cube. */
		const val CELL: Float = 10f

		/** Floats per ground vertex in the interleaved mesh: pos3 + uv2 + lightMapuv2 + anchor2 + light3. */
		const val GROUND_FLOATS = 12

		fun load(file: File): GndFile = load(file.readBytes())

		fun load(bytes: ByteArray): GndFile {
			val r = RoReader(bytes)
			require(r.magic(4) == "GRGN") { "not a GND file" }
			// These bytes, the f32 after the height and the i32 after the lightmap sizes are read
			// only to advance the reader.
			r.skip(2)
			val w = r.i32()
			val h = r.i32()
			r.f32()
			val textureCount = r.i32()
			val textureNameLength = r.i32()
			val textures = ArrayList<String>(textureCount)
			repeat(textureCount) { textures.add(r.str(textureNameLength).replace('\\', '/')) }

			val lightmapCount = r.i32()
			val cw = r.i32()
			val ch = r.i32()
			r.i32()
			val pc = cw * ch
			// Four bytes per lightmap texel, kept in the order they are read.
			val ld = ByteArray(lightmapCount * pc * 4)
			var o = 0
			repeat(lightmapCount) {
				repeat(pc) { ld[o++] = r.u8().toByte() }
				repeat(pc * 3) { ld[o++] = r.u8().toByte() }
			}
			val lightMap = Lightmap(lightmapCount, cw, ch, ld)

			val surfaceCount = r.i32()
			val surfaces = ArrayList<Surface>(surfaceCount)
			repeat(surfaceCount) {
				val u = floatArrayOf(r.f32(), r.f32(), r.f32(), r.f32())
				val v = floatArrayOf(r.f32(), r.f32(), r.f32(), r.f32())
				val textureId = r.i16()
				val lightmapId = r.i16()
				// Read little-endian: the fourth byte lands in bits 24..31, which tileColorMap
				// reads as alpha, and the third becomes red.
				val color = (r.u8()) or (r.u8() shl 8) or (r.u8() shl 16) or (r.u8() shl 24)
				surfaces.add(Surface(u, v, textureId, color, lightmapId))
			}

			// Row-major like cube(). Arguments are read left to right: four heights, then the up,
			// front and right surface indices.
			val cubes = Array(w * h) { Cube(floatArrayOf(r.f32(), r.f32(), r.f32(), r.f32()), r.i32(), r.i32(), r.i32()) }
			return GndFile(w, h, textures, surfaces, cubes, lightMap)
		}

		/**
		 * Smallest power of two not below n; n of 1 or less gives 1.
		 */
		private fun pot(n: Int): Int {
			var p = 1
			while (p < n) p = p shl 1
			return p
		}
	}
}
