/*
 * A predicate that hands the whole instance, not just its type, to the tessellator's marker check.
 */
package com.bralevio.step

internal class ConstructionMarkerLooksLike(t: Tessellator) : (Instance) -> Boolean {
    private val tessellator = t
    override fun invoke(instance: Instance): Boolean = tessellator.looksLikeConstructionPointMarker(instance)
}
