/*
 * Sums planar points so that point() returns their mean; with none added, 0.0 / 0 gives NaN
 * coordinates.
 */
package com.bralevio.measure

internal class PointAccumulator {
    private var u = 0.0
    private var v = 0.0
    private var count = 0

    fun add(point: PlanarPoint) {
        u += point.u
        v += point.v
        count += 1
    }

    fun point(): PlanarPoint = PlanarPoint(u / count, v / count)
}
