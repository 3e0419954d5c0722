/*
 * Keeps a running axis-aligned bounding box by taking the componentwise minimum and maximum of
 * each accepted point, and counts how many points were accepted; diagonalOr turns the two corners
 * into one length.
 */
package com.bralevio.step

import kotlin.math.max
import kotlin.math.min

internal class BoundsAccumulator {
    private var min: Vec3? = null
    private var max: Vec3? = null
    var size: Int = 0
        private set

    val minPoint: Vec3? get() = min
    val maxPoint: Vec3? get() = max

    fun add(p: Vec3) {
        // A point with any NaN or infinite coordinate is dropped before size changes, so it can
        // never widen the box.
        if (p.x.isInfinite() || p.x.isNaN() || p.y.isInfinite() || p.y.isNaN() || p.z.isInfinite() || p.z.isNaN()) return
        val curMin = min
        val curMax = max
        min = if (curMin == null) p else Vec3(min(curMin.x, p.x), min(curMin.y, p.y), min(curMin.z, p.z))
        max = if (curMax == null) p else Vec3(max(curMax.x, p.x), max(curMax.y, p.y), max(curMax.z, p.z))
        size++
    }

    fun isEmpty(): Boolean = size == 0

    fun diagonalOr(default: Double): Double {
        val lo = min
        val hi = max
        // At least two accepted points are needed; two identical points still pass and give a
        // diagonal of 0.
        return if (size >= 2 && lo != null && hi != null) lo.distanceTo(hi) else default
    }
}
