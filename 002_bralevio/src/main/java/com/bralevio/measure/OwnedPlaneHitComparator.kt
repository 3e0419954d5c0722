/*
 * Orders PlaneFaceHit values by ascending t via compareValues, so a sorted list runs in increasing
 * t.
 */
package com.bralevio.measure

import com.bralevio.measure.SectionContourProfile.Companion.PlaneFaceHit
import java.util.Comparator

internal class OwnedPlaneHitComparator : Comparator<PlaneFaceHit> {
    override fun compare(a: PlaneFaceHit, b: PlaneFaceHit): Int =
        compareValues(a.t, b.t)
}
