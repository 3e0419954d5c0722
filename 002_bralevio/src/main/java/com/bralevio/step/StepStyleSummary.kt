/*
 * Counts styled items and targets, split by target level, plus how many faces were resolved or
 * defaulted; every counter starts at zero.
 */
package com.bralevio.step

data class StepStyleSummary(
    val styledItemCount: Int = 0,
    val styledTargetCount: Int = 0,
    val resolvedTargetCount: Int = 0,
    val styledFaceCount: Int = 0,
    val styledSurfaceCount: Int = 0,
    val styledShellOrSolidCount: Int = 0,
    val styledRepresentationOrProductCount: Int = 0,
    val styledOccurrenceCount: Int = 0,
    val styledLayerCount: Int = 0,
    val resolvedFaceCount: Int = 0,
    val defaultedFaceCount: Int = 0,
) {
    companion object {
        /**
         * A shared summary with every count zero.
         */
        val EMPTY = StepStyleSummary()
    }
}
