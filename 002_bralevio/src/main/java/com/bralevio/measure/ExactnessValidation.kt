package com.bralevio.measure

import com.bralevio.step.ExactModelGraph
import com.bralevio.step.SnapProvenance
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs

/** Stable fingerprint of a snap provenance: its entity references and trimmed note. */
fun exactnessProvenanceFingerprint(provenance: SnapProvenance): String {
    // An absent provenance fingerprints as the empty string, never as a hash.
    if (!provenance.isPresent) return ""
    val canonical = buildString {
        // Entities are hashed in the order given, so reordering them changes the fingerprint.
        provenance.entities.forEach { ref ->
            append(escapeFingerprintField(ref.role))
            append('#')
            append(ref.id)
            append('#')
            append(escapeFingerprintField(ref.type))
            append('\n')
        }
        // A blank note adds nothing, so it hashes the same as having no note.
        if (provenance.note.isNotBlank()) {
            append("note#")
            append(escapeFingerprintField(provenance.note.trim()))
        }
    }
    return sha256(canonical.toByteArray(Charsets.UTF_8))
}

/**
 * Stable fingerprint for an endpoint identity: owner mesh and node plus the
 * local and world points. Empty when any owner datum is missing.
 */
fun exactnessEndpointFingerprint(
    ownerMeshIndex: Int?,
    ownerNodeIndex: Int?,
    localPoint: Vec3?,
    worldPoint: Vec3
): String {
    // Any missing owner datum yields "" instead of a partial hash.
    val mesh = ownerMeshIndex ?: return ""
    val node = ownerNodeIndex ?: return ""
    val local = localPoint ?: return ""
    val canonical = listOf(
        "mesh=$mesh",
        "node=$node",
        "local=${formatFingerprintVec(local)}",
        "world=${formatFingerprintVec(worldPoint)}"
    ).joinToString("\n")
    return sha256(canonical.toByteArray(Charsets.UTF_8))
}

/** Stable fingerprint for a transform recorded for an owner mesh and node. */
fun exactnessTransformFingerprint(
    ownerMeshIndex: Int?,
    ownerNodeIndex: Int?,
    transform: Transform?
): String {
    val mesh = ownerMeshIndex ?: return ""
    val node = ownerNodeIndex ?: return ""
    val recorded = transform ?: return ""
    val canonical = buildList {
        add("mesh=$mesh")
        add("node=$node")
        recorded.r.forEachIndexed { index, value ->
            add("r$index=${formatFingerprintDouble(value)}")
        }
        add("t=${formatFingerprintVec(recorded.t)}")
        add("scale=${formatFingerprintDouble(recorded.scale)}")
    }.joinToString("\n")
    return sha256(canonical.toByteArray(Charsets.UTF_8))
}

/**
 * Structural identity of a parsed STEP model.
 *
 * Covers the source format, total entity count, unit name and scale, and for
 * every entity (ordered by id) its type, role, record types and sorted
 * references.
 */
fun exactnessGraphFingerprint(graph: ExactModelGraph): String {
    val canonical = buildString {
        append("sourceFormat=").append(graph.sourceFormat.name).append('\n')
        append("totalEntityCount=").append(graph.totalEntityCount).append('\n')
        append("unitName=").append(escapeFingerprintField(graph.unitName)).append('\n')
        append("unitScaleToMillimetres=")
            .append(formatFingerprintDouble(graph.unitScaleToMillimetres)).append('\n')
        // Sorting by id makes the result independent of entity list order. Refs are sorted too,
        // but record types keep their order, so reordering them changes the value.
        graph.entities
            .sortedBy { it.id }
            .forEach { entity ->
                append("entity#").append(entity.id)
                    .append("#type=").append(escapeFingerprintField(entity.type))
                    .append("#role=").append(entity.role.name)
                    .append("#records=").append(
                        entity.recordTypes.joinToString("|") { escapeFingerprintField(it) }
                    )
                    .append("#refs=").append(entity.refs.sorted().joinToString("|"))
                    .append('\n')
            }
    }
    return sha256(canonical.toByteArray(Charsets.UTF_8))
}

/**
 * Stable fingerprint for the manual app evidence behind a production readiness
 * verdict: the trimmed audit summary plus the normalized, deduplicated and sorted
 * artifact digests, binding keys and artifact proofs. Any change in the supplied
 * sets changes the value.
 */
fun exactnessProductionReadinessFingerprint(
    auditSummary: String,
    manualAppArtifactSha256s: Set<String>,
    manualAppBindingKeys: Set<String>,
    manualAppArtifactProofs: Set<String> = emptySet()
): String {
    val canonical = buildString {
        append("audit=").append(escapeFingerprintField(auditSummary.trim())).append('\n')
        append("manualArtifactSha256s=")
        // Hex digests are lowercased and trimmed before deduplication, so " AB12" and "ab12" count
        // once. Blank entries are dropped.
        append(
            manualAppArtifactSha256s
                .map { it.trim().lowercase(Locale.US) }
                .filter { it.isNotBlank() }
                .toSortedSet()
                .joinToString("|")
        ).append('\n')
        append("manualBindingKeys=")
        // Binding keys are trimmed but keep their case, so keys differing only in case stay
        // distinct.
        append(
            manualAppBindingKeys
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSortedSet()
                .joinToString("|") { escapeFingerprintField(it) }
        ).append('\n')
        append("manualArtifactProofs=")
        append(
            manualAppArtifactProofs
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSortedSet()
                .joinToString("|") { escapeFingerprintField(it) }
        )
    }
    return sha256(canonical.toByteArray(Charsets.UTF_8))
}

fun exactnessProductionReadinessFingerprint(readiness: ExactnessCorpusReadiness): String =
    exactnessProductionReadinessFingerprint(
        auditSummary = readiness.auditSummary,
        manualAppArtifactSha256s = readiness.manualAppArtifactSha256s,
        manualAppBindingKeys = readiness.manualAppBindingKeys,
        manualAppArtifactProofs = readiness.manualAppArtifactProofs
    )

/**
 * Whether the corpus audit line reads ready: either exactly the ready line, or
 * the ready line followed by `;` and further detail.
 */
fun exactnessReadinessAuditDeclaresReady(auditSummary: String): Boolean {
    // The ';' is required after "ready". For example "Exactness corpus readiness: ready; 12 cases"
    // passes, but "Exactness corpus readiness: readyish" does not.
    val audit = auditSummary.trim()
    return audit == "Exactness corpus readiness: ready" ||
        audit.startsWith("Exactness corpus readiness: ready;")
}

/**
 * Backslash is escaped first so the backslashes added for '#' and newline are not doubled again.
 * '#' and newline separate fields and records in the canonical text.
 */
private fun escapeFingerprintField(value: String): String =
    value.replace("\\", "\\\\").replace("#", "\\#").replace("\n", "\\n")

private fun formatFingerprintVec(value: Vec3): String =
    "${formatFingerprintDouble(value.x)},${formatFingerprintDouble(value.y)},${formatFingerprintDouble(value.z)}"

/**
 * Both 0.0 and -0.0 compare equal to 0.0 and print as "0", so the sign of zero never changes a
 * fingerprint. Seventeen significant digits are enough to round-trip any double, so distinct
 * values give distinct text.
 */
private fun formatFingerprintDouble(value: Double): String =
    if (value == 0.0) "0" else String.format(Locale.US, "%.17g", value)

@JvmName("exactnessValueOfMeasurementForTruthQuantity")
fun exactnessValueForTruthQuantity(measurement: Measurement, quantity: String): Double? =
    measurement.exactnessValueForTruthQuantity(quantity)

fun Measurement.exactnessValueForTruthQuantity(quantity: String): Double? {
    // "angle-deg" and "Angle Deg" both normalize to "ANGLE_DEG". A blank quantity selects the
    // direct value.
    val normalized = quantity.trim()
        .replace('-', '_')
        .replace(' ', '_')
        .uppercase(Locale.US)
    // NaN or infinite results come back as null, as do unknown quantities. A null radius also
    // gives a null diameter.
    return when (normalized) {
        "VALUE_MM", "", "VALUE", "DISTANCE", "DIRECT" -> valueMm
        "DX" -> dx
        "DY" -> dy
        "DZ" -> dz
        "PERP", "PERPENDICULAR" -> perpendicular
        "ANGLE", "ANGLE_DEG" -> angle
        "RADIUS" -> radius
        "DIAMETER" -> radius?.times(2.0)
        "DEPTH", "HOLE_DEPTH" -> depth
        else -> null
    }?.takeIf { !it.isNaN() && !it.isInfinite() }
}

internal fun ExactnessTruthCase.manualSourceLabels(): Set<String> = buildSet {
    // Backslashes become slashes so Windows and POSIX spellings of one path give the same label.
    add(file.trim().replace('\\', '/'))
    sourceArtifact.takeIf { it.isNotBlank() }?.let {
        add(it.trim().replace('\\', '/'))
    }
}

internal fun normalizeTruthQuantity(value: String): String =
    value.trim().replace('-', '_').replace(' ', '_').uppercase(Locale.US)

/**
 * Upper-cased source name when the source is named (not blank and not
 * `unknown`), trusted for exact use, and has both an auditable method and an
 * auditable artifact; otherwise `null`.
 */
internal fun MeasurementTruthSource.normalizedTrustedSourceName(): String? =
    name
        .trim()
        .takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
        ?.takeIf { trustedForExact && hasAuditableMethod && hasAuditableArtifact }
        ?.uppercase(Locale.US)

internal fun MeasurementTruthSource.normalizedTrustedVerifierName(): String? =
    normalizedTrustedSourceName()

internal fun MeasurementTruth.isTrustedVerifierTruth(): Boolean =
    source.normalizedTrustedVerifierName() != null && hasAuditableSource

internal fun MeasurementTruth.crossKernelKey(caseId: String): CrossKernelTruthKey =
    CrossKernelTruthKey(
        caseId,
        sourceSha256Normalized,
        normalizeTruthQuantity(quantity),
        aRef.trim(),
        bRef.trim()
    )

/**
 * Key identifying one trusted verifier's report of a dimension, including its
 * value and tolerance; `null` when the row is not from an auditable trusted
 * verifier.
 */
internal fun MeasurementTruth.crossKernelProofKey(): String? {
    // Value and tolerance use the 17-digit form, so reports differing in the last bit give
    // different keys.
    val sourceName = source.normalizedTrustedVerifierName() ?: return null
    if (!hasAuditableSource) return null
    return listOf(
        sourceName,
        source.artifactSha256Normalized,
        sourceSha256Normalized,
        normalizeTruthQuantity(quantity),
        aRef.trim(),
        bRef.trim(),
        formatFingerprintDouble(valueMm),
        formatFingerprintDouble(toleranceMm)
    ).joinToString("|")
}

/**
 * Whether the set holds a trusted verifier name that may stand alone: anything
 * other than exactly `OCCT` or a name starting with `TEST_KERNEL_`.
 */
internal fun Set<String>.hasStandaloneTrustedVerifier(): Boolean =
    any { it != "OCCT" && !it.startsWith("TEST_KERNEL_") }

/**
 * Whether a dimension's verifier rows certify it: at least two distinct trusted
 * verifier names (or one standalone verifier), and no pair of auditable rows
 * disagreeing beyond their tolerance.
 */
internal fun List<MeasurementTruth>.hasCrossKernelAgreement(): Boolean {
    val auditable = filter { it.isTrustedVerifierTruth() }
    // Names are already upper-cased here, so the "OCCT" and "TEST_KERNEL_" checks compare against
    // upper-case text.
    val sources = auditable.mapNotNull { it.source.normalizedTrustedVerifierName() }.toSet()
    // Two distinct trusted verifier names is the floor, unless one of them may
    // stand alone.
    if (sources.size < 2 && !sources.hasStandaloneTrustedVerifier()) return false
    val truthArtifacts = auditable.map { it.source.artifactSha256Normalized }.toSet()
    if (truthArtifacts.isEmpty()) return false
    return crossKernelDisagreement() == null
}

internal fun List<MeasurementTruth>.crossKernelDisagreement(): CrossKernelDisagreement? {
    val verifiers = filter { it.isTrustedVerifierTruth() }
    val auditable = filter {
        it.hasAuditableSource &&
            (it.source.normalizedTrustedSourceName() != null || it.source.normalizedTrustedVerifierName() != null)
    }
    var worst: CrossKernelDisagreement? = null
    for (verifier in verifiers) {
        for (truth in auditable) {
            // Identity comparison skips only the same row. An equal but separate row is still
            // compared and contributes zero error.
            if (verifier === truth) continue
            // The looser tolerance of the pair applies. For example, 10.00 ±0.01 against 10.03
            // ±0.02 gives an error of 0.03, which exceeds 0.02 and counts as a disagreement.
            val tolerance = maxOf(verifier.toleranceMm, truth.toleranceMm)
            val error = abs(verifier.valueMm - truth.valueMm)
            // Only the largest out-of-tolerance error is kept, with the tolerance it was judged
            // against.
            if (error > tolerance && error > (worst?.errorMm ?: Double.NEGATIVE_INFINITY)) {
                worst = CrossKernelDisagreement(error, tolerance)
            }
        }
    }
    // Also compare every pair of verifiers against each other.
    for (i in verifiers.indices) {
        for (j in i + 1 until verifiers.size) {
            val a = verifiers[i]
            val b = verifiers[j]
            val tolerance = maxOf(a.toleranceMm, b.toleranceMm)
            val error = abs(a.valueMm - b.valueMm)
            if (error > tolerance && error > (worst?.errorMm ?: Double.NEGATIVE_INFINITY)) {
                worst = CrossKernelDisagreement(error, tolerance)
            }
        }
    }
    return worst
}

/**
 * Nine significant digits are used for audit text, and -0.0 prints as "0".
 */
internal fun formatAuditMm(value: Double): String =
    if (value == 0.0) "0" else String.format(Locale.US, "%.9g", value)

internal fun ExactnessManualObservation.productionBindingKey(): String =
    listOf(
        caseId.trim(),
        truthId.trim(),
        sourceSha256.trim().lowercase(Locale.US),
        sourceFile.trim().replace('\\', '/'),
        exactness.reportLabel,
        artifactRef.trim()
    ).joinToString("|")

/**
 * Masking with 0xff turns each signed byte into 0..255, so every byte becomes exactly two
 * lowercase hex digits and the digest is always 64 characters.
 */
internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
