/*
 * Orders manufacturing features by the declaration position of their kind, earliest declared kind
 * first.
 */
package com.bralevio.step

internal class KindOrdinalComparator : Comparator<ManufacturingFeature> {
    override fun compare(a: ManufacturingFeature, b: ManufacturingFeature): Int =
        compareValues(a.kind.ordinal, b.kind.ordinal)
}
