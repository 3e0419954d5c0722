/*
 * Orders CylinderUvHit values by ascending u using compareValues, so sorting arranges hits along
 * u, and equal u values compare as equal.
 */
package com.bralevio.measure

import com.bralevio.measure.SectionContourProfile.Companion.CylinderUvHit
import java.util.Comparator

internal class CylinderUvHitComparator : Comparator<CylinderUvHit> {
    override fun compare(a: CylinderUvHit, b: CylinderUvHit): Int =
        compareValues(a.u, b.u)
}
