/*
 * Turns exactness calibration counts, truth-source names, manual app check evidence and coverage
 * gaps into derived readiness flags, a list of missing production gates and a one-line audit
 * string. The derived properties are getters, so each read recomputes its value from the stored
 * fields. The `readyForProductionExact` flag is stored as given and is not computed from the gates
 * here. `auditSummary` reads `missingProductionGates`, so both report the same field values.
 */
package com.bralevio.measure

/**
 * Combines exactness corpus coverage with truth-producer artifacts to report whether the
 * calibration corpus is strong enough for production exactness.
 */
data class ExactnessCorpusReadiness(
    val readyForProductionExact: Boolean,
    val caseCount: Int,
    val measurementCount: Int,
    val truthMeasurementGroupCount: Int,
    val requiredCoverageCount: Int,
    val missingCoverage: Set<String>,
    val truthArtifactCount: Int,
    val sourceArtifactCount: Int,
    val resourceSourceArtifactCount: Int,
    val externalSourceArtifactCount: Int,
    val generatedSourceCount: Int,
    val manifestIssueCount: Int,
    val trustedTruthSourceNames: Set<String>,
    val crossKernelMeasurementCount: Int,
    val crossKernelMissingMeasurementCount: Int,
    val manualAppCheckCount: Int,
    val manualAppObservationCount: Int,
    val manualAppIssueCount: Int,
    val manualAppArtifactIssueCount: Int,
    val manualAppBindingIssueCount: Int,
    val manualAppArtifactSha256s: Set<String>,
    val manualAppBindingKeys: Set<String>,
    val manualAppArtifactProofs: Set<String>,
    val blockingGaps: List<ExactnessCoverageGap>
) {
    /**
     * At least one truth measurement group must exist, so zero groups with zero missing still
     * counts as incomplete; 4 groups with 0 missing is complete.
     */
    val crossKernelCoverageComplete: Boolean
        get() = truthMeasurementGroupCount > 0 &&
            crossKernelMissingMeasurementCount == 0

    /**
     * Adds a second requirement on top of complete coverage: at least one trusted truth source
     * name must be present.
     */
    val hasCrossKernelTruth: Boolean
        get() = trustedTruthSourceNames.isNotEmpty() &&
            crossKernelCoverageComplete

    val hasSourceArtifacts: Boolean
        get() = sourceArtifactCount > 0

    val hasExternalSourceArtifacts: Boolean
        get() = externalSourceArtifactCount > 0

    /**
     * All eight conditions must hold: nonzero check and observation counts, zero issues of each of
     * the three kinds, and at least one hash, proof and binding key.
     */
    val hasManualAppEvidence: Boolean
        get() = manualAppCheckCount > 0 &&
            manualAppObservationCount > 0 &&
            manualAppIssueCount == 0 &&
            manualAppArtifactIssueCount == 0 &&
            manualAppBindingIssueCount == 0 &&
            manualAppArtifactSha256s.isNotEmpty() &&
            manualAppArtifactProofs.isNotEmpty() &&
            manualAppBindingKeys.isNotEmpty()

    /**
     * Each failed condition adds a readable label in a fixed order, so an all-passing corpus gives
     * an empty list.
     */
    val missingProductionGates: List<String>
        get() = buildList {
            if (caseCount == 0) add("cases")
            if (measurementCount == 0) add("measurements")
            if (truthMeasurementGroupCount == 0) add("truth measurement groups")
            if (requiredCoverageCount == 0) add("coverage requirements")
            if (missingCoverage.isNotEmpty()) add("required coverage")
            if (truthArtifactCount == 0) add("truth artifacts")
            if (sourceArtifactCount == 0) add("source artifacts")
            if (manifestIssueCount > 0) add("valid truth manifest")
            if (trustedTruthSourceNames.isEmpty()) add("trusted verifier truth source")
            if (!crossKernelCoverageComplete) add("complete cross-kernel truth")
            // The manual-evidence checks are tiered. If checks or observations are absent, or
            // general issues exist, only this broad label is added and the artifact and binding
            // checks are skipped. For non-negative counts, no manual label appears exactly when
            // `hasManualAppEvidence` is true.
            if (manualAppCheckCount == 0 || manualAppObservationCount == 0 || manualAppIssueCount > 0) {
                add("manual app exactness evidence")
            } else {
                // Artifact problems and binding problems are judged separately, so both labels can
                // appear together.
                if (manualAppArtifactIssueCount > 0 || manualAppArtifactSha256s.isEmpty() || manualAppArtifactProofs.isEmpty()) {
                    add("manual app evidence artifacts")
                }
                if (manualAppBindingIssueCount > 0 || manualAppBindingKeys.isEmpty()) {
                    add("manual app corpus bindings")
                }
            }
            if (blockingGaps.isNotEmpty()) add("blocking coverage gaps")
        }

    val auditSummary: String
        get() = buildString {
            append("Exactness corpus readiness: ")
            append(if (readyForProductionExact) "ready" else "blocked")
            append("; cases ")
            append(caseCount)
            append("; measurements ")
            append(measurementCount)
            append("; coverage ")
            // Shows satisfied over required coverage; for example, 10 required with 3 missing
            // prints "coverage 7/10".
            append(requiredCoverageCount - missingCoverage.size)
            append('/')
            append(requiredCoverageCount)
            append("; source artifacts ")
            append(sourceArtifactCount)
            append(" (external ")
            append(externalSourceArtifactCount)
            append(", resource ")
            append(resourceSourceArtifactCount)
            append(')')
            append("; generated sources ")
            append(generatedSourceCount)
            append("; manifest issues ")
            append(manifestIssueCount)
            append("; truth artifacts ")
            append(truthArtifactCount)
            append("; trusted truth sources ")
            // An empty set prints "none". Names are joined in set iteration order, whereas missing
            // coverage is sorted before joining.
            append(trustedTruthSourceNames.ifEmpty { setOf("none") }.joinToString("+"))
            append("; cross-kernel ")
            append(crossKernelMeasurementCount)
            append('/')
            append(truthMeasurementGroupCount)
            // The missing count is appended only when positive, giving for example "cross-kernel
            // 3/4 (missing 1)".
            if (crossKernelMissingMeasurementCount > 0) {
                append(" (missing ")
                append(crossKernelMissingMeasurementCount)
                append(')')
            }
            append("; manual checks ")
            append(manualAppCheckCount)
            append(" (observations ")
            append(manualAppObservationCount)
            append(", issues ")
            append(manualAppIssueCount)
            append(", artifact issues ")
            append(manualAppArtifactIssueCount)
            append(", binding issues ")
            append(manualAppBindingIssueCount)
            append(')')
            append("; manual artifact hashes ")
            append(manualAppArtifactSha256s.size)
            append("; manual artifact proofs ")
            append(manualAppArtifactProofs.size)
            append("; manual bindings ")
            append(manualAppBindingKeys.size)
            // The gate list is rebuilt on each read, so this check and the join below each compute
            // it.
            if (missingProductionGates.isNotEmpty()) {
                append("; missing production gates ")
                append(missingProductionGates.joinToString("+"))
            }
            if (missingCoverage.isNotEmpty()) {
                append("; missing coverage ")
                // Sorting makes the coverage names appear in natural string order regardless of
                // the set's own iteration order.
                append(missingCoverage.toSortedSet().joinToString("+"))
            }
            if (blockingGaps.isNotEmpty()) {
                append("; blockers ")
                // Lists gaps by their `id` in list order, so duplicate ids would print twice.
                append(blockingGaps.joinToString("+") { it.id })
            }
        }
}
