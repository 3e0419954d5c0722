package com.bralevio.step

import kotlin.jvm.internal.Ref

object IgesModelImporter : ModelImporter {

    private fun triangulateRevolutionUvRings(
        quality: TessQuality,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Revolution,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty()) return 0
        // (theta, t) is packed into x and y with z = 0, so the shared triangulator can take these
        // as rings.
        val rings3 = uvRings.map { ring -> ring.map { (theta, t) -> Vec3(theta, t, 0.0) } }
        // Revolution edges get at least 8 * gridScale steps, clamped to 2..16. Example: gridScale
        // 1.5 gives 12.
        val steps = (8 * quality.gridScale).toInt().coerceIn(2, 16)
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings3,
            // The pseudo rings already carry (theta, t) in x and y.
            pointToParam = { point, _ -> Pair(point.x, point.y) },
            paramToPoint = { theta, t -> revolutionPoint(surface, theta, t) },
            minStepsPerEdge = steps
        )
    }

    private fun triangulateRuledRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Ruled,
        rings: List<List<Vec3>>
    ): Int {
        // Ruled rings use a minimum of one step per edge, unlike revolution rings.
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            pointToParam = { point, _ -> ruledUv(surface, point) },
            paramToPoint = { u, v -> ruledPoint(surface, u, v) },
            minStepsPerEdge = 1
        )
    }

    private fun triangulateRuledUvRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Ruled,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty()) return 0
        val rings = uvRings.map { ring -> ring.map { (u, v) -> Vec3(u, v, 0.0) } }
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            // The pseudo rings already carry (u, v) in x and y.
            pointToParam = { point, _ -> Pair(point.x, point.y) },
            paramToPoint = { u, v -> ruledPoint(surface, u, v) },
            minStepsPerEdge = 1
        )
    }

    /** Sampled tessellation of an untrimmed ruled surface. */
    private fun renderUntrimmedRuledSurface(
        triangleIndices: IntAccumulator,
        quality: TessQuality,
        bounds: BoundsAccumulator,
        displaySegmentCount: Ref.IntRef,
        skippedDisplaySegmentCount: Ref.IntRef,
        displayEdges: FloatAccumulator,
        skippedTriangleCount: Ref.IntRef,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Ruled
    ): Boolean {
        // A full budget also skips the display segments, not just the triangles.
        if (triangleBudgetFull(triangleIndices)) return false
        val beforeTriangles = triangleIndices.size / 3

        val majorCount = maxOf(surface.first.size, surface.second.size) - 1
        // u resolution follows the longer defining curve, four steps per span times gridScale,
        // clamped to 2..48. Example: curves of 5 and 3 points give majorCount 4; at gridScale 1.0
        // that is 16 steps. Single-point curves give 0, which is raised to 2.
        val uSteps = (majorCount * 4 * quality.gridScale).toInt().coerceAtLeast(2).coerceIn(2, 48)
        val vSteps = (4 * quality.gridScale).toInt().coerceAtLeast(2).coerceIn(2, 12)
        val grid = ArrayList<Vec3>((uSteps + 1) * (vSteps + 1))
        for (i in 0..uSteps) {
            val u = i.toDouble() / uSteps
            for (j in 0..vSteps) {
                val v = j.toDouble() / vSteps
                grid.add(ruledPoint(surface, u, v))
            }
        }

        // These are lines along v at each u, and the next loop adds lines along u at each v. Both
        // are added in full even if the triangle budget later runs out.
        for (i in 0..uSteps) {
            for (j in 0 until vSteps) {
                // The grid is row-major with vSteps + 1 points per u row. Example: vSteps 4 puts
                // (i 2, j 3) at index 13.
                val index = i * (vSteps + 1) + j
                addDisplaySegment(
                    bounds, displaySegmentCount, skippedDisplaySegmentCount,
                    displayEdges, grid[index], grid[index + 1]
                )
            }
        }
        for (i in 0 until uSteps) {
            for (j in 0..vSteps) {
                val index = i * (vSteps + 1) + j
                val nextIndex = (i + 1) * (vSteps + 1) + j
                addDisplaySegment(
                    bounds, displaySegmentCount, skippedDisplaySegmentCount,
                    displayEdges, grid[index], grid[nextIndex]
                )
            }
        }

        // The budget is checked once per row and once per quad, so filling stops between quads.
        for (i in 0 until uSteps) {
            if (triangleBudgetFull(triangleIndices)) break
            for (j in 0 until vSteps) {
                if (triangleBudgetFull(triangleIndices)) break
                val a = i * (vSteps + 1) + j
                val b = (i + 1) * (vSteps + 1) + j
                val c = (i + 1) * (vSteps + 1) + j + 1
                val d = i * (vSteps + 1) + j + 1
                // Each quad a-b-c-d is split along the a-c diagonal. Both triangles keep the same
                // winding, so their normals face the same side.
                addTriangle(
                    skippedTriangleCount, bounds, trianglePositions, triangleIndices,
                    triangleNormals, grid[a], grid[b], grid[c]
                )
                addTriangle(
                    skippedTriangleCount, bounds, trianglePositions, triangleIndices,
                    triangleNormals, grid[a], grid[c], grid[d]
                )
            }
        }
        // True only if this call added at least one triangle. Display segments alone don't count.
        return triangleIndices.size / 3 > beforeTriangles
    }

    private fun fillSurfaceRings(
        trimmedRevolutionSurfaceCount: Ref.IntRef,
        trimmedRuledSurfaceCount: Ref.IntRef,
        trimmedBsplineSurfaceCount: Ref.IntRef,
        triangleIndices: IntAccumulator,
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        parsed: ParsedIges,
        quality: TessQuality,
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        surfacePointer: Int,
        rings: List<List<Vec3>>,
        uvRings: List<List<Pair<Double, Double>>> = emptyList()
    ): Int {
        // A full budget returns before any surface lookup or ring filtering.
        if (triangleBudgetFull(triangleIndices)) return 0
        // Rings with fewer than four points are dropped before dispatch, so a surface whose rings
        // are all short gets an empty ring list.
        val loopRings = rings.filter { it.size >= 4 }
        val loopUvRings = uvRings.filter { it.size >= 4 }
        // 3D rings win whenever any survive the filter. UV rings are used only when none do. Only
        // revolution, ruled and B-spline results bump a trimmed-surface counter, and only when
        // they add triangles.
        return when (val surface = surfaceForPointer(surfaceByPointer, surfacePointer)) {
            is IgesAnalyticSurface.Plane -> if (loopRings.isNotEmpty()) triangulatePlaneRings(
                triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulatePlaneUvRings(
                parsed, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals,
                surface, loopUvRings
            )
            is IgesAnalyticSurface.Cylinder -> if (loopRings.isNotEmpty()) triangulateCylinderRings(
                quality, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulateCylinderUvRings(
                quality, parsed, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals,
                surface, loopUvRings
            )
            is IgesAnalyticSurface.Cone -> if (loopRings.isNotEmpty()) triangulateConeRings(
                quality, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulateConeUvRings(
                quality, parsed, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals,
                surface, loopUvRings
            )
            is IgesAnalyticSurface.Revolution -> (if (loopRings.isNotEmpty()) triangulateRevolutionRings(
                quality, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulateRevolutionUvRings(
                quality, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals,
                surface, loopUvRings
            )).also { added -> if (added > 0) trimmedRevolutionSurfaceCount.element += 1 }
            is IgesAnalyticSurface.Ruled -> (if (loopRings.isNotEmpty()) triangulateRuledRings(
                triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulateRuledUvRings(
                triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopUvRings
            )).also { added -> if (added > 0) trimmedRuledSurfaceCount.element += 1 }
            // A pointer with no analytic surface falls back to the B-spline map. If it is in
            // neither map, nothing is drawn and 0 is returned.
            null -> {
                val bspline = bsplineSurfaceForPointer(bsplineSurfaceByPointer, surfacePointer)
                    ?: return 0
                val added = triangulateBsplineSurfaceRings(
                    triangleIndices, skippedTriangleCount, bounds, trianglePositions,
                    triangleNormals, bspline, loopUvRings
                )
                // The counter moves only when triangles were actually produced.
                if (added > 0) trimmedBsplineSurfaceCount.element += 1
                added
            }
        }
    }

}
