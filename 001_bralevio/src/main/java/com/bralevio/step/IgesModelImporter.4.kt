package com.bralevio.step

import kotlin.jvm.internal.Ref
import kotlin.math.max

private const val CLOSED_LOOP_PLANE_TOLERANCE_RATIO = 0.0001
private const val CLOSED_LOOP_ENDPOINT_RATIO = 1e-5
private const val PLANAR_MODEL_SPACE_RING_MIN_DIMENSION = 1e-5

class IgesModelImporter : ModelImporter {

    private fun triangulateClosedLoop(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        points: List<Vec3>,
    ): Int {
        if (triangleBudgetFull(triangleIndices)) return 0
        // Four points are needed, which is three corners plus the repeated closing point.
        if (points.size < 4) return 0

        val diagonal = minPoint(points).distanceTo(maxPoint(points))
        // The close tolerance scales with the loop's size and has a floor of 1e-6. A 1000-unit
        // diagonal gives 0.01.
        val closeTolerance = max(1e-6, diagonal * CLOSED_LOOP_ENDPOINT_RATIO)
        if (points.first().distanceTo(points.last()) > closeTolerance) return 0

        // Drop the repeated closing point so the ring is open, since the closing point duplicates
        // the first vertex and would overlap it.
        val ring = points.dropLast(1)
        if (ring.size < 3) return 0
        val planeNormal = newellNormal(ring)
        // The plane tolerance is ten times looser than the close tolerance. A 1000-unit diagonal
        // allows 0.1 off-plane.
        val planeTolerance = max(1e-5, diagonal * CLOSED_LOOP_PLANE_TOLERANCE_RATIO)
        if (ring.any { kotlin.math.abs((it - ring.first()).dot(planeNormal)) > planeTolerance }) return 0

        // The frame's origin is the first ring vertex, so UVs are measured from that point in the
        // loop's plane.
        val sketchFrame = Frame.from(ring.first(), planeNormal, null)
        val ringCoordinates = DoubleArray(ring.size * 2)
        for (index in ring.indices) {
            val uv = sketchFrame.toUV(ring[index])
            ringCoordinates[index * 2] = uv.first
            ringCoordinates[index * 2 + 1] = uv.second
        }

        // An empty hole list makes Earcut treat all coordinates as a single outer ring.
        val ringStartIndices = intArrayOf()
        val triangles = Earcut.triangulate(ringCoordinates, ringStartIndices, 2)
        if (triangles.isEmpty()) return 0

        var triangleCount = 0
        var triangleIndex = 0
        // When the budget fills partway, the loop stops and returns the triangles added so far.
        while (
            triangleIndex + 2 < triangles.size &&
            !triangleBudgetFull(triangleIndices)
        ) {
            // Earcut indices count vertices in the same order as ringCoordinates, so they index
            // ring directly.
            val a = ring[triangles[triangleIndex]]
            val b = ring[triangles[triangleIndex + 1]]
            val c = ring[triangles[triangleIndex + 2]]
            addTriangle(
                skippedTriangleCount,
                bounds,
                trianglePositions,
                triangleIndices,
                triangleNormals,
                a,
                b,
                c,
                planeNormal,
            )
            triangleCount += 1
            triangleIndex += 3
        }
        return triangleCount
    }

    private fun cleanClosed(points: List<Vec3>): List<Vec3> {
        val cleaned = ArrayList<Vec3>()
        for (point in points) {
            if (cleaned.isEmpty() || cleaned.last().distanceTo(point) > 1e-7) {
                cleaned += point
            }
        }
        // The closing duplicate is removed with a looser 1e-6 check than the 1e-7 used for
        // consecutive points.
        if (cleaned.size > 1 && cleaned.first().distanceTo(cleaned.last()) <= 1e-6) {
            cleaned.removeAt(cleaned.lastIndex)
        }
        return cleaned
    }

    private fun triangulatePlanarModelSpaceRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        rings: List<List<Vec3>>,
    ): Int {
        if (triangleBudgetFull(triangleIndices)) return 0
        if (rings.isEmpty()) return 0

        val validRings = rings.mapNotNull { ring ->
            if (ring.size < 4) return@mapNotNull null
            val diagonal = minPoint(ring).distanceTo(maxPoint(ring))
            val closeTolerance = max(1e-6, diagonal * CLOSED_LOOP_ENDPOINT_RATIO)
            if (ring.first().distanceTo(ring.last()) > closeTolerance) return@mapNotNull null
            // cleanClosed strips the closing duplicate, so three or more distinct vertices must
            // remain.
            cleanClosed(ring).takeIf { it.size >= 3 }
        }
        if (validRings.isEmpty()) return 0

        // The ring with the largest extent is taken as the outer boundary, the rest become holes.
        val outer = validRings.maxByOrNull { minPoint(it).distanceTo(maxPoint(it)) } ?: return 0
        val planeNormal = newellNormal(outer)
        // A collinear or zero-area outer ring has a near-zero Newell normal and no usable plane.
        if (planeNormal.length() <= 1e-9) return 0

        // Earcut takes the first ring as the outer boundary, so outer must come first. Hole starts
        // are recorded for every later ring.
        val ordered = listOf(outer) + validRings.filterNot { it === outer }
        val allPoints = ordered.flatten()
        val diagonal = minPoint(allPoints).distanceTo(maxPoint(allPoints))
        val planeTolerance = max(PLANAR_MODEL_SPACE_RING_MIN_DIMENSION, diagonal * CLOSED_LOOP_PLANE_TOLERANCE_RATIO)
        // Every ring, holes included, is measured against the outer ring's plane through its first
        // vertex.
        if (ordered.any { ring -> ring.any { kotlin.math.abs((it - outer.first()).dot(planeNormal)) > planeTolerance } }) {
            return 0
        }

        val frame = Frame.from(outer.first(), planeNormal, null)
        val flatCoordinates = mutableListOf<Double>()
        val holeStartIndices = mutableListOf<Int>()
        var vertexOffset = 0
        ordered.forEachIndexed { ringIndex, ring ->
            if (ringIndex > 0) holeStartIndices += vertexOffset
            ring.forEach { vertex ->
                val uv = frame.toUV(vertex)
                flatCoordinates += uv.first
                flatCoordinates += uv.second
            }
            vertexOffset += ring.size
        }

        val triangles = Earcut.triangulate(flatCoordinates.toDoubleArray(), holeStartIndices.toIntArray(), 2)
        if (triangles.isEmpty()) return 0

        // flatPoints keeps the same order as flatCoordinates, so Earcut's vertex indices map back
        // to 3D points.
        val flatPoints = ordered.flatten()
        var triangleCount = 0
        var triangleIndex = 0
        while (
            triangleIndex + 2 < triangles.size &&
            !triangleBudgetFull(triangleIndices)
        ) {
            addTriangle(
                skippedTriangleCount,
                bounds,
                trianglePositions,
                triangleIndices,
                triangleNormals,
                flatPoints[triangles[triangleIndex]],
                flatPoints[triangles[triangleIndex + 1]],
                flatPoints[triangles[triangleIndex + 2]],
                planeNormal,
            )
            triangleCount += 1
            triangleIndex += 3
        }
        return triangleCount
    }

    private fun cleanedClosedRing(points: List<Vec3>): List<Vec3> {
        val cleaned = ArrayList<Vec3>()
        for (point in points) {
            if (cleaned.isEmpty() || cleaned.last().distanceTo(point) > 1e-7) {
                cleaned += point
            }
        }
        if (cleaned.size > 1 && cleaned.first().distanceTo(cleaned.last()) <= 1e-6) {
            cleaned.removeAt(cleaned.lastIndex)
        }
        return cleaned
    }

    // Blends the triangle's UV corners with barycentric weights bWeight/n and cWeight/n.
    private fun uvPoint(
        n: Int,
        au: Double,
        bu: Double,
        cu: Double,
        av: Double,
        bv: Double,
        cv: Double,
        bWeight: Int,
        cWeight: Int,
    ): Pair<Double, Double> {
        val b = bWeight.toDouble() / n
        val c = cWeight.toDouble() / n
        // Callers keep bWeight+cWeight <= n, so a stays in [0, 1] and the point stays inside the
        // triangle.
        val a = 1.0 - b - c
        return Pair(a * au + b * bu + c * cu, a * av + b * bv + c * cv)
    }

    private fun triangulateParametricRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        rings: List<List<Vec3>>,
        uvForPoint: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double>,
        pointForUv: (Double, Double) -> Vec3,
        preferredNormal: Vec3? = null,
        subdivide: Int = 1,
    ): Int {
        if (triangleBudgetFull(triangleIndices)) return 0
        if (rings.isEmpty()) return 0

        // Unlike the planar path, rings here are not required to be closed first.
        val cleanRings = rings.map { cleanedClosedRing(it) }.filter { it.size >= 3 }
        if (cleanRings.isEmpty()) return 0

        val flatCoordinates = mutableListOf<Double>()
        val holeStartIndices = mutableListOf<Int>()

        val parameterRings = ArrayList<List<Pair<Double, Double>>>()
        for (ring in cleanRings) {
            val ringUv = ArrayList<Pair<Double, Double>>(ring.size)
            for (point in ring) {
                // uvForPoint receives the UVs already computed for this ring. The current point is
                // not yet in that list.
                val uv = uvForPoint(point, ringUv)
                ringUv += uv
            }
            parameterRings += ringUv
        }

        var vertexOffset = 0
        parameterRings.forEachIndexed { ringIndex, ring ->
            if (ringIndex > 0) holeStartIndices += vertexOffset
            ring.forEach { (u, v) ->
                flatCoordinates += u
                flatCoordinates += v
            }
            vertexOffset += ring.size
        }

        val triangles = Earcut.triangulate(flatCoordinates.toDoubleArray(), holeStartIndices.toIntArray(), 2)
        if (triangles.isEmpty()) return 0

        var triangleCount = 0
        var triangleIndex = 0
        while (
            triangleIndex + 2 < triangles.size &&
            !triangleBudgetFull(triangleIndices)
        ) {
                // Coordinates are interleaved u,v, so vertex k sits at k*2 and k*2+1.
                val au = flatCoordinates[triangles[triangleIndex] * 2]
                val av = flatCoordinates[triangles[triangleIndex] * 2 + 1]
                val bu = flatCoordinates[triangles[triangleIndex + 1] * 2]
                val bv = flatCoordinates[triangles[triangleIndex + 1] * 2 + 1]
                val cu = flatCoordinates[triangles[triangleIndex + 2] * 2]
                val cv = flatCoordinates[triangles[triangleIndex + 2] * 2 + 1]

                // A subdivide value of zero or less behaves as 1.
                val n = subdivide.coerceAtLeast(1)
                if (n == 1) {
                    val a = pointForUv(au, av)
                    val b = pointForUv(bu, bv)
                    val c = pointForUv(cu, cv)
                    addTriangle(
                        skippedTriangleCount,
                        bounds,
                        trianglePositions,
                        triangleIndices,
                        triangleNormals,
                        a,
                        b,
                        c,
                        preferredNormal,
                    )
                    triangleCount += 1
                } else {
                    // Split the UV triangle into n * n smaller triangles and map each back to the surface.
                    for (i in 0 until n) {
                        // Row i has n-i upright triangles and n-i-1 inverted ones, which totals
                        // n*n. For n=2 that is 3 upright plus 1 inverted.
                        for (j in 0 until (n - i)) {
                            // This break leaves only the inner loop. Later rows also break at
                            // once, and the outer while then stops.
                            if (triangleBudgetFull(triangleIndices)) {
                                break
                            }
                            val uv00 = uvPoint(n, au, bu, cu, av, bv, cv, i, j)
                            val uv10 = uvPoint(n, au, bu, cu, av, bv, cv, i + 1, j)
                            val uv01 = uvPoint(n, au, bu, cu, av, bv, cv, i, j + 1)
                            addTriangle(
                                skippedTriangleCount,
                                bounds,
                                trianglePositions,
                                triangleIndices,
                                triangleNormals,
                                pointForUv(uv00.first, uv00.second),
                                pointForUv(uv10.first, uv10.second),
                                pointForUv(uv01.first, uv01.second),
                                preferredNormal,
                            )
                            triangleCount += 1
                            if (j < n - i - 1) {
                                val uv11 = uvPoint(n, au, bu, cu, av, bv, cv, i + 1, j + 1)
                                addTriangle(
                                    skippedTriangleCount,
                                    bounds,
                                    trianglePositions,
                                    triangleIndices,
                                    triangleNormals,
                                    pointForUv(uv10.first, uv10.second),
                                    pointForUv(uv11.first, uv11.second),
                                    pointForUv(uv01.first, uv01.second),
                                    preferredNormal,
                                )
                                triangleCount += 1
                            }
                        }
                    }
                }
                triangleIndex += 3
        }

        return triangleCount
    }

}
