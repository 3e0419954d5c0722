package com.bralevio.step

/**
 * Polygon triangulation (ear clipping with holes), handed on to earcut4j.
 * `data` holds the vertices flat (`dim` numbers each), `holeIndices` the vertex index where each hole ring starts.
 * The result lists vertex indices, three per triangle.
 */
object Earcut {
    fun triangulate(data: DoubleArray, holeIndices: IntArray, dim: Int): List<Int> =
        earcut4j.Earcut.earcut(data, if (holeIndices.isEmpty()) null else holeIndices, dim)
}
