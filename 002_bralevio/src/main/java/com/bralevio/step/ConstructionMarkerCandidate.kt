/*
 * A predicate that passes an instance's type to the tessellator's marker-candidate check.
 */
package com.bralevio.step

internal class ConstructionMarkerCandidate(t: Tessellator) : (Instance) -> Boolean {
    private val tessellator = t
    override fun invoke(instance: Instance): Boolean = tessellator.isConstructionPointMarkerCandidate(instance.type)
}
