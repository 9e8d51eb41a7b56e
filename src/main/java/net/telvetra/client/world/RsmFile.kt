/*
 * Reads a binary model made of a named node tree and turns it into lit, textured triangle data.
 * The companion load parses the header, the texture names and each node, checking counts and face
 * indices as it goes. The first bakeInto call walks the tree once from the main node. That walk
 * gives each reached node its matrix and grows a shared bounding box, and later calls reuse both.
 * Each bakeInto then places every reached node's vertices for one instance, works out face or
 * smoothed normals, shades each corner and appends it to the float list of the face's texture.
 */
package net.telvetra.client.world

import java.io.File
import kotlin.math.sqrt

class RsmFile(
    val version: Int,
    val shadeType: Int,
    val textures: List<String>,
    private val nodes: List<Node>,
) {
    /**
     * Set once the tree walk has run, so the matrices, the placed set and the box are built only
     * once per model, however many times bakeInto is called.
     */
    private var boxDone = false

    /**
     * Holds the nodes reached from the main node. A node whose parent name matches no reached node
     * gets no matrix and is skipped when baking.
     */
    private val placed = HashSet<Node>()

    private val childrenOf: Map<String, List<Node>> =
        nodes.groupBy { it.parent }

    /**
     * The first node with no parent name is the root, otherwise the first node is used. An empty
     * node list throws here.
     */
    private val mainNode: Node =
        nodes.firstOrNull { it.parent.isEmpty() } ?: nodes.first()

    private val applyOffset: Boolean = nodes.size > 1

    /**
     * Starts at the opposite extremes so the first transformed vertex sets both min and max on
     * every axis.
     */
    private val boxMin = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
    private val boxMax = floatArrayOf(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)

    private fun computeBox() {
        if (boxDone) return
        calcNode(mainNode, Mat4())
        boxDone = true
    }

    /**
     * Builds each node's matrix as parent × translate(pos) × rotation × scale, where a quaternion
     * replaces the angle-axis rotation when present. The stored matrix leaves out offset and mat3,
     * so children inherit only the placement. Those two are added to a copy used just to measure
     * this node's own vertices.
     */
    private fun calcNode(node: Node, parent: Mat4) {
        node.matrix = parent.clone()
        placed.add(node)
        node.matrix.translate(node.pos)
        val q = node.rotQuat
        if (q != null) node.matrix.rotateQuat(q)
        else node.matrix.rotate(node.rotAngle, node.rotAxis[0], node.rotAxis[1], node.rotAxis[2])
        node.matrix.scale(node.scale)
        val m = node.matrix.clone()
        if (applyOffset) m.translate(node.offset)
        m.multiply(Mat4.fromMat3(node.mat3))
        val out = FloatArray(3)
        val va = node.vertices
        var i = 0
        while (i < va.size) {
            m.transformPoint(va[i], va[i + 1], va[i + 2], out)
            for (a in 0..2) {
                if (out[a] < boxMin[a]) boxMin[a] = out[a]
                if (out[a] > boxMax[a]) boxMax[a] = out[a]
            }
            i += 3
        }
        val children = childrenOf[node.name] ?: emptyList()
        // Recursion follows the tree depth. Only a node listed as its own direct child is skipped.
        for (c in children) if (c !== node) calcNode(c, node.matrix)
    }


    /**
     * Each kept face corner appends eight floats: position, uv and colour. The map is never
     * cleared here, so repeated calls keep appending.
     */
    fun bakeInto(
        instance: Mat4,
        light: MapLight,
        out: MutableMap<String, FloatList>,
    ) {
        // This must run first, because it assigns the lateinit matrix of every node reached from
        // the main node, which the loop below reads.
        computeBox()
        // Uses the centre on x and z but the top on y, so after the shift below the top centre
        // sits at the origin. For example, a box spanning y 0 to 10 moves to -10 to 0.
        val cx = (boxMin[0] + boxMax[0]) * 0.5f
        val cz = (boxMin[2] + boxMax[2]) * 0.5f
        val top = boxMax[1]

        val out3 = FloatArray(3)
        val ld0 = light.direction[0]
        val ld1 = light.direction[1]
        val ld2 = light.direction[2]
        // Ambient is scaled by opacity, diffuse is not.
        val am0 = light.ambient[0] * light.opacity
        val am1 = light.ambient[1] * light.opacity
        val am2 = light.ambient[2] * light.opacity
        val df0 = light.diffuse[0]
        val df1 = light.diffuse[1]
        val df2 = light.diffuse[2]
        val smooth = shadeType == SHADING_SMOOTH

        for (node in nodes) {
            if (node !in placed) continue
            val local = Mat4()
            // Gives T(-cx, -top, -cz) × node matrix × offset × mat3, the same chain used for the
            // box but moved to the box's top centre.
            local.translate(-cx, -top, -cz)
            local.multiply(node.matrix)
            if (applyOffset) local.translate(node.offset)
            local.multiply(Mat4.fromMat3(node.mat3))

            val m = instance.clone().multiply(local)

            val verts = node.vertices
            // Keeps the packed x,y,z layout of node.vertices, so a face index times three
            // addresses it directly.
            val tv = FloatArray(verts.size)
            var i = 0
            while (i < verts.size) {
                m.transformPoint(verts[i], verts[i + 1], verts[i + 2], out3)
                tv[i] = out3[0]
                tv[i + 1] = out3[1]
                tv[i + 2] = out3[2]
                i += 3
            }

            val faces = node.faces
            val fn = Array(faces.size) { FloatArray(3) }
            // Holds one per-vertex accumulator per smooth group, created only when a face uses
            // that group.
            val sg = if (smooth) arrayOfNulls<FloatArray>(SMOOTH_GROUPS) else null

            for ((fi, f) in faces.withIndex()) {
                val ia = f.v[0] * 3
                val ib = f.v[1] * 3
                val ic = f.v[2] * 3
                val ux = tv[ib] - tv[ia]
                val uy = tv[ib + 1] - tv[ia + 1]
                val uz = tv[ib + 2] - tv[ia + 2]
                val vx = tv[ic] - tv[ia]
                val vy = tv[ic + 1] - tv[ia + 1]
                val vz = tv[ic + 2] - tv[ia + 2]
                // Cross product of the two edges leaving corner a, taken after the instance
                // transform, so winding order sets which way it points. Triangles whose normal
                // length is at most 1e-6 keep it unnormalised.
                var nx = uy * vz - uz * vy
                var ny = uz * vx - ux * vz
                var nz = ux * vy - uy * vx
                nx.let {
                    val l = sqrt((nx * nx + ny * ny + nz * nz).toDouble()).toFloat()
                    if (l > 1e-6f) {
                        nx /= l; ny /= l; nz /= l
                    }
                }
                fn[fi][0] = nx
                fn[fi][1] = ny
                fn[fi][2] = nz
                if (sg != null) {
                    // The mask keeps the group in 0..31, for example 37 becomes 5. A vertex shared
                    // by faces of different groups gets a separate summed normal in each group.
                    val g = f.smoothGroup and SMOOTH_GROUP_MASK
                    val acc = sg[g] ?: FloatArray(verts.size).also { sg[g] = it }
                    for (vi in f.v) {
                        val o = vi * 3
                        acc[o] += nx
                        acc[o + 1] += ny
                        acc[o + 2] += nz
                    }
                }
            }
            if (sg != null) {
                // Vertices that no face of a group touches stay zero after normalising.
                for (acc in sg) if (acc != null) {
                    var j = 0
                    while (j < acc.size) {
                        normalizeInPlace(acc, j); j += 3
                    }
                }
            }

            val uvs = node.uvs
            for ((fi, f) in faces.withIndex()) {
                val ti = f.textureId
                val remap = node.textureIds
                // With textureIds [4, 7] and ti 1 the slot is 7. An out-of-range ti is used
                // directly as the slot, and faces whose slot names no texture are dropped.
                val slot = if (ti in remap.indices) remap[ti] else ti
                val texName = textures.getOrNull(slot) ?: continue
                // Nodes and faces that share a texture name append to the same list.
                val dst = out.getOrPut(texName) { FloatList(256) }

                val fNorm = fn[fi]
                val accum = sg?.get(f.smoothGroup and SMOOTH_GROUP_MASK)
                val hasAvg = smooth && accum != null
                for (k in 0..2) {
                    val nx: Float
                    val ny: Float
                    val nz: Float
                    if (hasAvg) {
                        val o = f.v[k] * 3
                        nx = accum!![o]; ny = accum[o + 1]; nz = accum[o + 2]
                    } else {
                        // With no shading, every corner uses a fixed downward normal.
                        val n = if (shadeType == SHADING_NONE) DEFAULT_NORMAL else fNorm
                        nx = n[0]; ny = n[1]; nz = n[2]
                    }
                    val raw = nx * ld0 + ny * ld1 + nz * ld2
                    // The diffuse factor never drops below 0.5. For example, raw 0.2 gives d 0.5,
                    // and ambient 0.3 at opacity 1 with diffuse 0.8 gives 0.3 + 0.4 = 0.7 red.
                    val d = if (raw < 0.5f) 0.5f else raw
                    val r = (am0 + df0 * d).coerceIn(0f, 1f)
                    val g = (am1 + df1 * d).coerceIn(0f, 1f)
                    val b = (am2 + df2 * d).coerceIn(0f, 1f)
                    val vi = f.v[k]
                    val vo = vi * 3
                    val ti2 = f.t[k] * 2
                    dst.add(tv[vo], tv[vo + 1], tv[vo + 2], uvs[ti2], uvs[ti2 + 1], r, g, b)
                }
            }
        }
    }

    /**
     * Leaves vectors of length at most 1e-6 unchanged rather than dividing by nearly zero.
     */
    private fun normalizeInPlace(a: FloatArray, o: Int) {
        val nx = a[o];
        val ny = a[o + 1];
        val nz = a[o + 2]
        val len = sqrt((nx * nx + ny * ny + nz * nz).toDouble()).toFloat()
        if (len > 1e-6f) {
            a[o] = nx / len; a[o + 1] = ny / len; a[o + 2] = nz / len
        }
    }

    /**
     * v indexes vertex triples and t indexes uv pairs. Both are range-checked at load.
     */
    class Face(
        val v: IntArray,
        val t: IntArray,
        val textureId: Int,
        val smoothGroup: Int,
    )

    class Node(
        val name: String,
        val parent: String,
        val textureIds: IntArray,
        val mat3: FloatArray,
        val offset: FloatArray,
        val pos: FloatArray,
        val rotAngle: Float,
        val rotAxis: FloatArray,
        val scale: FloatArray,
        val vertices: FloatArray,
        val uvs: FloatArray,
        val faces: List<Face>,
        val rotQuat: FloatArray? = null,
    ) {
        /**
         * Assigned only by the tree walk. Reading it on an unreached node throws, which is why
         * bakeInto checks placed first.
         */
        lateinit var matrix: Mat4

        val hasRotKeyframes: Boolean get() = rotQuat != null
    }

    companion object {
        private const val SHADING_NONE = 0
        private const val SHADING_SMOOTH = 2
        private const val SMOOTH_GROUPS = 32
        private const val SMOOTH_GROUP_MASK = 31
        private val DEFAULT_NORMAL = floatArrayOf(0f, -1f, 0f)

        fun load(file: File): RsmFile = load(file.readBytes())

        fun load(bytes: ByteArray): RsmFile {
            val r = RoReader(bytes)
            require(r.magic(4) == "GRSM") { "not an RSM file" }
            val maj = r.u8();
            val min = r.u8();
            // For example, version 1.4 becomes 14, and the later layout checks compare against
            // this number.
            val ver = maj * 10 + min
            r.i32()
            val shadeType = r.i32()
            if (ver >= 14) r.u8()
            r.skip(16)

            val textureCount = r.i32()
            // The count is bounded by the file size before allocating. Each name takes 40 bytes,
            // so a real count is smaller.
            require(textureCount in 0..bytes.size) { "invalid texture count in RSM file" }
            val textures = ArrayList<String>(textureCount)
            repeat(textureCount) { textures.add(r.str(40).replace('\\', '/')) }
            r.str(40)

            val nodeCount = r.i32()
            require(nodeCount in 0..bytes.size) { "invalid node count in RSM file" }
            val nodes = ArrayList<Node>(nodeCount)
            repeat(nodeCount) { nodes.add(readNode(r, ver)) }
            return RsmFile(ver, shadeType, textures, nodes)
        }

        private fun readNode(r: RoReader, ver: Int): Node {
            val name = r.str(40)
            val parent = r.str(40)
            val textureIds = ArrayList<Int>().apply {
                // count rejects a negative or overflowing size before the loop reads.
                repeat(count(r.i32(), 1)) { add(r.i32()) }
            }.toIntArray()
            val mat3 = FloatArray(9) { r.f32() }
            val offset = r.vec3()
            val pos = r.vec3()
            val rotAngle = r.f32()
            val rotAxis = r.vec3()
            val scale = r.vec3()

            val vertices = ArrayList<Float>().apply {
                repeat(count(r.i32(), 3)) { add(r.f32()) }
            }.toFloatArray()
            val uvList = ArrayList<Float>()
            // count(n, 2) / 2 gives back n after the overflow check. Each uv is remapped from 0..1
            // into 0.01..0.99, for example 0 becomes 0.01 and 1 becomes 0.99.
            repeat(count(r.i32(), 2) / 2) {
                if (ver >= 12) r.skip(4)
                uvList.add(0.01f + r.f32() * 0.98f)
                uvList.add(0.01f + r.f32() * 0.98f)
            }
            val uvs = uvList.toFloatArray()
            val faceCount = count(r.i32(), 1)
            val faces = ArrayList<Face>()
            repeat(faceCount) {
                faces.add(
                    Face(
                        intArrayOf(r.u16(), r.u16(), r.u16()),
                        intArrayOf(r.u16(), r.u16(), r.u16()),
                        r.u16(),
                        r.u16().let { r.i32(); if (ver >= 12) r.i32() else 0 },
                    )
                )
            }
            val vertexCount = vertices.size / 3
            val uvCount = uvs.size / 2
            for (f in faces) {
                // u16 values are never negative, so only the upper bound is checked. Texture ids
                // are left for bakeInto to handle.
                require(f.v.all { it < vertexCount } && f.t.all { it < uvCount }) {
                    "face index out of range in RSM file"
                }
            }
            if (ver >= 15) r.skip(count(r.i32(), 16))

            val rotKeys = r.i32()
            // Only the first rotation key is kept, and its leading i32 is dropped. The rest are
            // skipped at 20 bytes each, so three keys skip 40 bytes.
            val rotQuat = if (rotKeys > 0) {
                r.i32()
                FloatArray(4) { r.f32() }.also { if (rotKeys > 1) r.skip(count(rotKeys - 1, 20)) }
            } else null
            return Node(
                name, parent, textureIds, mat3, offset, pos, rotAngle, rotAxis, scale,
                vertices, uvs, faces, rotQuat,
            )
        }

        /**
         * Returns n × stride, rejecting a negative n or any n whose product would overflow. With
         * stride 3 the largest accepted n is 715827882.
         */
        private fun count(n: Int, stride: Int): Int {
            require(n in 0..Int.MAX_VALUE / stride) { "invalid count in RSM file" }
            return n * stride
        }
    }
}
