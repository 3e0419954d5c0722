/*
 * Three evidence levels a feature can carry, with no attached data or behaviour.
 */
package com.bralevio.step

enum class ManufacturingFeatureEvidence {
    ANALYTIC_EXACT,
    GEOMETRY_DERIVED_APPROX,
    HEURISTIC_REVIEW,
}
