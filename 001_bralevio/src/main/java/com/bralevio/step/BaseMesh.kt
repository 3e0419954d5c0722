package com.bralevio.step

class BaseMesh(
    val positions: FloatArray,
    val normals: FloatArray,
    val indices: IntArray,
    val edges: FloatArray,
    val snapVertices: DoubleArray,
    val centers: List<Center>,
    val min: Vec3,
    val max: Vec3,
    val snapEdges: List<SnapEdge> = emptyList(),
    val snapVertexProvenance: List<SnapProvenance> = emptyList(),
    val triangleProvenance: List<SnapProvenance> = emptyList(),
    /** Per-vertex colors parallel to [positions] (3 entries per vertex), or null when no color was sourced. */
    val vertexColors: FloatArray? = null,
    val sectionPlaneFaces: List<SectionPlaneFace> = emptyList(),
    val ownedFaces: List<OwnedFace> = emptyList(),
) {
    /**
     * Counts divide flat arrays by three and truncate, so 9 indices give 3 triangles and a
     * trailing partial triple is ignored.
     */
    val triangleCount get() = indices.size / 3
    val vertexCount get() = positions.size / 3
    val snapVertexCount get() = snapVertices.size / 3
    /** Owned B-rep faces, or the section-plane faces when the mesh owns none. */
    val faceCount get() = ownedFaces.size.takeIf { it > 0 } ?: sectionPlaneFaces.size
    /**
     * Provenance lists may be shorter than the data, and default to empty, so an index past the
     * end yields EMPTY instead of throwing.
     */
    fun snapVertexProvenanceAt(index: Int): SnapProvenance =
        snapVertexProvenance.getOrNull(index) ?: SnapProvenance.EMPTY
    fun triangleProvenanceAt(index: Int): SnapProvenance =
        triangleProvenance.getOrNull(index) ?: SnapProvenance.EMPTY
}
