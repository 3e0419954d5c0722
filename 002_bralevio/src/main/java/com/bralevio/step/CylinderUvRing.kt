/*
 * Ignores the ring list and returns the point's x and y, dropping z.
 */
package com.bralevio.step

private val CylinderUvRing: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double> = { point, _ -> point.x to point.y }
