package com.bralevio.measure

import com.bralevio.step.OwnedUv

/** Orders [OwnedUv] by increasing v. */
internal class OwnedUvByVComparator : Comparator<OwnedUv> {
    /**
     * Equal v values compare as 0, so their relative order depends on the sort used.
     */
    override fun compare(a: OwnedUv, b: OwnedUv): Int = compareValues(a.v, b.v)
}
