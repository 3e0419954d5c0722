/*
 * Turns an exactness level and an optional caller-supplied reason into the reason text shown to
 * users. `defaultFor` gives the fallback text for each level. `visibleFor` prefers the caller's
 * trimmed reason. `visibleForProof` also reports missing validation evidence for EXACT results.
 * `combine` merges several reasons into one string. None of the functions keeps state, so they can
 * be called in any order.
 */
package com.bralevio.measure

object ExactnessReason {
    const val EXACT_VALIDATED = "Validated STEP topology and analytic geometry against trusted reference truth"
    const val STEP_GEOMETRY_VALIDATED_PENDING_CROSS_KERNEL = "Validated STEP topology and analytic geometry; Exact still requires trusted verifier truth"
    const val STEP_ANALYTIC_UNVALIDATED = "STEP analytic geometry has provenance but no trusted reference validation"
    const val STEP_PROVENANCE_PENDING = "STEP-derived geometry has incomplete topology provenance or validation"
    const val EXACT_REQUIRES_STEP = "Exact validation requires STEP/STP source geometry"
    const val EXACT_REQUIRES_ANALYTIC_MEASUREMENT = "Exact validation requires a non-approximate analytic measurement"
    const val EXACT_REQUIRES_RETAINED_GRAPH = "Exact validation requires retained STEP topology and analytic geometry"
    const val EXACT_REQUIRES_UNIT_PROOF = "Exact validation requires retained STEP unit proof"
    const val EXACT_REQUIRES_TRANSFORM_PROOF = "Exact validation requires retained STEP placement or transform proof"
    const val EXACT_REQUIRES_TRUSTED_TRUTH = "Exact validation requires trusted CAD/kernel truth"
    const val EXACT_REQUIRES_TRUTH_METHOD = "Exact validation requires auditable truth source version, method, and command"
    const val EXACT_REQUIRES_TRUTH_ARTIFACT = "Exact validation requires hashed offline truth artifact evidence"
    const val EXACT_REQUIRES_CROSS_KERNEL_TRUTH = "Exact validation requires trusted verifier truth agreement"
    const val EXACT_REQUIRES_CROSS_KERNEL_ARTIFACTS = "Exact validation requires trusted verifier truth artifact"
    const val EXACT_REQUIRES_PRODUCTION_READY_CORPUS = "Exact validation requires a production-ready exactness corpus"
    const val EXACT_REQUIRES_EXTERNAL_SOURCE_ARTIFACT = "Exact validation requires an approved hashed STEP source artifact"
    const val EXACT_REQUIRES_TRUTH_TARGETS = "Exact validation requires reference quantity and snap target refs"
    const val EXACT_REQUIRES_VALUE_PROOF = "Exact validation requires persisted measured and truth values to match"
    const val EXACT_REQUIRES_PROVENANCE_BINDING = "Exact validation requires persisted endpoint provenance fingerprints"
    const val EXACT_REQUIRES_ENDPOINT_BINDING = "Exact validation requires persisted endpoint transform fingerprints"
    const val EXACT_REQUIRES_SOURCE_HASH = "Exact validation requires matching hashed STEP source evidence"
    const val EXACT_REQUIRES_PROVENANCE = "Exact validation requires both endpoints to carry STEP provenance"
    const val EXACT_REQUIRES_RESOLVED_PROVENANCE = "Exact validation requires snap provenance IDs to resolve in the retained STEP graph"
    const val EXACT_REQUIRES_TOPOLOGY_PROVENANCE = "Exact validation requires each endpoint to carry STEP topology provenance"
    const val EXACT_REQUIRES_ANALYTIC_PROVENANCE = "Exact validation requires each endpoint to resolve to analytic STEP geometry"
    /**
     * Chosen automatically by `visibleFor` and `visibleForProof` when an EXACT level has no
     * validation evidence.
     */
    const val EXACT_REQUIRES_VALIDATION_EVIDENCE = "Stored Exact measurement is missing validation evidence"
    const val EXACT_REQUIRES_VALIDATED_MEASUREMENT = "Exact measurement requires trusted reference validation after measurement math"
    const val EXACT_REQUIRES_MEASURED_QUANTITY = "Exact validation requires the measured quantity requested by reference truth"
    const val EXACT_TRUTH_MISMATCH = "Measured value does not match trusted reference truth"
    const val EXACT_REQUIRES_CURRENT_MODEL = "Exact validation requires the current loaded model to verify displayed geometry"
    const val FEATURE_ANALYTIC_UNVALIDATED = "Manufacturing feature uses analytic geometry but has no trusted reference validation"
    const val FEATURE_GEOMETRY_DERIVED = "Manufacturing feature dimensions are derived from tessellated or profile geometry"
    const val FEATURE_HEURISTIC_REVIEW = "Manufacturing feature classification needs review"
    const val NON_STEP_SOURCE = "Non-STEP source lacks retained STEP topology proof"
    const val STL_MESH = "STL mesh triangles have no STEP topology"
    const val MESH_FACE = "Tessellated surface pick without analytic face proof"
    const val SAMPLED_EDGE = "Sampled curve or polyline fallback without analytic curve proof"
    const val APPROXIMATE_ENDPOINT = "At least one endpoint is approximate"

    /**
     * The `when` is exhaustive over `ExactnessLevel`, so a new level will not compile until it
     * gets a branch here.
     */
    fun defaultFor(level: ExactnessLevel): String = when (level) {
        ExactnessLevel.EXACT -> EXACT_VALIDATED
        ExactnessLevel.DERIVED_EXACT -> STEP_PROVENANCE_PENDING
        ExactnessLevel.APPROXIMATE -> APPROXIMATE_ENDPOINT
    }

    /**
     * The result is never blank: it is either the caller's trimmed reason or one of the constants
     * above.
     */
    fun visibleFor(level: ExactnessLevel, reason: String, hasValidationEvidence: Boolean = false): String {
        val trimmed = reason.trim()
        // A non-blank reason wins even for EXACT without evidence, so this path never flags
        // missing evidence when a reason is given.
        if (trimmed.isNotBlank()) return trimmed
        // For example, EXACT with a blank reason and no evidence gives
        // `EXACT_REQUIRES_VALIDATION_EVIDENCE`, while EXACT with evidence gives `EXACT_VALIDATED`.
        return if (level == ExactnessLevel.EXACT && !hasValidationEvidence) {
            EXACT_REQUIRES_VALIDATION_EVIDENCE
        } else {
            defaultFor(level)
        }
    }

    /**
     * Unlike `visibleFor`, the caller's reason cannot hide missing evidence here: an EXACT level
     * without evidence always leads with `EXACT_REQUIRES_VALIDATION_EVIDENCE`.
     */
    fun visibleForProof(level: ExactnessLevel, reason: String, hasValidationEvidence: Boolean = false): String {
        val trimmed = reason.trim()
        return if (level == ExactnessLevel.EXACT && !hasValidationEvidence) {
            // The evidence message is never blank, so the DERIVED_EXACT fallback inside `combine`
            // is never reached. Passing `EXACT_VALIDATED` is dropped as contradictory: reason
            // "Foo" gives "<evidence message>; Foo", while reason `EXACT_VALIDATED` gives the
            // evidence message alone.
            combine(
                ExactnessLevel.DERIVED_EXACT,
                EXACT_REQUIRES_VALIDATION_EVIDENCE,
                trimmed.takeUnless { it == EXACT_VALIDATED }.orEmpty()
            )
        } else {
            // The untrimmed reason is passed on because `visibleFor` trims it itself.
            visibleFor(level, reason, hasValidationEvidence)
        }
    }

    /**
     * Reasons are trimmed before blanks are removed and duplicates are dropped, so " a" and "a"
     * count as one, and the first occurrence keeps its position. If every reason is blank, the
     * level's default is used; for example, APPROXIMATE with " " and "" gives
     * `APPROXIMATE_ENDPOINT`.
     */
    fun combine(level: ExactnessLevel, vararg reasons: String): String =
        reasons
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .ifEmpty { listOf(defaultFor(level)) }
            .joinToString("; ")
}
