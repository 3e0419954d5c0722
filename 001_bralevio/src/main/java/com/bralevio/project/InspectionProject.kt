/*
 * Converts an inspection project to and from org.json objects and, while loading, re-grades the
 * exactness claims stored on datums and measurements. Loading runs parseProject, then parseWorkset
 * for each workset, then parseDatum and parseMeasurement, which use parseProvenance and
 * parseExactnessEvidence. The project's normalised source fingerprint and source format are passed
 * down this chain because the measurement checks compare against them. A stored EXACT level
 * survives only when every check passes; otherwise it drops to DERIVED_EXACT or APPROXIMATE, and
 * the failed checks are joined into the reason text. Writers put JSONObject.NULL for absent
 * optional values, and the OrNull readers treat an absent key and a JSON null alike.
 */
package com.bralevio.project

import com.bralevio.measure.ExactnessEvidence
import com.bralevio.measure.ExactnessLevel
import com.bralevio.measure.ExactnessReason
import com.bralevio.measure.Measurement
import com.bralevio.measure.exactnessReadinessAuditDeclaresReady
import com.bralevio.measure.exactnessValueForTruthQuantity
import com.bralevio.measure.SHA256_HEX
import com.bralevio.step.SnapProvenance
import com.bralevio.step.StepEntityRef
import com.bralevio.step.Vec3
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Entry names look like ".../mesh_<meshIndex>_<key>.sdm".
internal fun parseExactChunkEntry(entryName: String): ParsedExactChunkEntry? {
    // Only the last path segment is used, so directory names can hold any characters. A missing
    // .sdm suffix is tolerated because removeSuffix then leaves the name unchanged, so
    // "mesh_1_a.txt" gives the key "a.txt".
    val fileName = entryName.substringAfterLast('/').removeSuffix(".sdm")
    // Names that do not start with the prefix, such as "face_1_a.sdm", are not treated as mesh
    // chunks and give null.
    if (!fileName.startsWith("mesh_")) return null
    val remainder = fileName.removePrefix("mesh_")
    val separator = remainder.indexOf('_')
    // The split is at the first underscore, so "mesh_12_top_face" gives mesh index 12 and key
    // "top_face". A remainder with no underscore (index -1) or one that starts with it (index 0)
    // is rejected.
    if (separator <= 0) return null
    // A non-numeric index such as "mesh_x_a" gives null rather than throwing. toIntOrNull accepts
    // a leading minus sign, so "mesh_-1_a" parses with index -1.
    val meshIndex = remainder.substring(0, separator).toIntOrNull() ?: return null
    val key = remainder.substring(separator + 1)
    // A name that ends in the separator, such as "mesh_3_", leaves a blank key and is rejected.
    if (key.isBlank()) return null
    return ParsedExactChunkEntry(meshIndex, key)
}

/**
 * An absent mesh index or datum is written as an explicit JSON null, which parseWorkset reads back
 * as null through optIntOrNull and optJSONObject.
 */
internal fun InspectionWorkset.toJson(): JSONObject {
    val measurementArray = JSONArray()
    measurements.forEach { measurementArray.put(it.toJson()) }
    return JSONObject()
        .put("id", id)
        .put("name", name)
        .put("meshIndex", meshIndex ?: JSONObject.NULL)
        .put("datum", datum?.toJson() ?: JSONObject.NULL)
        .put("measurements", measurementArray)
}

/**
 * Top-level fields all have fallbacks, so an empty object yields a project with default settings,
 * no worksets and no section contours. The nested readers that use getJSONObject throw
 * JSONException when a required point object is missing.
 */
fun parseProject(json: JSONObject): InspectionProject {
    val worksetArray = json.optJSONArray("worksets") ?: JSONArray()
    val visibilityObject = json.optJSONObject("partVisibility") ?: JSONObject()
    // Trimmed and lower-cased so that parseMeasurement can compare it by plain equality with the
    // lower-cased sourceSha256 kept in parsed exactness evidence.
    val sourceFingerprint = json.optString("sourceFingerprint").trim().lowercase(Locale.ROOT)
    val sourceName = json.optString("sourceName", "PartLens model")
    // optString returns an empty string for a missing key, and the literal string "null" is also
    // treated as no path.
    val localSourcePath = json.optString("localSourcePath").takeIf { it.isNotBlank() && it != "null" }
    // An explicit non-blank format wins. Otherwise inferSourceFormat maps the extension of the
    // local path, or of the name when there is no path. The default name has no dot, so a project
    // with neither key is treated as STEP.
    val sourceFormat = json.optStringOrNull("sourceFormat") ?: inferSourceFormat(localSourcePath ?: sourceName)
    // When sectionContours is absent the list size is 0, so the generator lambda and its array!!
    // never run.
    return InspectionProject(
        schemaVersion = json.optInt("schemaVersion", InspectionProject.SCHEMA_VERSION),
        sourceFingerprint = sourceFingerprint,
        sourceName = sourceName,
        sourceFormat = sourceFormat,
        localSourcePath = localSourcePath,
        activeWorksetId = json.optString("activeWorksetId", InspectionProject.ASSEMBLY_WORKSET_ID),
        dimensionDisplayMode = runCatching {
            // valueOf throws for an unknown or differently cased name, and runCatching turns that
            // into NUMBERS.
            DimensionDisplayMode.valueOf(json.optString("dimensionDisplayMode", DimensionDisplayMode.NUMBERS.name))
        }.getOrDefault(DimensionDisplayMode.NUMBERS),
        showAllMeasuredWorksets = json.optBoolean("showAllMeasuredWorksets", false),
        pmiVisible = json.optBoolean("pmiVisible", true),
        featureEvidenceVisible = json.optBoolean("featureEvidenceVisible", true),
        partVisibility = buildMap {
            // JSON object keys are strings, so each is converted back to a part index. Keys that
            // are not integers are dropped, and a non-boolean value defaults to visible.
            visibilityObject.keys().forEach { key ->
                key.toIntOrNull()?.let { put(it, visibilityObject.optBoolean(key, true)) }
            }
        },
        sectionContours = json.optJSONArray("sectionContours").let { array ->
            List(array?.length() ?: 0) { index ->
                parseSectionContourProfile(array!!.getJSONObject(index))
            }
        },
        worksets = List(worksetArray.length()) { index ->
            parseWorkset(worksetArray.getJSONObject(index), sourceFingerprint, sourceFormat)
        }
    )
}

/**
 * originExact is written alongside originExactness, and on reload parseDatum passes both to
 * ExactnessLevel.parse. Provenance is written as JSON null when toJsonOrNull reports nothing
 * present.
 */
private fun SavedDatum.toJson(): JSONObject = JSONObject()
    .put("origin", origin.toJson())
    .put("xAxis", xAxis.toJson())
    .put("yAxis", yAxis.toJson())
    .put("zAxis", zAxis.toJson())
    .put("originLabel", originLabel)
    .put("originExact", originExact)
    .put("originExactness", originExactness.name)
    .put("originExactnessReason", originExactnessReason)
    .put("originProvenance", originProvenance.toJsonOrNull() ?: JSONObject.NULL)
    .put("originOwnerMeshIndex", originOwnerMeshIndex ?: JSONObject.NULL)
    .put("originOwnerNodeIndex", originOwnerNodeIndex ?: JSONObject.NULL)
    .put("originOwnerName", originOwnerName ?: JSONObject.NULL)
    .put("originLocal", originLocal?.toJson() ?: JSONObject.NULL)
    .put("face", face?.toJson() ?: JSONObject.NULL)

/**
 * The project's fingerprint and format are forwarded so each measurement is re-graded against the
 * project source. A missing id or name falls back to the assembly workset constants.
 */
private fun parseWorkset(json: JSONObject, sourceFingerprint: String, sourceFormat: String): InspectionWorkset {
    val measurementArray = json.optJSONArray("measurements") ?: JSONArray()
    return InspectionWorkset(
        id = json.optString("id", InspectionProject.ASSEMBLY_WORKSET_ID),
        name = json.optString("name", InspectionProject.ASSEMBLY_WORKSET_NAME),
        meshIndex = json.optIntOrNull("meshIndex"),
        datum = json.optJSONObject("datum")?.let { parseDatum(it, sourceFormat) },
        measurements = List(measurementArray.length()) { index ->
            parseMeasurement(measurementArray.getJSONObject(index), sourceFingerprint, sourceFormat)
        }
    )
}

private fun parseDatum(json: JSONObject, sourceFormat: String): SavedDatum {
    // A missing originExact key defaults to true before it is combined with the explicit level by
    // ExactnessLevel.parse.
    val legacyExact = json.optBoolean("originExact", true)
    val explicitExactness = json.optStringOrNull("originExactness")
    val parsedExactness = ExactnessLevel.parse(explicitExactness, legacyExact)
    // Non-null only for a non-STEP source whose parsed level is not APPROXIMATE. When set, it
    // forces the datum to APPROXIMATE below.
    val importReason = nonStepImportReason(sourceFormat, parsedExactness)
    val explicitReason = json.optStringOrNull("originExactnessReason")
    val originProvenance = parseProvenance(json.optJSONObject("originProvenance"))
    val originOwnerMeshIndex = json.optIntOrNull("originOwnerMeshIndex")
    val originOwnerNodeIndex = json.optIntOrNull("originOwnerNodeIndex")
    val originLocal = json.optJSONObject("originLocal")?.toVec3()
    val datumFace = json.optJSONObject("face")?.toDatumFace()
    // Only a parsed EXACT level is checked. The missing-evidence reason is added unconditionally,
    // so this list is never empty for EXACT. A datum read as EXACT therefore always leaves as
    // DERIVED_EXACT, or as APPROXIMATE when importReason is set.
    val exactDemotionReasons = if (parsedExactness != ExactnessLevel.EXACT) {
        emptyList()
    } else {
        buildList {
            if (importReason != null) {
                add("Exact validation requires STEP/STP source geometry")
            }
            add("Stored Exact measurement is missing validation evidence")
            // Placement proof needs all three of the owner mesh index, the owner node index and
            // the local origin.
            if (originOwnerMeshIndex == null || originOwnerNodeIndex == null || originLocal == null) {
                add("Exact validation requires retained STEP placement or transform proof")
            }
            // parseProvenance has already dropped entities with a zero id or a blank role or type,
            // so only usable references count here.
            if (originProvenance.entities.isEmpty()) {
                add("Exact validation requires both endpoints to carry STEP provenance")
            }
        }
    }
    // Order matters. The non-STEP import case is checked first, so it yields APPROXIMATE even
    // though it also has demotion reasons. For example, an STL project with a stored EXACT datum
    // gets APPROXIMATE, while the same datum from a STEP project gets DERIVED_EXACT.
    val originExactness = when {
        importReason != null -> ExactnessLevel.APPROXIMATE
        exactDemotionReasons.isNotEmpty() -> ExactnessLevel.DERIVED_EXACT
        else -> parsedExactness
    }
    // In the import case, safeImportedReason filters the stored reason text before joining. In the
    // demotion case the text is kept as stored, and when it is absent the default text for the
    // parsed level is used, not the one for the demoted level.
    val originExactnessReason = when {
        importReason != null -> ExactnessReason.combine(
            originExactness,
            importReason,
            *exactDemotionReasons.toTypedArray(),
            safeImportedReason(explicitReason)
        )
        exactDemotionReasons.isNotEmpty() -> ExactnessReason.combine(
            originExactness,
            *exactDemotionReasons.toTypedArray(),
            explicitReason ?: ExactnessReason.defaultFor(parsedExactness)
        )
        else -> explicitReason ?: ExactnessReason.defaultFor(originExactness)
    }
    // origin and the three axes are read with getJSONObject, which throws JSONException if any of
    // them is missing; every other field has a fallback. originExact is recomputed from the final
    // level rather than copied from the stored flag.
    return SavedDatum(
        origin = json.getJSONObject("origin").toVec3(),
        xAxis = json.getJSONObject("xAxis").toVec3(),
        yAxis = json.getJSONObject("yAxis").toVec3(),
        zAxis = json.getJSONObject("zAxis").toVec3(),
        originLabel = json.optString("originLabel", "Point"),
        originExact = originExactness.isLegacyExact,
        originExactness = originExactness,
        originExactnessReason = originExactnessReason,
        originProvenance = originProvenance,
        originOwnerMeshIndex = originOwnerMeshIndex,
        originOwnerNodeIndex = originOwnerNodeIndex,
        originOwnerName = json.optStringOrNull("originOwnerName"),
        originLocal = originLocal,
        face = datumFace
    )
}

/**
 * Nullable ids and names become JSON nulls, so toDatumFace reads them back as null instead of zero
 * or an empty string.
 */
private fun SavedDatumFace.toJson(): JSONObject = JSONObject()
    .put("meshIndex", meshIndex ?: JSONObject.NULL)
    .put("nodeIndex", nodeIndex ?: JSONObject.NULL)
    .put("nodeName", nodeName ?: JSONObject.NULL)
    .put("faceEntityId", faceEntityId ?: JSONObject.NULL)
    .put("surfaceEntityId", surfaceEntityId ?: JSONObject.NULL)
    .put("facePoint", facePoint.toJson())
    .put("normal", normal.toJson())
    .put("inwardNormal", inwardNormal.toJson())
    .put("centroid", centroid.toJson())
    .put("outerLoop", JSONArray().apply {
        outerLoop.forEach { put(it.toJson()) }
    })
    .put("corners", JSONArray().apply {
        corners.forEach { put(it.toJson()) }
    })
    .put("exact", exact)
    .put("provenance", provenance.toJsonOrNull() ?: JSONObject.NULL)

private fun SavedDatumFaceCorner.toJson(): JSONObject = JSONObject()
    .put("label", label)
    .put("point", point.toJson())
    .put("exact", exact)

/**
 * The four point fields are required and throw when missing. The outer loop and corners default to
 * empty lists, exact defaults to false, and missing provenance becomes SnapProvenance.EMPTY.
 */
private fun JSONObject.toDatumFace(): SavedDatumFace =
    SavedDatumFace(
        meshIndex = optIntOrNull("meshIndex"),
        nodeIndex = optIntOrNull("nodeIndex"),
        nodeName = optStringOrNull("nodeName"),
        faceEntityId = optLongOrNull("faceEntityId"),
        surfaceEntityId = optLongOrNull("surfaceEntityId"),
        facePoint = getJSONObject("facePoint").toVec3(),
        normal = getJSONObject("normal").toVec3(),
        inwardNormal = getJSONObject("inwardNormal").toVec3(),
        centroid = getJSONObject("centroid").toVec3(),
        outerLoop = optJSONArray("outerLoop")?.toVecList().orEmpty(),
        corners = optJSONArray("corners")?.toDatumFaceCornerList().orEmpty(),
        exact = optBoolean("exact", false),
        provenance = parseProvenance(optJSONObject("provenance"))
    )

private fun JSONArray.toDatumFaceCornerList(): List<SavedDatumFaceCorner> =
    List(length()) { index ->
        val item = getJSONObject(index)
        // A missing label is numbered from one, so the first corner gets "Corner 1". The point is
        // required.
        SavedDatumFaceCorner(
            label = item.optString("label", "Corner ${index + 1}"),
            point = item.getJSONObject("point").toVec3(),
            exact = item.optBoolean("exact", false)
        )
    }

/**
 * Each array element must be an object; a non-object element makes getJSONObject throw.
 */
private fun JSONArray.toVecList(): List<Vec3> =
    List(length()) { index ->
        getJSONObject(index).toVec3()
    }

/**
 * Evidence is written only when present, and parseMeasurement keeps it only if the measurement is
 * still EXACT after re-grading. Evidence on a demoted measurement is therefore dropped on the next
 * load. Label offsets are widened to double for JSON and narrowed back to float on read.
 */
private fun Measurement.toJson(): JSONObject = JSONObject()
    .put("a", a.toJson())
    .put("b", b.toJson())
    .put("valueMm", valueMm)
    .put("exact", exact)
    .put("exactness", exactness.name)
    .put("exactnessReason", exactnessReason)
    .put("exactnessEvidence", exactnessEvidence?.toJson() ?: JSONObject.NULL)
    .put("dx", dx)
    .put("dy", dy)
    .put("dz", dz)
    .put("perpendicular", perpendicular ?: JSONObject.NULL)
    .put("angle", angle ?: JSONObject.NULL)
    .put("kind", kind)
    .put("radius", radius ?: JSONObject.NULL)
    .put("depth", depth ?: JSONObject.NULL)
    .put("labelOffsetX", labelOffsetX.toDouble())
    .put("labelOffsetY", labelOffsetY.toDouble())
    .put("worksetId", worksetId)
    .put("worksetName", worksetName)
    .put("aOwnerMeshIndex", aOwnerMeshIndex ?: JSONObject.NULL)
    .put("bOwnerMeshIndex", bOwnerMeshIndex ?: JSONObject.NULL)
    .put("aOwnerNodeIndex", aOwnerNodeIndex ?: JSONObject.NULL)
    .put("bOwnerNodeIndex", bOwnerNodeIndex ?: JSONObject.NULL)
    .put("aOwnerName", aOwnerName ?: JSONObject.NULL)
    .put("bOwnerName", bOwnerName ?: JSONObject.NULL)
    .put("aLocal", aLocal?.toJson() ?: JSONObject.NULL)
    .put("bLocal", bLocal?.toJson() ?: JSONObject.NULL)
    .put("aProvenance", aProvenance.toJsonOrNull() ?: JSONObject.NULL)
    .put("bProvenance", bProvenance.toJsonOrNull() ?: JSONObject.NULL)

/**
 * Rebuilds a measurement and decides its exactness from what was stored. The parsed level acts as
 * an upper bound, and each failed check lowers it. All checks are computed first, the reason lists
 * are built from them, and the final level and reason text depend on which lists are non-empty.
 */
private fun parseMeasurement(json: JSONObject, sourceFingerprint: String, sourceFormat: String): Measurement {
    // A missing exact flag defaults to true. A stored false, together with any level other than
    // APPROXIMATE, feeds approximateEndpointReasons below.
    val legacyExact = json.optBoolean("exact", true)
    val explicitExactness = json.optStringOrNull("exactness")
    val parsedExactness = ExactnessLevel.parse(explicitExactness, legacyExact)
    val importReason = nonStepImportReason(sourceFormat, parsedExactness)
    val exactnessEvidenceJson = json.optJSONObject("exactnessEvidence")
    // Null when the evidence object is absent or fails any required check in
    // parseExactnessEvidence. The raw object is kept so importExactnessEvidenceIssues can explain
    // the failure.
    val exactnessEvidence = parseExactnessEvidence(exactnessEvidenceJson)
    val explicitReason = json.optStringOrNull("exactnessReason")
    val aWorld = json.getJSONObject("a").toVec3()
    val bWorld = json.getJSONObject("b").toVec3()
    // org.json optDouble returns NaN for a missing or non-numeric value, so absent required
    // numbers show up later as non-finite values rather than as zero.
    val valueMm = json.optDouble("valueMm")
    val dx = json.optDouble("dx")
    val dy = json.optDouble("dy")
    val dz = json.optDouble("dz")
    val perpendicular = json.optDoubleOrNull("perpendicular")
    val angle = json.optDoubleOrNull("angle")
    val radius = json.optDoubleOrNull("radius")
    val depth = json.optDoubleOrNull("depth")
    val aOwnerMeshIndex = json.optIntOrNull("aOwnerMeshIndex")
    val bOwnerMeshIndex = json.optIntOrNull("bOwnerMeshIndex")
    val aOwnerNodeIndex = json.optIntOrNull("aOwnerNodeIndex")
    val bOwnerNodeIndex = json.optIntOrNull("bOwnerNodeIndex")
    val aLocal = json.optJSONObject("aLocal")?.toVec3()
    val bLocal = json.optJSONObject("bLocal")?.toVec3()
    val aProvenance = parseProvenance(json.optJSONObject("aProvenance"))
    val bProvenance = parseProvenance(json.optJSONObject("bProvenance"))
    // True only when both endpoints keep an owner mesh index, an owner node index and a local
    // position; any one missing value fails it.
    val hasEndpointTransformProof = aOwnerMeshIndex != null &&
        bOwnerMeshIndex != null &&
        aOwnerNodeIndex != null &&
        bOwnerNodeIndex != null &&
        aLocal != null &&
        bLocal != null
    // Both endpoints need at least one entity left after the filtering in parseProvenance.
    val hasEndpointProvenanceProof = aProvenance.entities.isNotEmpty() &&
        bProvenance.entities.isNotEmpty()
    // Needs the project fingerprint to match SHA256_HEX and to equal the evidence source hash.
    // Both sides are lower-cased before this comparison.
    val hasMatchingSourceHash = exactnessEvidence != null &&
        SHA256_HEX.matches(sourceFingerprint) &&
        exactnessEvidence.sourceSha256 == sourceFingerprint
    // Needs the project's format to be STEP or STP, and the evidence itself to report STEP source
    // proof.
    val hasMatchingSourceFormat = exactnessEvidence != null &&
        isStepSourceFormat(sourceFormat) &&
        exactnessEvidence.hasStepSourceProof
    // Hands matchesEndpointTransform the owner indices and the local and world positions read
    // above, so the evidence is checked against this record's own endpoints.
    val hasMatchingEndpointTransformProof = exactnessEvidence != null &&
        exactnessEvidence.matchesEndpointTransform(
            aOwnerMeshIndex = aOwnerMeshIndex,
            bOwnerMeshIndex = bOwnerMeshIndex,
            aOwnerNodeIndex = aOwnerNodeIndex,
            bOwnerNodeIndex = bOwnerNodeIndex,
            aLocal = aLocal,
            bLocal = bLocal,
            aWorld = aWorld,
            bWorld = bWorld
        )
    val hasMatchingEndpointProvenanceProof = exactnessEvidence != null &&
        exactnessEvidence.matchesEndpointProvenance(aProvenance, bProvenance)
    // A temporary Measurement is rebuilt from the stored numbers, with its other constructor
    // parameters at their defaults. exactnessValueForTruthQuantity then picks the value named by
    // the evidence truth quantity, and the evidence checks that value.
    val hasMatchingMeasurementValues = exactnessEvidence != null &&
        exactnessEvidence.matchesMeasuredValue(
            exactnessValueForTruthQuantity(
                Measurement(
                    a = aWorld,
                    b = bWorld,
                    valueMm = valueMm,
                    dx = dx,
                    dy = dy,
                    dz = dz,
                    perpendicular = perpendicular,
                    angle = angle,
                    radius = radius,
                    depth = depth
                ),
                exactnessEvidence.truthQuantity
            )
        )
    // Built only for a parsed EXACT level; for any other level the list is empty. Messages can
    // repeat, since the STEP source message can be added twice, so distinct keeps one copy of
    // each.
    val exactDemotionReasons = if (parsedExactness != ExactnessLevel.EXACT) {
        emptyList()
    } else {
        buildList {
            if (!isStepSourceFormat(sourceFormat)) {
                add("Exact validation requires STEP/STP source geometry")
            }
            // Without parsed evidence, the raw JSON is inspected to name the missing parts. The
            // match checks are skipped here because they all need parsed evidence.
            if (exactnessEvidence == null) {
                addAll(importExactnessEvidenceIssues(exactnessEvidenceJson))
            } else {
                // The evidence reports its own missing proofs first. Then each failed comparison
                // against the stored measurement adds a message.
                addAll(exactnessEvidence.missingExactProofReasons())
                if (!hasMatchingSourceFormat) {
                    add("Exact validation requires STEP/STP source geometry")
                }
                if (!hasMatchingSourceHash) {
                    add("Exact validation requires matching hashed STEP source evidence")
                }
                if (!hasMatchingMeasurementValues) {
                    add("Exact validation requires persisted measured and truth values to match")
                }
                if (!hasMatchingEndpointProvenanceProof) {
                    add("Exact validation requires persisted endpoint provenance fingerprints")
                }
                if (!hasMatchingEndpointTransformProof) {
                    add("Exact validation requires persisted endpoint transform fingerprints")
                }
            }
            // These two structural checks run whether or not evidence exists.
            if (!hasEndpointTransformProof) {
                add("Exact validation requires retained STEP placement or transform proof")
            }
            if (!hasEndpointProvenanceProof) {
                add("Exact validation requires both endpoints to carry STEP provenance")
            }
        }.distinct()
    }
    // Applies to every parsed level except APPROXIMATE, so a DERIVED_EXACT measurement with a
    // missing value also gains a reason. The message text equals the value-mismatch message, so
    // distinct merges the two.
    val valueInstabilityReasons = buildList {
        if (parsedExactness == ExactnessLevel.APPROXIMATE) return@buildList
        if (!hasFiniteMeasurementValues(aWorld, bWorld, valueMm, dx, dy, dz, perpendicular, angle, radius, depth)) {
            add("Exact validation requires persisted measured and truth values to match")
        }
    }
    // Non-empty only when the stored exact flag is false and the parsed level is not APPROXIMATE,
    // that is, when the level and the legacy flag disagree.
    val approximateEndpointReasons = buildList {
        if (legacyExact) return@buildList
        if (parsedExactness == ExactnessLevel.APPROXIMATE) return@buildList
        add("At least one endpoint is approximate")
        add("Exact validation requires a non-approximate analytic measurement")
    }
    // The lists are joined in this order and deduplicated, so a message shared by two lists
    // appears once in the reason text.
    val exactnessDemotionReasons = (exactDemotionReasons + valueInstabilityReasons + approximateEndpointReasons).distinct()
    // The first match wins. For example, a STEP measurement stored as EXACT with exact true and
    // full evidence, but with bLocal missing, fails the transform checks and becomes
    // DERIVED_EXACT. The same record with exact false becomes APPROXIMATE.
    val exactness = when {
        importReason != null -> ExactnessLevel.APPROXIMATE
        approximateEndpointReasons.isNotEmpty() -> ExactnessLevel.APPROXIMATE
        exactnessDemotionReasons.isNotEmpty() -> ExactnessLevel.DERIVED_EXACT
        else -> parsedExactness
    }
    // The first branch is the pure demotion case and keeps the stored reason. The second covers
    // non-STEP imports and approximate endpoints: the stored reason passes through
    // safeImportedReason, and an empty string is passed when there is no import reason. Otherwise
    // the stored or default reason is used unchanged.
    val exactnessReason = when {
        importReason == null && approximateEndpointReasons.isEmpty() && exactnessDemotionReasons.isNotEmpty() -> ExactnessReason.combine(
            exactness,
            *exactnessDemotionReasons.toTypedArray(),
            explicitReason ?: ExactnessReason.defaultFor(parsedExactness)
        )
        importReason != null || approximateEndpointReasons.isNotEmpty() -> ExactnessReason.combine(
            exactness,
            importReason ?: "",
            *exactnessDemotionReasons.toTypedArray(),
            safeImportedReason(explicitReason)
        )
        else -> explicitReason ?: ExactnessReason.defaultFor(exactness)
    }
    // The arguments mix positional and named forms, so the positional ones must stay in
    // constructor order. exact is recomputed from the final level, and evidence is kept only for a
    // measurement that remains EXACT.
    return Measurement(
        aWorld,
        bWorld,
        valueMm,
        exact = exactness.isLegacyExact,
        dx,
        dy,
        dz,
        perpendicular,
        angle,
        json.optString("kind"),
        radius,
        depth,
        labelOffsetX = json.optDouble("labelOffsetX", 0.0).toFloat(),
        labelOffsetY = json.optDouble("labelOffsetY", 0.0).toFloat(),
        worksetId = json.optString("worksetId", InspectionProject.ASSEMBLY_WORKSET_ID),
        worksetName = json.optString("worksetName", InspectionProject.ASSEMBLY_WORKSET_NAME),
        aOwnerMeshIndex = aOwnerMeshIndex,
        bOwnerMeshIndex = bOwnerMeshIndex,
        aOwnerNodeIndex = aOwnerNodeIndex,
        bOwnerNodeIndex = bOwnerNodeIndex,
        aOwnerName = json.optStringOrNull("aOwnerName"),
        bOwnerName = json.optStringOrNull("bOwnerName"),
        aLocal = aLocal,
        bLocal = bLocal,
        exactness = exactness,
        exactnessReason = exactnessReason,
        exactnessEvidence = exactnessEvidence.takeIf { exactness == ExactnessLevel.EXACT },
        aProvenance = aProvenance,
        bProvenance = bProvenance
    )
}

/**
 * Re-reads raw evidence to name the parts that are missing. It is called only after
 * parseExactnessEvidence returned null, and its first message is always the missing-evidence
 * message.
 */
private fun importExactnessEvidenceIssues(json: JSONObject?): List<String> {
    // With no evidence object at all, only the generic message is reported.
    if (json == null) return listOf("Stored Exact measurement is missing validation evidence")
    return buildList {
        add("Stored Exact measurement is missing validation evidence")
        val sourceName = json.optString("truthSourceName").trim()
        val sourceVersion = json.optString("truthSourceVersion").trim()
        val method = json.optString("truthMethod").trim()
        val command = json.optString("truthSourceCommand").trim()
        // A source name of "unknown" in any letter case is treated like a blank one.
        if (
            sourceName.isBlank() ||
            sourceName.equals("unknown", ignoreCase = true) ||
            sourceVersion.isBlank() ||
            method.isBlank() ||
            command.isBlank()
        ) {
            add("Exact validation requires auditable truth source version, method, and command")
        }
        val artifact = json.optString("truthArtifact").trim()
        val artifactSha256 = json.optString("truthArtifactSha256").trim()
        // The artifact hash must match SHA256_HEX after trimming; it is not lower-cased first.
        if (artifact.isBlank() || !SHA256_HEX.matches(artifactSha256)) {
            add("Exact validation requires hashed offline truth artifact evidence")
        }
        val truthId = json.optString("truthId").trim()
        // The quantity and both refs each fall back to a shorter key name when the prefixed key is
        // blank, in the same way parseExactnessEvidence reads them.
        val quantity = json.optString("truthQuantity").ifBlank { json.optString("quantity") }.trim()
        val aRef = json.optString("truthARef").ifBlank { json.optString("aRef") }.trim()
        val bRef = json.optString("truthBRef").ifBlank { json.optString("bRef") }.trim()
        if (truthId.isBlank() || quantity.isBlank() || aRef.isBlank() || bRef.isBlank()) {
            add("Exact validation requires reference quantity and snap target refs")
        }
        val sourceSha256 = json.optString("sourceSha256").trim()
        if (!SHA256_HEX.matches(sourceSha256)) {
            add("Exact validation requires matching hashed STEP source evidence")
        }
        val productionReadinessFingerprint = json.optString("productionReadinessFingerprint").trim()
        val productionReadinessAudit = json.optString("productionReadinessAudit").trim()
        val crossKernelTruthProofs = json.optJSONArray("crossKernelTruthProofs")
        val manualAppArtifactSha256s = json.optJSONArray("manualAppArtifactSha256s")
        val manualAppBindingKeys = json.optJSONArray("manualAppBindingKeys")
        val manualAppArtifactProofs = json.optJSONArray("manualAppArtifactProofs")
        // All four arrays must be present and non-empty, the fingerprint must match SHA256_HEX,
        // and exactnessReadinessAuditDeclaresReady must accept the audit text. Any failure adds
        // the single corpus message.
        if (
            !SHA256_HEX.matches(productionReadinessFingerprint) ||
            !exactnessReadinessAuditDeclaresReady(productionReadinessAudit) ||
            crossKernelTruthProofs == null ||
            crossKernelTruthProofs.length() == 0 ||
            manualAppArtifactSha256s == null ||
            manualAppArtifactSha256s.length() == 0 ||
            manualAppBindingKeys == null ||
            manualAppBindingKeys.length() == 0 ||
            manualAppArtifactProofs == null ||
            manualAppArtifactProofs.length() == 0
        ) {
            add("Exact validation requires a production-ready exactness corpus")
        }
    }.distinct()
}

/**
 * Each set is sorted before writing, so the same evidence always serialises with the same element
 * order. Nullable numbers become JSON null.
 */
private fun ExactnessEvidence.toJson(): JSONObject = JSONObject()
    .put("truthId", truthId)
    .put("truthQuantity", truthQuantity)
    .put("truthARef", truthARef)
    .put("truthBRef", truthBRef)
    .put("truthSourceName", truthSourceName)
    .put("truthSourceVersion", truthSourceVersion)
    .put("truthMethod", truthMethod)
    .put("truthSourceCommand", truthSourceCommand)
    .put("truthArtifact", truthArtifact)
    .put("truthArtifactSha256", truthArtifactSha256)
    .put("sourceFormatName", sourceFormatName)
    .put("sourceSha256", sourceSha256)
    .put("crossKernelSourceNames", JSONArray().also { array ->
        crossKernelSourceNames.sorted().forEach { array.put(it) }
    })
    .put("crossKernelArtifactSha256s", JSONArray().also { array ->
        crossKernelArtifactSha256s.sorted().forEach { array.put(it) }
    })
    .put("crossKernelTruthProofs", JSONArray().also { array ->
        crossKernelTruthProofs.sorted().forEach { array.put(it) }
    })
    .put("productionReadinessFingerprint", productionReadinessFingerprint)
    .put("productionReadinessAudit", productionReadinessAudit)
    .put("manualAppArtifactSha256s", JSONArray().also { array ->
        manualAppArtifactSha256s.sorted().forEach { array.put(it) }
    })
    .put("manualAppBindingKeys", JSONArray().also { array ->
        manualAppBindingKeys.sorted().forEach { array.put(it) }
    })
    .put("manualAppArtifactProofs", JSONArray().also { array ->
        manualAppArtifactProofs.sorted().forEach { array.put(it) }
    })
    .put("errorMm", errorMm ?: JSONObject.NULL)
    .put("measuredValueMm", measuredValueMm ?: JSONObject.NULL)
    .put("truthValueMm", truthValueMm ?: JSONObject.NULL)
    .put("toleranceMm", toleranceMm)
    .put("unitName", unitName)
    .put("unitScaleToMillimetres", unitScaleToMillimetres ?: JSONObject.NULL)
    .put("exactGraphFingerprint", exactGraphFingerprint)
    .put("exactGraphRetainedEntityCount", exactGraphRetainedEntityCount)
    .put("exactGraphTopologyEntityCount", exactGraphTopologyEntityCount)
    .put("exactGraphGeometryEntityCount", exactGraphGeometryEntityCount)
    .put("exactGraphUnitEntityCount", exactGraphUnitEntityCount)
    .put("exactGraphPlacementEntityCount", exactGraphPlacementEntityCount)
    .put("aProvenanceFingerprint", aProvenanceFingerprint)
    .put("bProvenanceFingerprint", bProvenanceFingerprint)
    .put("aEndpointFingerprint", aEndpointFingerprint)
    .put("bEndpointFingerprint", bEndpointFingerprint)
    .put("aTransformFingerprint", aTransformFingerprint)
    .put("bTransformFingerprint", bTransformFingerprint)

/**
 * Returns null as soon as any required field fails, so partial evidence is never built.
 * parseMeasurement then uses importExactnessEvidenceIssues to explain the rejection.
 */
private fun parseExactnessEvidence(json: JSONObject?): ExactnessEvidence? {
    if (json == null) return null
    // truthId and the five truth-source fields read after it must be non-blank. The quantity and
    // the two refs are accepted here even when blank.
    val truthId = json.optString("truthId").takeIf { it.isNotBlank() } ?: return null
    val truthQuantity = json.optString("truthQuantity").ifBlank { json.optString("quantity") }.trim()
    val truthARef = json.optString("truthARef").ifBlank { json.optString("aRef") }.trim()
    val truthBRef = json.optString("truthBRef").ifBlank { json.optString("bRef") }.trim()
    val truthSourceName = json.optString("truthSourceName").takeIf { it.isNotBlank() } ?: return null
    val truthSourceVersion = json.optString("truthSourceVersion").takeIf { it.isNotBlank() } ?: return null
    val truthMethod = json.optString("truthMethod").takeIf { it.isNotBlank() } ?: return null
    val truthSourceCommand = json.optString("truthSourceCommand").takeIf { it.isNotBlank() } ?: return null
    val truthArtifact = json.optString("truthArtifact").takeIf { it.isNotBlank() } ?: return null
    // Both hashes must match SHA256_HEX as read, and they are lower-cased only when the evidence
    // is built.
    val truthArtifactSha256 = json.optString("truthArtifactSha256").takeIf { SHA256_HEX.matches(it) } ?: return null
    val sourceFormatName = json.optString("sourceFormatName").trim()
    val sourceSha256 = json.optString("sourceSha256").takeIf { SHA256_HEX.matches(it) } ?: return null
    // Each string array becomes a set: entries are trimmed, blanks are dropped, duplicates are
    // merged, and a missing array gives an empty set. Only the two artifact hash sets are also
    // lower-cased.
    val crossKernelSourceNames = json.optJSONArray("crossKernelSourceNames")
        ?.let { array ->
            buildSet {
                for (index in 0 until array.length()) {
                    array.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
                }
            }
        }
        .orEmpty()
    val crossKernelArtifactSha256s = json.optJSONArray("crossKernelArtifactSha256s")
        ?.let { array ->
            buildSet {
                for (index in 0 until array.length()) {
                    array.optString(index).trim().lowercase(Locale.ROOT).takeIf(String::isNotBlank)?.let(::add)
                }
            }
        }
        .orEmpty()
    val crossKernelTruthProofs = json.optJSONArray("crossKernelTruthProofs")
        ?.let { array ->
            buildSet {
                for (index in 0 until array.length()) {
                    array.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
                }
            }
        }
        .orEmpty()
    val productionReadinessFingerprint = json.optString("productionReadinessFingerprint")
        .trim()
        .lowercase(Locale.ROOT)
    val productionReadinessAudit = json.optString("productionReadinessAudit").trim()
    val manualAppArtifactSha256s = json.optJSONArray("manualAppArtifactSha256s")
        ?.let { array ->
            buildSet {
                for (index in 0 until array.length()) {
                    array.optString(index).trim().lowercase(Locale.ROOT).takeIf(String::isNotBlank)?.let(::add)
                }
            }
        }
        .orEmpty()
    val manualAppBindingKeys = json.optJSONArray("manualAppBindingKeys")
        ?.let { array ->
            buildSet {
                for (index in 0 until array.length()) {
                    array.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
                }
            }
        }
        .orEmpty()
    val manualAppArtifactProofs = json.optJSONArray("manualAppArtifactProofs")
        ?.let { array ->
            buildSet {
                for (index in 0 until array.length()) {
                    array.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
                }
            }
        }
        .orEmpty()
    // errorMm and toleranceMm are required, finite and not negative. The measured, truth and unit
    // scale values are optional and become null when missing or non-finite, and the unit scale
    // must also be positive.
    val errorMm = json.optDoubleOrNull("errorMm")?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    val measuredValueMm = json.optDoubleOrNull("measuredValueMm")?.takeIf { it.isFinite() }
    val truthValueMm = json.optDoubleOrNull("truthValueMm")?.takeIf { it.isFinite() }
    val toleranceMm = json.optDoubleOrNull("toleranceMm")?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    val unitName = json.optString("unitName").trim()
    val unitScaleToMillimetres = json.optDoubleOrNull("unitScaleToMillimetres")
        ?.takeIf { it.isFinite() && it > 0.0 }
    // Fingerprints are only trimmed and lower-cased here, not format-checked, and a missing one
    // becomes an empty string.
    val exactGraphFingerprint = json.optString("exactGraphFingerprint").trim().lowercase(Locale.ROOT)
    // Entity counts default to 0 when absent.
    val exactGraphRetainedEntityCount = json.optInt("exactGraphRetainedEntityCount", 0)
    val exactGraphTopologyEntityCount = json.optInt("exactGraphTopologyEntityCount", 0)
    val exactGraphGeometryEntityCount = json.optInt("exactGraphGeometryEntityCount", 0)
    val exactGraphUnitEntityCount = json.optInt("exactGraphUnitEntityCount", 0)
    val exactGraphPlacementEntityCount = json.optInt("exactGraphPlacementEntityCount", 0)
    val aProvenanceFingerprint = json.optString("aProvenanceFingerprint").trim().lowercase(Locale.ROOT)
    val bProvenanceFingerprint = json.optString("bProvenanceFingerprint").trim().lowercase(Locale.ROOT)
    val aEndpointFingerprint = json.optString("aEndpointFingerprint").trim().lowercase(Locale.ROOT)
    val bEndpointFingerprint = json.optString("bEndpointFingerprint").trim().lowercase(Locale.ROOT)
    val aTransformFingerprint = json.optString("aTransformFingerprint").trim().lowercase(Locale.ROOT)
    val bTransformFingerprint = json.optString("bTransformFingerprint").trim().lowercase(Locale.ROOT)
    // Evidence whose recorded error exceeds its tolerance is rejected. For example, errorMm 0.002
    // with toleranceMm 0.001 returns null, while equal values pass.
    if (errorMm > toleranceMm) return null
    return ExactnessEvidence(
        truthId = truthId,
        truthQuantity = truthQuantity,
        truthARef = truthARef,
        truthBRef = truthBRef,
        truthSourceName = truthSourceName,
        truthSourceVersion = truthSourceVersion,
        truthMethod = truthMethod,
        truthSourceCommand = truthSourceCommand,
        truthArtifact = truthArtifact,
        truthArtifactSha256 = truthArtifactSha256.lowercase(Locale.ROOT),
        sourceFormatName = sourceFormatName,
        errorMm = errorMm,
        measuredValueMm = measuredValueMm,
        truthValueMm = truthValueMm,
        toleranceMm = toleranceMm,
        unitName = unitName,
        unitScaleToMillimetres = unitScaleToMillimetres,
        exactGraphFingerprint = exactGraphFingerprint,
        exactGraphRetainedEntityCount = exactGraphRetainedEntityCount,
        exactGraphTopologyEntityCount = exactGraphTopologyEntityCount,
        exactGraphGeometryEntityCount = exactGraphGeometryEntityCount,
        exactGraphUnitEntityCount = exactGraphUnitEntityCount,
        exactGraphPlacementEntityCount = exactGraphPlacementEntityCount,
        sourceSha256 = sourceSha256.lowercase(Locale.ROOT),
        aProvenanceFingerprint = aProvenanceFingerprint,
        bProvenanceFingerprint = bProvenanceFingerprint,
        aEndpointFingerprint = aEndpointFingerprint,
        bEndpointFingerprint = bEndpointFingerprint,
        aTransformFingerprint = aTransformFingerprint,
        bTransformFingerprint = bTransformFingerprint,
        crossKernelSourceNames = crossKernelSourceNames,
        crossKernelArtifactSha256s = crossKernelArtifactSha256s,
        crossKernelTruthProofs = crossKernelTruthProofs,
        productionReadinessFingerprint = productionReadinessFingerprint,
        productionReadinessAudit = productionReadinessAudit,
        manualAppArtifactSha256s = manualAppArtifactSha256s,
        manualAppBindingKeys = manualAppBindingKeys,
        manualAppArtifactProofs = manualAppArtifactProofs
    )
}

/**
 * Returns null when the provenance reports nothing present, so callers write JSON null rather than
 * an empty object.
 */
private fun SnapProvenance.toJsonOrNull(): JSONObject? {
    if (!isPresent) return null
    return JSONObject()
        .put("note", note)
        .put(
            "entities",
            JSONArray().also { array ->
                entities.forEach { entity ->
                    array.put(
                        JSONObject()
                            .put("role", entity.role)
                            .put("id", entity.id)
                            .put("type", entity.type)
                    )
                }
            }
        )
}

/**
 * Entities are filtered as they are read. optLong gives 0 for a missing id, so an entry without an
 * id, role or type is dropped. If nothing usable remains and the note is blank, the shared EMPTY
 * value is returned.
 */
private fun parseProvenance(json: JSONObject?): SnapProvenance {
    if (json == null) return SnapProvenance.EMPTY
    val entitiesArray = json.optJSONArray("entities") ?: JSONArray()
    val entities = List(entitiesArray.length()) { index ->
        val item = entitiesArray.getJSONObject(index)
        StepEntityRef(
            role = item.optString("role"),
            id = item.optLong("id"),
            type = item.optString("type")
        )
    }.filter { it.id != 0L && it.role.isNotBlank() && it.type.isNotBlank() }
    val note = json.optString("note").takeIf { it.isNotBlank() }.orEmpty()
    return if (entities.isEmpty() && note.isBlank()) SnapProvenance.EMPTY else SnapProvenance(entities, note)
}

/**
 * Writes the shape that parseSectionContourProfile reads, with each contour written by
 * SavedSectionContour.toJson.
 */
internal fun SavedSectionContourProfile.toJson(): JSONObject =
    JSONObject()
        .put("axis", axis)
        .put("offset", offset)
        .put("source", source)
        .put("exact", exact)
        .put("contours", JSONArray().also { array ->
            contours.forEach { array.put(it.toJson()) }
        })

/**
 * axis is clamped to 0..2, so a stored 5 becomes 2 and -1 becomes 0. A missing offset reads as
 * NaN. exact defaults to true here, unlike datum faces and corners, where it defaults to false.
 */
private fun parseSectionContourProfile(json: JSONObject): SavedSectionContourProfile {
    val contoursArray = json.optJSONArray("contours") ?: JSONArray()
    return SavedSectionContourProfile(
        axis = json.optInt("axis").coerceIn(0, 2),
        offset = json.optDouble("offset"),
        source = json.optString("source", "OWNED_ANALYTIC"),
        exact = json.optBoolean("exact", true),
        contours = List(contoursArray.length()) { index ->
            parseSectionContour(contoursArray.getJSONObject(index))
        }
    )
}

/**
 * Every optional geometry field is written even when null, so optJSONObject and optDoubleOrNull
 * return null for it on read.
 */
private fun SavedSectionContour.toJson(): JSONObject =
    JSONObject()
        .put("type", type)
        .put("exact", exact)
        .put("source", source)
        .put("points", JSONArray().also { array ->
            points.forEach { array.put(it.toJson()) }
        })
        .put("center", center?.toJson() ?: JSONObject.NULL)
        .put("normal", normal?.toJson() ?: JSONObject.NULL)
        .put("radius", radius ?: JSONObject.NULL)
        .put("xAxis", xAxis?.toJson() ?: JSONObject.NULL)
        .put("yAxis", yAxis?.toJson() ?: JSONObject.NULL)
        .put("r1", r1 ?: JSONObject.NULL)
        .put("r2", r2 ?: JSONObject.NULL)
        .put("a0", a0 ?: JSONObject.NULL)
        .put("sweep", sweep ?: JSONObject.NULL)
        .put("closed", closed)

/**
 * A missing type defaults to POLYLINE and a missing closed flag to false. Each point must be an
 * object.
 */
private fun parseSectionContour(json: JSONObject): SavedSectionContour {
    val pointsArray = json.optJSONArray("points") ?: JSONArray()
    return SavedSectionContour(
        type = json.optString("type", "POLYLINE"),
        exact = json.optBoolean("exact", true),
        source = json.optString("source", "OWNED_ANALYTIC"),
        points = List(pointsArray.length()) { index -> pointsArray.getJSONObject(index).toVec3() },
        center = json.optJSONObject("center")?.toVec3(),
        normal = json.optJSONObject("normal")?.toVec3(),
        radius = json.optDoubleOrNull("radius"),
        xAxis = json.optJSONObject("xAxis")?.toVec3(),
        yAxis = json.optJSONObject("yAxis")?.toVec3(),
        r1 = json.optDoubleOrNull("r1"),
        r2 = json.optDoubleOrNull("r2"),
        a0 = json.optDoubleOrNull("a0"),
        sweep = json.optDoubleOrNull("sweep"),
        closed = json.optBoolean("closed", false)
    )
}

private fun Vec3.toJson(): JSONObject =
    JSONObject().put("x", x).put("y", y).put("z", z)

/**
 * A missing coordinate reads as NaN, so a partly written point still builds.
 */
private fun JSONObject.toVec3(): Vec3 =
    Vec3(optDouble("x"), optDouble("y"), optDouble("z"))

/**
 * An absent key and a JSON null both give null. A present value that is not a number still goes
 * through optDouble and gives NaN.
 */
private fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (!has(name) || isNull(name)) null else optDouble(name)

/**
 * A present but non-numeric value gives 0 from optInt rather than null.
 */
private fun JSONObject.optIntOrNull(name: String): Int? =
    if (!has(name) || isNull(name)) null else optInt(name)

private fun JSONObject.optLongOrNull(name: String): Long? =
    if (!has(name) || isNull(name)) null else optLong(name)

/**
 * Also maps blank strings to null, so callers can supply defaults with ?:.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

/**
 * Trimmed and case-insensitive, so " stp " and "Step" both count.
 */
private fun isStepSourceFormat(sourceFormat: String): Boolean =
    sourceFormat.trim().uppercase(Locale.ROOT) in setOf("STEP", "STP")

/**
 * APPROXIMATE records need no import reason, because the import case only ever lowers a level to
 * APPROXIMATE.
 */
private fun nonStepImportReason(sourceFormat: String, parsedExactness: ExactnessLevel): String? {
    if (parsedExactness == ExactnessLevel.APPROXIMATE || isStepSourceFormat(sourceFormat)) return null
    return nonStepLegacyReason(sourceFormat)
}

/**
 * Uses the text after the last dot. "bracket.IGS" gives IGES, a name with no dot gives STEP, and
 * "model.obj" gives UNKNOWN.
 */
private fun inferSourceFormat(nameOrPath: String): String =
    when (nameOrPath.substringAfterLast('.', "").trim().lowercase(Locale.ROOT)) {
        "" -> "STEP"
        "step" -> "STEP"
        "stp" -> "STEP"
        "iges", "igs" -> "IGES"
        "stl" -> "STL"
        "partlens" -> "PARTLENS"
        else -> "UNKNOWN"
    }

/**
 * STL sources get their own message; every other non-STEP format shares the generic one.
 */
private fun nonStepLegacyReason(sourceFormat: String): String =
    if (sourceFormat.trim().uppercase(Locale.ROOT) == "STL") {
        "STL mesh triangles have no STEP topology"
    } else {
        "Non-STEP source lacks retained STEP topology proof"
    }

/**
 * Drops three specific stored reason texts and keeps any other text trimmed; a null reason becomes
 * an empty string. It is applied only when a record is forced to APPROXIMATE, so those three texts
 * are not carried into the demoted reason.
 */
private fun safeImportedReason(rawReason: String?): String {
    val reason = rawReason?.trim().orEmpty()
    return when (reason) {
        "Validated STEP topology and analytic geometry against trusted reference truth",
        "STEP-derived geometry has incomplete topology provenance or validation",
        "STEP analytic geometry has provenance but no trusted reference validation" -> ""
        else -> reason
    }
}

/**
 * The ten coordinate, value and delta numbers must all be finite. The four optional values count
 * only when present, so a null radius passes but a NaN radius fails.
 */
private fun hasFiniteMeasurementValues(
    aWorld: Vec3,
    bWorld: Vec3,
    valueMm: Double,
    dx: Double,
    dy: Double,
    dz: Double,
    perpendicular: Double?,
    angle: Double?,
    radius: Double?,
    depth: Double?
): Boolean {
    val requiredValuesFinite = listOf(
        aWorld.x,
        aWorld.y,
        aWorld.z,
        bWorld.x,
        bWorld.y,
        bWorld.z,
        valueMm,
        dx,
        dy,
        dz
    ).all { it.isFinite() }
    val optionalValuesFinite = listOfNotNull(perpendicular, angle, radius, depth).all { it.isFinite() }
    return requiredValuesFinite && optionalValuesFinite
}

