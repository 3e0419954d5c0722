package com.bralevio.step

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object IgesModelImporter : ModelImporter {

    /**
     * Maps t in [0, 1] to a point by arc length along the polyline, not by vertex index. Segments
     * of length 3 and 1 with t = 0.5 give target 2, which is 2/3 of the way along the first
     * segment. Expects at least one point.
     */
    private fun generatorPoint(generator: List<Vec3>, t: Double): Vec3 {
        val clamped = t.coerceIn(0.0, 1.0)
        if (generator.size == 1) return generator.first()

        val cumulative = DoubleArray(generator.size)
        for (index in 1 until generator.size) {
            cumulative[index] = cumulative[index - 1] + generator[index - 1].distanceTo(generator[index])
        }
        // The floor keeps a polyline whose points all coincide from producing a zero target.
        val target = clamped * cumulative.last().coerceAtLeast(1e-9)
        for (index in 0 until generator.lastIndex) {
            val start = cumulative[index]
            val end = cumulative[index + 1]
            // Zero-length segments get a tiny length so the division stays finite.
            val length = (end - start).coerceAtLeast(1e-12)
            // The last segment also takes any target that rounding pushes past the final
            // cumulative length.
            if (target <= end || index == generator.lastIndex - 1) {
                val local = ((target - start) / length).coerceIn(0.0, 1.0)
                return generator[index] + (generator[index + 1] - generator[index]) * local
            }
        }
        return generator.last()
    }

    private fun revolutionUv(
        surface: IgesAnalyticSurface.Revolution,
        point: Vec3,
        existing: List<Pair<Double, Double>>
    ): Pair<Double, Double> {
        val offset = point - surface.axisPoint
        val radial = offset - surface.axis * offset.dot(surface.axis)
        val up = surface.axis.cross(surface.ref).normalized()
        // The angle is measured from ref, in the plane spanned by ref and axis × ref.
        val rawTheta = atan2(radial.dot(up), radial.dot(surface.ref))
        val previousU = existing.lastOrNull()?.first
        // Unwrapping against the previous u keeps theta continuous along a sampled curve instead
        // of jumping by 2π.
        val theta = unwrapTheta(rawTheta, previousU)
        // Rotating back by -theta moves the point onto the generator so its t can be looked up
        // there.
        val basePoint = rotateAroundAxis(point, surface.axisPoint, surface.axis, -theta)
        return theta to generatorParameter(surface.generator, basePoint)
    }

    private fun revolutionPoint(
        surface: IgesAnalyticSurface.Revolution,
        theta: Double,
        t: Double
    ): Vec3 {
        val generatorPoint = generatorPoint(surface.generator, t)
        return rotateAroundAxis(generatorPoint, surface.axisPoint, surface.axis, theta)
    }

    private fun ruledPoint(
        surface: IgesAnalyticSurface.Ruled,
        u: Double,
        v: Double
    ): Vec3 {
        val p = generatorPoint(surface.first, u)
        val q = generatorPoint(surface.second, u)
        return p + (q - p) * v.coerceIn(0.0, 1.0)
    }

    private fun ruledUv(
        surface: IgesAnalyticSurface.Ruled,
        point: Vec3
    ): Pair<Double, Double> {
        var bestU = 0.0
        var bestV = 0.0
        var bestDistance = Double.MAX_VALUE
        // Brute-force search: u is sampled 33 times in steps of 1/32, so u is only as precise as
        // that grid.
        val samples = 32
        for (uIndex in 0..samples) {
            val u = uIndex.toDouble() / samples
            val p = generatorPoint(surface.first, u)
            val q = generatorPoint(surface.second, u)
            val direction = q - p
            val denominator = direction.dot(direction)
            // A ruling whose two ends coincide gives v = 0.
            val v = if (denominator <= 1e-18) {
                0.0
            } else {
                (point - p).dot(direction) / denominator
            }.coerceIn(0.0, 1.0)
            val sampled = p + direction * v
            val distance = sampled.distanceTo(point)
            // The strict comparison keeps the smallest u when distances tie.
            if (distance < bestDistance) {
                bestDistance = distance
                bestU = u
                bestV = v
            }
        }
        return bestU to bestV
    }

    private fun mapParameterCurveToSurface(
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        parsed: ParsedIges,
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        surfacePointer: Int,
        uv: List<Pair<Double, Double>>
    ): List<Vec3> {
        // A single point cannot form a curve, so it is rejected before any surface lookup.
        if (uv.size < 2) return emptyList()
        return when (val surface = surfaceForPointer(surfaceByPointer, surfacePointer)) {
            is IgesAnalyticSurface.Plane -> {
                val frame = Frame.from(surface.origin, surface.normal, surface.ref)
                uv.map { (u, v) ->
                    surface.origin +
                        frame.xAxis * (u * parsed.global.unitScaleToMm) +
                        frame.yAxis * (v * parsed.global.unitScaleToMm)
                }
            }
            is IgesAnalyticSurface.Cylinder -> {
                // A degenerate cylinder yields no points.
                if (surface.radius <= 1e-9) return emptyList()
                val frame = cylindricalFrame(surface.axis, surface.ref)
                uv.map { (theta, height) ->
                    surface.origin +
                        frame.xAxis * (surface.radius * cos(theta)) +
                        frame.yAxis * (surface.radius * sin(theta)) +
                        frame.zAxis * (height * parsed.global.unitScaleToMm)
                }
            }
            is IgesAnalyticSurface.Cone -> {
                val frame = cylindricalFrame(surface.axis, surface.ref)
                val slope = kotlin.math.tan(surface.angle)
                uv.map { (theta, heightRaw) ->
                    val height = heightRaw * parsed.global.unitScaleToMm
                    // The radius changes linearly with height and stops at the apex. For example,
                    // radius 10 at 45° and height -15 gives -5, which is clamped to 0.
                    val radius = max(0.0, surface.radius + height * slope)
                    surface.origin +
                        frame.xAxis * (radius * cos(theta)) +
                        frame.yAxis * (radius * sin(theta)) +
                        frame.zAxis * height
                }
            }
            is IgesAnalyticSurface.Revolution -> {
                // Revolution and ruled parameters are used as they are, with no unit scaling.
                uv.map { (theta, t) -> revolutionPoint(surface, theta, t) }
            }
            is IgesAnalyticSurface.Ruled -> {
                uv.map { (u, v) -> ruledPoint(surface, u, v) }
            }
            null -> {
                val bspline = bsplineSurfaceForPointer(bsplineSurfaceByPointer, surfacePointer) ?: return emptyList()
                // Points the B-spline evaluator cannot produce are dropped, so the result may be
                // shorter than uv.
                uv.mapNotNull { (u, v) -> evaluateRationalBsplineSurface(bspline, u, v) }
            }
        }
    }

    private fun curveOnSurfaceParameterPoints(
        curveOnSurfaceEntities: HashMap<Int, IgesCurveOnSurface>,
        parameterCurveSamplesByPointer: HashMap<Int, List<Pair<Double, Double>>>,
        pointer: Int,
        surfacePointer: Int
    ): List<Pair<Double, Double>> {
        val cos = curveOnSurfaceEntities[pointer] ?: return emptyList()
        // Curves that lie on a different surface are ignored.
        if (cos.surfacePointer != surfacePointer) return emptyList()
        return cos.parameterCurvePointer
            ?.let { parameterCurveSamplesByPointer[it] }
            ?.takeIf { it.size >= 2 }
            ?: cos.modelCurvePointer
                ?.let { parameterCurveSamplesByPointer[it] }
                ?.takeIf { it.size >= 2 }
            ?: emptyList()
    }

    private fun curveOnSurfacePoints(
        curveOnSurfaceEntities: HashMap<Int, IgesCurveOnSurface>,
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        parameterCurveSamplesByPointer: HashMap<Int, List<Pair<Double, Double>>>,
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        parsed: ParsedIges,
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        pointer: Int
    ): List<Vec3> {
        val cos = curveOnSurfaceEntities[pointer] ?: return emptyList()
        // Sources are tried in order: 3D model samples, then the parameter curve mapped onto the
        // surface, then parameter samples stored under the model pointer.
        cos.modelCurvePointer
            ?.let { curveSamplesByPointer[it] }
            ?.takeIf { it.size >= 2 }
            ?.let { return it }
        // Once the parameter curve has samples, its mapping is returned even if it is empty, and
        // the third source is not tried.
        cos.parameterCurvePointer
            ?.let { parameterCurveSamplesByPointer[it] }
            ?.takeIf { it.size >= 2 }
            ?.let { uv ->
                return mapParameterCurveToSurface(surfaceByPointer, parsed, bsplineSurfaceByPointer, cos.surfacePointer, uv)
            }
        cos.modelCurvePointer
            ?.let { parameterCurveSamplesByPointer[it] }
            ?.takeIf { it.size >= 2 }
            ?.let { uv ->
                return mapParameterCurveToSurface(surfaceByPointer, parsed, bsplineSurfaceByPointer, cos.surfacePointer, uv)
            }
        return emptyList()
    }

    /**
     * Sammelt die Punkte einer Curve-on-Surface, einer Kurve oder einer Boundary.
     */
    private fun curveOrBoundaryPoints(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        boundaryEntities: HashMap<Int, IgesBoundary>,
        curveOnSurfaceEntities: HashMap<Int, IgesCurveOnSurface>,
        parameterCurveSamplesByPointer: HashMap<Int, List<Pair<Double, Double>>>,
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        parsed: ParsedIges,
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        pointer: Int
    ): List<Vec3> {
        curveOnSurfacePoints(
            curveOnSurfaceEntities = curveOnSurfaceEntities,
            curveSamplesByPointer = curveSamplesByPointer,
            parameterCurveSamplesByPointer = parameterCurveSamplesByPointer,
            surfaceByPointer = surfaceByPointer,
            parsed = parsed,
            bsplineSurfaceByPointer = bsplineSurfaceByPointer,
            pointer = pointer
        ).takeIf { it.size >= 2 }?.let { return it }

        curveSamplesByPointer[pointer]?.takeIf { it.size >= 2 }?.let { return it }

        val boundary = boundaryEntities[pointer] ?: return emptyList()
        val combined = mutableListOf<Vec3>()
        for (curve in boundary.curves) {
            // Model curve samples win even when they are short. Otherwise the first parameter
            // curve that maps to at least two points is used. Curves with neither are skipped.
            val segment = curve.modelCurvePointer?.let { model ->
                curveSamplesByPointer[model]
            } ?: curve.parameterCurvePointers.firstNotNullOfOrNull { pcurve ->
                parameterCurveSamplesByPointer[pcurve]?.let { uv ->
                    mapParameterCurveToSurface(
                        surfaceByPointer,
                        parsed,
                        bsplineSurfaceByPointer,
                        boundary.surfacePointer,
                        uv
                    )
                }?.takeIf { it.size >= 2 }
            } ?: continue
            appendSegment(
                combined,
                if (curve.agreesWithCurve) segment else segment.asReversed()
            )
        }
        // The loop is closed only when there are at least 3 points and the ends are more than 1e-6
        // apart.
        if (combined.size >= 3 && combined.first().distanceTo(combined.last()) > 1e-6) {
            combined.add(combined.first())
        }
        return combined
    }

}
