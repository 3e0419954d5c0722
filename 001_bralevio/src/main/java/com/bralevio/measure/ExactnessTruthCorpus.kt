/*
 * Checks a corpus of measurement truth cases, parsed from a JSON manifest, to decide whether it
 * can back production exact measurement. parse builds the cases, their measurements and the manual
 * app checks. A measurement without its own truth source or source hash takes the one from its
 * case. readiness merges manifest validation, coverage, artifact counts, cross-kernel agreement
 * and manual-check validation into one ExactnessCorpusReadiness, and its ready flag needs every
 * gate to pass. The validate methods return issue lists, which are empty when nothing failed, and
 * they take loader functions so that the caller controls file access. The methods keep no state
 * between calls, so they can run in any order.
 */
package com.bralevio.measure

import com.bralevio.step.SourceFormat
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The corpus as parsed from the manifest. validateManifest requires a positive schema and a
 * non-blank name. readiness requires every requiredCoverage tag to appear in some case's coverage
 * and no coverage gap to be blocking.
 */
data class ExactnessTruthCorpus(
    val schema: Int,
    val name: String,
    val cases: List<ExactnessTruthCase>,
    val requiredCoverage: Set<String> = emptySet(),
    val coverageGaps: List<ExactnessCoverageGap> = emptyList(),
    val demotionCases: List<ExactnessDemotionCase> = emptyList(),
    val manualAppChecks: List<ExactnessManualAppCheck> = emptyList()
) {
    /**
     * Computes every readiness count even when the corpus is not ready, so a caller can see which
     * gate failed. loadManualArtifact is only used to check artifact evidence for manual app
     * checks.
     */
    fun readiness(loadManualArtifact: ((String) -> ByteArray)? = null): ExactnessCorpusReadiness {
        val manifestIssues = validateManifest()
        // For example, required {a, b, c} with cases covering {a, c} leaves {b} missing, and
        // readiness is then false.
        val coveredCoverage = cases.flatMap { it.coverage }.toSet()
        val missingCoverage = requiredCoverage - coveredCoverage
        val measurements = cases.sumOf { it.measurements.size }
        val truthMeasurementGroupCount = truthMeasurementGroups().size
        // Takes each case source plus every measurement source. It keeps those marked
        // trustedForExact that also have an auditable method and artifact. Normalized names that
        // come back null are dropped, and the sorted set removes repeats. Readiness needs at least
        // one name to remain.
        val trustedTruthSources = cases
            .flatMap { case -> listOf(case.source) + case.measurements.map { it.source } }
            .filter { it.trustedForExact && it.hasAuditableMethod && it.hasAuditableArtifact }
            .mapNotNull { it.normalizedTrustedSourceName() }
            .toSortedSet()
        // Counts distinct path and normalized hash pairs. One artifact referenced by many
        // measurements counts once, but the same path declared with two different hashes counts
        // twice.
        val truthArtifactCount = cases
            .flatMap { case -> listOf(case.source) + case.measurements.map { it.source } }
            .filter { it.hasAuditableArtifact }
            .map { "${it.artifact}|${it.artifactSha256Normalized}" }
            .toSet()
            .size
        // Only resource and external cases count here; generated cases are counted separately.
        // Because readiness needs this count above zero, a corpus built only from generated
        // sources is never ready.
        val sourceArtifactCount = cases
            .filter { it.sourceKind == ExactnessSourceKind.RESOURCE || it.sourceKind == ExactnessSourceKind.EXTERNAL }
            .map { "${it.file}|${it.sourceSha256Normalized}" }
            .toSet()
            .size
        val resourceSourceArtifactCount = cases
            .filter { it.sourceKind == ExactnessSourceKind.RESOURCE }
            .map { "${it.file}|${it.sourceSha256Normalized}" }
            .toSet()
            .size
        val externalSourceArtifactCount = cases
            .filter { it.sourceKind == ExactnessSourceKind.EXTERNAL }
            .map { "${it.file}|${it.sourceSha256Normalized}" }
            .toSet()
            .size
        val generatedSourceCount = cases.count { it.sourceKind == ExactnessSourceKind.GENERATED }
        // Within each case, measurements are grouped by crossKernelKey, and only groups that pass
        // hasCrossKernelAgreement are counted. Grouping happens per case, so a group never mixes
        // rows from two cases.
        val crossKernelMeasurementCount = cases.sumOf { case ->
            case.measurements
                .groupBy { it.crossKernelKey(case.id) }
                .values
                .count { group -> group.hasCrossKernelAgreement() }
        }
        // For example, 4 measurement groups with 3 in agreement leave 1 missing, which blocks
        // readiness. The clamp keeps the value from going below zero.
        val crossKernelMissingMeasurementCount =
            (truthMeasurementGroupCount - crossKernelMeasurementCount).coerceAtLeast(0)
        val manualAppCheckCount = manualAppChecks.size
        val manualAppObservationCount = manualAppChecks.sumOf { it.observations.size }
        val manualAppIssueCount = manualAppChecks.sumOf { it.validate().size }
        // Manual checks without an artifact loader count as one unverifiable issue.
        val manualAppArtifactIssueCount = when {
            // With no manual checks there is nothing to load, so no artifact issue is counted.
            // hasManualAppChecks still fails, because it needs at least one check.
            manualAppChecks.isEmpty() -> 0
            loadManualArtifact == null -> 1
            else -> manualAppChecks.sumOf { it.validateArtifactEvidence(loadManualArtifact).size }
        }
        val manualAppBindingIssueCount = validateManualAppBindings().size
        // Hashes are trimmed and lowercased with Locale.US so that case differences collapse into
        // one entry. Blank values are dropped.
        val manualAppArtifactSha256s = manualAppChecks
            .flatMap { check -> check.artifactSha256s.values }
            .map { it.trim().lowercase(Locale.US) }
            .filter { it.isNotBlank() }
            .toSortedSet()
        // Each proof key pairs the artifact map key with its normalized hash as "key|hash".
        // Entries with a blank hash are skipped.
        val manualAppArtifactProofKeys = manualAppChecks
            .flatMap { it.artifactSha256s.entries }
            .filter { it.value.isNotBlank() }
            .map { "${it.key.trim()}|${it.value.trim().lowercase(Locale.US)}" }
            .toSortedSet()
        // Only observations that are not APPROXIMATE give binding keys. A check whose observations
        // are all approximate yields no bindings and so fails hasManualAppChecks.
        val manualAppObservationBindings = manualAppChecks
            .flatMap { check ->
                check.observations
                    .filter { it.exactness != ExactnessLevel.APPROXIMATE }
                    .map { it.productionBindingKey() }
            }
            .filter { it.isNotBlank() }
            .toSortedSet()
        // Manual checks count toward readiness only when they exist, have observations, report no
        // issues of any kind, and give at least one hash, proof key and binding key.
        val hasManualAppChecks = manualAppCheckCount > 0 &&
            manualAppObservationCount > 0 &&
            manualAppIssueCount == 0 &&
            manualAppArtifactIssueCount == 0 &&
            manualAppBindingIssueCount == 0 &&
            manualAppArtifactSha256s.isNotEmpty() &&
            manualAppArtifactProofKeys.isNotEmpty() &&
            manualAppObservationBindings.isNotEmpty()
        // parse defaults blocking to true, so a gap only stops being blocking when the manifest
        // sets blocking to false. Any blocking gap prevents readiness even when coverage is
        // complete.
        val blockingGaps = coverageGaps.filter { it.blocking }
        return ExactnessCorpusReadiness(
            readyForProductionExact = cases.isNotEmpty() &&
                measurements > 0 &&
                truthMeasurementGroupCount > 0 &&
                requiredCoverage.isNotEmpty() &&
                missingCoverage.isEmpty() &&
                truthArtifactCount > 0 &&
                sourceArtifactCount > 0 &&
                manifestIssues.isEmpty() &&
                trustedTruthSources.isNotEmpty() &&
                crossKernelMissingMeasurementCount == 0 &&
                hasManualAppChecks &&
                blockingGaps.isEmpty(),
            caseCount = cases.size,
            measurementCount = measurements,
            truthMeasurementGroupCount = truthMeasurementGroupCount,
            requiredCoverageCount = requiredCoverage.size,
            missingCoverage = missingCoverage,
            truthArtifactCount = truthArtifactCount,
            sourceArtifactCount = sourceArtifactCount,
            resourceSourceArtifactCount = resourceSourceArtifactCount,
            externalSourceArtifactCount = externalSourceArtifactCount,
            generatedSourceCount = generatedSourceCount,
            manifestIssueCount = manifestIssues.size,
            trustedTruthSourceNames = trustedTruthSources,
            crossKernelMeasurementCount = crossKernelMeasurementCount,
            crossKernelMissingMeasurementCount = crossKernelMissingMeasurementCount,
            manualAppCheckCount = manualAppCheckCount,
            manualAppObservationCount = manualAppObservationCount,
            manualAppIssueCount = manualAppIssueCount,
            manualAppArtifactIssueCount = manualAppArtifactIssueCount,
            manualAppBindingIssueCount = manualAppBindingIssueCount,
            manualAppArtifactSha256s = manualAppArtifactSha256s,
            manualAppBindingKeys = manualAppObservationBindings,
            manualAppArtifactProofs = manualAppArtifactProofKeys,
            blockingGaps = blockingGaps
        )
    }

    /**
     * Checks that each manual observation points at a real corpus case and truth and carries the
     * matching source hash. Issue paths take the form manualAppChecks[i].observations[j].field.
     */
    fun validateManualAppBindings(): List<ExactnessManualIssue> {
        if (manualAppChecks.isEmpty()) {
            return emptyList()
        }
        val casesById = cases.associateBy { it.id }
        return manualAppChecks.flatMapIndexed { checkIndex, check ->
            check.observations.flatMapIndexed { observationIndex, observation ->
                if (observation.exactness == ExactnessLevel.APPROXIMATE) {
                    val sourceSha256 = observation.sourceSha256.trim().lowercase(Locale.US)
                    return@flatMapIndexed if (sourceSha256.isBlank() || SHA256_HEX.matches(sourceSha256)) {
                        emptyList()
                    } else {
                        listOf(
                            ExactnessManualIssue(
                                "manualAppChecks[$checkIndex].observations[$observationIndex].sourceSha256",
                                "Manual Mesh-derived observation sourceSha256 must be a SHA-256 hash when present"
                            )
                        )
                    }
                }
                val prefix = "manualAppChecks[$checkIndex].observations[$observationIndex]"
                // A blank or unknown caseId returns one issue at once, because no truth, hash or
                // file can be compared without a case.
                if (observation.caseId.isBlank()) {
                    return@flatMapIndexed listOf(
                        ExactnessManualIssue(
                            "$prefix.caseId",
                            "Manual STEP observation must bind to a corpus caseId"
                        )
                    )
                }
                val case = casesById[observation.caseId]
                    ?: return@flatMapIndexed listOf(
                        ExactnessManualIssue(
                            "$prefix.caseId",
                            "Manual STEP observation references missing corpus case ${observation.caseId}"
                        )
                    )
                // The truthId, sourceSha256 and sourceFile checks are independent of each other,
                // so one observation can produce up to three issues.
                buildList {
                    if (observation.truthId.isBlank()) {
                        add(ExactnessManualIssue("$prefix.truthId", "Manual STEP observation must bind to a corpus truthId"))
                    } else if (case.measurements.none { it.id == observation.truthId }) {
                        add(
                            ExactnessManualIssue(
                                "$prefix.truthId",
                                "Manual STEP observation references missing truth ${case.id}/${observation.truthId}"
                            )
                        )
                    }
                    // The hash is trimmed and lowercased, then it must match SHA256_HEX and equal
                    // the case's normalized hash. An uppercase copy of the right hash therefore
                    // passes.
                    val sourceSha256 = observation.sourceSha256.trim().lowercase(Locale.US)
                    if (sourceSha256.isBlank()) {
                        add(
                            ExactnessManualIssue(
                                "$prefix.sourceSha256",
                                "Manual STEP observation must include the measured STEP source SHA-256"
                            )
                        )
                    } else if (!SHA256_HEX.matches(sourceSha256)) {
                        add(
                            ExactnessManualIssue(
                                "$prefix.sourceSha256",
                                "Manual STEP observation sourceSha256 must be a SHA-256 hash"
                            )
                        )
                    } else if (sourceSha256 != case.sourceSha256Normalized) {
                        add(
                            ExactnessManualIssue(
                                "$prefix.sourceSha256",
                                "Manual STEP observation sourceSha256 does not match corpus case ${case.id}"
                            )
                        )
                    }
                    // sourceFile is optional. Backslashes become forward slashes so that a
                    // Windows-style path can match a case label. The error message names only the
                    // first expected label.
                    val sourceFile = observation.sourceFile.trim().replace('\\', '/')
                    val expectedLabels = case.manualSourceLabels()
                    if (sourceFile.isNotBlank() && sourceFile !in expectedLabels) {
                        add(
                            ExactnessManualIssue(
                                "$prefix.sourceFile",
                                "Manual STEP observation sourceFile must match corpus source ${expectedLabels.first()}"
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Collects every manifest problem rather than stopping at the first one. Issues at corpus
     * level leave the case and truth ids empty.
     */
    fun validateManifest(): List<ExactnessManifestIssue> {
        val issues = mutableListOf<ExactnessManifestIssue>()
        if (schema <= 0) {
            issues += ExactnessManifestIssue("", "", "Corpus schema must be positive")
        }
        if (name.isBlank()) {
            issues += ExactnessManifestIssue("", "", "Corpus name must be present")
        }
        // Blank ids never enter caseIds, so two blank case ids give two "must be present" issues
        // rather than a duplicate issue.
        val caseIds = mutableSetOf<String>()
        cases.forEach { case ->
            if (case.id.isBlank()) {
                issues += ExactnessManifestIssue(case.id, "", "Case id must be present")
            } else if (!caseIds.add(case.id)) {
                issues += ExactnessManifestIssue(case.id, "", "Case id is duplicated")
            }
            if (case.file.isBlank()) {
                issues += ExactnessManifestIssue(case.id, "", "Case source file must be present")
            }
            if (case.sourceKind == ExactnessSourceKind.UNKNOWN) {
                issues += ExactnessManifestIssue(case.id, "", "Case source must use generated:, resource:, or external:")
            }
            // Resource and external cases need an artifact path for validateSourceArtifacts to
            // load. Generated cases do not need one.
            if ((
                    case.sourceKind == ExactnessSourceKind.RESOURCE ||
                        case.sourceKind == ExactnessSourceKind.EXTERNAL
                    ) &&
                case.sourceArtifact.isBlank()
            ) {
                issues += ExactnessManifestIssue(case.id, "", "Case source artifact path must be present")
            }
            if (!case.hasAuditableSource) {
                issues += ExactnessManifestIssue(case.id, "", "Case sourceSha256 must be a SHA-256 hash")
            }
            if (case.measurements.isEmpty()) {
                issues += ExactnessManifestIssue(case.id, "", "Case must declare at least one truth measurement")
            }
            // A fresh set for each case means the same truth id may appear in different cases
            // without an issue.
            val measurementIds = mutableSetOf<String>()
            case.measurements.forEach { truth ->
                if (truth.id.isBlank()) {
                    issues += ExactnessManifestIssue(case.id, truth.id, "Truth id must be present")
                } else if (!measurementIds.add(truth.id)) {
                    issues += ExactnessManifestIssue(case.id, truth.id, "Truth id is duplicated in case")
                }
                if (truth.valueMm.isInfinite() || truth.valueMm.isNaN()) {
                    issues += ExactnessManifestIssue(case.id, truth.id, "Truth valueMm must be finite")
                }
                // parse stores a missing tolerance as NaN, so the declared flag is checked first
                // to give the clearer message. A tolerance of 0.0 is accepted.
                if (!truth.hasDeclaredTolerance) {
                    issues += ExactnessManifestIssue(case.id, truth.id, "Truth toleranceMm must be explicitly declared")
                } else if (truth.toleranceMm.isInfinite() || truth.toleranceMm.isNaN() || truth.toleranceMm < 0.0) {
                    issues += ExactnessManifestIssue(case.id, truth.id, "Truth toleranceMm must be finite and non-negative")
                }
                if (truth.quantity.isBlank()) {
                    issues += ExactnessManifestIssue(case.id, truth.id, "Truth quantity must be present")
                }
                if (truth.aRef.isBlank() || truth.bRef.isBlank()) {
                    issues += ExactnessManifestIssue(case.id, truth.id, "Truth target refs must be present")
                }
                if (!truth.hasAuditableSource) {
                    issues += ExactnessManifestIssue(case.id, truth.id, "Truth sourceSha256 must be a SHA-256 hash")
                }
            }
        }
        return issues
    }

    /**
     * Produces at most one issue per case. A generated case whose text provider returns null is
     * skipped and gives no issue.
     */
    fun validateSourceArtifacts(
        loadSourceArtifact: (String) -> ByteArray,
        generatedSourceText: (String) -> String? = ::loadGeneratedSourceText
    ): List<ExactnessSourceIssue> =
        cases.mapNotNull { case ->
            if (!case.hasAuditableSource) {
                return@mapNotNull ExactnessSourceIssue(case.id, case.file, "Source is missing auditable SHA-256 metadata")
            }
            // Generated text is encoded as UTF-8 before hashing, so the manifest hash must be the
            // hash of the UTF-8 bytes.
            val source = when (case.sourceKind) {
                ExactnessSourceKind.GENERATED -> generatedSourceText(case.file)
                    ?.toByteArray(Charsets.UTF_8)
                    ?: return@mapNotNull null
                ExactnessSourceKind.RESOURCE,
                ExactnessSourceKind.EXTERNAL -> {
                    if (case.sourceArtifact.isBlank()) {
                        // Only RESOURCE and EXTERNAL can reach this point, but the when must list
                        // every enum entry to be exhaustive.
                        val label = when (case.sourceKind) {
                            ExactnessSourceKind.RESOURCE -> "Resource"
                            ExactnessSourceKind.EXTERNAL -> "External"
                            ExactnessSourceKind.GENERATED,
                            ExactnessSourceKind.UNKNOWN -> "Source"
                        }
                        return@mapNotNull ExactnessSourceIssue(
                            case.id,
                            case.file,
                            "$label source is missing an artifact path"
                        )
                    }
                    // An exception from the loader becomes an issue carrying its message, or an
                    // empty string when there is none, and is not thrown on.
                    runCatching { loadSourceArtifact(case.sourceArtifact) }
                        .getOrElse { error ->
                            return@mapNotNull ExactnessSourceIssue(
                                case.id,
                                case.file,
                                "Source artifact could not be loaded: ${error.message.orEmpty()}"
                            )
                        }
                }
                ExactnessSourceKind.UNKNOWN -> return@mapNotNull ExactnessSourceIssue(
                    case.id,
                    case.file,
                    "Unsupported source reference; expected generated:, resource:, or external:"
                )
            }
            // The computed hash is compared with the case's normalized manifest hash, and a
            // mismatch issue shows both values.
            val actual = sha256(source)
            if (actual != case.sourceSha256Normalized) {
                ExactnessSourceIssue(
                    case.id,
                    case.file,
                    "Source hash mismatch: expected ${case.sourceSha256Normalized}, got $actual"
                )
            } else {
                null
            }
        }

    /**
     * Returns null when the case id is unknown, when the matching verifier rows do not agree, or
     * when the given truth falls outside tolerance of any row. Otherwise it returns the agreeing
     * rows' names, artifact hashes and proof keys.
     */
    fun crossKernelProofFor(caseId: String, truth: MeasurementTruth): ExactnessCrossKernelProof? {
        val case = cases.firstOrNull { it.id == caseId } ?: return null
        val key = truth.crossKernelKey(case.id)
        val group = case.measurements
            .filter { it.crossKernelKey(case.id) == key }
            .filter { it.isTrustedVerifierTruth() }
        if (!group.hasCrossKernelAgreement()) {
            return null
        }
        // Each pair uses the larger of the two tolerances. For example, a row of 25.000 with
        // tolerance 0.010 against a truth of 25.015 with tolerance 0.020 differs by 0.015, which
        // is not above 0.020, so it is not a mismatch.
        val mismatchTolerance = group.any { measurement ->
            abs(measurement.valueMm - truth.valueMm) > maxOf(measurement.toleranceMm, truth.toleranceMm)
        }
        if (mismatchTolerance) {
            return null
        }
        return ExactnessCrossKernelProof(
            caseId = case.id,
            quantity = key.quantity,
            aRef = key.aRef,
            bRef = key.bRef,
            sourceNames = group
                .mapNotNull { it.source.normalizedTrustedVerifierName() }
                .toSortedSet(),
            artifactSha256s = group
                .map { it.source.artifactSha256Normalized }
                .toSortedSet(),
            truthProofs = group
                .mapNotNull { it.crossKernelProofKey() }
                .toSortedSet()
        )
    }

    /**
     * Works in stages. It returns early when the corpus has no verifier source at all or no group
     * with a verifier row. Otherwise it checks every measured group for verifier rows, and then
     * checks artifacts and agreement for the groups that have them.
     */
    fun validateCrossKernelTruth(): List<ExactnessCrossKernelIssue> {
        val issues = mutableListOf<ExactnessCrossKernelIssue>()
        val allSources = cases
            .flatMap { case -> listOf(case.source) + case.measurements.map { it.source } }
        val trustedSources = allSources
            .mapNotNull { it.normalizedTrustedVerifierName() }
            .toSortedSet()
        if (trustedSources.isEmpty()) {
            issues += ExactnessCrossKernelIssue(
                caseId = "",
                quantity = "",
                aRef = "",
                bRef = "",
                sourceNames = trustedSources,
                message = "Corpus has no auditable trusted independent verifier truth source"
            )
            return issues
        }
        // groups holds only rows with an auditable source and a non-null normalized source name,
        // while allMeasuredGroups holds every row. Comparing the two finds groups that lack
        // verifier rows.
        val groups = crossKernelTruthGroups()
        val allMeasuredGroups = allTruthMeasurementGroups()
        val overlappingTruthGroups = groups
            .filterValues { group -> group.mapNotNull { it.source.normalizedTrustedVerifierName() }.toSet().isNotEmpty() }
        if (overlappingTruthGroups.isEmpty()) {
            issues += ExactnessCrossKernelIssue(
                caseId = "",
                quantity = "",
                aRef = "",
                bRef = "",
                sourceNames = trustedSources,
                message = "Corpus has trusted verifier sources but no bound measurement rows"
            )
            return issues
        }
        // A group with no verifier name gets one issue. A group with a single verifier name gets
        // the "second row" issue unless that name is accepted as standalone.
        allMeasuredGroups.forEach { (key, _) ->
            val group = groups[key].orEmpty()
            val groupSources = group.mapNotNull { it.source.normalizedTrustedVerifierName() }.toSortedSet()
            if (groupSources.isEmpty()) {
                issues += ExactnessCrossKernelIssue(
                    caseId = key.caseId,
                    quantity = key.quantity,
                    aRef = key.aRef,
                    bRef = key.bRef,
                    sourceNames = groupSources,
                    message = "Measurement group is missing a trusted independent verifier truth row"
                )
            } else if (groupSources.size < 2 && !groupSources.hasStandaloneTrustedVerifier()) {
                issues += ExactnessCrossKernelIssue(
                    caseId = key.caseId,
                    quantity = key.quantity,
                    aRef = key.aRef,
                    bRef = key.bRef,
                    sourceNames = groupSources,
                    message = "Measurement group is missing a second trusted independent verifier truth row"
                )
            }
        }
        // A group with no non-blank verifier artifact hash is reported, and its agreement check is
        // skipped.
        overlappingTruthGroups.forEach { (key, group) ->
            val verifierArtifactSha256s = group
                .filter { it.isTrustedVerifierTruth() }
                .map { it.source.artifactSha256Normalized }
                .filter { it.isNotBlank() }
                .toSet()
            if (verifierArtifactSha256s.isEmpty()) {
                issues += ExactnessCrossKernelIssue(
                    caseId = key.caseId,
                    quantity = key.quantity,
                    aRef = key.aRef,
                    bRef = key.bRef,
                    sourceNames = group.mapNotNull { it.source.normalizedTrustedVerifierName() }.toSortedSet(),
                    message = "Trusted verifier truth rows must include an auditable truth artifact"
                )
                return@forEach
            }
            // A disagreement reports the error and the tolerance through formatAuditMm, both in
            // millimetres.
            val disagreement = group.crossKernelDisagreement()
            if (disagreement != null) {
                issues += ExactnessCrossKernelIssue(
                    caseId = key.caseId,
                    quantity = key.quantity,
                    aRef = key.aRef,
                    bRef = key.bRef,
                    sourceNames = group.mapNotNull { it.source.normalizedTrustedVerifierName() }.toSortedSet(),
                    message = "Cross-kernel truth values disagree beyond tolerance: error " +
                        "${formatAuditMm(disagreement.errorMm)} mm, tolerance " +
                        "${formatAuditMm(disagreement.toleranceMm)} mm"
                )
            }
        }
        return issues
    }

    /**
     * Groups only the rows whose source is auditable and has a normalized source name, keyed per
     * case.
     */
    private fun crossKernelTruthGroups(): Map<CrossKernelTruthKey, List<MeasurementTruth>> =
        cases
            .flatMap { case ->
                case.measurements
                    .filter { it.hasAuditableSource && it.source.normalizedTrustedSourceName() != null }
                    .map { truth -> truth.crossKernelKey(case.id) to truth }
            }
            .groupBy({ it.first }, { it.second })

    /**
     * The set of every measurement's group key across all cases. Its size is the total from which
     * readiness subtracts the groups in agreement.
     */
    private fun truthMeasurementGroups(): Set<CrossKernelTruthKey> =
        cases
            .flatMap { case -> case.measurements.map { it.crossKernelKey(case.id) } }
            .toSet()

    /**
     * Groups every measurement regardless of its source, so groups with no verifier rows still
     * appear as keys.
     */
    private fun allTruthMeasurementGroups(): Map<CrossKernelTruthKey, List<MeasurementTruth>> =
        cases
            .flatMap { case ->
                case.measurements.map { truth -> truth.crossKernelKey(case.id) to truth }
            }
            .groupBy({ it.first }, { it.second })

    /**
     * Loads each distinct truth artifact once, keyed by path and hash. It then checks the hash,
     * parses the JSON, compares source metadata, and matches measurement rows against the manifest
     * in both directions.
     */
    fun validateArtifacts(loadArtifact: (String) -> ByteArray): List<ExactnessArtifactIssue> {
        val issues = mutableListOf<ExactnessArtifactIssue>()
        val sources = cases
            .flatMap { case -> listOf(case.source) + case.measurements.map { truth -> truth.source } }
            .distinctBy { "${it.artifact}|${it.artifactSha256Normalized}" }
        // This can only happen with no cases, since every case adds its own source to the list.
        if (sources.isEmpty()) {
            return listOf(ExactnessArtifactIssue("", "Corpus has no truth artifacts"))
        }

        sources.forEach { source ->
            val sourceKind = source.name
            val artifactPath = source.artifact
            // Without auditable artifact metadata, the source is reported and nothing is loaded
            // for it.
            if (!source.hasAuditableArtifact) {
                issues += ExactnessArtifactIssue(
                    artifactPath,
                    "Truth source $sourceKind is missing auditable artifact metadata"
                )
                return@forEach
            }
            val bytes = runCatching { loadArtifact(artifactPath) }
                .getOrElse { error ->
                    issues += ExactnessArtifactIssue(
                        artifactPath,
                        "Truth artifact could not be loaded: ${error.message.orEmpty()}"
                    )
                    return@forEach
                }
            val actualSha256 = sha256(bytes)
            // A hash mismatch does not stop the checks, so the JSON content is still examined and
            // one run can report both problems.
            if (actualSha256 != source.artifactSha256Normalized) {
                issues += ExactnessArtifactIssue(
                    artifactPath,
                    "Truth artifact hash mismatch: expected ${source.artifactSha256Normalized}, got $actualSha256"
                )
            }
            val root = runCatching {
                // A leading byte order mark is removed before parsing, as parse also does for the
                // manifest.
                JSONObject(bytes.toString(Charsets.UTF_8).trimStart('\uFEFF'))
            }.getOrElse { error ->
                issues += ExactnessArtifactIssue(
                    artifactPath,
                    "Truth artifact is not valid JSON: ${error.message.orEmpty()}"
                )
                return@forEach
            }

            if (root.optInt("schema", -1) <= 0) {
                issues += ExactnessArtifactIssue(artifactPath, "Truth artifact is missing a positive schema version")
            }
            val artifactId = root.optString("artifactId")
            if (artifactId.isBlank()) {
                issues += ExactnessArtifactIssue(artifactPath, "Truth artifact is missing artifactId")
            }
            val artifactSource = root.optJSONObject("source")
            if (artifactSource == null) {
                issues += ExactnessArtifactIssue(artifactPath, "Truth artifact is missing source metadata")
            } else {
                // kind must equal source.name. parse sets the name to "unknown" when the manifest
                // gives none.
                if (artifactSource.optString("kind") != source.name) {
                    issues += ExactnessArtifactIssue(artifactPath, "Truth artifact source kind does not match ${source.name}")
                }
                if (artifactSource.optString("version") != source.version) {
                    issues += ExactnessArtifactIssue(artifactPath, "Truth artifact source version does not match ${source.version}")
                }
                if (artifactSource.optString("method") != source.method) {
                    issues += ExactnessArtifactIssue(artifactPath, "Truth artifact source method does not match ${source.method}")
                }
                // The artifact must always record a command, but it is compared only when the
                // manifest also declares one.
                val artifactCommand = artifactSource.optString("command")
                if (artifactCommand.isBlank()) {
                    issues += ExactnessArtifactIssue(artifactPath, "Truth artifact source is missing generation command")
                } else if (source.command.isNotBlank() && artifactCommand != source.command) {
                    issues += ExactnessArtifactIssue(artifactPath, "Truth artifact source command does not match ${source.command}")
                }
            }

            val measurements = root.optJSONArray("measurements")
                ?: run {
                    issues += ExactnessArtifactIssue(artifactPath, "Truth artifact is missing measurements")
                    return@forEach
                }
            // Rows are keyed as "caseId:id", and missing fields become empty strings. A duplicate
            // key is reported, and the later row replaces the earlier one in the map.
            val artifactMeasurements = mutableMapOf<String, JSONObject>()
            for (index in 0 until measurements.length()) {
                val measurement = measurements.optJSONObject(index)
                if (measurement == null) {
                    issues += ExactnessArtifactIssue(artifactPath, "Truth artifact measurement row $index is not an object")
                    continue
                }
                val key = "${measurement.optString("caseId")}:${measurement.optString("id")}"
                if (artifactMeasurements.put(key, measurement) != null) {
                    issues += ExactnessArtifactIssue(artifactPath, "Truth artifact has duplicate measurement $key")
                }
            }

            val expectedKeys = mutableSetOf<String>()
            // Expected rows come from every measurement whose source artifact path equals this
            // path. The match uses the path only, not the hash.
            cases.forEach { case ->
                case.measurements
                    .filter { it.source.artifact == artifactPath }
                    .forEach { truth ->
                        val key = "${case.id}:${truth.id}"
                        expectedKeys += key
                        val row = artifactMeasurements[key]
                        if (row == null) {
                            issues += ExactnessArtifactIssue(artifactPath, "Truth artifact missing measurement $key")
                            // This return ends only the current truth's iteration, skipping its
                            // field checks, and the loop moves on to the next truth.
                            return@forEach
                        }
                        if (row.optString("sourceSha256").trim().lowercase(Locale.US) != truth.sourceSha256Normalized) {
                            issues += ExactnessArtifactIssue(
                                artifactPath,
                                "Truth artifact $key sourceSha256 does not match manifest truth"
                            )
                        }
                        if (row.optString("quantity") != truth.quantity) {
                            issues += ExactnessArtifactIssue(artifactPath, "Truth artifact $key quantity does not match manifest truth")
                        }
                        if (row.optString("aRef") != truth.aRef) {
                            issues += ExactnessArtifactIssue(artifactPath, "Truth artifact $key aRef does not match manifest truth")
                        }
                        if (row.optString("bRef") != truth.bRef) {
                            issues += ExactnessArtifactIssue(artifactPath, "Truth artifact $key bRef does not match manifest truth")
                        }
                        val artifactValueMm = row.optDouble("valueMm", Double.NaN)
                        // Values must match within 1e-12 mm, and a missing value reads as NaN and
                        // is reported. For example, 12.5 against 12.5000000000001 differs by about
                        // 1e-13 and passes.
                        if (artifactValueMm.isInfinite() || artifactValueMm.isNaN() || abs(artifactValueMm - truth.valueMm) > 1e-12) {
                            issues += ExactnessArtifactIssue(artifactPath, "Truth artifact $key valueMm does not match manifest truth")
                        }
                        val artifactToleranceMm = row.optDouble("toleranceMm", Double.NaN)
                        if (artifactToleranceMm.isInfinite() || artifactToleranceMm.isNaN() || abs(artifactToleranceMm - truth.toleranceMm) > 1e-12) {
                            issues += ExactnessArtifactIssue(artifactPath, "Truth artifact $key toleranceMm does not match manifest truth")
                        }
                    }
            }

            // Rows in the artifact that no manifest measurement for this path expects are reported
            // together in one issue.
            val extraKeys = artifactMeasurements.keys - expectedKeys
            if (extraKeys.isNotEmpty()) {
                issues += ExactnessArtifactIssue(
                    artifactPath,
                    "Truth artifact has rows not declared by manifest: ${extraKeys.joinToString(", ")}"
                )
            }
        }
        return issues
    }

    companion object {
        /**
         * A missing cases array, or a case without id, file, format or measurements, makes the
         * JSON getters throw. A format name is uppercased and must name a SourceFormat entry,
         * otherwise valueOf throws. schema defaults to 1 when absent.
         */
        fun parse(text: String): ExactnessTruthCorpus {
            val root = JSONObject(text.trimStart('\uFEFF'))
            val cases = root.getJSONArray("cases")
            return ExactnessTruthCorpus(
                schema = root.optInt("schema", 1),
                name = root.optString("name"),
                requiredCoverage = root.optJSONArray("requiredCoverage").toStringSet(),
                coverageGaps = root.optJSONArray("coverageGaps").toCoverageGaps(),
                demotionCases = root.optJSONArray("demotionCases").toDemotionCases(),
                manualAppChecks = root.optJSONArray("manualAppChecks").toManualAppChecks(),
                cases = List(cases.length()) { index ->
                    val caseJson = cases.getJSONObject(index)
                    // A case without truthSource gets the source from toTruthSource(null), whose
                    // name is "unknown" and which is not marked trustedForExact.
                    val source = caseJson.optJSONObject("truthSource").toTruthSource()
                    val sourceSha256 = caseJson.optString("sourceSha256")
                    val measurements = caseJson.getJSONArray("measurements")
                    ExactnessTruthCase(
                        id = caseJson.getString("id"),
                        file = caseJson.getString("file"),
                        sourceSha256 = sourceSha256,
                        format = SourceFormat.valueOf(caseJson.getString("format").uppercase(Locale.ROOT)),
                        source = source,
                        measurements = List(measurements.length()) { measurementIndex ->
                            measurements.getJSONObject(measurementIndex)
                                .toMeasurementTruth(source, sourceSha256)
                        },
                        coverage = caseJson.optJSONArray("coverage").toStringSet()
                    )
                }
            )
        }

        /**
         * Tolerance is NaN when absent, and hasDeclaredTolerance records whether the key was
         * present. quantity defaults to "direct" and label to the id. A blank sourceSha256 takes
         * the case's hash. A measurement's own truthSource replaces the case source entirely
         * rather than field by field.
         */
        private fun JSONObject.toMeasurementTruth(
            defaultSource: MeasurementTruthSource,
            defaultSourceSha256: String
        ): MeasurementTruth =
            MeasurementTruth(
                id = getString("id"),
                valueMm = getDouble("valueMm"),
                toleranceMm = optDouble("toleranceMm", Double.NaN),
                hasDeclaredTolerance = has("toleranceMm"),
                quantity = optString("quantity", "direct"),
                label = optString("label", getString("id")),
                aRef = optString("aRef"),
                bRef = optString("bRef"),
                sourceSha256 = optString("sourceSha256").ifBlank { defaultSourceSha256 },
                source = optJSONObject("truthSource")?.toTruthSource() ?: defaultSource
            )

        /**
         * Works on a null object too, giving the name "unknown" and empty strings. trustedForExact
         * is true only when the object sets it to true.
         */
        private fun JSONObject?.toTruthSource(): MeasurementTruthSource =
            MeasurementTruthSource(
                name = this?.optString("kind")?.ifBlank { "unknown" } ?: "unknown",
                trustedForExact = this?.optBoolean("trustedForExact") == true,
                version = this?.optString("version").orEmpty(),
                method = this?.optString("method").orEmpty(),
                command = this?.optString("command").orEmpty(),
                artifact = this?.optString("artifact").orEmpty(),
                artifactSha256 = this?.optString("artifactSha256").orEmpty()
            )

        /**
         * Trims each entry and drops blanks, so tags differing only by surrounding spaces collapse
         * into one. A null array gives an empty set.
         */
        private fun JSONArray?.toStringSet(): Set<String> {
            if (this == null) {
                return emptySet()
            }
            return List(length()) { index -> getString(index).trim() }
                .filter { it.isNotBlank() }
                .toSet()
        }

        /**
         * id is required and label falls back to it. blocking defaults to true.
         */
        private fun JSONArray?.toCoverageGaps(): List<ExactnessCoverageGap> {
            if (this == null) {
                return emptyList()
            }
            return List(length()) { index ->
                val gap = getJSONObject(index)
                ExactnessCoverageGap(
                    id = gap.getString("id"),
                    label = gap.optString("label", gap.getString("id")),
                    reason = gap.optString("reason"),
                    acceptance = gap.optString("acceptance"),
                    blocking = gap.optBoolean("blocking", true)
                )
            }
        }

        /**
         * Every field except expectedExactness is required through getString, so a missing one
         * makes parsing throw.
         */
        private fun JSONArray?.toDemotionCases(): List<ExactnessDemotionCase> {
            if (this == null) {
                return emptyList()
            }
            return List(length()) { index ->
                val demotion = getJSONObject(index)
                ExactnessDemotionCase(
                    id = demotion.getString("id"),
                    caseId = demotion.getString("caseId"),
                    truthId = demotion.getString("truthId"),
                    mutation = demotion.getString("mutation"),
                    expectedExactness = ExactnessLevel.parse(demotion.optString("expectedExactness"), true),
                    expectedReason = demotion.getString("expectedReason")
                )
            }
        }

        /**
         * Each check object is serialized back to text and handed to
         * ExactnessManualAppCheck.parse.
         */
        private fun JSONArray?.toManualAppChecks(): List<ExactnessManualAppCheck> {
            if (this == null) {
                return emptyList()
            }
            return List(length()) { index -> ExactnessManualAppCheck.parse(getJSONObject(index).toString()) }
        }
    }
}

/**
 * Text of a `generated:` corpus source. No generator ships with this program, so it yields null,
 * and validateSourceArtifacts reports no issue for such cases.
 */
internal fun loadGeneratedSourceText(file: String): String? = ExactnessTruthCorpusValidateSourceArtifactsLambda(file)
