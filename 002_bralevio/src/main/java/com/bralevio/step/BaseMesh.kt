package com.bralevio.step

/**
 * A built mesh: the render geometry ([positions]/[normals]/[indices]) and its wireframe
 * [edges], plus the snap editing primitives ([snapVertices], [centers], [snapEdges]),
 * which are stored separately from the render geometry.
 *
 * [triangleProvenance] is parallel to the triangles in [indices]; [snapVertexProvenance] is
 * parallel to the points in [snapVertices]. Lookups past the end of either list yield
 * [SnapProvenance.EMPTY].
 *
 * [vertexColors] holds optional per-vertex RGB base colors aligned with [positions].
 *
 * [sectionPlaneFaces] and [ownedFaces] are optional face data; both default to empty.
 */
class BaseMesh(
    val positions: FloatArray,        // x,y,z triplets
    val normals: FloatArray,          // per vertex
    val indices: IntArray,            // triangle list, into positions
    val edges: FloatArray,            // wireframe segments
    val snapVertices: DoubleArray,    // x,y,z triplets of snap points
    val centers: List<Center>,        // snap centers
    val min: Vec3,                    // bounding box of positions
    val max: Vec3,
    val snapEdges: List<SnapEdge> = emptyList(),                    // snap-specific edges
    val snapVertexProvenance: List<SnapProvenance> = emptyList(),   // parallel to snapVertices points
    val triangleProvenance: List<SnapProvenance> = emptyList(),     // parallel to triangles
    val vertexColors: FloatArray? = null,  // per-vertex RGB base (parallel to positions)
    val sectionPlaneFaces: List<SectionPlaneFace> = emptyList(),
    val ownedFaces: List<OwnedFace> = emptyList(),
) {
    /**
     * Integer division drops any trailing partial triangle; 9 indices give 3 triangles, 10 also
     * give 3.
     */
    val triangleCount: Int get() = indices.size / 3
    /**
     * Counts x,y,z triplets, so 12 floats give 4 vertices. The RGB triplets in vertexColors follow
     * the same per-vertex layout.
     */
    val vertexCount: Int get() = positions.size / 3
    /**
     * Counts snap points, not render vertices. Valid snapVertexProvenanceAt indices run below this
     * count.
     */
    val snapVertexCount: Int get() = snapVertices.size / 3

    /** Provenance at snap point [index] (EMPTY if none recorded). */
    fun snapVertexProvenanceAt(index: Int): SnapProvenance = snapVertexProvenance.getOrElse(index) { SnapProvenance.EMPTY }
    /** Source provenance of triangle [index] (EMPTY if none recorded). */
    fun triangleProvenanceAt(index: Int): SnapProvenance = triangleProvenance.getOrElse(index) { SnapProvenance.EMPTY }
}
