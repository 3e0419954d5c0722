package com.bralevio.step

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ManufacturingFeatureDetectorTest {
    // Six corner centres on a 3 x 2 grid span three rectangles; corners go to the smallest first,
    // ties to the lower centre x, so only the left 12 x 12 slot stands.
    @Test
    fun rectangularSlotCornersGoToTheSmallestRectangleFirst() {
        val z = Vec3(0.0, 0.0, 1.0)
        val corners = listOf(0.0, 10.0, 20.0).flatMap { x ->
            listOf(0.0, 10.0).map { y -> Center(Vec3(30.0 + x, 20.0 + y, 8.0), 1.0, z, 4.0, true, false) }
        }
        val lo = Vec3(0.0, 0.0, 0.0)
        val hi = Vec3(100.0, 60.0, 10.0)
        val mesh = BaseMesh(FloatArray(0), FloatArray(0), IntArray(0), FloatArray(0), DoubleArray(0), corners, lo, hi)
        val identity = Transform(doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0), lo)
        val model = StepModel(listOf(mesh), listOf(Node("plate", 0, identity, worldMin = lo, worldMax = hi)), "mm", lo, hi, 1, 0, 0, emptyMap())

        val slot = ManufacturingFeatureDetector(model).detect().single()

        assertEquals(ManufacturingFeatureKind.RECTANGULAR_SLOT, slot.kind)
        assertEquals(Vec3(35.0, 25.0, 8.0), slot.center)
        assertEquals(12.0, slot.width!!, 1e-9)
        assertEquals(12.0, slot.length!!, 1e-9)
    }
}
