/*
 * Orders OwnedUv values by ascending u only, so two values with equal u compare equal whatever
 * their v is.
 */
package com.bralevio.measure

import com.bralevio.step.OwnedUv
import java.util.Comparator

class TorusPlaneURootComparator : Comparator<OwnedUv> {
    override fun compare(a: OwnedUv, b: OwnedUv): Int =
        compareValues(a.u, b.u)
}
