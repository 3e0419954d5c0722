package com.bralevio.step

/** Polygon-with-holes triangulation (flat coordinates, hole start indices), handed on to earcut4j. */
object Earcut {
    fun triangulate(data: DoubleArray, holeIndices: IntArray, dim: Int): List<Int> =
        earcut4j.Earcut.earcut(data, if (holeIndices.isEmpty()) null else holeIndices, dim)
}
