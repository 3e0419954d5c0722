/*
 * Feature categories whose declaration order is the sort key used by KindOrdinalComparator.
 */
package com.bralevio.step

enum class ManufacturingFeatureKind {
    ROUND_HOLE,
    ELLIPTICAL_SLOT,
    OBLONG_SLOT,
    RECTANGULAR_SLOT,
    SPECIAL_CUTOUT,
}
