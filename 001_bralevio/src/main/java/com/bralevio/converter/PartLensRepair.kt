/*
 * Repairs a model's render geometry and can check it against an independent FreeCAD reading of the
 * same source file. repairAndVerify drives the work. It cleans each mesh with repairMesh, which
 * also uses repairEdges and recomputeNormals. It then rebuilds node and model bounds. If enabled,
 * it runs FreeCADCmd on a generated Python script and compares the repaired model's bounds with
 * FreeCAD's bounding box. Both stages add JSON summaries and warnings to one report file under
 * workDir/repair. The caller gets the repaired model plus a map from relative sidecar names to the
 * report, verification and log files.
 */
package com.bralevio.converter

import com.bralevio.step.BaseMesh
import com.bralevio.step.Node
import com.bralevio.step.StepModel
import com.bralevio.step.Vec3
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object PartLensRepair {
    /**
     * A triangle whose edge cross product is no longer than this is dropped. The cross-product
     * length is twice the triangle area.
     */
    private const val MIN_TRIANGLE_AREA_VECTOR = 1e-10
    /**
     * Largest allowed per-axis gap between the repaired model bounds and FreeCAD's bounding box
     * before the comparison reports "warn".
     */
    private const val BOUNDS_WARN_TOLERANCE_MM = 0.25
    /**
     * Upper limit on the wait for the external FreeCADCmd process before it is killed and the
     * check reports "error".
     */
    private const val FREECAD_TIMEOUT_MINUTES = 8L

    /**
     * Runs the repair before the FreeCAD check so that compareBounds sees the repaired model
     * bounds. Warnings from both stages are merged into one list. The overall status comes from
     * combinedStatus. The report is written as indented UTF-8 JSON. Output files go to
     * workDir/repair, which is created if needed.
     */
    fun repairAndVerify(
        source: File,
        model: StepModel,
        workDir: File,
        freeCadCmd: File?,
        verifyWithFreeCad: Boolean,
        onProgress: (ConversionProgress) -> Unit = {}
    ): RepairResult {
        // mkdirs ignores a directory that already exists, so repeated runs reuse the same folder
        // and overwrite its files.
        val outputDir = File(workDir, "repair").apply { mkdirs() }
        onProgress(ConversionProgress("Repairing render geometry", "Checking triangles, normals, and bounds.", 0.50))
        val repaired = repairModel(model, onProgress)

        // The deep check runs only when it is requested and the source is a regular file.
        // Otherwise the FreeCAD section is a "skipped" summary, which combinedStatus treats like a
        // pass.
        val freeCadReport = if (verifyWithFreeCad && source.isFile) {
            onProgress(ConversionProgress("FreeCAD deep check", "Looking for local FreeCADCmd.", null))
            runFreeCadVerification(source, repaired.model, outputDir, freeCadCmd, onProgress)
        } else {
            FreeCadVerification.skipped("FreeCAD deep check disabled.")
        }

        val warnings = ArrayList<String>()
        warnings.addAll(repaired.warnings)
        warnings.addAll(freeCadReport.warnings)
        // sourceSha256 streams the whole source file through sha256, so the report ties its counts
        // to the exact bytes that were read.
        val summary = JSONObject()
            .put("schema", 1)
            .put("generatedAt", Instant.now().toString())
            .put("sourceFile", source.name)
            .put("sourcePath", source.absolutePath)
            .put("sourceSha256", sha256(source))
            .put("mode", "repair-and-verify")
            .put(
                "policy",
                "Only render-cache-safe repairs are applied automatically; exact measurement topology is preserved."
            )
            .put("partlens", repaired.partLensSummary)
            .put("repair", repaired.repairSummary)
            .put("freecad", freeCadReport.summary)
            .put("status", combinedStatus(repaired.repairSummary.optString("status"), freeCadReport.summary.optString("status")))
            .put("warnings", JSONArray().apply { warnings.forEach(::put) })

        val summaryFile = File(outputDir, "partlens-repair-report.json")
        summaryFile.writeText(summary.toString(2), Charsets.UTF_8)
        // The keys are paths relative to the output root. A linked map keeps the report first. The
        // FreeCAD JSON is added only if it exists. The log is added only if it exists and is
        // non-empty, so a silent successful run adds no empty log.
        val sidecarFiles = linkedMapOf<String, File>()
        sidecarFiles["repair/partlens-repair-report.json"] = summaryFile
        freeCadReport.outputFile?.takeIf { it.isFile }?.let { sidecarFiles["repair/freecad-verification.json"] = it }
        freeCadReport.logFile?.takeIf { it.isFile && it.length() > 0L }?.let { sidecarFiles["repair/freecad-verification.log"] = it }

        return RepairResult(repaired.model, summaryFile, sidecarFiles, summary)
    }

    /**
     * Repairs every mesh in order, so list positions stay the same and node meshIndex values
     * remain valid. It sums the per-mesh counters into model totals and recomputes node world
     * bounds from the repaired meshes. It then builds a new StepModel whose model-level bounds,
     * instance count and triangle count reflect the repair. All other model fields are passed
     * through unchanged.
     */
    private fun repairModel(model: StepModel, onProgress: (ConversionProgress) -> Unit): ModelRepair {
        var trianglesBefore = 0
        var trianglesAfter = 0
        var invalidTriangles = 0
        var nonFiniteTriangles = 0
        var degenerateTriangles = 0
        var edgeSegmentsRemoved = 0
        var meshesRecomputedNormals = 0
        var meshesRepairedBounds = 0
        var meshesDroppedVertexColors = 0
        val meshReports = JSONArray()
        val warnings = ArrayList<String>()
        // Keeps the progress divisor at one or more. Progress runs from 0.50 to 0.58. For example,
        // with 25 meshes, index 10 reports 0.50 + 0.08 × 10/25 = 0.532.
        val total = model.meshes.size.coerceAtLeast(1)

        // Progress is reported only for the first mesh, every tenth mesh and the last mesh, which
        // limits callback traffic on large models.
        val meshes = model.meshes.mapIndexed { index, mesh ->
            if (index == 0 || index % 10 == 0 || index == model.meshes.lastIndex) {
                onProgress(ConversionProgress("Repairing render geometry", "Mesh ${index + 1} of ${model.meshes.size}", 0.50 + 0.08 * (index.toDouble() / total)))
            }
            trianglesBefore += mesh.triangleCount
            val repaired = repairMesh(mesh)
            invalidTriangles += repaired.invalidIndexTriangles
            nonFiniteTriangles += repaired.nonFiniteTriangles
            degenerateTriangles += repaired.degenerateTriangles
            edgeSegmentsRemoved += repaired.edgeSegmentsRemoved
            if (repaired.normalsRecomputed) meshesRecomputedNormals++
            if (repaired.boundsRepaired) meshesRepairedBounds++
            if (repaired.vertexColorsDropped) meshesDroppedVertexColors++
            trianglesAfter += repaired.mesh.triangleCount
            // Warnings carry the mesh index so they can be matched to the meshReports entry that
            // has the same meshIndex.
            repaired.warning?.let { warnings.add("mesh $index: $it") }
            meshReports.put(repaired.report.put("meshIndex", index))
            repaired.mesh
        }

        onProgress(ConversionProgress("Repairing render geometry", "Rebuilding part bounds.", 0.58))
        // A node whose meshIndex is out of range keeps its old world bounds and adds a warning.
        // Any warning turns the repair status to "warn".
        val nodes = model.nodes.map { node ->
            val mesh = meshes.getOrNull(node.meshIndex)
            if (mesh == null) {
                warnings.add("node '${node.name}' references missing mesh ${node.meshIndex}; node bounds left unchanged.")
                Node(
                    node.name, node.meshIndex, node.transform, node.visible, node.worldMin, node.worldMax,
                    node.authoredColor, node.authoredAlpha, node.authoredStyleEntityId
                )
            } else {
                // Node world bounds are recomputed from the repaired mesh bounds and the node's
                // own transform.
                val bounds = StepModel.worldBounds(mesh, node.transform)
                Node(
                    node.name, node.meshIndex, node.transform, node.visible, bounds.first, bounds.second,
                    node.authoredColor, node.authoredAlpha, node.authoredStyleEntityId
                )
            }.also { it.translationOffset = node.translationOffset }
        }.toMutableList()

        // Falls back to the incoming model bounds when no node has finite effective world bounds,
        // for example when there are no nodes.
        val bounds = boundsFromNodes(nodes) ?: (model.min to model.max)
        val repairedModel = StepModel(
            meshes = meshes,
            nodes = nodes,
            unit = model.unit,
            min = bounds.first,
            max = bounds.second,
            instanceCount = nodes.size,
            triangleCount = trianglesAfter,
            faceCount = model.faceCount,
            unsupported = model.unsupported,
            meshColors = model.meshColors,
            diagnostics = model.diagnostics,
            sourceFormat = model.sourceFormat,
            sourceFingerprint = model.sourceFingerprint,
            pmiAnnotations = model.pmiAnnotations,
            importerDiagnostics = model.importerDiagnostics,
            exactGraph = model.exactGraph,
            fidelity = model.fidelity
        )

        // The status is "pass" only when no mesh or node produced a warning. Counts of removed
        // triangles alone do not make it "warn".
        val repairSummary = JSONObject()
            .put("status", if (warnings.isEmpty()) "pass" else "warn")
            .put("automaticPolicy", "render-cache-only")
            .put("measurementTopologyPreserved", true)
            .put("trianglesBefore", trianglesBefore)
            .put("trianglesAfter", trianglesAfter)
            .put("invalidIndexTrianglesRemoved", invalidTriangles)
            .put("nonFiniteTrianglesRemoved", nonFiniteTriangles)
            .put("degenerateTrianglesRemoved", degenerateTriangles)
            .put("edgeSegmentsRemoved", edgeSegmentsRemoved)
            .put("meshesWithNormalsRecomputed", meshesRecomputedNormals)
            .put("meshesWithBoundsRepaired", meshesRepairedBounds)
            .put("meshesWithVertexColorsDropped", meshesDroppedVertexColors)
            .put("meshReports", meshReports)
        return ModelRepair(repairedModel, modelSummary(repairedModel), repairSummary, warnings)
    }

    /**
     * Filters the index buffer one triangle at a time. Each check runs in order, and a triangle is
     * counted under the first check it fails: bad or repeated vertex index, then non-finite
     * positions, then near-zero area. Positions are never changed. Only indices, and triangle
     * provenance kept in step with them, are filtered. Normals are rebuilt when anything looks
     * wrong. Edges, bounds and vertex colours are cleaned separately. Snap, centre, section and
     * owned-face data pass through untouched.
     */
    private fun repairMesh(mesh: BaseMesh): MeshRepair {
        // Integer division, so a trailing one or two position floats do not count as a vertex and
        // can never be indexed.
        val vertexCount = mesh.positions.size / 3
        var invalidTriangles = 0
        var nonFiniteTriangles = 0
        var degenerateTriangles = 0
        val keptIndices = ArrayList<Int>(mesh.indices.size)
        // Provenance is filtered only when the mesh has any. An empty list is passed through
        // unchanged.
        val provenanceScope = mesh.triangleProvenance.isNotEmpty()
        // Empty list typed like the mesh's triangle provenance.
        val keptProvenance = mesh.triangleProvenance.take(0).toMutableList()

        var offset = 0
        while (offset + 2 < mesh.indices.size) {
            val a = mesh.indices[offset]
            val b = mesh.indices[offset + 1]
            val c = mesh.indices[offset + 2]
            // Original triangle number, taken before offset advances, used to fetch provenance for
            // the triangle being kept.
            val triangle = offset / 3
            offset += 3
            // The range check guarantees that vertex() reads inside positions. Repeated indices,
            // such as (4, 4, 7), make a zero-area triangle, which counts as invalid here rather
            // than degenerate.
            if (a !in 0 until vertexCount || b !in 0 until vertexCount || c !in 0 until vertexCount || a == b || b == c || a == c) {
                invalidTriangles++
                continue
            }
            val pa = vertex(mesh.positions, a)
            val pb = vertex(mesh.positions, b)
            val pc = vertex(mesh.positions, c)
            if (!pa.isFinite() || !pb.isFinite() || !pc.isFinite()) {
                nonFiniteTriangles++
                continue
            }
            // Example: vertices (0,0,0), (1e-6,0,0) and (0,1e-6,0) give a cross length of 1e-12.
            // That is below MIN_TRIANGLE_AREA_VECTOR, so the triangle is counted as degenerate.
            val cross = (pb - pa).cross(pc - pa)
            if (!cross.length().isFinite() || cross.length() <= MIN_TRIANGLE_AREA_VECTOR) {
                degenerateTriangles++
                continue
            }
            keptIndices.add(a)
            keptIndices.add(b)
            keptIndices.add(c)
            // Adding provenance only for kept triangles keeps entry i aligned with kept triangle
            // i.
            if (provenanceScope) keptProvenance.add(mesh.triangleProvenanceAt(triangle))
        }
        // A trailing partial triangle counts as one invalid triangle.
        if (offset < mesh.indices.size) invalidTriangles++

        val cleanedIndices = keptIndices.toIntArray()
        // Normals are rebuilt if any triangle was removed, or if the normal array has a different
        // length from positions. They are also rebuilt if any component is non-finite, or if any
        // per-vertex normal is shorter than 1e-9. A trailing group of fewer than three floats also
        // triggers a rebuild. Otherwise the original normals are kept as they are.
        val needsNormals = invalidTriangles + nonFiniteTriangles + degenerateTriangles > 0 ||
            mesh.normals.size != mesh.positions.size ||
            mesh.normals.any { !it.isFinite() } ||
            mesh.normals.asList().chunked(3).any { triple ->
                triple.size < 3 || sqrt((triple[0] * triple[0] + triple[1] * triple[1] + triple[2] * triple[2]).toDouble()) <= 1e-9
            }
        val normals = if (needsNormals) recomputeNormals(mesh.positions, cleanedIndices) else mesh.normals

        val cleanedEdges = repairEdges(mesh.edges)
        // Bounds come from every finite position, including vertices that no kept triangle uses.
        // If no position is finite, the stored min and max are kept.
        val repairedBounds = finiteBounds(mesh.positions) ?: (mesh.min to mesh.max)
        // Differences of up to 1e-5 in either corner are treated as unchanged, so rounding alone
        // does not mark bounds as repaired.
        val boundsRepaired = !mesh.min.isFinite() || !mesh.max.isFinite() ||
            mesh.min.distanceTo(repairedBounds.first) > 1e-5 ||
            mesh.max.distanceTo(repairedBounds.second) > 1e-5
        // Vertex colours are kept only if they match positions one for one and are all finite.
        // Otherwise they are dropped completely and never partly trimmed.
        val vertexColors = mesh.vertexColors?.takeIf { colors ->
            colors.size == mesh.positions.size && colors.all { it.isFinite() }
        }
        val vertexColorsDropped = mesh.vertexColors != null && vertexColors == null
        val triangleProvenance = if (provenanceScope) keptProvenance else mesh.triangleProvenance
        // Only a mesh with no vertices, or one whose every triangle was rejected, raises a
        // warning. Partial removals appear only in the counters.
        val warning = when {
            vertexCount == 0 -> "mesh has no render vertices"
            cleanedIndices.isEmpty() && mesh.indices.isNotEmpty() -> "all render triangles were invalid"
            else -> null
        }
        val repairedMesh = BaseMesh(
            positions = mesh.positions,
            normals = normals,
            indices = cleanedIndices,
            edges = cleanedEdges.values,
            snapVertices = mesh.snapVertices,
            centers = mesh.centers,
            min = repairedBounds.first,
            max = repairedBounds.second,
            snapEdges = mesh.snapEdges,
            snapVertexProvenance = mesh.snapVertexProvenance,
            triangleProvenance = triangleProvenance,
            vertexColors = vertexColors,
            sectionPlaneFaces = mesh.sectionPlaneFaces,
            ownedFaces = mesh.ownedFaces,
        )
        // The per-mesh report repeats the counters passed to MeshRepair. repairModel adds
        // meshIndex to it.
        val report = JSONObject()
            .put("trianglesBefore", mesh.triangleCount)
            .put("trianglesAfter", repairedMesh.triangleCount)
            .put("invalidIndexTrianglesRemoved", invalidTriangles)
            .put("nonFiniteTrianglesRemoved", nonFiniteTriangles)
            .put("degenerateTrianglesRemoved", degenerateTriangles)
            .put("edgeSegmentsRemoved", cleanedEdges.removed)
            .put("normalsRecomputed", needsNormals)
            .put("boundsRepaired", boundsRepaired)
            .put("vertexColorsDropped", vertexColorsDropped)
            .put("measurementTopologyTouched", false)
        return MeshRepair(
            mesh = repairedMesh,
            report = report,
            invalidIndexTriangles = invalidTriangles,
            nonFiniteTriangles = nonFiniteTriangles,
            degenerateTriangles = degenerateTriangles,
            edgeSegmentsRemoved = cleanedEdges.removed,
            normalsRecomputed = needsNormals,
            boundsRepaired = boundsRepaired,
            vertexColorsDropped = vertexColorsDropped,
            warning = warning
        )
    }

    /**
     * Cleaned edge floats plus the number of edge records dropped.
     */
    private data class EdgeRepair(val values: FloatArray, val removed: Int)

    /**
     * Reads edges as six-float records. A record with any non-finite value is dropped as a whole,
     * and a trailing partial record counts as one removal. For example, 14 floats give two full
     * records plus one removal. An empty array is returned as the same instance.
     */
    private fun repairEdges(edges: FloatArray): EdgeRepair {
        if (edges.isEmpty()) return EdgeRepair(edges, 0)
        val cleaned = ArrayList<Float>(edges.size)
        var removed = 0
        var offset = 0
        while (offset + 5 < edges.size) {
            val values = (0 until 6).all { edges[offset + it].isFinite() }
            if (!values) {
                removed++
            } else {
                for (i in 0 until 6) cleaned.add(edges[offset + i])
            }
            offset += 6
        }
        if (offset < edges.size) removed++
        return EdgeRepair(cleaned.toFloatArray(), removed)
    }

    /**
     * Builds per-vertex normals from the cleaned triangles. Each triangle adds its un-normalised
     * cross product to its three vertices, so larger triangles weigh more. Each sum is then
     * normalised. Indices must already be range-checked, which repairMesh ensures.
     */
    private fun recomputeNormals(positions: FloatArray, indices: IntArray): FloatArray {
        // One normal per position triple. The array has the same length as positions, which is the
        // length check repairMesh applies to existing normals.
        val normals = FloatArray(positions.size)
        fun add(index: Int, normal: Vec3) {
            normals[index * 3] += normal.x.toFloat()
            normals[index * 3 + 1] += normal.y.toFloat()
            normals[index * 3 + 2] += normal.z.toFloat()
        }
        var offset = 0
        while (offset + 2 < indices.size) {
            val a = indices[offset]
            val b = indices[offset + 1]
            val c = indices[offset + 2]
            val normal = (vertex(positions, b) - vertex(positions, a)).cross(vertex(positions, c) - vertex(positions, a))
            // Skips near-zero-area or non-finite contributions so that one bad triangle cannot
            // poison a shared vertex.
            if (normal.length() > MIN_TRIANGLE_AREA_VECTOR && normal.isFinite()) {
                add(a, normal)
                add(b, normal)
                add(c, normal)
            }
            offset += 3
        }
        // A vertex with no usable contribution, such as one used by no kept triangle, gets the
        // fallback normal (0, 0, 1) instead of a zero vector.
        for (offset in 0 until normals.size step 3) {
            val x = normals[offset].toDouble()
            val y = normals[offset + 1].toDouble()
            val z = normals[offset + 2].toDouble()
            val length = sqrt(x * x + y * y + z * z)
            if (length > 1e-9 && length.isFinite()) {
                normals[offset] = (x / length).toFloat()
                normals[offset + 1] = (y / length).toFloat()
                normals[offset + 2] = (z / length).toFloat()
            } else {
                normals[offset] = 0f
                normals[offset + 1] = 0f
                normals[offset + 2] = 1f
            }
        }
        return normals
    }

    /**
     * Finds FreeCADCmd and writes the embedded script. It runs the script with the source and
     * output paths passed through environment variables, and sends combined stdout and stderr to
     * the log file. It then reads the JSON the script wrote and adds a bounds comparison to it.
     * Any exception becomes an "error" result instead of stopping the conversion.
     */
    private fun runFreeCadVerification(
        source: File,
        model: StepModel,
        outputDir: File,
        suppliedFreeCadCmd: File?,
        onProgress: (ConversionProgress) -> Unit
    ): FreeCadVerification {
        // If no executable is found, the check is "skipped" rather than "error", and no warning is
        // added.
        val freeCadCmd = findFreeCadCmd(suppliedFreeCadCmd)
            ?: return FreeCadVerification.skipped("FreeCADCmd was not found. Set FREECADCMD or pass --freecad-cmd.")
        // The script is rewritten on every run, so the file on disk always matches
        // FREECAD_VERIFY_SCRIPT.
        val script = File(outputDir, "partlens-freecad-verify.py")
        script.writeText(FREECAD_VERIFY_SCRIPT, Charsets.UTF_8)
        val output = File(outputDir, "freecad-verification.json")
        val logFile = File(outputDir, "freecad-verification.log")
        onProgress(ConversionProgress("FreeCAD deep check", "${freeCadCmd} - timeout ${FREECAD_TIMEOUT_MINUTES} min", null))
        return try {
            val process = ProcessBuilder(freeCadCmd.absolutePath, script.absolutePath)
                .redirectErrorStream(true)
                .redirectOutput(logFile)
                .apply {
                    // The script only gets its own path as an argument. It copies these variables
                    // into --source and --output when --source is absent.
                    environment()["PARTLENS_FREECAD_VERIFY_SOURCE"] = source.absolutePath
                    environment()["PARTLENS_FREECAD_VERIFY_OUTPUT"] = output.absolutePath
                }
                .start()
            val finished = process.waitFor(FREECAD_TIMEOUT_MINUTES, TimeUnit.MINUTES)
            // The return exits runFreeCadVerification directly with an error result. The log
            // collected so far is still attached.
            if (!finished) {
                process.destroyForcibly()
                return FreeCadVerification.error("FreeCAD deep check timed out after ${FREECAD_TIMEOUT_MINUTES} minutes.", logFile)
            }
            // A zero exit code is not enough on its own: the script must also have written the
            // output JSON.
            if (process.exitValue() != 0 || !output.isFile) {
                return FreeCadVerification.error("FreeCAD verification failed with exit code ${process.exitValue()}.", logFile)
            }
            // The FreeCAD JSON is read, the comparison is added under partlensComparison, and the
            // file is rewritten in place. The sidecar therefore holds both views together.
            val freeCadJson = JSONObject(output.readText(Charsets.UTF_8))
            val comparison = compareBounds(model, freeCadJson)
            freeCadJson.put("partlensComparison", comparison)
            output.writeText(freeCadJson.toString(2), Charsets.UTF_8)
            // A failed comparison gives "warn" and one warning string. An empty warning string is
            // discarded.
            val status = comparison.optString("status", "warn")
            val warning = comparison.optString("warning").takeIf { it.isNotBlank() }
            FreeCadVerification(
                summary = JSONObject()
                    .put("status", status)
                    .put("command", freeCadCmd.absolutePath)
                    .put("artifact", "repair/freecad-verification.json")
                    .put("log", "repair/freecad-verification.log")
                    .put("freeCadVersion", freeCadJson.optJSONObject("source")?.optString("version").orEmpty())
                    .put("shape", freeCadJson.optJSONObject("shape") ?: JSONObject())
                    .put("maxBoundsErrorMm", optNumberOrNull(comparison, "maxBoundsErrorMm") ?: JSONObject.NULL),
                outputFile = output,
                logFile = logFile,
                warnings = listOfNotNull(warning)
            )
        } catch (t: Throwable) {
            // The log is attached only if the process got far enough to create it.
            FreeCadVerification.error("FreeCAD verification error: ${t.message ?: t.javaClass.simpleName}.", logFile.takeIf { it.exists() })
        }
    }

    /**
     * Compares the six extremes of the model-level bounds with FreeCAD's shape bound box, each
     * against BOUNDS_WARN_TOLERANCE_MM. For example, xMax 100.1 against 100.0 gives 0.1, which
     * passes. A largest gap of 0.3 gives "warn" with the text "0.3000 mm".
     */
    private fun compareBounds(model: StepModel, freeCadJson: JSONObject): JSONObject {
        val bounds = freeCadJson.optJSONObject("shape")?.optJSONObject("boundBoxMm") ?: return JSONObject().put("status", "warn").put("warning", "FreeCAD report did not include bounds.")
        // optDouble returns NaN for a missing key. That NaN carries into abs and maxOrNull, so the
        // result is not finite and the comparison warns.
        val errors = listOf(
            abs(model.min.x - bounds.optDouble("xMin")),
            abs(model.max.x - bounds.optDouble("xMax")),
            abs(model.min.y - bounds.optDouble("yMin")),
            abs(model.max.y - bounds.optDouble("yMax")),
            abs(model.min.z - bounds.optDouble("zMin")),
            abs(model.max.z - bounds.optDouble("zMax"))
        )
        val maxError = errors.maxOrNull() ?: Double.NaN
        val pass = maxError.isFinite() && maxError <= BOUNDS_WARN_TOLERANCE_MM
        return JSONObject()
            .put("status", if (pass) "pass" else "warn")
            .put("maxBoundsErrorMm", if (maxError.isFinite()) maxError else JSONObject.NULL)
            .put("boundsToleranceMm", BOUNDS_WARN_TOLERANCE_MM)
            .put("partlensBoundsMm", boundsJson(model.min, model.max))
            .put("freeCadBoundsMm", bounds)
            .put("warning", if (pass) "" else "PartLens render bounds differ from FreeCAD by ${String.format(Locale.US, "%.4f", maxError)} mm.")
    }

    /**
     * Search order: the supplied file, then FREECADCMD, FREECAD_CMD and PARTLENS_FREECAD_CMD in
     * that order, then fixed install paths, then a PATH lookup. The first regular file found wins.
     */
    private fun findFreeCadCmd(supplied: File?): File? {
        supplied?.takeIf { it.isFile }?.let { return it }
        listOf("FREECADCMD", "FREECAD_CMD", "PARTLENS_FREECAD_CMD").forEach { key ->
            System.getenv(key)?.trim()?.takeIf { it.isNotBlank() }?.let { value ->
                File(value).takeIf { it.isFile }?.let { return it }
            }
        }
        val common = listOf(
            "C:/Program Files/FreeCAD 1.1/bin/FreeCADCmd.exe",
            "C:/Program Files/FreeCAD 1.0/bin/FreeCADCmd.exe",
            "C:/Program Files/FreeCAD 0.21/bin/FreeCADCmd.exe",
            "C:/Program Files/FreeCAD/bin/FreeCADCmd.exe"
        )
        common.map(::File).firstOrNull { it.isFile }?.let { return it }
        // Tries the Windows executable name before the lowercase name used on other systems.
        findOnPath("FreeCADCmd.exe")?.let { return it }
        findOnPath("freecadcmd")?.let { return it }
        return null
    }

    /**
     * Asks where.exe on Windows or which elsewhere. It waits up to five seconds and takes the
     * first non-blank line of output. It returns null on timeout, a non-zero exit, a path that is
     * not a file, or any exception.
     */
    private fun findOnPath(name: String): File? {
        return try {
            val command = if (System.getProperty("os.name").contains("Windows", ignoreCase = true))
                listOf("where.exe", name)
            else
                listOf("which", name)
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            if (!process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() != 0) return null
            process.inputStream.bufferedReader().readLines()
                .map { it.trim() }
                .firstOrNull { it.isNotBlank() }
                ?.let(::File)
                ?.takeIf { it.isFile }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Counts are summed over the mesh list and not over nodes, so a mesh shared by several parts
     * counts once.
     */
    private fun modelSummary(model: StepModel): JSONObject = JSONObject()
        .put("unit", model.unit)
        .put("sourceFormat", model.sourceFormat.name)
        .put("sourceFingerprint", model.sourceFingerprint)
        .put("meshes", model.uniqueMeshCount)
        .put("parts", model.instanceCount)
        .put("triangles", model.triangleCount)
        .put("faces", model.faceCount)
        .put("centers", model.meshes.sumOf { it.centers.size })
        .put("snapVertices", model.meshes.sumOf { it.snapVertexCount })
        .put("snapEdges", model.meshes.sumOf { it.snapEdges.size })
        .put("ownedFaces", model.meshes.sumOf { it.ownedFaces.size })
        .put("boundsMm", boundsJson(model.min, model.max))

    /**
     * Adds extents (dx, dy, dz) to the six extremes, in the same key layout the FreeCAD script
     * writes for its bound boxes.
     */
    private fun boundsJson(min: Vec3, max: Vec3): JSONObject = JSONObject()
        .put("xMin", min.x).put("xMax", max.x)
        .put("yMin", min.y).put("yMax", max.y)
        .put("zMin", min.z).put("zMax", max.z)
        .put("dx", max.x - min.x).put("dy", max.y - min.y).put("dz", max.z - min.z)

    /**
     * Merges the effective world bounds of all nodes. Nodes with a non-finite corner are skipped.
     * It returns null when no node takes part, and the caller then falls back to the old model
     * bounds.
     */
    private fun boundsFromNodes(nodes: List<Node>): Pair<Vec3, Vec3>? {
        var found = false
        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var minZ = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY
        var maxZ = Double.NEGATIVE_INFINITY
        nodes.forEach { node ->
            val minPoint = node.effectiveWorldMin()
            val maxPoint = node.effectiveWorldMax()
            if (minPoint.isFinite() && maxPoint.isFinite()) {
                found = true
                minX = min(minX, minPoint.x); minY = min(minY, minPoint.y); minZ = min(minZ, minPoint.z)
                maxX = max(maxX, maxPoint.x); maxY = max(maxY, maxPoint.y); maxZ = max(maxZ, maxPoint.z)
            }
        }
        return if (found) Vec3(minX, minY, minZ) to Vec3(maxX, maxY, maxZ) else null
    }

    /**
     * Axis-aligned bounds over the position triples that have all three coordinates finite. It
     * returns null if no triple qualifies, and any trailing one or two floats are ignored.
     */
    private fun finiteBounds(positions: FloatArray): Pair<Vec3, Vec3>? {
        var found = false
        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var minZ = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY
        var maxZ = Double.NEGATIVE_INFINITY
        var offset = 0
        while (offset + 2 < positions.size) {
            val x = positions[offset].toDouble()
            val y = positions[offset + 1].toDouble()
            val z = positions[offset + 2].toDouble()
            if (x.isFinite() && y.isFinite() && z.isFinite()) {
                found = true
                minX = min(minX, x); minY = min(minY, y); minZ = min(minZ, z)
                maxX = max(maxX, x); maxY = max(maxY, y); maxZ = max(maxZ, z)
            }
            offset += 3
        }
        return if (found) Vec3(minX, minY, minZ) to Vec3(maxX, maxY, maxZ) else null
    }

    /**
     * Reads vertex index as three consecutive floats. The caller must ensure that index is less
     * than positions.size / 3.
     */
    private fun vertex(positions: FloatArray, index: Int): Vec3 =
        Vec3(positions[index * 3].toDouble(), positions[index * 3 + 1].toDouble(), positions[index * 3 + 2].toDouble())

    private fun Vec3.isFinite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()

    /**
     * Returns null when the key is absent, explicitly null, non-numeric or non-finite. optDouble
     * gives NaN in those last two cases.
     */
    private fun optNumberOrNull(obj: JSONObject, name: String): Number? {
        if (!obj.has(name) || obj.isNull(name)) return null
        val value = obj.optDouble(name)
        return if (value.isFinite()) value else null
    }

    /**
     * "error" takes priority over "warn", and anything else, including "skipped", counts as
     * "pass". For example, repair "warn" with FreeCAD "skipped" gives "warn".
     */
    private fun combinedStatus(repairStatus: String, freeCadStatus: String): String = when {
        repairStatus == "error" || freeCadStatus == "error" -> "error"
        repairStatus == "warn" || freeCadStatus == "warn" -> "warn"
        else -> "pass"
    }

    /**
     * Streams the file in 1 MiB chunks so large sources are never held in memory all at once.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        return digest.digest().joinToString("", transform = HexByteFormatter)
    }

    /**
     * The Python program run under FreeCADCmd. It reads the STEP B-rep with Part.read and writes
     * JSON with sorted keys. That JSON holds shape counts, the bound box in shape.boundBoxMm,
     * surface-kind counts and up to 200 cylinder samples. It also holds slice summaries at 25%,
     * 50% and 75% along each axis. compareBounds reads shape.boundBoxMm, and the summary copies
     * shape and source.version.
     */
    private val FREECAD_VERIFY_SCRIPT = """from __future__ import annotations
import argparse
import hashlib
import json
import math
import os
import sys
from datetime import datetime, timezone
import FreeCAD  # type: ignore
import Part  # type: ignore

AXES = {
    "X": (0, FreeCAD.Vector(1, 0, 0)),
    "Y": (1, FreeCAD.Vector(0, 1, 0)),
    "Z": (2, FreeCAD.Vector(0, 0, 1)),
}

def sha256_file(path):
    digest = hashlib.sha256()
    with open(path, "rb") as handle:
        for chunk in iter(lambda: handle.read(1024 * 1024), b""):
            digest.update(chunk)
    return digest.hexdigest()

def version():
    raw = FreeCAD.Version()
    if isinstance(raw, (list, tuple)):
        return " ".join(str(part) for part in raw if str(part).strip())
    return str(raw)

def bbox_json(bbox):
    return {
        "xMin": float(bbox.XMin),
        "xMax": float(bbox.XMax),
        "yMin": float(bbox.YMin),
        "yMax": float(bbox.YMax),
        "zMin": float(bbox.ZMin),
        "zMax": float(bbox.ZMax),
        "dx": float(bbox.XLength),
        "dy": float(bbox.YLength),
        "dz": float(bbox.ZLength),
    }

def axis_value(point, axis_index):
    return (float(point.x), float(point.y), float(point.z))[axis_index]

def surface_kind(face):
    try:
        return face.Surface.__class__.__name__
    except Exception:
        return "Unknown"

def auto_planes(shape):
    bbox = shape.BoundBox
    rows = []
    for axis, (axis_index, _normal) in AXES.items():
        lo = axis_value(FreeCAD.Vector(bbox.XMin, bbox.YMin, bbox.ZMin), axis_index)
        hi = axis_value(FreeCAD.Vector(bbox.XMax, bbox.YMax, bbox.ZMax), axis_index)
        for fraction in (0.25, 0.5, 0.75):
            rows.append((axis, lo + (hi - lo) * fraction))
    return rows

def section_summary(shape, axis, offset):
    _axis_index, normal = AXES[axis]
    try:
        wires = shape.slice(normal, offset)
    except Exception as exc:
        return {"axis": axis, "offsetMm": offset, "status": "error", "error": str(exc)}
    edge_count = 0
    total_length = 0.0
    tiny_edges = 0
    for wire in wires:
        for edge in wire.Edges:
            edge_count += 1
            length = float(getattr(edge, "Length", 0.0) or 0.0)
            total_length += length
            if length <= 0.05:
                tiny_edges += 1
    return {
        "axis": axis,
        "offsetMm": offset,
        "status": "pass",
        "wireCount": len(wires),
        "edgeCount": edge_count,
        "tinyEdgeCount": tiny_edges,
        "totalLengthMm": total_length,
    }

def script_args():
    script_name = os.path.basename(__file__).lower()
    return [
        arg for arg in sys.argv[1:]
        if os.path.basename(str(arg)).lower() != script_name
    ]

def main():
    if "--source" not in sys.argv and os.environ.get("PARTLENS_FREECAD_VERIFY_SOURCE"):
        sys.argv.extend([
            "--source",
            os.environ["PARTLENS_FREECAD_VERIFY_SOURCE"],
            "--output",
            os.environ["PARTLENS_FREECAD_VERIFY_OUTPUT"],
        ])
    parser = argparse.ArgumentParser()
    parser.add_argument("--source", required=True)
    parser.add_argument("--output", required=True)
    args = parser.parse_args(script_args())
    source = os.path.abspath(args.source)
    shape = Part.read(source)
    kinds = {}
    cylinders = []
    for index, face in enumerate(shape.Faces):
        kind = surface_kind(face)
        kinds[kind] = kinds.get(kind, 0) + 1
        if kind == "Cylinder":
            try:
                cylinders.append({
                    "faceIndex": index,
                    "radiusMm": float(face.Surface.Radius),
                    "boundBoxMm": bbox_json(face.BoundBox),
                })
            except Exception:
                pass
    payload = {
        "schema": 1,
        "generatedAt": datetime.now(timezone.utc).isoformat().replace("+00:00", "Z"),
        "sourceFile": os.path.basename(source),
        "sourcePath": source,
        "sourceSha256": sha256_file(source),
        "source": {
            "kind": "FreeCAD",
            "version": version(),
            "method": "Part.read STEP B-rep; bounds, surface-kind counts, cylinder scan, and lightweight axis section summaries",
        },
        "units": "mm",
        "shape": {
            "shapeType": shape.ShapeType,
            "solids": len(shape.Solids),
            "shells": len(shape.Shells),
            "faces": len(shape.Faces),
            "edges": len(shape.Edges),
            "vertices": len(shape.Vertexes),
            "boundBoxMm": bbox_json(shape.BoundBox),
            "surfaceKinds": dict(sorted(kinds.items())),
            "cylinders": len(cylinders),
        },
        "cylinderSamples": cylinders[:200],
        "sections": [section_summary(shape, axis, offset) for axis, offset in auto_planes(shape)],
    }
    os.makedirs(os.path.dirname(os.path.abspath(args.output)), exist_ok=True)
    with open(args.output, "w", encoding="utf-8", newline="\n") as handle:
        json.dump(payload, handle, indent=2, sort_keys=True)
        handle.write("\n")
    print(json.dumps({"source": os.path.basename(source), "output": args.output}))

main()
""".trimIndent()

    /**
     * Model-level repair result. warnings holds the mesh and node messages that decide the repair
     * status.
     */
    private data class ModelRepair(
        val model: StepModel,
        val partLensSummary: JSONObject,
        val repairSummary: JSONObject,
        val warnings: List<String>
    )

    /**
     * Per-mesh repair result. The counters match the report JSON and are summed by repairModel.
     */
    private data class MeshRepair(
        val mesh: BaseMesh,
        val report: JSONObject,
        val invalidIndexTriangles: Int,
        val nonFiniteTriangles: Int,
        val degenerateTriangles: Int,
        val edgeSegmentsRemoved: Int,
        val normalsRecomputed: Boolean,
        val boundsRepaired: Boolean,
        val vertexColorsDropped: Boolean,
        val warning: String?
    )

    /**
     * Outcome of the deep check. The summary goes into the report, the files become sidecars, and
     * warnings are merged into the report warnings.
     */
    private data class FreeCadVerification(
        val summary: JSONObject,
        val outputFile: File?,
        val logFile: File? = null,
        val warnings: List<String> = emptyList()
    ) {
        companion object {
            /**
             * A skipped check has no files and no warnings, so it never changes the combined
             * status on its own.
             */
            fun skipped(reason: String): FreeCadVerification =
                FreeCadVerification(JSONObject().put("status", "skipped").put("reason", reason), null)

            /**
             * An error result carries its reason as a warning. The log is referenced in the
             * summary only when a log file is given.
             */
            fun error(reason: String, logFile: File? = null): FreeCadVerification =
                FreeCadVerification(JSONObject().put("status", "error").put("reason", reason).put("log", if (logFile != null) "repair/freecad-verification.log" else JSONObject.NULL), null, logFile, listOf(reason))
        }
    }
}
