/*
 * Orders partial-arc slot seeds by the plain sum x+y+z of their centers, so distinct centers such
 * as (1,0,0) and (0,1,0) compare equal.
 */
package com.bralevio.step

internal class PartialArcSlotSumComparator :
    Comparator<ManufacturingFeatureDetector.PartialArcSlotSeed> {
    override fun compare(
        a: ManufacturingFeatureDetector.PartialArcSlotSeed,
        b: ManufacturingFeatureDetector.PartialArcSlotSeed,
    ): Int =
        compareValues(
            a.center.x + a.center.y + a.center.z,
            b.center.x + b.center.y + b.center.z,
        )
}
