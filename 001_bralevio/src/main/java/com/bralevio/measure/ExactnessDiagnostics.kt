/*
 * Builds display text and display exactness levels for measurements and manufacturing features,
 * judged against an optional loaded StepModel. The three proofSummary overloads chain. The
 * model-only one describes how complete the retained STEP graph is. The measurement overload
 * appends counts by display level and grouped proof warnings, and the feature overload appends
 * feature counts. A stored EXACT level is downgraded for display when the persisted
 * ExactnessEvidence does not match the current model's source hash, graph fingerprint and counts,
 * endpoint provenance, measured value or transform fingerprints. The object keeps no mutable
 * state.
 */
package com.bralevio.measure

import com.bralevio.step.ManufacturingFeature
import com.bralevio.step.SourceFormat
import com.bralevio.step.StepModel
import java.util.Locale

/** Aggregate display diagnostics for persisted measurement and feature exactness. */
object ExactnessDiagnostics {
    /**
     * Maps each proof-issue string to the short label used in summaries, and fixes the order in
     * which warnings are printed, regardless of their counts. Keys must equal issue strings
     * character for character. Any issue string absent from this list is still counted, but it
     * never appears in the summary.
     */
    private val EXACT_MEASUREMENT_PROOF_WARNING_ORDER = listOf(
        "Stored Exact measurement is missing validation evidence" to "missing validation evidence",
        "Exact validation requires auditable truth source version, method, and command" to
            "missing auditable truth method/source command",
        "Exact validation requires hashed offline truth artifact evidence" to "missing hashed truth artifact proof",
        "Exact validation requires matching hashed STEP source evidence" to "missing hashed STEP source proof",
        "Exact validation requires STEP/STP source geometry" to "missing STEP source-format proof",
        "Exact validation requires a non-approximate analytic measurement" to
            "marked as approximate by legacy endpoint state",
        "Exact validation requires trusted verifier truth agreement" to
            "missing trusted independent verifier truth agreement",
        "Exact validation requires trusted verifier truth artifact" to
            "missing trusted independent verifier truth artifact",
        "Exact validation requires a production-ready exactness corpus" to "missing production-readiness proof",
        "Exact validation requires reference quantity and snap target refs" to
            "missing reference quantity or snap target refs",
        "Exact validation requires persisted measured and truth values to match" to
            "missing measured/truth value proof",
        "Exact validation requires the current loaded model to verify displayed geometry" to
            "missing current loaded model proof",
        "Exact validation requires retained STEP unit proof" to "missing STEP unit proof",
        "Exact validation requires retained STEP topology and analytic geometry" to
            "missing retained STEP graph proof",
        "Exact validation requires persisted endpoint provenance fingerprints" to
            "missing endpoint provenance fingerprints",
        "Exact validation requires persisted endpoint transform fingerprints" to
            "missing endpoint transform fingerprints",
        "Exact validation requires retained STEP placement or transform proof" to
            "missing transform-chain fingerprints",
    )

    /**
     * The result is decided in order: no model, then a non-STEP source, then a list of missing
     * graph parts. Even a complete graph only reports that truth validation is still required, so
     * this text never claims Exact on its own.
     */
    fun proofSummary(model: StepModel?): String {
        if (model == null) return "No model loaded; Exact proof unavailable"
        if (model.sourceFormat != SourceFormat.STEP) {
            return "${model.sourceFormat.displayName} source has no retained STEP graph; Exact disabled"
        }
        val graph = model.exactGraph
        val missing = buildList {
            if (!graph.hasTopology) add("topology")
            if (!graph.hasAnalyticGeometry) add("analytic geometry")
            // Units count as missing when there is no unit entity or when the scale is not a
            // finite positive number. For example, a scale of 0.0 or NaN adds "units" even when
            // unit entities exist.
            if (graph.unitEntityCount == 0 ||
                !graph.unitScaleToMillimetres.isFinite() ||
                graph.unitScaleToMillimetres <= 0.0
            ) {
                add("units")
            }
            if (graph.placementEntityCount == 0) add("placements")
            // A blank source fingerprint is reported as a missing source hash, which matches the
            // hash check in exactMeasurementProofIssues.
            if (model.sourceFingerprint.isBlank()) add("source hash")
        }
        return if (missing.isEmpty()) {
            "STEP graph retained: topology ${graph.topologyEntityCount}, geometry ${graph.geometryEntityCount}, " +
                "units ${graph.unitEntityCount}, placements ${graph.placementEntityCount}; " +
                "${graph.coverage.summary()}; truth validation still required"
        } else {
            "STEP exact graph incomplete: missing ${missing.joinToString(", ")}; " +
                "${graph.coverage.summary()}; Exact disabled until proof and trusted truth validation exist"
        }
    }

    /**
     * Counts use display levels, so they already include downgrades. For example, three
     * stored-EXACT measurements of which two have no evidence give "1 Exact, 2 Derived" counts.
     * They also give "2 unproven Exact measurements missing validation evidence".
     */
    fun proofSummary(model: StepModel?, measurements: List<Measurement>): String {
        val base = proofSummary(model)
        if (measurements.isEmpty()) return "$base; no measurements captured"
        val displayLevels = measurements.map { displayExactness(model, it) }
        val exactCount = displayLevels.count { it == ExactnessLevel.EXACT }
        val derivedCount = displayLevels.count { it == ExactnessLevel.DERIVED_EXACT }
        val approximateCount = displayLevels.count { it == ExactnessLevel.APPROXIMATE }
        // Only measurements stored as EXACT are examined. Each measurement's issue list is already
        // distinct, so each count equals the number of measurements having that issue.
        val proofIssueCounts = measurements
            .asSequence()
            .filter { it.exactness == ExactnessLevel.EXACT }
            .flatMap { exactMeasurementProofIssues(it, model).asSequence() }
            .groupingBy { it }
            .eachCount()
        // Walks the ordered table rather than the count map, so the output order is stable and
        // unknown issue strings are dropped.
        val proofWarnings = EXACT_MEASUREMENT_PROOF_WARNING_ORDER.mapNotNull { (reason, label) ->
            proofIssueCounts[reason]?.let { count ->
                "$count unproven Exact ${measurementWord(count)} $label"
            }
        }
        return buildString {
            append(base)
            append("; measurements: ")
            append(exactCount).append(" ").append(ExactnessLevel.EXACT.displayLabel)
            append(", ").append(derivedCount).append(" ").append(ExactnessLevel.DERIVED_EXACT.displayLabel)
            append(", ").append(approximateCount).append(" ").append(ExactnessLevel.APPROXIMATE.displayLabel)
            if (proofWarnings.isNotEmpty()) {
                append("; proof issues: ")
                append(proofWarnings.joinToString("; "))
            }
        }
    }

    /**
     * Builds on the measurement summary and adds nothing when there are no features.
     */
    fun proofSummary(
        model: StepModel?,
        measurements: List<Measurement>,
        features: List<ManufacturingFeature>,
    ): String {
        val base = proofSummary(model, measurements)
        if (features.isEmpty()) return base
        val displayLevels = features.map { displayExactness(it) }
        val exactCount = displayLevels.count { it == ExactnessLevel.EXACT }
        val derivedCount = displayLevels.count { it == ExactnessLevel.DERIVED_EXACT }
        val approximateCount = displayLevels.count { it == ExactnessLevel.APPROXIMATE }
        // Counts stored EXACT features, including those displayed as APPROXIMATE because of a
        // legacy endpoint. Features carry no evidence that is checked here, so every one of them
        // is reported as unproven.
        val exactWithoutEvidence = features.count { it.exactness == ExactnessLevel.EXACT }
        return buildString {
            append(base)
            append("; features: ")
            append(exactCount).append(" ").append(ExactnessLevel.EXACT.displayLabel)
            append(", ").append(derivedCount).append(" ").append(ExactnessLevel.DERIVED_EXACT.displayLabel)
            append(", ").append(approximateCount).append(" ").append(ExactnessLevel.APPROXIMATE.displayLabel)
            if (exactWithoutEvidence > 0) {
                append("; feature proof issues: ")
                append(exactWithoutEvidence)
                append(" unproven Exact ")
                append(featureWord(exactWithoutEvidence))
                append(" missing feature validation evidence")
            }
        }
    }

    /**
     * A feature never displays as EXACT. A stored EXACT becomes DERIVED_EXACT, or APPROXIMATE when
     * the legacy endpoint rule applies first.
     */
    fun displayExactness(feature: ManufacturingFeature): ExactnessLevel = when {
        hasLegacyApproximateEndpoint(feature) -> ExactnessLevel.APPROXIMATE
        feature.exactness == ExactnessLevel.EXACT -> ExactnessLevel.DERIVED_EXACT
        else -> feature.exactness
    }

    /**
     * In the legacy case, the stored reason is kept unless it is the fixed validated sentence,
     * which is replaced by an empty string so it is not shown beside an approximate level.
     * Otherwise the reason is passed through visibleForProof with no evidence.
     */
    fun displayReason(feature: ManufacturingFeature): String = when {
        hasLegacyApproximateEndpoint(feature) -> ExactnessReason.combine(
            ExactnessLevel.APPROXIMATE,
            "At least one endpoint is approximate",
            feature.exactnessReason.takeUnless {
                it.trim() == "Validated STEP topology and analytic geometry against trusted reference truth"
            } ?: "",
        )
        else -> ExactnessReason.visibleForProof(feature.exactness, feature.exactnessReason, false)
    }

    /**
     * The legacy check comes first. For example, exact false with a stored level of DERIVED_EXACT
     * displays as APPROXIMATE. A stored EXACT with any proof issue displays as DERIVED_EXACT, and
     * every other level is shown as stored.
     */
    fun displayExactness(model: StepModel?, measurement: Measurement): ExactnessLevel = when {
        hasLegacyApproximateEndpoint(measurement) -> ExactnessLevel.APPROXIMATE
        measurement.exactness == ExactnessLevel.EXACT &&
            proofIssues(model, measurement).isNotEmpty() -> ExactnessLevel.DERIVED_EXACT
        else -> measurement.exactness
    }

    /**
     * Measurements not stored as EXACT get no issues, so they are never downgraded by proof
     * checks.
     */
    fun proofIssues(model: StepModel?, measurement: Measurement): List<String> =
        if (measurement.exactness == ExactnessLevel.EXACT) {
            exactMeasurementProofIssues(measurement, model)
        } else {
            emptyList()
        }

    /**
     * Proof issues are computed up front because both of the first two branches list them after
     * their lead text. Only the last branch tells visibleForProof whether evidence is present.
     */
    fun displayReason(model: StepModel?, measurement: Measurement): String {
        val proofIssues = proofIssues(model, measurement)
        return when {
            hasLegacyApproximateEndpoint(measurement) -> ExactnessReason.combine(
                ExactnessLevel.APPROXIMATE,
                "At least one endpoint is approximate",
                *proofIssues.toTypedArray(),
                measurement.exactnessReason.takeUnless {
                    it.trim() == "Validated STEP topology and analytic geometry against trusted reference truth"
                } ?: "",
            )
            proofIssues.isNotEmpty() -> ExactnessReason.combine(
                ExactnessLevel.DERIVED_EXACT,
                *proofIssues.toTypedArray(),
                measurement.exactnessReason.takeUnless {
                    it.trim() == "Validated STEP topology and analytic geometry against trusted reference truth"
                } ?: "",
            )
            else -> ExactnessReason.visibleForProof(
                measurement.exactness,
                measurement.exactnessReason,
                measurement.exactnessEvidence != null,
            )
        }
    }

    private fun measurementWord(count: Int): String = if (count == 1) "measurement" else "measurements"

    private fun featureWord(count: Int): String = if (count == 1) "feature" else "features"

    /**
     * Without evidence, only the missing-evidence issue is returned, plus a model issue when no
     * model is loaded. Every later check needs evidence. With evidence, the model comparisons run
     * only when a model exists. The final distinct() removes repeats, such as the missing-evidence
     * string added here and possibly again by missingExactProofReasons.
     */
    private fun exactMeasurementProofIssues(measurement: Measurement, model: StepModel?): List<String> {
        val evidence = measurement.exactnessEvidence ?: return buildList {
            add("Stored Exact measurement is missing validation evidence")
            if (model == null) add("Exact validation requires the current loaded model to verify displayed geometry")
        }
        return buildList {
            // The stored EXACT level disagrees with the measurement's own exact flag.
            if (!measurement.exact) add("Exact validation requires a non-approximate analytic measurement")
            // The stored reason must equal the fixed validated sentence after trimming. Any other
            // text, even an empty one, counts as missing evidence although an evidence object
            // exists.
            if (measurement.exactnessReason.trim() !=
                "Validated STEP topology and analytic geometry against trusted reference truth"
            ) {
                add("Stored Exact measurement is missing validation evidence")
            }
            addAll(evidence.missingExactProofReasons())
            when {
                model == null -> add("Exact validation requires the current loaded model to verify displayed geometry")
                else -> {
                    // Fails when either the loaded model is not STEP or the evidence lacks a STEP
                    // source proof.
                    if (model.sourceFormat != SourceFormat.STEP || !evidence.hasStepSourceProof) {
                        add("Exact validation requires STEP/STP source geometry")
                    }
                    // The model fingerprint is trimmed and lowercased with Locale.US before
                    // comparison, while sourceSha256 is compared unchanged, so the stored hash
                    // must already be in lowercase form. A blank model fingerprint always fails.
                    if (model.sourceFingerprint.isNotBlank()) {
                        if (evidence.sourceSha256 != model.sourceFingerprint.trim().lowercase(Locale.US)) {
                            add("Exact validation requires matching hashed STEP source evidence")
                        }
                    } else {
                        add("Exact validation requires matching hashed STEP source evidence")
                    }
                    if (!matchesCurrentExactGraph(evidence, model)) {
                        add("Exact validation requires retained STEP topology and analytic geometry")
                    }
                    if (!evidence.matchesEndpointProvenance(measurement.aProvenance, measurement.bProvenance)) {
                        add("Exact validation requires persisted endpoint provenance fingerprints")
                    }
                    // The value compared is chosen by the evidence's truth quantity through
                    // exactnessValueForTruthQuantity, not taken from a single stored field.
                    if (!evidence.matchesMeasuredValue(exactnessValueForTruthQuantity(measurement, evidence.truthQuantity))) {
                        add("Exact validation requires persisted measured and truth values to match")
                    }
                    // Checks the persisted endpoint data against the owner mesh and node indices
                    // and the local and world endpoints stored on the measurement.
                    if (!evidence.matchesEndpointTransform(
                            measurement.aOwnerMeshIndex,
                            measurement.bOwnerMeshIndex,
                            measurement.aOwnerNodeIndex,
                            measurement.bOwnerNodeIndex,
                            measurement.aLocal,
                            measurement.bLocal,
                            measurement.a,
                            measurement.b,
                        )
                    ) {
                        add("Exact validation requires persisted endpoint transform fingerprints")
                    }
                    // Unlike the check above, this one recomputes the transforms from the current
                    // model's nodes.
                    if (!matchesCurrentTransformChain(evidence, measurement, model)) {
                        add("Exact validation requires retained STEP placement or transform proof")
                    }
                }
            }
        }.distinct()
    }

    /**
     * Every fingerprint and all five entity counts must equal the current graph. For example, one
     * extra placement entity in the loaded graph fails the check.
     */
    private fun matchesCurrentExactGraph(evidence: ExactnessEvidence, model: StepModel): Boolean {
        val graph = model.exactGraph
        return evidence.hasRetainedGraphProof &&
            evidence.exactGraphFingerprint == exactnessGraphFingerprint(graph) &&
            evidence.exactGraphRetainedEntityCount == graph.retainedEntityCount &&
            evidence.exactGraphTopologyEntityCount == graph.topologyEntityCount &&
            evidence.exactGraphGeometryEntityCount == graph.geometryEntityCount &&
            evidence.exactGraphUnitEntityCount == graph.unitEntityCount &&
            evidence.exactGraphPlacementEntityCount == graph.placementEntityCount
    }

    /**
     * Both endpoints must match the fingerprint recomputed now, as well as carry the
     * transform-chain proof flag.
     */
    private fun matchesCurrentTransformChain(
        evidence: ExactnessEvidence,
        measurement: Measurement,
        model: StepModel,
    ): Boolean =
        evidence.hasTransformChainFingerprintProof &&
            evidence.aTransformFingerprint ==
            currentTransformFingerprint(model, measurement.aOwnerMeshIndex, measurement.aOwnerNodeIndex) &&
            evidence.bTransformFingerprint ==
            currentTransformFingerprint(model, measurement.bOwnerMeshIndex, measurement.bOwnerNodeIndex)

    /**
     * Returns "" instead of throwing when either index is null, the node index is out of range, or
     * the node does not own the given mesh.
     */
    private fun currentTransformFingerprint(
        model: StepModel,
        ownerMeshIndex: Int?,
        ownerNodeIndex: Int?,
    ): String {
        val meshIndex = ownerMeshIndex ?: return ""
        val nodeIndex = ownerNodeIndex ?: return ""
        val node = model.nodes.getOrNull(nodeIndex) ?: return ""
        // The node must be the one that owns this mesh, so a stale mesh and node pairing yields no
        // fingerprint.
        if (node.meshIndex != meshIndex) return ""
        return exactnessTransformFingerprint(
            meshIndex,
            nodeIndex,
            node.effectiveTransform(),
        )
    }

    // Not flagged exact, yet its level was never downgraded to APPROXIMATE.
    private fun hasLegacyApproximateEndpoint(measurement: Measurement): Boolean =
        !measurement.exact && measurement.exactness != ExactnessLevel.APPROXIMATE

    /**
     * Mirrors the measurement rule. For example, a feature with exact false and a stored level of
     * EXACT or DERIVED_EXACT is treated as a legacy approximate endpoint.
     */
    private fun hasLegacyApproximateEndpoint(feature: ManufacturingFeature): Boolean =
        !feature.exact && feature.exactness != ExactnessLevel.APPROXIMATE
}
