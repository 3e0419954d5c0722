/*
 * Decides whether a measurement between two snapped endpoints may keep an Exact or derived-exact
 * level by checking it against reference truth from a corpus and against the model's retained STEP
 * graph. Each entry point ends in the graph-based validateGeometryProof, whose ordered checks
 * return the first failure through reject. The StepModel variant adds a node-transform check and
 * fingerprints. The private validateMeasurement raises the level to EXACT only with a cross-kernel
 * proof, and the production path also requires a ready corpus. The validated* methods then fold
 * the result into a Measurement copy through withValidation, which downgrades Exact whenever its
 * evidence is incomplete.
 */
package com.bralevio.measure

import com.bralevio.step.ExactModelGraph
import com.bralevio.step.SourceFormat
import com.bralevio.step.StepModel
import com.bralevio.step.Vec3
import java.util.Locale
import kotlin.math.abs

/**
 * Holds no state; each result depends only on the arguments passed in.
 */
object ExactnessValidator {
    /**
     * Looks up the case and then the truth entry by id. A miss at either level gives the same
     * rejection, so the reason alone does not tell which id failed. Found entries go to the
     * private overload, which asks the corpus for a cross-kernel proof.
     */
    fun validateMeasurement(
        measurement: Measurement,
        corpus: ExactnessTruthCorpus,
        caseId: String,
        truthId: String,
        model: StepModel,
    ): ExactnessValidationResult {
        val case = corpus.cases.firstOrNull { it.id == caseId }
            ?: return reject(measurement, "Exact validation requires trusted CAD/kernel truth")
        val truth = case.measurements.firstOrNull { it.id == truthId }
            ?: return reject(measurement, "Exact validation requires trusted CAD/kernel truth")
        val base = validateMeasurement(measurement, truth, model, corpus.crossKernelProofFor(case.id, truth))
        return base
    }

    /**
     * Runs the same checks as validateMeasurement first and evaluates corpus readiness only
     * afterwards, so a measurement that already fails never triggers loading of manual artifacts.
     * loadManualArtifact is handed unchanged to corpus.readiness, including when it is null.
     */
    fun validateProductionMeasurement(
        measurement: Measurement,
        corpus: ExactnessTruthCorpus,
        caseId: String,
        truthId: String,
        model: StepModel,
        loadManualArtifact: ((String) -> ByteArray)? = null,
    ): ExactnessValidationResult {
        val case = corpus.cases.firstOrNull { it.id == caseId }
            ?: return reject(measurement, "Exact validation requires trusted CAD/kernel truth")
        val truth = case.measurements.firstOrNull { it.id == truthId }
            ?: return reject(measurement, "Exact validation requires trusted CAD/kernel truth")
        val base = validateMeasurement(measurement, truth, model, corpus.crossKernelProofFor(case.id, truth))
        if (!base.accepted) return base
        val readiness = corpus.readiness(loadManualArtifact)
        // A corpus that is not ready turns an accepted EXACT result into a rejection whose reason
        // carries the readiness audit summary.
        if (!readiness.readyForProductionExact) {
            return reject(
                measurement,
                ExactnessReason.combine(
                    ExactnessLevel.DERIVED_EXACT,
                    "Exact validation requires a production-ready exactness corpus",
                    readiness.auditSummary,
                ),
            )
        }
        // On success the readiness fingerprint, audit text and manual-app artifact data are
        // attached, so withValidation can copy them into the stored evidence.
        return base.copy(
            productionReadinessFingerprint = exactnessProductionReadinessFingerprint(readiness),
            productionReadinessAudit = readiness.auditSummary,
            manualAppArtifactSha256s = readiness.manualAppArtifactSha256s,
            manualAppBindingKeys = readiness.manualAppBindingKeys,
            manualAppArtifactProofs = readiness.manualAppArtifactProofs,
        )
    }

    /**
     * The only place that sets EXACT. Geometry must pass and the corpus must supply a cross-kernel
     * proof; otherwise the result is a rejection. The proof's source names, artifact hashes and
     * truth proofs are copied into the result for later evidence.
     */
    private fun validateMeasurement(
        measurement: Measurement,
        truth: MeasurementTruth,
        model: StepModel,
        crossKernelProof: ExactnessCrossKernelProof?,
    ): ExactnessValidationResult {
        val geometryResult = validateGeometryProof(measurement, truth, model)
        if (!geometryResult.accepted) return geometryResult
        if (crossKernelProof == null) {
            return reject(measurement, "Exact validation requires trusted verifier truth agreement")
        }
        return geometryResult.copy(
            exactness = ExactnessLevel.EXACT,
            reason = "Validated STEP topology and analytic geometry against trusted reference truth",
            crossKernelSourceNames = crossKernelProof.sourceNames,
            crossKernelArtifactSha256s = crossKernelProof.artifactSha256s,
            crossKernelTruthProofs = crossKernelProof.truthProofs,
        )
    }

    /**
     * Public form with no corpus. Even when geometry passes it always returns a rejection, so the
     * best level a caller can get here is DERIVED_EXACT from reject's fallback.
     */
    fun validateMeasurement(
        measurement: Measurement,
        truth: MeasurementTruth,
        model: StepModel,
    ): ExactnessValidationResult {
        val geometryResult = validateGeometryProof(measurement, truth, model)
        if (!geometryResult.accepted) return geometryResult
        return reject(measurement, "Exact validation requires trusted verifier truth agreement")
    }

    /**
     * Adds to the graph checks a resolution of each endpoint through the model's node transforms.
     * The graph checks run first, so a structural failure wins over a transform failure. Transform
     * fingerprints are computed only after both endpoints resolve, so they refer to real nodes.
     */
    fun validateGeometryProof(
        measurement: Measurement,
        truth: MeasurementTruth,
        model: StepModel,
    ): ExactnessValidationResult {
        val sourceValidation = validateGeometryProof(
            measurement = measurement,
            truth = truth,
            exactGraph = model.exactGraph,
            sourceFormat = model.sourceFormat,
            sourceSha256 = model.sourceFingerprint,
        )
        if (!sourceValidation.accepted) return sourceValidation
        // The graph-only check accepted mere presence of owner indices and local points; here
        // those values must also map onto the stored world points.
        if (!hasResolvedEndpointTransformProof(measurement, model)) {
            return reject(measurement, "Exact validation requires retained STEP placement or transform proof")
        }
        return sourceValidation.copy(
            aTransformFingerprint = transformFingerprint(
                measurement = measurement,
                model = model,
                ownerMeshIndex = measurement.aOwnerMeshIndex,
                ownerNodeIndex = measurement.aOwnerNodeIndex,
            ),
            bTransformFingerprint = transformFingerprint(
                measurement = measurement,
                model = model,
                ownerMeshIndex = measurement.bOwnerMeshIndex,
                ownerNodeIndex = measurement.bOwnerNodeIndex,
            ),
        )
    }

    /**
     * Graph-only counterpart of the StepModel overload. No node transforms are checked, and with
     * no cross-kernel proof every path ends in a rejection.
     */
    fun validateMeasurement(
        measurement: Measurement,
        truth: MeasurementTruth,
        exactGraph: ExactModelGraph,
        sourceFormat: SourceFormat = SourceFormat.STEP,
        sourceSha256: String = "",
    ): ExactnessValidationResult {
        val graphResult = validateGeometryProof(
            measurement = measurement,
            truth = truth,
            exactGraph = exactGraph,
            sourceFormat = sourceFormat,
            sourceSha256 = sourceSha256,
        )
        if (!graphResult.accepted) return graphResult
        return reject(measurement, "Exact validation requires trusted verifier truth agreement")
    }

    /**
     * Checks run in a fixed order, and the first failure decides the reason. The order is source
     * format, the measurement's exactness claim, graph content, units, placements, truth source,
     * truth refs, source hash, endpoint provenance and finally the numeric comparison. An accepted
     * result is DERIVED_EXACT, never EXACT.
     */
    fun validateGeometryProof(
        measurement: Measurement,
        truth: MeasurementTruth,
        exactGraph: ExactModelGraph,
        sourceFormat: SourceFormat = SourceFormat.STEP,
        sourceSha256: String = "",
    ): ExactnessValidationResult {
        if (sourceFormat != SourceFormat.STEP || exactGraph.sourceFormat != SourceFormat.STEP) {
            return reject(measurement, "Exact validation requires STEP/STP source geometry")
        }
        // A measurement that does not claim exactness is refused before any graph work.
        if (!measurement.exact || measurement.exactness == ExactnessLevel.APPROXIMATE) {
            return reject(measurement, "Exact validation requires a non-approximate analytic measurement")
        }
        if (!exactGraph.hasTopology || !exactGraph.hasAnalyticGeometry) {
            return reject(measurement, "Exact validation requires retained STEP topology and analytic geometry")
        }
        // The unit scale must be finite and positive, so zero, negative, NaN or infinite scales
        // are refused, as is a graph with no unit entities.
        if (exactGraph.unitEntityCount == 0 || !exactGraph.unitScaleToMillimetres.isFinite() || exactGraph.unitScaleToMillimetres <= 0.0) {
            return reject(measurement, "Exact validation requires retained STEP unit proof")
        }
        // Only the presence of owner indices and local points is checked here; whether they
        // resolve is left to the StepModel overload.
        if (exactGraph.placementEntityCount == 0 || !hasEndpointTransformProof(measurement)) {
            return reject(measurement, "Exact validation requires retained STEP placement or transform proof")
        }
        if (!truth.source.trustedForExact) {
            return reject(measurement, "Exact validation requires trusted CAD/kernel truth")
        }
        if (truth.quantity.isBlank() || truth.aRef.isBlank() || truth.bRef.isBlank()) {
            return reject(measurement, "Exact validation requires reference quantity and snap target refs")
        }
        if (!truth.source.hasAuditableMethod) {
            return reject(measurement, "Exact validation requires auditable truth source version, method, and command")
        }
        if (!truth.source.hasAuditableArtifact) {
            return reject(measurement, "Exact validation requires hashed offline truth artifact evidence")
        }
        if (!truth.hasAuditableSource) {
            return reject(measurement, "Exact validation requires matching hashed STEP source evidence")
        }
        // Trimming and lowercasing under Locale.US lets a padded or upper-case hash match the
        // normalized truth hash. A default-locale lowercase could map letters differently in some
        // locales.
        val actualSha = sourceSha256.trim().lowercase(java.util.Locale.US)
        if (!SHA256_HEX.matches(actualSha) || actualSha != truth.sourceSha256Normalized) {
            return reject(measurement, "Exact validation requires matching hashed STEP source evidence")
        }
        if (measurement.aProvenance.entities.isEmpty() || measurement.bProvenance.entities.isEmpty()) {
            return reject(measurement, "Exact validation requires both endpoints to carry STEP provenance")
        }
        // The id lookup is built once and shared by the resolution, anchor and analytic-geometry
        // checks below.
        val graph = ExactnessProvenance.graphById(exactGraph)
        // Unresolved refs from both endpoints are joined, so a single unresolved ref on either
        // side rejects.
        val unresolved = ExactnessProvenance.unresolvedRefs(measurement.aProvenance, graph) +
            ExactnessProvenance.unresolvedRefs(measurement.bProvenance, graph)
        if (unresolved.isNotEmpty()) {
            return reject(measurement, "Exact validation requires snap provenance IDs to resolve in the retained STEP graph")
        }
        if (!ExactnessProvenance.hasResolvedTopologyAnchor(measurement.aProvenance, graph) ||
            !ExactnessProvenance.hasResolvedTopologyAnchor(measurement.bProvenance, graph)
        ) {
            return reject(measurement, "Exact validation requires each endpoint to carry STEP topology provenance")
        }
        // Both endpoints must reach analytic geometry that the provenance helper accepts for
        // measuring; one failing endpoint is enough to reject.
        val validSnapSemantics = ExactnessProvenance.reachesMeasurementSafeAnalyticGeometry(measurement.aProvenance, graph) &&
            ExactnessProvenance.reachesMeasurementSafeAnalyticGeometry(measurement.bProvenance, graph)
        if (!validSnapSemantics) {
            return reject(measurement, "Exact validation requires each endpoint to resolve to analytic STEP geometry")
        }
        // The finite checks matter. With a NaN truth value or tolerance, or an infinite tolerance,
        // the error comparison below would be false and the measurement would pass.
        if (!truth.valueMm.isFinite() || !truth.toleranceMm.isFinite() || truth.toleranceMm < 0.0) {
            return reject(measurement, "Exact validation requires persisted measured and truth values to match")
        }
        // A null here means the measurement has no value for the quantity the truth names, which
        // rejects rather than comparing a different quantity.
        val measured = exactnessValueForTruthQuantity(measurement, truth.quantity)
            ?: return reject(measurement, "Exact validation requires the measured quantity requested by reference truth")
        // Example: truth 25.000 mm with tolerance 0.001. A measured 25.0004 gives error 0.0004 and
        // passes. A measured 25.002 gives about 0.002 and rejects, with that error in both the
        // reason and errorMm. An error exactly equal to the tolerance passes.
        val error = abs(measured - truth.valueMm)
        if (error > truth.toleranceMm) {
            return reject(measurement, "Measured value does not match trusted reference truth (${formatMm(error)} mm)", error)
        }
        // Graph counts and the graph fingerprint are recorded so withValidation can store them as
        // evidence.
        return ExactnessValidationResult(
            accepted = true,
            exactness = ExactnessLevel.DERIVED_EXACT,
            reason = "Validated STEP topology and analytic geometry; Exact still requires trusted verifier truth",
            sourceFormatName = sourceFormat.name,
            errorMm = error,
            measuredValueMm = measured,
            truthValueMm = truth.valueMm,
            unitName = exactGraph.unitName,
            unitScaleToMillimetres = exactGraph.unitScaleToMillimetres,
            exactGraphFingerprint = exactnessGraphFingerprint(exactGraph),
            exactGraphRetainedEntityCount = exactGraph.retainedEntityCount,
            exactGraphTopologyEntityCount = exactGraph.topologyEntityCount,
            exactGraphGeometryEntityCount = exactGraph.geometryEntityCount,
            exactGraphUnitEntityCount = exactGraph.unitEntityCount,
            exactGraphPlacementEntityCount = exactGraph.placementEntityCount,
        )
    }

    /**
     * Unlike validateMeasurement, a missing case or truth still yields a Measurement. The
     * rejection is applied with a null truth, so no evidence is attached.
     */
    fun validatedMeasurement(
        measurement: Measurement,
        corpus: ExactnessTruthCorpus,
        caseId: String,
        truthId: String,
        model: StepModel,
    ): Measurement {
        val case = corpus.cases.firstOrNull { it.id == caseId }
        val truth = case?.measurements?.firstOrNull { it.id == truthId }
        val validation = if (case == null || truth == null) {
            reject(measurement, "Exact validation requires trusted CAD/kernel truth")
        } else {
            validateMeasurement(measurement, truth, model, corpus.crossKernelProofFor(case.id, truth))
        }
        return withValidation(measurement, validation, truth)
    }

    /**
     * Looks up the truth itself only to pass it to withValidation. validateProductionMeasurement
     * repeats the lookup with the same ids.
     */
    fun validatedProductionMeasurement(
        measurement: Measurement,
        corpus: ExactnessTruthCorpus,
        caseId: String,
        truthId: String,
        model: StepModel,
        loadManualArtifact: ((String) -> ByteArray)? = null,
    ): Measurement {
        val case = corpus.cases.firstOrNull { it.id == caseId }
        val truth = case?.measurements?.firstOrNull { it.id == truthId }
        val validation = if (case == null || truth == null) {
            reject(measurement, "Exact validation requires trusted CAD/kernel truth")
        } else {
            validateProductionMeasurement(measurement, corpus, caseId, truthId, model, loadManualArtifact)
        }
        return withValidation(measurement, validation, truth)
    }

    /**
     * Goes through the public StepModel validateMeasurement, which never reaches EXACT, so the
     * returned measurement is at most DERIVED_EXACT.
     */
    fun validatedMeasurement(
        measurement: Measurement,
        truth: MeasurementTruth,
        model: StepModel,
    ): Measurement {
        val validation = validateMeasurement(measurement, truth, model)
        return withValidation(measurement, validation, truth)
    }

    fun validatedMeasurement(
        measurement: Measurement,
        truth: MeasurementTruth,
        exactGraph: ExactModelGraph,
        sourceFormat: SourceFormat = SourceFormat.STEP,
        sourceSha256: String = "",
    ): Measurement {
        val validation = validateMeasurement(
            measurement = measurement,
            truth = truth,
            exactGraph = exactGraph,
            sourceFormat = sourceFormat,
            sourceSha256 = sourceSha256,
        )
        return withValidation(measurement, validation, truth)
    }

    /**
     * Converts the result with toMeasurement and delegates to the graph-only path, which likewise
     * caps the level at DERIVED_EXACT.
     */
    fun validatedMeasurement(
        result: MeasureResult,
        truth: MeasurementTruth,
        exactGraph: ExactModelGraph,
        sourceFormat: SourceFormat = SourceFormat.STEP,
        sourceSha256: String = "",
    ): Measurement = validatedMeasurement(
        measurement = result.toMeasurement(),
        truth = truth,
        exactGraph = exactGraph,
        sourceFormat = sourceFormat,
        sourceSha256 = sourceSha256,
    )

    /**
     * Converts the result with toMeasurement and delegates to the StepModel path without a corpus.
     */
    fun validatedMeasurement(
        result: MeasureResult,
        truth: MeasurementTruth,
        model: StepModel,
    ): Measurement = validatedMeasurement(
        measurement = result.toMeasurement(),
        truth = truth,
        model = model,
    )

    /**
     * Builds every rejection. The level falls back to DERIVED_EXACT when the measurement still
     * claims a non-approximate exact value, and to APPROXIMATE otherwise. The previous reason is
     * carried along unless it is the EXACT success text, which would contradict the rejection.
     */
    private fun reject(
        measurement: Measurement,
        reason: String,
        errorMm: Double? = null,
    ): ExactnessValidationResult {
        val fallback = if (measurement.exact && measurement.exactness != ExactnessLevel.APPROXIMATE) {
            ExactnessLevel.DERIVED_EXACT
        } else {
            ExactnessLevel.APPROXIMATE
        }
        val prior = measurement.exactnessReason
            ?.takeIf { it != "Validated STEP topology and analytic geometry against trusted reference truth" }
            .orEmpty()
        return ExactnessValidationResult(
            accepted = false,
            exactness = fallback,
            reason = ExactnessReason.combine(fallback, reason, prior),
            errorMm = errorMm,
        )
    }

    /**
     * Prints nine significant digits under Locale.US, so the decimal separator is always a dot;
     * for example, 0.0025 prints as 0.00250000000. Zero is special-cased to print as 0.
     */
    private fun formatMm(value: Double): String {
        if (value == 0.0) return "0"
        return String.format(Locale.US, "%.9g", value)
    }

    private fun hasEndpointTransformProof(measurement: Measurement): Boolean =
        measurement.aOwnerMeshIndex != null &&
            measurement.bOwnerMeshIndex != null &&
            measurement.aOwnerNodeIndex != null &&
            measurement.bOwnerNodeIndex != null &&
            measurement.aLocal != null &&
            measurement.bLocal != null

    /**
     * Both endpoints must pass. The a endpoint is checked first, and a failure there skips the b
     * endpoint.
     */
    private fun hasResolvedEndpointTransformProof(
        measurement: Measurement,
        model: StepModel,
    ): Boolean =
        endpointTransformResolves(
            model = model,
            ownerMeshIndex = measurement.aOwnerMeshIndex,
            ownerNodeIndex = measurement.aOwnerNodeIndex,
            localPoint = measurement.aLocal,
            worldPoint = measurement.a,
        ) &&
            endpointTransformResolves(
                model = model,
                ownerMeshIndex = measurement.bOwnerMeshIndex,
                ownerNodeIndex = measurement.bOwnerNodeIndex,
                localPoint = measurement.bLocal,
                worldPoint = measurement.b,
            )

    /**
     * An endpoint resolves only when its node index names an existing node, that node belongs to
     * the stated mesh, and the node's effective transform carries the local point onto the stored
     * world point within tolerance. Any missing index or local point fails.
     */
    private fun endpointTransformResolves(
        model: StepModel,
        ownerMeshIndex: Int?,
        ownerNodeIndex: Int?,
        localPoint: Vec3?,
        worldPoint: Vec3,
    ): Boolean {
        val meshIndex = ownerMeshIndex ?: return false
        val nodeIndex = ownerNodeIndex ?: return false
        val local = localPoint ?: return false
        val node = model.nodes.getOrNull(nodeIndex) ?: return false
        if (node.meshIndex != meshIndex) return false
        val transformed = node.effectiveTransform().apply(local)
        // Relative tolerance with an absolute floor of 1e-6.
        val scale = maxOf(1.0e-6, transformed.length() * 1.0e-9, worldPoint.length() * 1.0e-9)
        // For a point 5000 units from the origin the allowed distance is 5e-6. At 100 units the
        // relative term is 1e-7, so the 1e-6 floor applies.
        return transformed.distanceTo(worldPoint) <= scale
    }

    /**
     * Returns an empty string whenever the endpoint does not resolve to a node of the stated mesh.
     * In validateGeometryProof it runs only after resolution has succeeded.
     */
    private fun transformFingerprint(
        measurement: Measurement,
        model: StepModel,
        ownerMeshIndex: Int?,
        ownerNodeIndex: Int?,
    ): String {
        val meshIndex = ownerMeshIndex ?: return ""
        val nodeIndex = ownerNodeIndex ?: return ""
        val node = model.nodes.getOrNull(nodeIndex) ?: return ""
        if (node.meshIndex != meshIndex) return ""
        return exactnessTransformFingerprint(meshIndex, nodeIndex, node.effectiveTransform())
    }

    /**
     * Folds a validation result into a copy of the measurement. Evidence is assembled only for an
     * accepted result with known truth. It combines truth metadata, graph figures and fingerprints
     * from the result, and fingerprints of each endpoint's provenance and placement.
     */
    private fun withValidation(
        measurement: Measurement,
        validation: ExactnessValidationResult,
        truth: MeasurementTruth?,
    ): Measurement {
        val evidence = if (validation.accepted && truth != null) {
            ExactnessEvidence(
                truthId = truth.id,
                truthQuantity = truth.quantity,
                truthARef = truth.aRef,
                truthBRef = truth.bRef,
                truthSourceName = truth.source.name,
                truthSourceVersion = truth.source.version,
                truthMethod = truth.source.method,
                truthSourceCommand = truth.source.command,
                truthArtifact = truth.source.artifact,
                truthArtifactSha256 = truth.source.artifactSha256Normalized,
                sourceFormatName = validation.sourceFormatName,
                errorMm = validation.errorMm,
                measuredValueMm = validation.measuredValueMm,
                truthValueMm = validation.truthValueMm,
                toleranceMm = truth.toleranceMm,
                unitName = validation.unitName,
                unitScaleToMillimetres = validation.unitScaleToMillimetres,
                exactGraphFingerprint = validation.exactGraphFingerprint,
                exactGraphRetainedEntityCount = validation.exactGraphRetainedEntityCount,
                exactGraphTopologyEntityCount = validation.exactGraphTopologyEntityCount,
                exactGraphGeometryEntityCount = validation.exactGraphGeometryEntityCount,
                exactGraphUnitEntityCount = validation.exactGraphUnitEntityCount,
                exactGraphPlacementEntityCount = validation.exactGraphPlacementEntityCount,
                sourceSha256 = truth.sourceSha256Normalized,
                aProvenanceFingerprint = exactnessProvenanceFingerprint(measurement.aProvenance),
                bProvenanceFingerprint = exactnessProvenanceFingerprint(measurement.bProvenance),
                aEndpointFingerprint = exactnessEndpointFingerprint(
                    measurement.aOwnerMeshIndex,
                    measurement.aOwnerNodeIndex,
                    measurement.aLocal,
                    measurement.a,
                ),
                bEndpointFingerprint = exactnessEndpointFingerprint(
                    measurement.bOwnerMeshIndex,
                    measurement.bOwnerNodeIndex,
                    measurement.bLocal,
                    measurement.b,
                ),
                aTransformFingerprint = validation.aTransformFingerprint,
                bTransformFingerprint = validation.bTransformFingerprint,
                crossKernelSourceNames = validation.crossKernelSourceNames,
                crossKernelArtifactSha256s = validation.crossKernelArtifactSha256s,
                crossKernelTruthProofs = validation.crossKernelTruthProofs,
                productionReadinessFingerprint = validation.productionReadinessFingerprint,
                productionReadinessAudit = validation.productionReadinessAudit,
                manualAppArtifactSha256s = validation.manualAppArtifactSha256s,
                manualAppBindingKeys = validation.manualAppBindingKeys,
                manualAppArtifactProofs = validation.manualAppArtifactProofs,
            )
        } else {
            null
        }
        // An Exact result keeps its level only when the evidence reports no missing proof.
        val evidenceReason = if (validation.exactness == ExactnessLevel.EXACT) {
            // The first missing-proof reason wins. When no evidence exists at all, a fixed reason
            // is used instead.
            evidence?.missingExactProofReasons()?.firstOrNull()
                ?: if (evidence == null) "Stored Exact measurement is missing validation evidence" else null
        } else {
            null
        }
        // A downgrade lands on DERIVED_EXACT, and ExactnessReason.combine merges the evidence
        // reason with the validation reason.
        val finalExactness = if (evidenceReason != null) ExactnessLevel.DERIVED_EXACT else validation.exactness
        val finalReason = if (evidenceReason != null) {
            ExactnessReason.combine(finalExactness, evidenceReason, validation.reason)
        } else {
            validation.reason
        }
        // exact follows the final level's isLegacyExact. Evidence is stored only for an EXACT
        // outcome, so a downgraded or rejected measurement carries none.
        return measurement.copy(
            exact = finalExactness.isLegacyExact,
            exactness = finalExactness,
            exactnessReason = finalReason,
            exactnessEvidence = if (finalExactness == ExactnessLevel.EXACT) evidence else null,
        )
    }
}
