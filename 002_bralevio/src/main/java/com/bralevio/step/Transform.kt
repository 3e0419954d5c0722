package com.bralevio.step

import kotlin.math.sqrt

/**
 * Rigid-body transform: rotation `r` and translation `t`, kept in double precision and
 * rounded to float only in [toMat4].
 */
class Transform(
    val r: DoubleArray,          // row-major 3×3
    val t: Vec3,
) {
    fun apply(p: Vec3): Vec3 = Vec3(
        r[0] * p.x + r[1] * p.y + r[2] * p.z + t.x,
        r[3] * p.x + r[4] * p.y + r[5] * p.z + t.y,
        r[6] * p.x + r[7] * p.y + r[8] * p.z + t.z,
    )
    /**
     * Rotation and scale only; directions ignore translation.
     */
    fun applyDir(v: Vec3): Vec3 = Vec3(
        r[0] * v.x + r[1] * v.y + r[2] * v.z,
        r[3] * v.x + r[4] * v.y + r[5] * v.z,
        r[6] * v.x + r[7] * v.y + r[8] * v.z,
    )

    /** `this * child` — apply [child] first, then this. */
    fun mul(c: Transform): Transform {
        val a = r; val b = c.r
        val nr = DoubleArray(9)
        for (i in 0..2) for (j in 0..2)
            // Entry (i, j) is row i of A times column j of B, which is b[j], b[3+j], b[6+j].
            nr[i * 3 + j] = a[i * 3 + 0] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j]
        // Composed translation is A·tc + ta, which is this transform applied to the child's
        // translation.
        return Transform(nr, apply(c.t))
    }

    /** Uniform scale factor implied by a column of R. */
    val scale: Double
        get() = sqrt(r[0] * r[0] + r[3] * r[3] + r[6] * r[6])

    /**
     * Direct inversion of a uniformly scaled rotation: inv = [Rᵀ·(1/s²) | −Rᵀ·(1/s²)·t].
     */
    fun inverse(): Transform {
        // Squared length of column 0; for R = 2·I, s2 = 4 and k = 0.25.
        val s2 = r[0] * r[0] + r[3] * r[3] + r[6] * r[6]
        // A near-zero scale keeps k = 1 to avoid dividing by zero, so the result is then not an
        // inverse.
        val k = if (s2 > 1e-18) 1.0 / s2 else 1.0
        // Transpose times 1/s² inverts s·R only when R is orthonormal and the scale is uniform.
        val rt = doubleArrayOf(
            r[0] * k, r[3] * k, r[6] * k,
            r[1] * k, r[4] * k, r[7] * k,
            r[2] * k, r[5] * k, r[8] * k,
        )
        val nt = Vec3(
            -(rt[0] * t.x + rt[1] * t.y + rt[2] * t.z),
            -(rt[3] * t.x + rt[4] * t.y + rt[5] * t.z),
            -(rt[6] * t.x + rt[7] * t.y + rt[8] * t.z),
        )
        return Transform(rt, nt)
    }

    /** Column-major float[16]. */
    fun toMat4(): FloatArray = floatArrayOf(
        r[0].toFloat(), r[3].toFloat(), r[6].toFloat(), 0f,
        r[1].toFloat(), r[4].toFloat(), r[7].toFloat(), 0f,
        r[2].toFloat(), r[5].toFloat(), r[8].toFloat(), 0f,
        t.x.toFloat(), t.y.toFloat(), t.z.toFloat(), 1f,
    )

    companion object {
        val IDENTITY = Transform(doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0), Vec3(0.0, 0.0, 0.0))

        // Frame axes become the columns, so apply maps local coordinates into the frame's parent
        // space.
        fun fromFrame(f: Frame): Transform = Transform(
            doubleArrayOf(
                f.xAxis.x, f.yAxis.x, f.zAxis.x,
                f.xAxis.y, f.yAxis.y, f.zAxis.y,
                f.xAxis.z, f.yAxis.z, f.zAxis.z,
            ),
            f.origin,
        )
    }
}
