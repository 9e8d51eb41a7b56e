package net.telvetra.client.world

import kotlin.math.cos
import kotlin.math.sin

/**
 * Minimal column-major 4×4 float matrix:
 *   m[0]  m[4]  m[8]   m[12]
 *   m[1]  m[5]  m[9]   m[13]
 *   m[2]  m[6]  m[10]  m[14]
 *   m[3]  m[7]  m[11]  m[15]
 *
 * Column-vector convention (Mat4 * V).
 */
class Mat4 {
    val m = FloatArray(16)

    init { identity() }

    fun identity(): Mat4 {
        m.fill(0f)
        m[0] = 1f; m[5] = 1f; m[10] = 1f; m[15] = 1f
        return this
    }

    fun copyFrom(o: Mat4): Mat4 {
        System.arraycopy(o.m, 0, m, 0, 16); return this
    }

    fun clone(): Mat4 = Mat4().copyFrom(this)

    /**
     * Post-multiplies, so the matrix passed in acts on points first: translate(1f, 0f,
     * 0f).scale(2f, 2f, 2f) maps (1,0,0) to (3,0,0).
     */
    fun multiply(o: Mat4): Mat4 {
        // We compute this = this · o (multiply on the right of existing).
        // Standard column-vector math: result[i][j] = Σ_k this[i][k] * o[k][j].
        val tmp = FloatArray(16)
        val a = m; val b = o.m
        for (c in 0 until 4) {
            val o4 = c * 4
            for (r in 0 until 4) {
                tmp[o4 + r] =
                    a[r] * b[o4] + a[r + 4] * b[o4 + 1] +
                    a[r + 8] * b[o4 + 2] + a[r + 12] * b[o4 + 3]
            }
        }
        // Results are copied back only after all 16 are computed, because o may be this itself and
        // each entry reads a whole row of the old values.
        System.arraycopy(tmp, 0, m, 0, 16)
        return this
    }

    fun translate(x: Float, y: Float, z: Float): Mat4 =
        multiply(translation(x, y, z))

    fun translate(v: FloatArray): Mat4 = translate(v[0], v[1], v[2])

    fun scale(x: Float, y: Float, z: Float): Mat4 {
        val s = Mat4(); s.m[0] = x; s.m[5] = y; s.m[10] = z
        return multiply(s)
    }

    fun scale(v: FloatArray): Mat4 = scale(v[0], v[1], v[2])

    /** Axis-angle rotation around (x,y,z) axis, angle in radians. */
    fun rotate(angleRad: Float, ax: Float, ay: Float, az: Float): Mat4 {
        val len = kotlin.math.sqrt((ax * ax + ay * ay + az * az).toDouble()).toFloat()
        // A near-zero axis has no direction, so the matrix is left unchanged instead of dividing
        // by zero.
        if (len < 1e-6f) return this
        val nx = ax / len; val ny = ay / len; val nz = az / len
        val c = cos(angleRad); val s = sin(angleRad)
        val omc = 1f - c
        val rot = Mat4()
        rot.m[0]  = c + omc * nx * nx
        rot.m[1]  = omc * nx * ny + nz * s
        rot.m[2]  = omc * nx * nz - ny * s
        rot.m[4]  = omc * nx * ny - nz * s
        rot.m[5]  = c + omc * ny * ny
        rot.m[6]  = omc * ny * nz + nx * s
        rot.m[8]  = omc * nx * nz + ny * s
        rot.m[9]  = omc * ny * nz - nx * s
        rot.m[10] = c + omc * nz * nz
        return multiply(rot)
    }

    fun rotateX(rad: Float): Mat4 = rotate(rad, 1f, 0f, 0f)
    fun rotateY(rad: Float): Mat4 = rotate(rad, 0f, 1f, 0f)
    fun rotateZ(rad: Float): Mat4 = rotate(rad, 0f, 0f, 1f)

    /**
     * Rotation by a quaternion given in (x, y, z, w) order.
     */
    fun rotateQuat(x: Float, y: Float, z: Float, w: Float): Mat4 {
        // The formula assumes a unit quaternion; any other length also scales the result.
        val xx = x * x; val yy = y * y; val zz = z * z
        val xy = x * y; val xz = x * z; val yz = y * z
        val wx = x * w; val wy = y * w; val wz = z * w
        val rot = Mat4()
        rot.m[0]  = 1f - 2f * (yy + zz)
        rot.m[1]  = 2f * (xy + wz)
        rot.m[2]  = 2f * (xz - wy)
        rot.m[4]  = 2f * (xy - wz)
        rot.m[5]  = 1f - 2f * (xx + zz)
        rot.m[6]  = 2f * (yz + wx)
        rot.m[8]  = 2f * (xz + wy)
        rot.m[9]  = 2f * (yz - wx)
        rot.m[10] = 1f - 2f * (xx + yy)
        return multiply(rot)
    }

    fun rotateQuat(q: FloatArray): Mat4 = rotateQuat(q[0], q[1], q[2], q[3])

    /** Transform a 3D point by this matrix. Result written into [out]. */
    fun transformPoint(x: Float, y: Float, z: Float, out: FloatArray) {
        // Treats the point as w = 1 and ignores the bottom row, so no perspective divide happens.
        out[0] = m[0] * x + m[4] * y + m[8]  * z + m[12]
        out[1] = m[1] * x + m[5] * y + m[9]  * z + m[13]
        out[2] = m[2] * x + m[6] * y + m[10] * z + m[14]
    }

    companion object {
        fun translation(x: Float, y: Float, z: Float): Mat4 {
            val t = Mat4(); t.m[12] = x; t.m[13] = y; t.m[14] = z; return t
        }

        /** Build an affine Mat4 from a 3×3 linear part given as a flat array
         *  of 9 floats in column-major order. */
        fun fromMat3(a: FloatArray): Mat4 {
            // Translation stays zero and m[15] stays 1 from the identity the constructor sets.
            val r = Mat4()
            r.m[0]  = a[0]; r.m[1]  = a[1]; r.m[2]  = a[2]
            r.m[4]  = a[3]; r.m[5]  = a[4]; r.m[6]  = a[5]
            r.m[8]  = a[6]; r.m[9]  = a[7]; r.m[10] = a[8]
            return r
        }
    }
}
