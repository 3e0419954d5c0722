package com.bralevio.step

// Nested data holders used for profile loops and segments, rectangular slots, round and slot
// corner candidates, and wall probes.
object ManufacturingFeatureDetector {
    private data class ProfileLoop(
        val points: List<Vec3>,
        val exact: Boolean
    )

    private data class ProfileSegment(
        val start: Vec3,
        val end: Vec3,
        val points: List<Vec3>,
        val exact: Boolean
    )

    /**
     * The only public holder here, so a detection can be handed out of this object along with its
     * indices and area.
     */
    data class RectangularSlotDetection(
        val indices: List<Int>,
        val feature: ManufacturingFeature,
        val area: Double
    )

    /**
     * Concave and full are nullable, so a candidate may carry neither true nor false.
     */
    private data class RoundCandidate(
        val center: Vec3,
        val radius: Double,
        val depth: Double,
        val axis: Vec3,
        val concave: Boolean?,
        val full: Boolean?
    )

    private data class SlotCornerCandidate(
        val center: Vec3,
        val radius: Double,
        val axis: Vec3
    )

    private data class SlotCornerDiagonal(
        val a: Int,
        val b: Int,
        val midpoint: Vec3,
        val length: Double
    )

    private data class WallProbe(
        val concavity: Boolean?,
        val coverage: Double
    )
}
