package com.bralevio.step

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object IgesModelImporter : ModelImporter {
    private const val BSPLINE_UV_RECOVERY_BUDGET = 4_000

    private fun curveOrBoundaryParameterPoints(
        parameterCurveSamplesByPointer: Map<Int, List<Pair<Double, Double>>>,
        boundaryEntities: Map<Int, IgesBoundary>,
        curveOnSurfaceEntities: Map<Int, IgesCurveOnSurface>,
        pointer: Int,
        surfacePointer: Int,
    ): List<Pair<Double, Double>> {
        // Sources are tried in order: curve-on-surface, then direct parameter samples, then an
        // assembled boundary. Each must give at least two points, or the next is tried.
        curveOnSurfaceParameterPoints(curveOnSurfaceEntities, parameterCurveSamplesByPointer, pointer, surfacePointer).takeIf {
            it.size >= 2
        }?.let { return it }
        parameterCurveSamplesByPointer[pointer]?.takeIf { it.size >= 2 }?.let { return it }

        val boundary = boundaryEntities[pointer] ?: return emptyList()
        // A boundary tied to a different surface gives no points rather than UVs from the wrong
        // parameter space.
        if (boundary.surfacePointer != surfacePointer) return emptyList()

        val out = mutableListOf<Pair<Double, Double>>()
        boundary.curves.forEach { boundaryCurve ->
            val uv = boundaryCurve.parameterCurvePointers
                .firstNotNullOfOrNull { parameterCurveSamplesByPointer[it] }
                ?: return@forEach
            // Reversed so each segment follows the boundary's direction before it is appended.
            val orientedUv = if (boundaryCurve.agreesWithCurve) uv else uv.asReversed()
            appendUvSegment(out, orientedUv)
        }
        // Closes the loop only for three or more points whose ends are more than 1e-9 apart, so an
        // already closed ring gains no duplicate.
        if (out.size >= 3 && uvDistance(out.first(), out.last()) > 1e-9) out += out.first()
        return out
    }

    private fun boundaryDebug(
        curveOnSurfaceEntities: Map<Int, IgesCurveOnSurface>,
        curveSamplesByPointer: Map<Int, List<Vec3>>,
        parameterCurveSamplesByPointer: Map<Int, List<Pair<Double, Double>>>,
        pointer: Int?,
    ): String {
        pointer ?: return "boundary=?"
        curveOnSurfaceEntities[pointer]?.let { cos ->
            val modelPoints = cos.modelCurvePointer?.let { curveSamplesByPointer[it]?.size } ?: 0
            val paramPoints = cos.parameterCurvePointer?.let { parameterCurveSamplesByPointer[it]?.size } ?: 0
            val legacyParamPoints = cos.modelCurvePointer?.let { parameterCurveSamplesByPointer[it]?.size } ?: 0
            return "boundary=$pointer/cos(surface=${cos.surfacePointer},p=${cos.parameterCurvePointer ?: 0}:$paramPoints,m=${cos.modelCurvePointer ?: 0}:$modelPoints,mp=$legacyParamPoints)"
        }
        val modelPoints = curveSamplesByPointer[pointer]?.size ?: 0
        val paramPoints = parameterCurveSamplesByPointer[pointer]?.size ?: 0
        return "boundary=$pointer/direct(model=$modelPoints,param=$paramPoints)"
    }

    private fun triangulateBsplineSurfaceRings(
        triangleIndices: BuildIgesModelIntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BuildIgesModelBoundsAccumulator,
        trianglePositions: BuildIgesModelFloatAccumulator,
        triangleNormals: BuildIgesModelFloatAccumulator,
        surface: IgesBsplineSurface,
        uvRings: List<List<Pair<Double, Double>>>,
    ): Int {
        // Returns zero triangles once the triangle budget is full or there are no rings.
        if (triangleBudgetFull(triangleIndices) || uvRings.isEmpty()) return 0
        // UV pairs are carried as Vec3(u, v, 0) so the generic ring triangulator can be reused.
        return triangulateParametricRings(
            triangleIndices,
            skippedTriangleCount,
            bounds,
            trianglePositions,
            triangleNormals,
            rings = uvRings.map { ring -> ring.map { (u, v) -> Vec3(u, v, 0.0) } },
            pointAndExistingUvToUv = { point, _ -> point.x to point.y },
            uvToPoint = { u, v ->
                evaluateRationalBsplineSurface(surface, u, v)
                    ?: Vec3(Double.NaN, Double.NaN, Double.NaN)
            },
            divisions = 2,
        )
    }

    private fun approximateBsplineUv(
        bsplineUvRecoveryCount: Ref.IntRef,
        skippedBsplineUvRecoveryCount: Ref.IntRef,
        triangleIndices: BuildIgesModelIntAccumulator,
        surface: IgesBsplineSurface,
        point: Vec3,
    ): Pair<Double, Double>? {
        // The budget counter is shared across calls, capping total point recoveries at 4,000;
        // refused points are counted as skipped.
        if (triangleBudgetFull(triangleIndices) || bsplineUvRecoveryCount.element >= BSPLINE_UV_RECOVERY_BUDGET) {
            skippedBsplineUvRecoveryCount.element++
            return null
        }
        bsplineUvRecoveryCount.element++

        var bestU = surface.u0
        var bestV = surface.v0
        var bestDistance = Double.MAX_VALUE
        fun consider(u: Double, v: Double) {
            val p = evaluateRationalBsplineSurface(surface, u, v) ?: return
            val distance = p.distanceTo(point)
            if (distance < bestDistance) {
                bestDistance = distance
                bestU = u
                bestV = v
            }
        }

        // Coarse grid search, then a local refinement pass around the best sample.
        val coarse = 6
        // A 7x7 grid of 49 samples, including both domain edges, since the range is 0..coarse
        // inclusive.
        for (iu in 0..coarse) {
            val u = surface.u0 + (surface.u1 - surface.u0) * iu / coarse
            for (iv in 0..coarse) {
                consider(u, surface.v0 + (surface.v1 - surface.v0) * iv / coarse)
            }
        }
        if (bestDistance.isInfinite() || bestDistance.isNaN()) return null

        var uStep = abs(surface.u1 - surface.u0) / coarse
        var vStep = abs(surface.v1 - surface.v0) / coarse
        // Refines once on a 5x5 grid at half the coarse step, reaching one coarse step either side
        // of the best sample; for a u range of 0..1, uStep is 1/6 and u offsets run from -1/6 to
        // +1/6 in steps of 1/12.
        repeat(1) {
            for (iu in -2..2) {
                // Clamping to min/max keeps samples inside the domain whether u0 is below or above
                // u1.
                val u = (bestU + iu * uStep * 0.5).coerceIn(
                    min(surface.u0, surface.u1),
                    max(surface.u0, surface.u1),
                )
                for (iv in -2..2) {
                    val v = (bestV + iv * vStep * 0.5).coerceIn(
                        min(surface.v0, surface.v1),
                        max(surface.v0, surface.v1),
                    )
                    consider(u, v)
                }
            }
            uStep *= 0.5
            vStep *= 0.5
        }
        return bestU to bestV
    }

    private fun triangulateBsplineModelRings(
        bsplineUvRecoveryCount: Ref.IntRef,
        skippedBsplineUvRecoveryCount: Ref.IntRef,
        triangleIndices: BuildIgesModelIntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BuildIgesModelBoundsAccumulator,
        trianglePositions: BuildIgesModelFloatAccumulator,
        triangleNormals: BuildIgesModelFloatAccumulator,
        surface: IgesBsplineSurface,
        rings: List<List<Vec3>>,
    ): Int {
        // Rings with fewer than three points after cleaning cannot enclose an area and are dropped
        // before any UV recovery is spent.
        val cleanRings = rings
            .map { cleanedClosedRing(it) }
            .filter { it.size >= 3 }
        if (cleanRings.isEmpty()) return 0
        val uvRings = cleanRings.mapNotNull { ring ->
            val uv = ring.mapNotNull { point ->
                approximateBsplineUv(
                    bsplineUvRecoveryCount = bsplineUvRecoveryCount,
                    skippedBsplineUvRecoveryCount = skippedBsplineUvRecoveryCount,
                    triangleIndices = triangleIndices,
                    surface = surface,
                    point = point,
                )
            }
            // A ring is dropped unless every point got a UV, so once the recovery budget runs out,
            // every later ring on this surface yields nothing.
            uv.takeIf { it.size == ring.size && it.size >= 3 }
        }
        if (uvRings.isEmpty()) return 0
        return triangulateBsplineSurfaceRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            surface = surface,
            uvRings = uvRings,
        )
    }

    private fun triangulateRevolutionRings(
        quality: TessQuality,
        triangleIndices: BuildIgesModelIntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BuildIgesModelBoundsAccumulator,
        trianglePositions: BuildIgesModelFloatAccumulator,
        triangleNormals: BuildIgesModelFloatAccumulator,
        surface: IgesAnalyticSurface.Revolution,
        rings: List<List<Vec3>>,
    ): Int {
        // Axial divisions are clamped to 2..16; a gridScale of 1.0 gives 8, 0.1 gives 2, and 3.0
        // gives 16.
        val axial = max(2, min(16, (8 * quality.gridScale).toInt()))
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            pointAndExistingUvToUv = { point, existing -> revolutionUv(surface, point, existing) },
            uvToPoint = { theta, t -> revolutionPoint(surface, theta, t) },
            divisions = axial,
        )
    }

}
