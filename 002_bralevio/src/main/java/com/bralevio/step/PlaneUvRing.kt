package com.bralevio.step

/**
 * Takes x and y as UV coordinates and discards the ring list.
 */
private val PlaneUvRing: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double> = { point, _ -> point.x to point.y }
