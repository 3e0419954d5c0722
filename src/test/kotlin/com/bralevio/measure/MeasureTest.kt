package com.bralevio.measure

import com.bralevio.step.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

class MeasureTest {
    private val model = PlateFixture.model()

    private fun snapAt(world: Vec3, camera: com.bralevio.render.Camera, types: Set<SnapType>? = null): Snap {
        val p = camera.project(world)
        return SnapIndex(model).query(p.x, p.y, camera, allowedTypes = types) ?: fail("no snap at \$world")
    }

    @Test
    fun holeCentresSnapAndMeasureTheirTrueDistance() {
        val camera = PlateFixture.camera(model)
        val a = snapAt(PlateFixture.holeCentre(15.0), camera)
        val b = snapAt(PlateFixture.holeCentre(45.0), camera)
        assertEquals(SnapType.CENTER, a.type)
        assertEquals(SnapType.CENTER, b.type)
        assertEquals(4.0, a.radius!!, 1e-9)
        assertEquals(4.0, b.radius!!, 1e-9)
        assertTrue(PlateFixture.holeCentre(45.0).distanceTo(b.point) < 1e-9)

        val result = measure(a.toSelection(), b.toSelection())
        assertEquals(30.0, result.direct, 1e-9)
        assertEquals(30.0, result.dx, 1e-9)
        // Exact snaps are capped to DERIVED_EXACT by measurement math, and the saved measurement
        // keeps that level, its reason and the owners.
        assertEquals(ExactnessLevel.DERIVED_EXACT, result.exactness)
        val saved = result.toMeasurement()
        assertEquals(30.0, saved.valueMm, 1e-9)
        assertEquals(result.exactness, saved.exactness)
        assertEquals(result.exactnessReason, saved.exactnessReason)
        assertEquals(PlateFixture.holeCentre(15.0), saved.aLocal)
        assertEquals(0, saved.bOwnerMeshIndex)
    }

    @Test
    fun topFaceToBottomFaceGivesTheThickness() {
        val top = snapAt(Vec3(30.0, 8.0, 5.0), PlateFixture.camera(model), setOf(SnapType.FACE))
        val bottom = snapAt(Vec3(20.0, 33.0, 0.0), PlateFixture.camera(model, fromBelow = true), setOf(SnapType.FACE))
        assertEquals(SnapType.FACE, top.type)
        assertEquals(5.0, top.point.z, 1e-4)
        assertEquals(0.0, bottom.point.z, 1e-4)

        val result = measure(top.toSelection(), bottom.toSelection())
        assertEquals(5.0, result.perpendicular!!, 1e-6)
        assertEquals(null, result.angle)
    }
}
