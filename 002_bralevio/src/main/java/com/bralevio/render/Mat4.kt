package com.bralevio.render

import kotlin.math.tan

/** 4×4 matrices as column-major float arrays, as GL takes them. */
object Mat4 {
    /** A perspective projection; [fovY] in radians. */
    fun perspective(fovY: Float, aspect: Float, near: Float, far: Float): FloatArray {
        val f = 1f / tan(fovY / 2f)
        val m = FloatArray(16)
        m[0] = f / aspect
        m[5] = f
        m[10] = (far + near) / (near - far)
        m[11] = -1f
        m[14] = 2f * far * near / (near - far)
        return m
    }

    /** a × b: b is applied first. */
    fun mul(a: FloatArray, b: FloatArray): FloatArray {
        val m = FloatArray(16)
        for (c in 0 until 4) for (r in 0 until 4) {
            var s = 0f
            for (k in 0 until 4) s += a[k * 4 + r] * b[c * 4 + k]
            m[c * 4 + r] = s
        }
        return m
    }
}
