/*
 * Picks points on imported models the way a viewer does: a world point is projected through a
 * fitted camera to screen coordinates, SnapIndex is queried there, and the snaps are passed to
 * measure. The tests cover hole centres snapping as CENTER with their radius, two face picks
 * giving the plate thickness as a perpendicular distance, and a pair of hole centres carrying the
 * bore depth.
 */
package com.bralevio.measure

import com.bralevio.step.ModelImporters
import com.bralevio.step.StepSource
import com.bralevio.step.TessQuality
import com.bralevio.step.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

class MeasureTest {
    private val model = PlateFixture.model()

    /**
     * types limits the query to those snap kinds, and null allows every kind; fail throws when
     * nothing snaps at the projected point.
     */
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
        // The two centres differ only in x, so direct and dx are both 45 − 15 = 30.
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
        // The bottom face at z 0 faces away from the default view, so this pick uses the camera
        // with its pitch negated to look from below.
        val bottom = snapAt(Vec3(20.0, 33.0, 0.0), PlateFixture.camera(model, fromBelow = true), setOf(SnapType.FACE))
        assertEquals(SnapType.FACE, top.type)
        assertEquals(5.0, top.point.z, 1e-4)
        assertEquals(0.0, bottom.point.z, 1e-4)

        val result = measure(top.toSelection(), bottom.toSelection())
        // Parallel faces at z 5 and z 0 give a perpendicular distance of 5 and no angle.
        assertEquals(5.0, result.perpendicular!!, 1e-6)
        assertEquals(null, result.angle)
    }

    @Test
    fun holeCentreMeasurementCarriesTheBoreDepth() {
        // two_holes.step (FreeCAD): 80 x 40 x 8 with through holes r4 at (20,20) and (60,20).
        val f = java.io.File("src/test/resources/step/two_holes.step")
        // The path is relative to the working directory, so this test expects to be run from the
        // project root.
        val model = ModelImporters.load(f.name, StepSource.file(f), TessQuality.HIGH, null).model
        val camera = PlateFixture.camera(model)
        val index = SnapIndex(model)
        fun pick(x: Double) = camera.project(Vec3(x, 20.0, 8.0)).let { index.query(it.x, it.y, camera)!! }

        val result = measure(pick(20.0).toSelection(), pick(60.0).toSelection())
        assertEquals(40.0, result.direct, 1e-9)
        // The through holes span the full 8 mm plate thickness, and that is reported as the depth.
        assertEquals(8.0, result.depth!!, 1e-9)
    }
}
