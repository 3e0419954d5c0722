/*
 * Turns the structural fidelity report for one STEP source into JSON. The data class holds the
 * source's identity, the parser's counts and the built model, and reads all fidelity figures from
 * that model. toJson builds fixed sections in one pass: topology, style, render, unsupported,
 * diagnostics and faceResults. Two private helpers build the diagnostics array and each face
 * result entry. Every absent value is written as JSONObject.NULL, so every key is always present
 * in the output.
 */
package com.bralevio.step

import org.json.JSONArray
import org.json.JSONObject

/** Complete structural fidelity report for one STEP source. */
data class StepFidelityReport(
    val label: String?,
    val sourceFingerprint: String,
    val sourceSizeBytes: Long?,
    val parserEntityCount: Int,
    val entityCounts: Map<String, Int>,
    val model: StepModel,
) {
    /**
     * This is a getter with no backing field, so each read goes back to model.fidelity and cannot
     * drift from the model. Because it is declared in the class body rather than the constructor,
     * it takes no part in the data class's equals, hashCode, copy or toString.
     */
    val fidelity: StepFidelity get() = model.fidelity

    /**
     * Nullable values are written as JSONObject.NULL because putting a plain null into an org.json
     * object removes the key. The render section mixes counts taken from the model with counts
     * taken from fidelity. snapEdges and snapVertices are totals over all meshes: for example, two
     * meshes with 3 and 5 snap edges give snapEdges = 8. The style target count appears under both
     * topology and style.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("label", label ?: JSONObject.NULL)
        .put("sourceFingerprint", sourceFingerprint)
        .put("sourceSizeBytes", sourceSizeBytes ?: JSONObject.NULL)
        .put("parserEntityCount", parserEntityCount)
        .put("entityCounts", JSONObject(entityCounts))
        .put("topology", JSONObject()
            .put("totalEntities", fidelity.topology.totalEntityCount)
            .put("products", fidelity.topology.productCount)
            .put("shapeRepresentations", fidelity.topology.shapeRepresentationCount)
            .put("representationMaps", fidelity.topology.representationMapCount)
            .put("mappedItems", fidelity.topology.mappedItemCount)
            .put("assemblyNodes", fidelity.topology.assemblyNodeCount)
            .put("solids", fidelity.topology.solidCount)
            .put("shells", fidelity.topology.shellCount)
            .put("faces", fidelity.topology.faceCount)
            .put("bounds", fidelity.topology.boundCount)
            .put("loops", fidelity.topology.loopCount)
            .put("orientedEdges", fidelity.topology.orientedEdgeCount)
            .put("edgeCurves", fidelity.topology.edgeCurveCount)
            .put("vertices", fidelity.topology.vertexPointCount)
            .put("surfaces", fidelity.topology.surfaceCount)
            .put("curves", fidelity.topology.curveCount)
            .put("styledItems", fidelity.topology.styledItemCount))
        .put("style", JSONObject()
            .put("styledItems", fidelity.style.styledItemCount)
            .put("styledTargets", fidelity.style.styledTargetCount)
            .put("resolvedTargets", fidelity.style.resolvedTargetCount)
            .put("styledFaces", fidelity.style.styledFaceCount)
            .put("styledSurfaces", fidelity.style.styledSurfaceCount)
            .put("styledShellOrSolids", fidelity.style.styledShellOrSolidCount)
            .put("styledRepresentationOrProducts", fidelity.style.styledRepresentationOrProductCount)
            .put("styledOccurrences", fidelity.style.styledOccurrenceCount)
            .put("styledLayers", fidelity.style.styledLayerCount)
            .put("resolvedFaces", fidelity.style.resolvedFaceCount)
            .put("defaultedFaces", fidelity.style.defaultedFaceCount))
        .put("render", JSONObject()
            .put("meshes", model.uniqueMeshCount)
            .put("nodes", model.instanceCount)
            .put("triangles", model.triangleCount)
            .put("faces", model.faceCount)
            .put("snapEdges", model.meshes.sumOf { it.snapEdges.size })
            .put("snapVertices", model.meshes.sumOf { it.snapVertexCount })
            .put("ownedAnalyticFaces", fidelity.ownedAnalyticFaceCount)
            .put("ownedDerivedExactFaces", fidelity.ownedDerivedExactFaceCount)
            .put("approximateFaces", fidelity.approximateFaceCount)
            .put("boundaryOnlyFaces", fidelity.boundaryOnlyFaceCount)
            .put("droppedFaces", fidelity.droppedFaceCount)
            .put("styledFaces", fidelity.styledFaceCount)
            .put("defaultedFaces", fidelity.defaultedFaceCount))
        .put("unsupported", JSONObject(model.unsupported))
        .put("diagnostics", diagnosticsJson(model.diagnostics))
        .put("faceResults", JSONArray().apply { fidelity.faceResults.forEach { put(faceResultJson(it)) } })

    /**
     * This serializes the result of toJson, indenting nested levels by the given number of spaces.
     * The default is 2.
     */
    fun toJsonString(indentSpaces: Int = 2): String = toJson().toString(indentSpaces)

    /**
     * This adds one object per issue, in the order the diagnostics list them. It writes the kind
     * as the enum constant name, so the text follows renames of that enum.
     */
    private fun diagnosticsJson(diagnostics: StepDiagnostics): JSONArray = JSONArray().apply {
        // Sample entity ids are copied into a JSON array as given, with no limit or sorting
        // applied here.
        diagnostics.issues.forEach { issue ->
            put(JSONObject()
                .put("kind", issue.kind.name)
                .put("type", issue.type)
                .put("count", issue.count)
                .put("sampleEntityIds", JSONArray(issue.sampleEntityIds))
                .put("message", issue.message))
        }
    }

    /**
     * The status, stylePrecedence and diagnosticKind enums are written by constant name. The
     * optional ids, precedence, color and kind become JSON null when they are absent, so every
     * face entry has the same set of keys.
     */
    private fun faceResultJson(result: StepFaceResult): JSONObject = JSONObject()
        .put("faceEntityId", result.faceEntityId)
        .put("faceType", result.faceType)
        .put("surfaceEntityId", result.surfaceEntityId ?: JSONObject.NULL)
        .put("surfaceType", result.surfaceType)
        .put("status", result.status.name)
        .put("triangleCount", result.triangleCount)
        .put("styleTargetEntityId", result.styleTargetEntityId ?: JSONObject.NULL)
        .put("styleProvenanceEntityId", result.styleProvenanceEntityId ?: JSONObject.NULL)
        .put("stylePrecedence", result.stylePrecedence?.name ?: JSONObject.NULL)
        .put("color", result.color?.let {
            // The color components are written unchanged under r, g, b and a, with no scaling or
            // rounding applied here.
            JSONObject().put("r", it.r).put("g", it.g).put("b", it.b).put("a", it.a)
        } ?: JSONObject.NULL)
        .put("diagnosticKind", result.diagnosticKind?.name ?: JSONObject.NULL)
        .put("message", result.message)
}
