package com.bralevio.step

import com.bralevio.measure.ExactnessDiagnostics
import com.bralevio.measure.ExactnessLevel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ManufacturingFeatureDetectorTest {
    private fun load(name: String): StepModel =
        StepEngine.load(javaClass.getResourceAsStream("/features/$name")!!.readBytes()).model

    private fun List<ManufacturingFeature>.at(kind: ManufacturingFeatureKind, x: Double, y: Double): ManufacturingFeature =
        single { it.kind == kind && kotlin.math.abs(it.center.x - x) < 0.01 && kotlin.math.abs(it.center.y - y) < 0.01 }

    // FreeCAD plate 100 x 60 x 10: through hole r5 at (20,30), blind hole r4 x 5 deep at (45,30),
    // round-ended slot 28 x 8 centred at (75,15), rectangular pocket 20 x 12 x 4 centred at (75,41).
    @Test
    fun detectFindsHolesSlotAndPocketOfAFreeCadPlate() {
        val model = load("plate.step")
        val features = ManufacturingFeatureDetector(model).detect()

        val through = features.at(ManufacturingFeatureKind.ROUND_HOLE, 20.0, 30.0)
        assertEquals(5.0, through.radius!!, 1e-6)
        assertEquals(10.0, through.depth!!, 1e-6)
        assertTrue(through.through)
        val blind = features.at(ManufacturingFeatureKind.ROUND_HOLE, 45.0, 30.0)
        assertEquals(4.0, blind.radius!!, 1e-6)
        assertEquals(5.0, blind.depth!!, 1e-6)
        assertFalse(blind.through)
        val slot = features.at(ManufacturingFeatureKind.OBLONG_SLOT, 75.0, 15.0)
        assertEquals(8.0, slot.width!!, 1e-6)
        assertEquals(28.0, slot.length!!, 1e-6)
        val pocket = features.at(ManufacturingFeatureKind.RECTANGULAR_SLOT, 75.0, 41.0)
        assertEquals(12.0, pocket.width!!, 1e-6)
        assertEquals(20.0, pocket.length!!, 1e-6)
        assertEquals(10.0, pocket.center.z, 1e-6)
        assertTrue(features.all { it.exactness == ExactnessLevel.DERIVED_EXACT })

        val summary = ExactnessDiagnostics.proofSummary(model, emptyList(), features)
        assertTrue(summary.startsWith("STEP graph retained"), summary)
        assertTrue(summary.endsWith("; no measurements captured; features: 0 Exact, ${features.size} Exact-ish, 0 Mesh-derived"), summary)
    }

    @Test
    fun nodeVisibilityFilterLeavesTheHiddenPartOut() {
        val model = load("two_plates.step")
        val radii = { f: (Node) -> Boolean ->
            ManufacturingFeatureDetector(model, f).detect().map { it.radius!! }.sorted()
        }
        assertEquals(listOf(3.0, 5.0), radii { true })
        model.nodes.single { it.name == "PlateB" }.visible = false
        assertEquals(listOf(5.0), radii(NodeVisibilityPredicate))
    }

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

    // features.step (FreeCAD): 100 x 60 x 20 block, blind hole r4 x 8 at (15,45) from the top, pocket 25 x 15 x 6
    // at x 55-80, y 35-50 from the top, beside a through hole and a through slot on the same top face.
    @Test
    fun pocketAndBlindHoleBesideOtherOpeningsOfOneFace() {
        val f = java.io.File("src/test/resources/step/features.step")
        val features = ManufacturingFeatureDetector(ModelImporters.load(f.name, StepSource.file(f), TessQuality.HIGH, null).model).detect()

        val pocket = features.at(ManufacturingFeatureKind.RECTANGULAR_SLOT, 67.5, 42.5)
        assertEquals(15.0, pocket.width!!, 1e-6)
        assertEquals(25.0, pocket.length!!, 1e-6)
        val blind = features.single { it.radius == 4.0 }
        assertEquals(8.0, blind.depth!!, 1e-6)
        assertFalse(blind.through)
    }
}
