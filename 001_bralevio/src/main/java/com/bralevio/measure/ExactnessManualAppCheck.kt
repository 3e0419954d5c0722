/*
 * Models a manual app check whose evidence is a set of screenshot or report-capture files, each
 * expected to carry a SHA-256 hash, plus observations that tie a claimed exactness level and its
 * on-screen reason to one of those files. parse builds the record from JSON, accepting artifacts
 * as plain strings or as objects, and trims fields on the way in. validate checks the record
 * itself and returns every problem as a field-path issue instead of stopping at the first.
 * validateArtifactFiles adds validateArtifactEvidence, which loads each listed file through a
 * caller-supplied function and compares its computed hash with the recorded one; an empty issue
 * list means the check passed.
 */
package com.bralevio.measure

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable record of one check; artifactSha256s maps a trimmed artifact ref to its expected hash
 * and may hold keys that artifacts does not list, which validate reports rather than construction
 * rejecting.
 */
data class ExactnessManualAppCheck(
    val schema: Int,
    val checkedAt: String,
    val appVersion: String,
    val buildName: String,
    val device: String,
    val operator: String,
    val artifacts: List<String>,
    val artifactSha256s: Map<String, String> = emptyMap(),
    val observations: List<ExactnessManualObservation>
) {
    /**
     * Collects every rule violation in one pass, tagging each with a field path such as
     * artifacts[1].sha256 or observations[0].visibleReason so the caller can point at the bad
     * entry; nothing is thrown.
     */
    fun validate(): List<ExactnessManualIssue> = buildList {
        if (schema <= 0) {
            add(ExactnessManualIssue("schema", "Manual check schema must be positive"))
        }
        if (checkedAt.isBlank()) {
            add(ExactnessManualIssue("checkedAt", "Manual check must include a dated timestamp"))
        }
        if (appVersion.isBlank()) {
            add(ExactnessManualIssue("appVersion", "Manual check must include app/build version"))
        }
        if (device.isBlank()) {
            add(ExactnessManualIssue("device", "Manual check must include the test device"))
        }
        // Refs are trimmed and blank entries dropped without an issue, so indices in later field
        // paths count only non-blank refs. Example: ["a.png", " a.png ", ""] gives refs [a.png,
        // a.png] and a set of one, which trips the uniqueness check below.
        val artifactRefs = artifacts.map { it.trim() }.filter { it.isNotBlank() }
        val artifactSet = artifactRefs.toSet()
        if (artifactSet.isEmpty()) {
            add(ExactnessManualIssue("artifacts", "Manual check must include screenshot or report-capture artifact refs"))
        }
        if (artifactRefs.size != artifactSet.size) {
            add(ExactnessManualIssue("artifacts", "Manual check artifact refs must be unique"))
        }
        artifactRefs.forEachIndexed { index, artifact ->
            addAll(validateArtifactRef("artifacts[$index]", artifact))
            // Hashes are looked up by the trimmed ref and lowercased, so the format check sees the
            // lowercase form.
            val hash = artifactSha256s[artifact]?.trim()?.lowercase(Locale.US)
            if (hash.isNullOrBlank()) {
                add(ExactnessManualIssue("artifacts[$index].sha256", "Manual check artifact $artifact must include a SHA-256 hash"))
                return@forEachIndexed
            }
            if (!SHA256_HEX.matches(hash)) {
                add(ExactnessManualIssue("artifacts[$index].sha256", "Manual check artifact $artifact SHA-256 must be a 64-character lowercase hex hash"))
            }
        }
        // Reports any hash whose key is not among the listed refs.
        artifactSha256s.keys.map { it.trim() }
            .filter { it.isNotBlank() && it !in artifactSet }
            .forEach { artifact ->
                add(ExactnessManualIssue("artifacts", "Manual check artifact hash references unlisted artifact $artifact"))
            }
        observations.forEachIndexed { index, observation ->
            val prefix = "observations[$index]"
            if (observation.id.isBlank()) add(ExactnessManualIssue("$prefix.id", "Observation must include an id"))
            if (observation.sourceFile.isBlank()) {
                add(ExactnessManualIssue("$prefix.sourceFile", "Observation must name the source file"))
            }
            if (observation.measuredEntities.isBlank()) {
                add(ExactnessManualIssue("$prefix.measuredEntities", "Observation must name measured entities"))
            }
            if (observation.visibleReason.isBlank()) {
                add(ExactnessManualIssue("$prefix.visibleReason", "Observation must record the visible reason"))
            }
            // Runs even for a blank reason; validateVisibleReason then returns nothing, so a blank
            // reason yields only the issue above.
            addAll(validateVisibleReason(prefix, observation))
            if (observation.artifactRef.isBlank()) {
                add(ExactnessManualIssue("$prefix.artifactRef", "Observation must point to screenshot or report capture evidence"))
                // With no ref there is nothing to look up or path-check, so this observation stops
                // here.
                return@forEachIndexed
            }
            // When the artifact list is empty its absence is already reported above, so membership
            // is skipped and only the path rules apply to the ref.
            if (artifactSet.isNotEmpty() && observation.artifactRef !in artifactSet) {
                add(ExactnessManualIssue("$prefix.artifactRef", "Observation artifactRef is not listed in artifacts"))
                // An unlisted ref gets only this issue; path rules are not applied to it.
                return@forEachIndexed
            }
            addAll(validateArtifactRef("$prefix.artifactRef", observation.artifactRef))
        }
        // Coverage counts every observation's level, including ones that failed checks above. With
        // no observations at all, three issues are added, one per required level.
        val observedLevels = observations.map { it.exactness }.toSet()
        REQUIRED_MANUAL_LEVELS.forEach { level ->
            if (level !in observedLevels) {
                add(ExactnessManualIssue("observations", "Manual check must include at least one ${level.displayLabel} observation"))
            }
        }
    }

    /**
     * Issues from validate come first, then those from loading the files; a missing hash is
     * reported in both passes.
     */
    fun validateArtifactFiles(
        loadArtifact: (String) -> ByteArray
    ): List<ExactnessManualIssue> = validate() + validateArtifactEvidence(loadArtifact)

    /**
     * Only distinct refs that pass validateArtifactRef reach loadArtifact, so the loader never
     * sees a rejected path and each file is read at most once.
     */
    fun validateArtifactEvidence(
        loadArtifact: (String) -> ByteArray
    ): List<ExactnessManualIssue> {
        val issues = mutableListOf<ExactnessManualIssue>()
        artifacts
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .filter { validateArtifactRef("artifacts", it).isEmpty() }
            .forEach { artifact ->
                val bytes = runCatching { loadArtifact(artifact) }.getOrElse { error ->
                    issues += ExactnessManualIssue(
                        "artifacts",
                        "Manual check artifact $artifact could not be loaded: ${error.message.orEmpty()}"
                    )
                    // A failed load is recorded with the exception's message, or an empty one, and
                    // the loop moves to the next ref instead of rethrowing.
                    return@forEach
                }
                // An empty file is reported without being hashed.
                if (bytes.isEmpty()) {
                    issues += ExactnessManualIssue("artifacts", "Manual check artifact $artifact is empty")
                    return@forEach
                }
                // Same trimming and lowercasing as in validate, so both passes judge the same
                // normalized hash.
                val expectedSha = artifactSha256s[artifact]?.trim()?.lowercase(Locale.US)
                if (expectedSha.isNullOrBlank()) {
                    issues += ExactnessManualIssue("artifacts", "Manual check artifact $artifact has no SHA-256 hash")
                    return@forEach
                }
                val actualSha = sha256(bytes)
                // The issue names the ref but neither hash.
                if (actualSha != expectedSha) {
                    issues += ExactnessManualIssue("artifacts", "Manual check artifact $artifact hash mismatch")
                }
            }
        return issues
    }

    companion object {
        /**
         * validate requires at least one observation of each of these levels; other levels may
         * appear but are not required.
         */
        private val REQUIRED_MANUAL_LEVELS = setOf(
            ExactnessLevel.EXACT,
            ExactnessLevel.DERIVED_EXACT,
            ExactnessLevel.APPROXIMATE
        )
        /**
         * Lowercase extensions allowed for evidence files; validateArtifactRef lowercases before
         * testing, so shot.PNG passes.
         */
        private val EVIDENCE_ARTIFACT_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "pdf", "xlsx", "csv")
        /**
         * Checks that the reason fits the claimed level: EXACT needs one exact sentence,
         * DERIVED_EXACT and APPROXIMATE need a reason accepted by their matcher, and any other
         * level is not checked.
         */
        private fun validateVisibleReason(
            prefix: String,
            observation: ExactnessManualObservation
        ): List<ExactnessManualIssue> = buildList {
            val reason = observation.visibleReason.trim()
            if (reason.isBlank()) return@buildList
            when (observation.exactness) {
                ExactnessLevel.EXACT -> {
                    if (reason != "Validated STEP topology and analytic geometry against trusted reference truth") {
                        add(
                            ExactnessManualIssue(
                                "$prefix.visibleReason",
                                "Exact observations must show the validated STEP truth reason"
                            )
                        )
                    }
                }
                ExactnessLevel.DERIVED_EXACT -> {
                    if (!isExactishManualReason(reason)) {
                        add(
                            ExactnessManualIssue(
                                "$prefix.visibleReason",
                                "Exact-ish observations must show a demotion or incomplete-proof reason"
                            )
                        )
                    }
                }
                ExactnessLevel.APPROXIMATE -> {
                    if (!isMeshDerivedManualReason(reason)) {
                        add(
                            ExactnessManualIssue(
                                "$prefix.visibleReason",
                                "Mesh-derived observations must show a mesh, fallback, non-STEP, or approximate endpoint reason"
                            )
                        )
                    }
                }
                else -> Unit
            }
        }

        /**
         * Rejects the full EXACT sentence, then accepts four exact sentences or any text
         * containing one of the listed phrases. Example: "Edge proof incomplete" passes through
         * the case-insensitive incomplete test.
         */
        private fun isExactishManualReason(reason: String): Boolean {
            val normalized = reason.trim()
            if (normalized.isBlank() || normalized == "Validated STEP topology and analytic geometry against trusted reference truth") {
                return false
            }
            return normalized == "STEP-derived geometry has incomplete topology provenance or validation" ||
                normalized == "STEP analytic geometry has provenance but no trusted reference validation" ||
                normalized == "Validated STEP topology and analytic geometry; Exact still requires trusted verifier truth" ||
                normalized == "Manufacturing feature uses analytic geometry but has no trusted reference validation" ||
                normalized.contains("Exact validation requires") ||
                normalized.contains("Stored Exact measurement is missing") ||
                normalized.contains("does not match trusted reference truth") ||
                normalized.contains("incomplete", ignoreCase = true) ||
                normalized.contains("unvalidated", ignoreCase = true)
        }

        /**
         * Same shape as the exact-ish matcher, with broad case-insensitive tests: approx matches
         * Approximate and approximately. A reason can satisfy both matchers, for example one
         * containing both unvalidated and mesh.
         */
        private fun isMeshDerivedManualReason(reason: String): Boolean {
            val normalized = reason.trim()
            if (normalized.isBlank() || normalized == "Validated STEP topology and analytic geometry against trusted reference truth") {
                return false
            }
            return normalized.contains("Tessellated surface pick without analytic face proof") ||
                normalized.contains("Sampled curve or polyline fallback without analytic curve proof") ||
                normalized.contains("At least one endpoint is approximate") ||
                normalized.contains("STL mesh triangles have no STEP topology") ||
                normalized.contains("Non-STEP source lacks retained STEP topology proof") ||
                normalized.contains("Manufacturing feature dimensions are derived from tessellated or profile geometry") ||
                normalized.contains("mesh", ignoreCase = true) ||
                normalized.contains("fallback", ignoreCase = true) ||
                normalized.contains("non-step", ignoreCase = true) ||
                normalized.contains("approx", ignoreCase = true)
        }

        /**
         * Builds a record from JSON text after removing a leading byte-order mark. Missing keys
         * fall back to empty strings or schema 0, leaving validate to report them; malformed JSON,
         * or an observations entry that is not an object, makes org.json throw.
         */
        fun parse(text: String): ExactnessManualAppCheck {
            val root = JSONObject(text.trimStart('\uFEFF'))
            // Refs and hashes come from one pass over the array, so each hash stays paired with
            // its ref.
            val artifactRefs = root.optJSONArray("artifacts").artifacts()
            val artifacts = artifactRefs.map { it.ref }
            // Only non-blank hashes enter the map, lowercased; if a ref repeats, toMap keeps the
            // last hash while artifacts keeps both refs, so validate still sees the duplicate.
            return ExactnessManualAppCheck(
                schema = root.optInt("schema", 0),
                checkedAt = root.optString("checkedAt").trim(),
                appVersion = root.optString("appVersion").trim(),
                buildName = root.optString("buildName").trim(),
                device = root.optString("device").trim(),
                operator = root.optString("operator").trim(),
                artifacts = artifacts,
                artifactSha256s = artifactRefs
                    .mapNotNull { artifact ->
                        artifact.sha256.takeIf { it.isNotBlank() }?.let { artifact.ref to it.lowercase(Locale.US) }
                    }
                    .toMap(),
                observations = root.optJSONArray("observations")?.let { array ->
                    List(array.length()) { index ->
                        val item = array.getJSONObject(index)
                        // Text fields are trimmed; sourceSha256 is also lowercased like the
                        // artifact hashes.
                        ExactnessManualObservation(
                            id = item.optString("id").trim(),
                            sourceFile = item.optString("sourceFile").trim(),
                            measuredEntities = item.optString("measuredEntities").trim(),
                            exactness = ExactnessLevel.parse(item.optString("exactness"), false),
                            visibleReason = item.optString("visibleReason").trim(),
                            artifactRef = item.optString("artifactRef").trim(),
                            caseId = item.optString("caseId").trim(),
                            truthId = item.optString("truthId").trim(),
                            sourceSha256 = item.optString("sourceSha256").trim().lowercase(Locale.US)
                        )
                    }
                } ?: emptyList()
            )
        }

        /**
         * Intermediate pair from the artifacts array; sha256 stays empty for string entries and
         * for objects without a hash.
         */
        private data class ManualArtifactRef(
            val ref: String,
            val sha256: String = ""
        )

        /**
         * Takes each entry as an object or, for any other value, by its string form. Objects take
         * their ref from ref, then artifact, then artifactRef, and their hash from sha256, then
         * artifactSha256; objects without a usable ref, null entries and blank strings are
         * dropped.
         */
        private fun JSONArray?.artifacts(): List<ManualArtifactRef> {
            if (this == null) return emptyList()
            return (0 until length()).mapNotNull { index ->
                when (val item = opt(index)) {
                    is JSONObject -> {
                        // The first non-blank key wins, and the return skips the whole entry when
                        // all three are blank.
                        val ref = item.optString("ref")
                            .ifBlank { item.optString("artifact") }
                            .ifBlank { item.optString("artifactRef") }
                            .trim()
                            .ifBlank { return@mapNotNull null }
                        ManualArtifactRef(
                            ref = ref,
                            sha256 = item.optString("sha256")
                                .ifBlank { item.optString("artifactSha256") }
                                .trim()
                        )
                    }
                    null -> null
                    else -> item.toString().trim().takeIf { it.isNotBlank() }?.let(::ManualArtifactRef)
                }
            }
        }

        /**
         * Returns up to two issues, one for an unsafe path and one for a disallowed extension; a
         * blank ref returns none.
         */
        private fun validateArtifactRef(field: String, artifact: String): List<ExactnessManualIssue> = buildList {
            val normalized = artifact.trim()
            if (normalized.isBlank()) return@buildList
            // Rejects absolute refs, drive-letter prefixes, backslashes, pipes, and any empty, .
            // or .. segment. Examples: shots/../x.png and shots//x.png fail, as does a trailing
            // slash, while shots/x.png passes.
            val unsafePath = normalized.startsWith("/") ||
                normalized.startsWith("\\") ||
                normalized.contains(Regex("^[A-Za-z]:")) ||
                normalized.contains("\\") ||
                normalized.contains("|") ||
                normalized.split('/').any { segment ->
                    segment.isBlank() || segment == "." || segment == ".."
                }
            if (unsafePath) {
                add(ExactnessManualIssue(field, "Manual check artifact refs must be relative safe paths"))
            }
            // Text after the last dot, or empty when there is no dot, so a ref with no extension
            // fails. A dot in a directory name can make this span a slash, e.g. a.v2/report gives
            // v2/report, which is not allowed.
            val extension = normalized.substringAfterLast('.', "").lowercase(Locale.US)
            if (extension !in EVIDENCE_ARTIFACT_EXTENSIONS) {
                add(ExactnessManualIssue(field, "Manual check artifact refs must point to screenshots or report captures"))
            }
        }
    }
}
