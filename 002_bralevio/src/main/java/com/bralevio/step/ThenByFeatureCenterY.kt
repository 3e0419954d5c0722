/*
 * Breaks ties left by the previous comparator on rectangular slot detections, using the y of the
 * wrapped feature's center; for example, when equal areas return 0, a detection at y=-1 sorts
 * before one at y=3.
 */
package com.bralevio.step

internal class ThenByFeatureCenterY(
    private val previous: Comparator<ManufacturingFeatureDetector.RectangularSlotDetection>,
) : Comparator<ManufacturingFeatureDetector.RectangularSlotDetection> {
    override fun compare(
        a: ManufacturingFeatureDetector.RectangularSlotDetection,
        b: ManufacturingFeatureDetector.RectangularSlotDetection,
    ): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.feature.center.y, b.feature.center.y)
}
