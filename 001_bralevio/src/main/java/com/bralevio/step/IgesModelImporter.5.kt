package com.bralevio.step

import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

class IgesModelImporter : ModelImporter {

    private fun triangulatePlaneRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Plane,
        rings: List<List<Vec3>>
    ): Int {
        val frame = Frame.from(surface.origin, surface.normal, surface.ref)
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            param = { point, _ -> frame.toUV(point) },
            position = { u, v ->
                surface.origin
                    .plus(frame.xAxis.times(u))
                    .plus(frame.yAxis.times(v))
            },
            normal = surface.normal
        )
    }

    /**
     * UV points are passed through as they are, with no frame projection and no theta unwrapping.
     */
    private val planeUvPointSelector: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double> =
        { point, _ -> point.x to point.y }

    private fun triangulatePlaneUvRings(
        parsed: ParsedIges,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Plane,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty()) return 0
        val frame = Frame.from(surface.origin, surface.normal, surface.ref)
        // UV pairs are packed into x and y, with z set to 0, so the shared triangulator can take
        // them as rings.
        val pseudoRings = uvRings.map { ring -> ring.map { (u, v) -> Vec3(u, v, 0.0) } }
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = pseudoRings,
            param = planeUvPointSelector,
            position = { u, v ->
                surface.origin
                    .plus(frame.xAxis.times(u * parsed.global.unitScaleToMm))
                    .plus(frame.yAxis.times(v * parsed.global.unitScaleToMm))
            },
            normal = surface.normal
        )
    }

    // Builds an orthonormal frame whose z axis follows the surface axis and whose x axis points towards ref.
    private fun cylindricalFrame(axis: Vec3, ref: Vec3): Frame {
        // A degenerate axis falls back to +z, so a zero-length axis still yields a usable frame.
        val z = axis.normalized().let { if (it.length() > 1e-9) it else Vec3(0.0, 0.0, 1.0) }
        var x = ref.minus(z.times(ref.dot(z)))
        // If ref is parallel to the axis, nothing of it survives the projection. A world axis is
        // used instead, and x is avoided when z lies nearly along x.
        if (x.length() < 1e-9) {
            x = if (kotlin.math.abs(z.x) < 0.9) Vec3(1.0, 0.0, 0.0) else Vec3(0.0, 1.0, 0.0)
        }
        // The fallback vector is projected again here, so x ends up orthogonal to z in both
        // branches.
        x = x.minus(z.times(x.dot(z))).normalized()
        val y = z.cross(x).normalized()
        // The frame origin is zero because the position lambdas add surface.origin themselves.
        return Frame(Vec3(0.0, 0.0, 0.0), x, y, z)
    }

    // Shifts theta by whole turns so that it stays within PI of the previous angle.
    private fun unwrapTheta(theta: Double, previous: Double?): Double {
        // The first point of a ring has no neighbour, so its raw atan2 value in (-PI, PI] becomes
        // the reference for the rest of the ring.
        if (previous == null) return theta
        var unwrapped = theta
        while (unwrapped - previous > PI) {
            unwrapped -= 2 * PI
        }
        while (unwrapped - previous < -PI) {
            unwrapped += 2 * PI
        }
        return unwrapped
    }

    private fun triangulateCylinderRings(
        quality: TessQuality,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Cylinder,
        rings: List<List<Vec3>>
    ): Int {
        // A near-zero radius collapses every point onto the axis, so nothing is triangulated.
        if (surface.radius <= 1e-9) return 0
        val frame = cylindricalFrame(surface.axis, surface.ref)
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            param = { point3d, existing ->
                val delta = point3d.minus(surface.origin)
                val theta = atan2(delta.dot(frame.yAxis), delta.dot(frame.xAxis))
                val unwrapped = unwrapTheta(theta, existing.lastOrNull()?.first)
                unwrapped to delta.dot(frame.zAxis)
            },
            position = { theta, h ->
                surface.origin
                    .plus(frame.xAxis.times(cos(theta) * surface.radius))
                    .plus(frame.yAxis.times(sin(theta) * surface.radius))
                    .plus(frame.zAxis.times(h))
            },
            minGridSteps = max(2, min(16, (8 * quality.gridScale).toInt()))
        )
    }

    private val cylinderUvSelector: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double> =
        { point, _ -> point.x to point.y }

    private fun triangulateCylinderUvRings(
        quality: TessQuality,
        parsed: ParsedIges,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Cylinder,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty() || surface.radius <= 1e-9) return 0
        val frame = cylindricalFrame(surface.axis, surface.ref)
        val pseudoRings = uvRings.map { ring -> ring.map { (theta, height) -> Vec3(theta, height, 0.0) } }
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = pseudoRings,
            param = cylinderUvSelector,
            position = { theta, heightRaw ->
                val height = heightRaw * parsed.global.unitScaleToMm
                surface.origin
                    .plus(frame.xAxis.times(cos(theta) * surface.radius))
                    .plus(frame.yAxis.times(sin(theta) * surface.radius))
                    .plus(frame.zAxis.times(height))
            },
            minGridSteps = max(2, min(16, (8 * quality.gridScale).toInt()))
        )
    }

    private fun triangulateConeRings(
        quality: TessQuality,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Cone,
        rings: List<List<Vec3>>
    ): Int {
        val slope = tan(surface.angle)
        val frame = cylindricalFrame(surface.axis, surface.ref)
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            param = { point3d, existing ->
                val delta = point3d.minus(surface.origin)
                val theta = atan2(delta.dot(frame.yAxis), delta.dot(frame.xAxis))
                val unwrapped = unwrapTheta(theta, existing.lastOrNull()?.first)
                unwrapped to delta.dot(frame.zAxis)
            },
            position = { theta, h ->
                val radius = max(0.0, surface.radius + h * slope)
                surface.origin
                    .plus(frame.xAxis.times(cos(theta) * radius))
                    .plus(frame.yAxis.times(sin(theta) * radius))
                    .plus(frame.zAxis.times(h))
            },
            minGridSteps = max(2, min(16, (8 * quality.gridScale).toInt()))
        )
    }

    private val coneUvSelector: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double> =
        { point, _ -> point.x to point.y }

    private fun triangulateConeUvRings(
        quality: TessQuality,
        parsed: ParsedIges,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Cone,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty()) return 0
        val slope = tan(surface.angle)
        val frame = cylindricalFrame(surface.axis, surface.ref)
        val pseudoRings = uvRings.map { ring -> ring.map { (theta, height) -> Vec3(theta, height, 0.0) } }
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = pseudoRings,
            param = coneUvSelector,
            position = { theta, heightRaw ->
                val height = heightRaw * parsed.global.unitScaleToMm
                val radius = max(0.0, surface.radius + height * slope)
                surface.origin
                    .plus(frame.xAxis.times(cos(theta) * radius))
                    .plus(frame.yAxis.times(sin(theta) * radius))
                    .plus(frame.zAxis.times(height))
            },
            minGridSteps = max(2, min(16, (8 * quality.gridScale).toInt()))
        )
    }

}
