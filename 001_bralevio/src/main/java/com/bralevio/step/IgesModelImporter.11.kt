package com.bralevio.step

class IgesModelImporter : ModelImporter {
    private data class IgesBoundedSurface(
        val surfacePointer: Int,
        val boundaryPointers: List<Int>
    )

    private data class IgesBrepEdge(
        val curvePointer: Int,
        val startVertexListPointer: Int,
        val startIndex: Int,
        val endVertexListPointer: Int,
        val endIndex: Int
    )

    private data class IgesBsplineCurve(
        val degree: Int,
        val knots: List<Double>,
        val weights: List<Double>,
        val controls: List<Vec3>,
        val start: Double,
        val end: Double
    )

    /**
     * Unlike the other records this is internal, so it is visible across the module. The generated
     * equals compares weights by array reference, not contents.
     */
    internal data class IgesBsplineSurface(
        val degreeU: Int,
        val degreeV: Int,
        val knotsU: List<Double>,
        val knotsV: List<Double>,
        val weights: DoubleArray,
        val controls: List<Vec3>,
        val countU: Int,
        val countV: Int,
        val u0: Double,
        val u1: Double,
        val v0: Double,
        val v1: Double
    )

    /**
     * Either curve pointer may be null, and preferredRepresentation is kept as a raw integer.
     */
    private data class IgesCurveOnSurface(
        val surfacePointer: Int,
        val parameterCurvePointer: Int?,
        val modelCurvePointer: Int?,
        val preferredRepresentation: Int
    )
}
