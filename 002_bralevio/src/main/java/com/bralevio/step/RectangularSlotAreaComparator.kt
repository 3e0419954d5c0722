/*
 * Orders rectangular slot detections by area, smallest first; equal areas return 0, which a
 * ThenByFeatureCenter comparator wrapped around this one can break.
 */
package com.bralevio.step

internal class RectangularSlotAreaComparator :
    Comparator<ManufacturingFeatureDetector.RectangularSlotDetection> {
    override fun compare(
        a: ManufacturingFeatureDetector.RectangularSlotDetection,
        b: ManufacturingFeatureDetector.RectangularSlotDetection,
    ): Int =
        compareValues(a.area, b.area)
}
