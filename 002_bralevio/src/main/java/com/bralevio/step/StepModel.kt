/*
 * Holds one import result: meshes, scene nodes, unit, overall bounds, counts, tallies of
 * unsupported entities and optional metadata such as colors, diagnostics, PMI and the exact graph.
 * withImportMetadata builds a copy that replaces the source and metadata fields and keeps the
 * geometry. The companion computes the world-space box of a mesh placed by a transform.
 */
package com.bralevio.step

class StepModel(
	val meshes: List<BaseMesh>,
	val nodes: List<Node>,
	val unit: String,
	val min: Vec3,
	val max: Vec3,
	val instanceCount: Int,
	val triangleCount: Int,
	val faceCount: Int,
	val unsupported: Map<String, Int>,
	val meshColors: Map<Int, FloatArray> = emptyMap(),
	val diagnostics: StepDiagnostics = StepDiagnostics.EMPTY,
	val sourceFormat: SourceFormat = SourceFormat.STEP,
	val sourceFingerprint: String = "",
	val pmiAnnotations: List<PmiAnnotation> = emptyList(),
	val importerDiagnostics: List<ImporterDiagnostic> = emptyList(),
	val exactGraph: ExactModelGraph = ExactModelGraph.EMPTY,
	val fidelity: StepFidelity = StepFidelity.EMPTY,
) {
    val uniqueMeshCount: Int get() = meshes.size
    /**
     * Edges or snap edges alone count as renderable, so a model with no triangles can still be
     * drawn.
     */
    val hasRenderableGeometry: Boolean
        get() = triangleCount > 0 || meshes.any { it.edges.isNotEmpty() || it.snapEdges.isNotEmpty() }

    /**
     * sourceFormat and sourceFingerprint must be given; the other metadata default to the current
     * values, and meshes, nodes, bounds and counts are always carried over.
     */
    fun withImportMetadata(
        sourceFormat: SourceFormat,
        sourceFingerprint: String,
        pmiAnnotations: List<PmiAnnotation> = this.pmiAnnotations,
        importerDiagnostics: List<ImporterDiagnostic> = this.importerDiagnostics,
        diagnostics: StepDiagnostics = this.diagnostics,
        exactGraph: ExactModelGraph = this.exactGraph,
        fidelity: StepFidelity = this.fidelity,
    ) = StepModel(
        meshes, nodes, unit, min, max, instanceCount, triangleCount, faceCount,
        unsupported, meshColors, diagnostics, sourceFormat, sourceFingerprint,
        pmiAnnotations, importerDiagnostics, exactGraph, fidelity,
    )

    companion object {
        fun worldBounds(mesh: BaseMesh, t: Transform): Pair<Vec3, Vec3> {
            // Starts at opposite extremes so that the first transformed corner replaces both.
            var lo = Vec3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE)
            var hi = Vec3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE)
            val mn = mesh.min; val mx = mesh.max
            for (i in 0 until 8) {
                // Bits 0, 1 and 2 of i pick min or max for x, y and z, covering all eight box
                // corners. For example, i=5 gives (mx.x, mn.y, mx.z).
                val c = Vec3(if (i and 1 == 0) mn.x else mx.x,
                             if (i and 2 == 0) mn.y else mx.y,
                             if (i and 4 == 0) mn.z else mx.z)
                // All corners are transformed because a rotation moves the extremes. For example,
                // if t rotates 45° about z, the box (0,0,0)-(1,1,1) spans x from about -0.707 to
                // 0.707 and y from 0 to about 1.414.
                val w = t.apply(c)
                lo = Vec3(minOf(lo.x,w.x),minOf(lo.y,w.y),minOf(lo.z,w.z))
                hi = Vec3(maxOf(hi.x,w.x),maxOf(hi.y,w.y),maxOf(hi.z,w.z))
            }
            return lo to hi
        }
    }
}
