/*
 * Gathers the evidence behind an exact measurement claim and checks whether each kind of proof is
 * present and self-consistent. Most checks read the constructor fields directly. A few parse
 * pipe-delimited strings from the proof sets into rows and cross-check them against the truth
 * value, source hash and refs. hasProductionReadinessProof builds on the manual app hash and
 * binding checks. missingExactProofReasons runs the checks in a fixed order and collects one
 * message per failure, while the matches* methods compare stored fingerprints with ones recomputed
 * from live snap data.
 */
package com.bralevio.measure

import com.bralevio.step.SnapProvenance
import com.bralevio.step.Vec3
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Used with matches, so the whole string must be exactly 64 hex characters of either case. Some
 * callers trim and lowercase first, but the graph, provenance and endpoint fingerprint checks pass
 * values as stored, so surrounding whitespace makes those fail.
 */
internal val SHA256_HEX = Regex("[0-9a-fA-F]{64}")

/**
 * Defaults let a caller pass only truthId, truthSourceName and toleranceMm. The proof checks then
 * treat the defaulted blank strings, null values, zero counts and empty sets as missing evidence.
 */
data class ExactnessEvidence(
    val truthId: String,
    val truthQuantity: String = "",
    val truthARef: String = "",
    val truthBRef: String = "",
    val truthSourceName: String,
    val truthSourceVersion: String = "",
    val truthMethod: String = "",
    val truthSourceCommand: String = "",
    val truthArtifact: String = "",
    val truthArtifactSha256: String = "",
    val sourceFormatName: String = "",
    val errorMm: Double? = null,
    val measuredValueMm: Double? = null,
    val truthValueMm: Double? = null,
    val toleranceMm: Double,
    val unitName: String = "",
    val unitScaleToMillimetres: Double? = null,
    val exactGraphFingerprint: String = "",
    val exactGraphRetainedEntityCount: Int = 0,
    val exactGraphTopologyEntityCount: Int = 0,
    val exactGraphGeometryEntityCount: Int = 0,
    val exactGraphUnitEntityCount: Int = 0,
    val exactGraphPlacementEntityCount: Int = 0,
    val sourceSha256: String = "",
    val aProvenanceFingerprint: String = "",
    val bProvenanceFingerprint: String = "",
    val aEndpointFingerprint: String = "",
    val bEndpointFingerprint: String = "",
    val aTransformFingerprint: String = "",
    val bTransformFingerprint: String = "",
    val crossKernelSourceNames: Set<String> = emptySet(),
    val crossKernelArtifactSha256s: Set<String> = emptySet(),
    val crossKernelTruthProofs: Set<String> = emptySet(),
    val productionReadinessFingerprint: String = "",
    val productionReadinessAudit: String = "",
    val manualAppArtifactSha256s: Set<String> = emptySet(),
    val manualAppBindingKeys: Set<String> = emptySet(),
    val manualAppArtifactProofs: Set<String> = emptySet()
) {
    // The source name is rejected if it equals "unknown" after trimming and lowercasing, so "
    // Unknown " fails even though it is not blank. The other three fields only need one
    // non-whitespace character.
    val hasTruthMethodProof: Boolean
        get() = truthSourceName.isNotBlank() &&
            truthSourceName.trim().lowercase(Locale.US) != "unknown" &&
            truthSourceVersion.isNotBlank() &&
            truthMethod.isNotBlank() &&
            truthSourceCommand.isNotBlank()

    // Only the hash is trimmed and lowercased before matching; the artifact name only has to be
    // non-blank.
    val hasTruthArtifactProof: Boolean
        get() = truthArtifact.isNotBlank() &&
            SHA256_HEX.matches(truthArtifactSha256.trim().lowercase(Locale.US))

    val hasSourceHashProof: Boolean
        get() = SHA256_HEX.matches(sourceSha256.trim().lowercase(Locale.US))

    // Accepts values such as "step" or " Stp " after trimming and uppercasing; a blank name or any
    // other format fails.
    val hasStepSourceProof: Boolean
        get() = sourceFormatName.trim().uppercase(Locale.US) in setOf("STEP", "STP")

    val hasTruthIdentityProof: Boolean
        get() = truthId.isNotBlank()

    // The four fields are only tested for blankness here and are not trimmed or normalized.
    val hasTruthTargetProof: Boolean
        get() = hasTruthIdentityProof &&
            truthQuantity.isNotBlank() &&
            truthARef.isNotBlank() &&
            truthBRef.isNotBlank()

    // All three values must be present and finite, and the tolerance must be finite and not
    // negative, before any comparison runs.
    val hasValueProof: Boolean
        get() {
            val measured = measuredValueMm ?: return false
            val truth = truthValueMm ?: return false
            val recordedError = errorMm ?: return false
            if (!measured.isFinite() || !truth.isFinite() || !recordedError.isFinite()) return false
            if (!toleranceMm.isFinite() || toleranceMm < 0.0) return false
            // Example: measured 10.0005, truth 10.0 and toleranceMm 0.001 give a recomputed error
            // of 0.0005 and a slack of max(1e-12, 1e-9, 5e-16) = 1e-9, so the recorded errorMm
            // must lie within 1e-9 of 0.0005.
            val recomputedError = abs(measured - truth)
            val tolerance = maxOf(1e-12, toleranceMm * 1e-6, recomputedError * 1e-12)
            // Both conditions must hold: the measurement is within toleranceMm of the truth, and
            // the stored error agrees with the error recomputed from the stored values.
            return recomputedError <= toleranceMm && abs(recomputedError - recordedError) <= tolerance
        }

    // The scale must be present, finite and strictly positive, so zero, negative and NaN scales
    // all fail.
    val hasUnitProof: Boolean
        get() = unitName.isNotBlank() && (unitScaleToMillimetres?.let { it.isFinite() && it > 0.0 } == true)

    // The fingerprint is matched as stored, and all five entity counts must be positive; for
    // example, a graph with zero placement entities fails.
    val hasRetainedGraphProof: Boolean
        get() = SHA256_HEX.matches(exactGraphFingerprint) &&
            exactGraphRetainedEntityCount > 0 &&
            exactGraphTopologyEntityCount > 0 &&
            exactGraphGeometryEntityCount > 0 &&
            exactGraphUnitEntityCount > 0 &&
            exactGraphPlacementEntityCount > 0

    // Returns false for a null or non-finite input, a missing recorded measurement, or failing
    // value evidence.
    fun matchesMeasuredValue(actualValueMm: Double?): Boolean {
        val actual = actualValueMm ?: return false
        val recordedMeasured = measuredValueMm ?: return false
        if (!hasValueProof) return false
        if (!actual.isFinite()) return false
        // Unlike hasValueProof, the window here is toleranceMm itself, floored by 1e-12 absolute
        // and 1e-12 relative terms. For example, actual 10.0004 against recorded 10.0005 with
        // toleranceMm 0.001 differs by 0.0001 and matches.
        val tolerance = max(
            1e-12,
            max(toleranceMm, max(abs(actual) * 1e-12, abs(recordedMeasured) * 1e-12))
        )
        return abs(actual - recordedMeasured) <= tolerance
    }

    val hasEndpointProvenanceFingerprintProof: Boolean
        get() = SHA256_HEX.matches(aProvenanceFingerprint) &&
            SHA256_HEX.matches(bProvenanceFingerprint)

    // Each fingerprint is recomputed from its own provenance, so passing a and b in swapped order
    // fails unless both produce the same fingerprint.
    fun matchesEndpointProvenance(aProvenance: SnapProvenance, bProvenance: SnapProvenance): Boolean =
        hasEndpointProvenanceFingerprintProof &&
            aProvenanceFingerprint == exactnessProvenanceFingerprint(aProvenance) &&
            bProvenanceFingerprint == exactnessProvenanceFingerprint(bProvenance)

    val hasEndpointTransformFingerprintProof: Boolean
        get() = SHA256_HEX.matches(aEndpointFingerprint) &&
            SHA256_HEX.matches(bEndpointFingerprint)

    val hasTransformChainFingerprintProof: Boolean
        get() = SHA256_HEX.matches(aTransformFingerprint) &&
            SHA256_HEX.matches(bTransformFingerprint)

    // An empty set fails. Entries are trimmed and lowercased only for this check;
    // hasBoundCrossKernelTruthProof looks up the lowercased row hashes in the set as stored.
    val hasCrossKernelArtifactProof: Boolean
        get() = crossKernelArtifactSha256s.isNotEmpty() &&
            crossKernelArtifactSha256s.all { SHA256_HEX.matches(it.trim().lowercase(Locale.US)) }

    val hasBoundCrossKernelTruthProof: Boolean
        get() {
            val rows = crossKernelTruthProofRows()
            // The row count must equal the number of non-blank proof strings, so a single
            // malformed proof fails the whole check instead of being dropped.
            if (rows.size != crossKernelTruthProofs.map { it.trim() }.filter { it.isNotBlank() }.size) return false
            if (rows.isEmpty()) return false
            if (rows.none { it.sourceName.isNotBlank() }) return false
            if (rows.map { it.sourceName }.toSet().isEmpty()) return false
            if (rows.map { it.artifactSha256 }.toSet().isEmpty()) return false
            // The expected quantity goes through normalizeTruthQuantity, while row quantities are
            // only trimmed, so a row matches only if it already carries the normalized form.
            val expectedQuantity = normalizeTruthQuantity(truthQuantity)
            val expectedSourceSha = sourceSha256.trim().lowercase(Locale.US)
            val expectedTruthValue = truthValueMm ?: return false
            if (expectedQuantity.isBlank() || expectedSourceSha.isBlank()) return false
            if (!expectedTruthValue.isFinite()) return false
            if (!toleranceMm.isFinite() || toleranceMm < 0.0) return false
            // Example: with truth 25.0 and toleranceMm 0.001, a row value of 25.002 with row
            // tolerance 0.005 passes, because 0.002 is within the larger of the two tolerances.
            if (rows.any { row ->
                    row.sourceSha256 != expectedSourceSha ||
                        row.quantity != expectedQuantity ||
                        row.aRef != truthARef.trim() ||
                        row.bRef != truthBRef.trim() ||
                        row.sourceName !in crossKernelSourceNames ||
                        row.artifactSha256 !in crossKernelArtifactSha256s ||
                        abs(row.valueMm - expectedTruthValue) > maxOf(row.toleranceMm, toleranceMm)
                }
            ) return false
            // Every pair of rows must also agree within the larger of their own tolerances.
            // Example: with truth 25.0 and toleranceMm 0.003, rows 24.998 and 25.002 with
            // tolerance 0.001 each pass the truth check, but they differ by 0.004 and fail here.
            for (i in rows.indices) {
                for (j in i + 1 until rows.size) {
                    val tolerance = maxOf(rows[i].toleranceMm, rows[j].toleranceMm)
                    if (abs(rows[i].valueMm - rows[j].valueMm) > tolerance) return false
                }
            }
            return true
        }

    // One verifier result parsed from a proof string, with both hashes already lowercased.
    private data class CrossKernelProofRow(
        val sourceName: String,
        val artifactSha256: String,
        val sourceSha256: String,
        val quantity: String,
        val aRef: String,
        val bRef: String,
        val valueMm: Double,
        val toleranceMm: Double
    )

    // Expects exactly eight fields in the order
    // sourceName|artifactSha|sourceSha|quantity|aRef|bRef|value|tolerance. A pipe inside any field
    // changes the count and drops the row. Blank fields, bad hashes, unparsable or non-finite
    // numbers, or a negative tolerance also drop it.
    private fun crossKernelTruthProofRows(): List<CrossKernelProofRow> =
        crossKernelTruthProofs.mapNotNull { raw ->
            val parts = raw.trim().split('|')
            if (parts.size != 8) return@mapNotNull null
            val sourceName = parts[0].trim()
            val artifactSha = parts[1].trim().lowercase(Locale.US)
            val sourceSha = parts[2].trim().lowercase(Locale.US)
            val quantity = parts[3].trim()
            val aRef = parts[4].trim()
            val bRef = parts[5].trim()
            val value = parts[6].trim().toDoubleOrNull()
            val tolerance = parts[7].trim().toDoubleOrNull()
            if (
                sourceName.isNotBlank() &&
                SHA256_HEX.matches(artifactSha) &&
                SHA256_HEX.matches(sourceSha) &&
                quantity.isNotBlank() &&
                aRef.isNotBlank() &&
                bRef.isNotBlank() &&
                value != null &&
                tolerance != null &&
                value.isFinite() &&
                tolerance.isFinite() &&
                tolerance >= 0.0
            ) {
                CrossKernelProofRow(sourceName, artifactSha, sourceSha, quantity, aRef, bRef, value, tolerance)
            } else {
                null
            }
        }

    // Passes if any one binding key has at least six pipe-separated fields, ignoring extras.
    // Fields 0 and 3 must be non-blank, field 1 must equal the trimmed truthId and field 2 the
    // lowercased source hash. Field 4 must equal the EXACT report label, and field 5 must name a
    // ref present in the parsed artifact proofs.
    val hasMatchingManualAppBindingProof: Boolean
        get() {
            val expectedTruthId = truthId.trim()
            val expectedSourceSha256 = sourceSha256.trim().lowercase(Locale.US)
            // If two proofs share a ref, toMap keeps the later one; hasManualAppArtifactHashProof
            // rejects duplicate refs separately.
            val artifactProofsByRef = manualAppArtifactProofPairs().toMap()
            if (expectedTruthId.isBlank() || expectedSourceSha256.isBlank()) return false
            return manualAppBindingKeys.any { key ->
                val parts = key.split('|')
                val artifactRef = parts.getOrNull(5)?.trim().orEmpty()
                parts.size >= 6 &&
                    parts[0].trim().isNotBlank() &&
                    parts[1].trim() == expectedTruthId &&
                    parts[2].trim().lowercase(Locale.US) == expectedSourceSha256 &&
                    parts[3].trim().isNotBlank() &&
                    parts[4].trim() == ExactnessLevel.EXACT.reportLabel &&
                    artifactRef.isNotBlank() &&
                    artifactProofsByRef.containsKey(artifactRef)
            }
        }

    // Splits only at the first pipe into ref and hash, so a hash containing another pipe fails the
    // hex match. A blank ref or a non-hex hash drops the row.
    private fun manualAppArtifactProofPairs(): List<Pair<String, String>> =
        manualAppArtifactProofs.mapNotNull { row ->
            val fields = row.trim().split('|', limit = 2)
            if (fields.size != 2) return@mapNotNull null
            val ref = fields[0].trim()
            val sha = fields[1].trim().lowercase(Locale.US)
            ref.takeIf { it.isNotBlank() && SHA256_HEX.matches(sha) }?.let { ref to sha }
        }

    val hasManualAppArtifactHashProof: Boolean
        get() {
            val proofs = manualAppArtifactProofs.map { it.trim() }.filter { it.isNotBlank() }
            val parsed = manualAppArtifactProofPairs()
            val refs = parsed.map { it.first }
            val proofSha256s = parsed.map { it.second }.toSet()
            val recordedSha256s = manualAppArtifactSha256s.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() }.toSet()
            // Every non-blank proof must parse, refs must be unique, and each proof hash must
            // appear among the normalized recorded hashes; recorded hashes without a proof are
            // allowed.
            return proofs.isNotEmpty() &&
                parsed.size == proofs.size &&
                refs.toSet().size == refs.size &&
                proofSha256s.isNotEmpty() &&
                recordedSha256s.containsAll(proofSha256s)
        }

    // The stored fingerprint, after trimming and lowercasing, must equal one recomputed from the
    // trimmed audit, the normalized hash set, the trimmed key set and the proof set as stored. The
    // audit must also satisfy exactnessReadinessAuditDeclaresReady.
    val hasProductionReadinessProof: Boolean
        get() {
            val fingerprint = productionReadinessFingerprint.trim().lowercase(Locale.US)
            val audit = productionReadinessAudit.trim()
            val artifactSha256s = manualAppArtifactSha256s.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() }.toSet()
            val bindingKeys = manualAppBindingKeys.map { it.trim() }.filter { it.isNotBlank() }.toSet()
            return SHA256_HEX.matches(fingerprint) &&
                exactnessReadinessAuditDeclaresReady(audit) &&
                artifactSha256s.isNotEmpty() &&
                artifactSha256s.all { SHA256_HEX.matches(it) } &&
                bindingKeys.isNotEmpty() &&
                hasManualAppArtifactHashProof &&
                hasMatchingManualAppBindingProof &&
                exactnessProductionReadinessFingerprint(
                    audit,
                    artifactSha256s,
                    bindingKeys,
                    manualAppArtifactProofs
                ) == fingerprint
        }

    // An empty list means every listed check passed. Composite checks such as production readiness
    // report one message, however many of their sub-conditions fail.
    fun missingExactProofReasons(): List<String> =
        buildList {
            if (!hasTruthMethodProof) add("Exact validation requires auditable truth source version, method, and command")
            if (!hasTruthArtifactProof) add("Exact validation requires hashed offline truth artifact evidence")
            if (!hasSourceHashProof) add("Exact validation requires matching hashed STEP source evidence")
            if (!hasStepSourceProof) add("Exact validation requires STEP/STP source geometry")
            if (crossKernelSourceNames.isEmpty() || !hasBoundCrossKernelTruthProof) add("Exact validation requires trusted verifier truth agreement")
            if (!hasCrossKernelArtifactProof) add("Exact validation requires trusted verifier truth artifact")
            if (!hasProductionReadinessProof) add("Exact validation requires a production-ready exactness corpus")
            if (!hasTruthTargetProof) add("Exact validation requires reference quantity and snap target refs")
            if (!hasValueProof) add("Exact validation requires persisted measured and truth values to match")
            if (!hasUnitProof) add("Exact validation requires retained STEP unit proof")
            if (!hasRetainedGraphProof) add("Exact validation requires retained STEP topology and analytic geometry")
            if (!hasEndpointProvenanceFingerprintProof) add("Exact validation requires persisted endpoint provenance fingerprints")
            if (!hasEndpointTransformFingerprintProof) add("Exact validation requires persisted endpoint transform fingerprints")
            if (!hasTransformChainFingerprintProof) add("Exact validation requires retained STEP placement or transform proof")
        }

    // Each endpoint fingerprint is recomputed from mesh index, node index, local point and world
    // point, in that order, which differs from the parameter order. Indices and local points may
    // be null and are passed through unchanged.
    fun matchesEndpointTransform(
        aOwnerMeshIndex: Int?,
        bOwnerMeshIndex: Int?,
        aOwnerNodeIndex: Int?,
        bOwnerNodeIndex: Int?,
        aLocal: Vec3?,
        bLocal: Vec3?,
        aWorld: Vec3,
        bWorld: Vec3
    ): Boolean =
        hasEndpointTransformFingerprintProof &&
            aEndpointFingerprint == exactnessEndpointFingerprint(aOwnerMeshIndex, aOwnerNodeIndex, aLocal, aWorld) &&
            bEndpointFingerprint == exactnessEndpointFingerprint(bOwnerMeshIndex, bOwnerNodeIndex, bLocal, bWorld)
}
