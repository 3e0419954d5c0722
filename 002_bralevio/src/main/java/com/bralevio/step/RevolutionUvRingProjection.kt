package com.bralevio.step

// Projects a point onto its x/y coordinates as the (u, v) pair; the ring list is not used.
internal object RevolutionUvRingProjection : (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double> {
    /**
     * Drops z, so points differing only in z give the same (u, v).
     */
    override fun invoke(point: Vec3, ignoredAxis: List<Pair<Double, Double>>): Pair<Double, Double> =
        point.x to point.y
}
