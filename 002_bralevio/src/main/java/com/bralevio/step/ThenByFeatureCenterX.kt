/*
 * Breaks ties left by the previous comparator on rectangular slot detections, using the x of the
 * wrapped feature's center; for example, when equal areas return 0, a detection at x=2 sorts
 * before one at x=5.
 */
package com.bralevio.step

internal class ThenByFeatureCenterX(
    private val previous: Comparator<ManufacturingFeatureDetector.RectangularSlotDetection>,
) : Comparator<ManufacturingFeatureDetector.RectangularSlotDetection> {
    override fun compare(
        a: ManufacturingFeatureDetector.RectangularSlotDetection,
        b: ManufacturingFeatureDetector.RectangularSlotDetection,
    ): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.feature.center.x, b.feature.center.x)
}
