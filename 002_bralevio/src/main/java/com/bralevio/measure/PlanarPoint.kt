/*
 * A point in (u, v) plane coordinates with Euclidean distance to another point.
 */
package com.bralevio.measure

import kotlin.math.sqrt

internal data class PlanarPoint(val u: Double, val v: Double) {
    fun distanceTo(other: PlanarPoint): Double {
        val du = u - other.u
        val dv = v - other.v
        return sqrt(du * du + dv * dv)
    }
}
