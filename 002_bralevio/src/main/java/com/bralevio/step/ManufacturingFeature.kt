/*
 * Holds one recognised manufacturing feature as an immutable value whose defaults form a chain:
 * kind and exact choose the evidence, evidence sets confidence, validation status and exactness,
 * and exactness with evidence chooses the reason text. A value passed explicitly replaces its
 * default and feeds every later default in the chain.
 */
package com.bralevio.step

import com.bralevio.measure.ExactnessLevel

/**
 * Defaults may refer only to earlier parameters, so the chain depends on this declaration order.
 */
data class ManufacturingFeature(
    val id: String,
    val kind: ManufacturingFeatureKind,
    val center: Vec3,
    val axis: Vec3? = null,
    val radius: Double? = null,
    val width: Double? = null,
    val length: Double? = null,
    val depth: Double? = null,
    val through: Boolean = false,
    val exact: Boolean = true,
    val evidence: ManufacturingFeatureEvidence =
        if (kind == ManufacturingFeatureKind.SPECIAL_CUTOUT) ManufacturingFeatureEvidence.HEURISTIC_REVIEW
        else if (exact) ManufacturingFeatureEvidence.ANALYTIC_EXACT else ManufacturingFeatureEvidence.GEOMETRY_DERIVED_APPROX,
    val confidence: Double = when (evidence) {
        /**
         * For example, a SPECIAL_CUTOUT gets HEURISTIC_REVIEW whatever exact says, hence 0.45 and
         * REVIEW_NEEDED.
         */
        ManufacturingFeatureEvidence.ANALYTIC_EXACT -> 0.98
        ManufacturingFeatureEvidence.GEOMETRY_DERIVED_APPROX -> 0.76
        ManufacturingFeatureEvidence.HEURISTIC_REVIEW -> 0.45
    },
    val validationStatus: ManufacturingFeatureValidationStatus =
        if (evidence == ManufacturingFeatureEvidence.HEURISTIC_REVIEW)
            ManufacturingFeatureValidationStatus.REVIEW_NEEDED
        else ManufacturingFeatureValidationStatus.UNVALIDATED,
    val exactness: ExactnessLevel = if (evidence == ManufacturingFeatureEvidence.ANALYTIC_EXACT) ExactnessLevel.DERIVED_EXACT else ExactnessLevel.APPROXIMATE,
    val exactnessReason: String = when (exactness) {
        // EXACT is never a default outcome here; it appears only when a caller passes it.
        ExactnessLevel.EXACT -> "Stored Exact measurement is missing validation evidence"
        ExactnessLevel.DERIVED_EXACT -> "Manufacturing feature uses analytic geometry but has no trusted reference validation"
        ExactnessLevel.APPROXIMATE -> when (evidence) {
            // Reached only when a caller overrides exactness to APPROXIMATE while evidence stays
            // analytic.
            ManufacturingFeatureEvidence.ANALYTIC_EXACT -> "At least one endpoint is approximate"
            ManufacturingFeatureEvidence.GEOMETRY_DERIVED_APPROX -> "Manufacturing feature dimensions are derived from tessellated or profile geometry"
            ManufacturingFeatureEvidence.HEURISTIC_REVIEW -> "Manufacturing feature classification needs review"
        }
    },
    val outlines: List<List<Vec3>> = emptyList(),
)
