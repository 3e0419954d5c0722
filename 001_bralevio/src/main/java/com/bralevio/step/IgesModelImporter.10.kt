package com.bralevio.step

class IgesModelImporter : ModelImporter {

/**
 * Sealed, so a when over these surface kinds needs no else branch.
 */
private sealed class IgesAnalyticSurface {
        data class Plane(val origin: Vec3, val normal: Vec3, val ref: Vec3) : IgesAnalyticSurface()
        data class Cylinder(val origin: Vec3, val axis: Vec3, val radius: Double, val ref: Vec3) : IgesAnalyticSurface()
        data class Cone(val origin: Vec3, val axis: Vec3, val radius: Double, val angle: Double, val ref: Vec3) : IgesAnalyticSurface()
        data class Revolution(val axisPoint: Vec3, val axis: Vec3, val ref: Vec3, val generator: List<Vec3>, val startAngle: Double, val endAngle: Double) : IgesAnalyticSurface()
        data class Ruled(val first: List<Vec3>, val second: List<Vec3>) : IgesAnalyticSurface()
    }

private data class IgesBoundary(val surfacePointer: Int, val curves: List<IgesBoundaryCurve>)
    /**
     * A null modelCurvePointer means this boundary curve references no model curve;
     * parameterCurvePointers may still list entries.
     */
    private data class IgesBoundaryCurve(val modelCurvePointer: Int?, val agreesWithCurve: Boolean, val parameterCurvePointers: List<Int>)

}
