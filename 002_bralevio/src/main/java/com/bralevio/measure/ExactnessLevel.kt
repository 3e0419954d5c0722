/*
 * Three exactness levels, each with a display label and a report label; companion helpers map
 * legacy booleans and free text onto them and merge several levels into one.
 */
package com.bralevio.measure

enum class ExactnessLevel(
    val displayLabel: String,
    val reportLabel: String,
) {
    EXACT(
        displayLabel = "Exact",
        reportLabel = "EXACT",
    ),
    DERIVED_EXACT(
        displayLabel = "Exact-ish",
        reportLabel = "EXACT_ISH",
    ),
    APPROXIMATE(
        displayLabel = "Mesh-derived",
        reportLabel = "MESH_DERIVED",
    ),
    ;

    /**
     * True for both EXACT and DERIVED_EXACT, so a legacy boolean treats both as exact.
     */
    val isLegacyExact: Boolean
        get() = this != APPROXIMATE

    /**
     * Demotes EXACT to DERIVED_EXACT without validation evidence; other levels pass through
     * unchanged.
     */
    fun displayForProof(hasValidationEvidence: Boolean): ExactnessLevel =
        if (this == EXACT && !hasValidationEvidence) {
            DERIVED_EXACT
        } else {
            this
        }

    companion object {
        fun fromLegacyExact(exact: Boolean): ExactnessLevel =
            if (exact) DERIVED_EXACT else APPROXIMATE

        /**
         * Any APPROXIMATE wins; EXACT needs all inputs EXACT; no arguments, or EXACT with
         * DERIVED_EXACT, gives DERIVED_EXACT.
         */
        fun combine(vararg levels: ExactnessLevel): ExactnessLevel =
            when {
                levels.any { it == APPROXIMATE } -> APPROXIMATE
                levels.isNotEmpty() && levels.all { it == EXACT } -> EXACT
                else -> DERIVED_EXACT
            }

        fun parse(value: String?, legacyExact: Boolean): ExactnessLevel {
            // Trims, maps hyphens and spaces to underscores, and uppercases, so " exact-ish"
            // becomes EXACT_ISH; null or unknown text falls back to legacyExact.
            val normalized = value?.trim()
                ?.replace('-', '_')
                ?.replace(' ', '_')
                ?.uppercase()
                .orEmpty()
            return when (normalized) {
                "EXACT" -> EXACT
                "EXACT_ISH", "DERIVED_EXACT", "ANALYTIC", "ANALYTIC_EXACT" -> DERIVED_EXACT
                "APPROXIMATE", "APPROX", "MESH_DERIVED", "GEOMETRY_DERIVED_APPROX", "HEURISTIC_REVIEW" -> APPROXIMATE
                else -> fromLegacyExact(legacyExact)
            }
        }
    }
}
