/*
 * Sorts PlaneFaceHit entries by their t field in ascending order, and equal t values compare as
 * equal.
 */
package com.bralevio.measure

import com.bralevio.measure.SectionContourProfile.Companion.PlaneFaceHit
import java.util.Comparator

internal class PlaneHitComparator : Comparator<PlaneFaceHit> {
    override fun compare(a: PlaneFaceHit, b: PlaneFaceHit): Int =
        compareValues(a.t, b.t)
}
