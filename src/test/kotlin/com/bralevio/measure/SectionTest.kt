package com.bralevio.measure

import com.bralevio.step.BaseMesh
import com.bralevio.step.ModelImporters
import com.bralevio.step.Node
import com.bralevio.step.OwnedCurve
import com.bralevio.step.OwnedEdgeUse
import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedFaceOwner
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedPcurve
import com.bralevio.step.OwnedPcurveSource
import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.OwnedUvProjection
import com.bralevio.step.StepEngine
import com.bralevio.step.StepModel
import com.bralevio.step.StepSource
import com.bralevio.step.TessQuality
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class SectionTest {
    private fun v(x: Double, y: Double, z: Double) = Vec3(x, y, z)
    private val owner = OwnedFaceOwner(shellEntityId = 10, shellClosed = true, solidEntityId = 20)

    /** One node holding one mesh of owned faces only, as the loader leaves them. */
    private fun model(faces: List<OwnedFace>): StepModel {
        val lo = v(-50.0, -50.0, -50.0)
        val hi = v(50.0, 50.0, 50.0)
        val mesh = BaseMesh(FloatArray(0), FloatArray(0), IntArray(0), FloatArray(0), DoubleArray(0), emptyList(), lo, hi, ownedFaces = faces)
        val identity = Transform(doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0), v(0.0, 0.0, 0.0))
        return StepModel(listOf(mesh), listOf(Node("n", 0, identity, worldMin = lo, worldMax = hi)), "mm", lo, hi, 1, 0, faces.size, emptyMap())
    }

    private fun load(name: String) =
        StepEngine.load(StepSource.file(File("src/test/resources/step/$name.step")), TessQuality.HIGH).model

    // plate.step (FreeCAD): a 40 x 30 x 10 box less a through hole of radius 5 at (20, 15).

    @Test
    fun meshCutOfPlateGivesOutlineAndHole() {
        val m = load("plate")
        val profile = SectionProfile.compute(m, 2, 5f)
        assertEquals(listOf(0.0, 0.0, 40.0, 30.0), profile.bounds()!!.toList().map { Math.round(it * 1e6) / 1e6 })
        val ends = profile.segments.flatMap { listOf(it.first, it.second) }
        assertTrue(ends.all { abs(it.z - 5.0) < 1e-9 })
        // Every end lies on the outline or on the tessellated hole, within its chord sag.
        val onHole = ends.filter { hypot(it.x - 20.0, it.y - 15.0) in 4.9..5.0 + 1e-6 }
        val onOutline = ends.filter { abs(it.x) < 1e-6 || abs(it.x - 40.0) < 1e-6 || abs(it.y) < 1e-6 || abs(it.y - 30.0) < 1e-6 }
        assertEquals(ends.size, onHole.size + onOutline.size)
        assertTrue(onHole.size >= 2 * 16, "hole ends ${onHole.size}")

        assertTrue(SectionProfile.compute(m, 2, 11f).isEmpty)
    }

    @Test
    fun exactCutOfPlateGivesOutlineAndHoleCircle() {
        val m = load("plate")
        val section = SectionContourProfile.computeAnalytic(m, 2, 5f)
        assertTrue(section.isExact)
        val lines = section.contours.filterIsInstance<SectionContour.Line>()
        val circle = section.contours.filterIsInstance<SectionContour.Circle>().single()
        assertEquals(4, lines.size)
        assertEquals(140.0, lines.sumOf { it.a.distanceTo(it.b) }, 1e-9)
        assertEquals(listOf(0.0, 0.0, 40.0, 30.0), section.bounds()!!.toList().map { Math.round(it * 1e6) / 1e6 })
        assertTrue(circle.center.distanceTo(v(20.0, 15.0, 5.0)) < 1e-9, "${circle.center}")
        assertEquals(5.0, circle.radius, 1e-9)

        assertTrue(SectionContourProfile.computeAnalytic(m, 2, 11f).isEmpty)
        // A cut across the plate (x = 20) passes through the hole: the top and bottom lines stop at its wall.
        val across = SectionContourProfile.computeAnalytic(m, 0, 20f).contours.filterIsInstance<SectionContour.Line>()
        assertEquals(40.0, across.filter { abs(it.a.z - it.b.z) < 1e-9 }.sumOf { it.a.distanceTo(it.b) }, 1e-9)
    }

    @Test
    fun cancelledStopsBothCuts() {
        // asm.step: one bracket with a hole placed twice; the exact cut stops after the node in hand.
        val m = load("asm")
        assertEquals(10, SectionContourProfile.computeAnalytic(m, 2, 2f).contours.size)
        val cut = SectionContourProfile.computeAnalytic(m, 2, 2f, cancelled = { true })
        assertEquals(5, cut.contours.size)
        assertTrue(SectionProfile.compute(m, 2, 2f).segments.isNotEmpty())
        assertTrue(SectionProfile.compute(m, 2, 2f) { true }.isEmpty)
    }

    @Test
    fun coneAndTorusAreCutIntoExactCircles() {
        // Cone narrowing from r 10 at z 10 to r 5 at z 18, trimmed by its uv rectangle (seam and two circles).
        fun use(curve: OwnedCurve, a: OwnedUv, b: OwnedUv, forward: Boolean = true) =
            OwnedEdgeUse(curve, orientation = forward, pcurve = OwnedPcurve.Line2D(a, b))
        val seam = OwnedCurve.Line(v(10.0, 0.0, 10.0), v(5.0, 0.0, 18.0))
        val loop = OwnedLoop(listOf(
            use(OwnedCurve.Arc(v(0.0, 0.0, 10.0), v(1.0, 0.0, 0.0), v(0.0, 1.0, 0.0), 10.0, 10.0, 0.0, 2 * PI), OwnedUv(0.0, 0.0), OwnedUv(2 * PI, 0.0)),
            use(seam, OwnedUv(2 * PI, 0.0), OwnedUv(2 * PI, 8.0)),
            use(OwnedCurve.Arc(v(0.0, 0.0, 18.0), v(1.0, 0.0, 0.0), v(0.0, 1.0, 0.0), 5.0, 5.0, 0.0, 2 * PI), OwnedUv(0.0, 8.0), OwnedUv(2 * PI, 8.0), false),
            use(seam, OwnedUv(0.0, 0.0), OwnedUv(0.0, 8.0), false),
        ), isOuter = true)
        val cone = OwnedFace(OwnedSurface.Cone(v(0.0, 0.0, 10.0), v(1.0, 0.0, 0.0), v(0.0, 1.0, 0.0), v(0.0, 0.0, 1.0), 10.0, atan(-5.0 / 8.0)), loop, owner = owner)
        val torus = OwnedFace(OwnedSurface.Torus(v(0.0, 0.0, 2.0), v(1.0, 0.0, 0.0), v(0.0, 1.0, 0.0), v(0.0, 0.0, 1.0), 8.0, 2.0), OwnedLoop(emptyList(), true), owner = owner)
        val m = model(listOf(cone, torus))

        val coneCut = SectionContourProfile.computeAnalytic(m, 2, 14f).contours.single() as SectionContour.Circle
        assertEquals(v(0.0, 0.0, 14.0), coneCut.center)
        assertEquals(7.5, coneCut.radius, 1e-9)
        assertTrue(coneCut.exact && !coneCut.requiresMeshSupport)

        // z = 3 cuts the tube where 2 sin v = 1: rings of radius 8 ± 2 cos 30°.
        val torusCut = SectionContourProfile.computeAnalytic(m, 2, 3f).contours.map { it as SectionContour.Circle }
        val radii = torusCut.map { it.radius }.sorted()
        assertEquals(8 - Math.sqrt(3.0), radii[0], 1e-9)
        assertEquals(8 + Math.sqrt(3.0), radii[1], 1e-9)
        // A plane through the torus axis gives the two tube circles (and the cone its two sides).
        val meridian = SectionContourProfile.computeAnalytic(m, 0, 0f).contours.filterIsInstance<SectionContour.Circle>()
        assertEquals(listOf(-8.0, 8.0), meridian.map { it.center.y }.sorted())
        assertTrue(meridian.all { abs(it.radius - 2.0) < 1e-12 })
    }

    @Test
    fun loadedConeAndTorusAreCutIntoExactCircles() {
        // curved.step (FreeCAD): cylinder r 5 over z 0..10 under a cone narrowing to r 2 at z 16, a torus (R 8, r 2)
        // about (0, 25, 0), a sphere and a B-spline patch.
        val m = load("curved")
        val cone = SectionContourProfile.computeAnalytic(m, 2, 13f).contours.single() as SectionContour.Circle
        assertTrue(cone.center.distanceTo(v(0.0, 0.0, 13.0)) < 1e-9, "${cone.center}")
        assertEquals(3.5, cone.radius, 1e-9)
        assertTrue(cone.exact && !cone.requiresMeshSupport)
        // z = 1 cuts the cylinder (no second circle at its far end) and the torus where 2 sin v = 1.
        val low = SectionContourProfile.computeAnalytic(m, 2, 1f).contours.map { it as SectionContour.Circle }
        assertEquals(listOf(5.0, 8 - Math.sqrt(3.0), 8 + Math.sqrt(3.0)).map { Math.round(it * 1e9) / 1e9 }, low.map { it.radius }.sorted().map { Math.round(it * 1e9) / 1e9 })
        assertTrue(low.filter { it.radius != 5.0 }.all { it.center.distanceTo(v(0.0, 25.0, 1.0)) < 1e-9 && it.exact })
        // The mesh cut lies on the same circles, within its chord sag.
        val ends = SectionProfile.compute(m, 2, 13f).segments.flatMap { listOf(it.first, it.second) }
        assertTrue(ends.isNotEmpty() && ends.all { abs(hypot(it.x, it.y) - 3.5) < 0.05 })
    }

    @Test
    fun loadedConeIsCutAcrossItsAxisThroughItsFullTurnTrims() {
        // primitives.step (../shared/samples/curved.step, FreeCAD): a sphere, a torus, a cone r 10 to 4, 15 high,
        // based at (50, 0, 0), and a cylinder.
        val f = File("src/test/resources/step/primitives.step")
        val m = ModelImporters.load(f.name, StepSource.file(f), TessQuality.HIGH, null).model
        fun cut(axis: Int, off: Float) = SectionContourProfile.computeAnalytic(m, axis, off, includeAxialCylinderGenerators = true,
            promoteReconstructedConeEdgeTrims = true).contours.filterIsInstance<SectionContour.Polyline>().map { it.points.zipWithNext().sumOf { (a, b) -> a.distanceTo(b) } }
        // x = 45 cuts the cone in a hyperbola (FreeCAD: 31.306 mm), traced here on the cone's uv grid.
        assertTrue(cut(0, 45f).any { abs(it - 31.306) < 0.02 })
        // y = 0 holds the axis: the cone's two sides (FreeCAD: 16.155 mm), one on the seam, one on a uv grid line.
        assertEquals(2, cut(1, 0f).count { abs(it - 16.155) < 0.001 })
    }

    @Test
    fun coneTrimmedOnlyByProjectedEdgesIsCutWhenItsUvLoopCloses() {
        fun cone(seamEnd: Double): StepModel {
            fun use(curve: OwnedCurve, uv: List<OwnedUv>, forward: Boolean) = OwnedEdgeUse(
                curve, orientation = forward,
                pcurve = OwnedPcurve.Polyline2D(uv, source = OwnedPcurveSource.PROJECTED_3D_EDGE),
                orientedEdgeEntityId = 1, edgeEntityId = 2, curveEntityId = 3, parentFaceEntityId = 4, parentSurfaceEntityId = 5,
                uvProjection = OwnedUvProjection("CONICAL_SURFACE", OwnedPcurveSource.PROJECTED_3D_EDGE, 16, uv.size, 0, 8.0, 1e-9, 1e-9, true),
            )
            val ring = { v: Double -> (0..8).map { OwnedUv(2 * PI * it / 8, v) } }
            val seam = OwnedCurve.Line(v(10.0, 0.0, 10.0), v(5.0, 0.0, 18.0))
            val loop = OwnedLoop(listOf(
                use(OwnedCurve.Arc(v(0.0, 0.0, 10.0), v(1.0, 0.0, 0.0), v(0.0, 1.0, 0.0), 10.0, 10.0, 0.0, 2 * PI), ring(0.0), true),
                use(seam, listOf(OwnedUv(2 * PI, 0.0), OwnedUv(2 * PI, 8.0)), true),
                use(OwnedCurve.Arc(v(0.0, 0.0, 18.0), v(1.0, 0.0, 0.0), v(0.0, 1.0, 0.0), 5.0, 5.0, 0.0, 2 * PI), ring(8.0), false),
                use(seam, listOf(OwnedUv(0.0, seamEnd), OwnedUv(0.0, 8.0)), false),
            ), isOuter = true)
            val face = OwnedFace(OwnedSurface.Cone(v(0.0, 0.0, 10.0), v(1.0, 0.0, 0.0), v(0.0, 1.0, 0.0), v(0.0, 0.0, 1.0), 10.0, atan(-5.0 / 8.0)), loop, owner = owner)
            return model(listOf(face))
        }
        val circle = SectionContourProfile.computeAnalytic(cone(0.0), 2, 14f).contours.single() as SectionContour.Circle
        assertEquals(7.5, circle.radius, 1e-9)
        // Projected trims are not exact and need the mesh to confirm them.
        assertTrue(!circle.exact && circle.requiresMeshSupport)
        // The same loop left open (the seam stops 1 mm short of the start) proves nothing.
        assertTrue(SectionContourProfile.computeAnalytic(cone(1.0), 2, 14f).isEmpty)
    }

    @Test
    fun obliqueCylinderIsCutIntoAnEllipseClippedToItsLength() {
        val tilt = PI / 6
        val axis = v(sin(tilt), 0.0, cos(tilt))
        val face = OwnedFace(
            OwnedSurface.Cylinder(v(0.0, 0.0, 0.0), v(cos(tilt), 0.0, -sin(tilt)), v(0.0, 1.0, 0.0), axis, 5.0, vStart = 0.0, vEnd = 20.0),
            OwnedLoop(emptyList(), true), owner = owner,
        )
        val m = model(listOf(face))
        val full = SectionContourProfile.computeAnalytic(m, 2, 5f).contours.single() as SectionContour.Arc
        assertEquals(5.0 / cos(tilt), full.r1, 1e-9)
        assertEquals(5.0, full.r2, 1e-9)
        assertEquals(2 * PI, full.sweep, 1e-9)
        // Near the top end only the part of the ellipse below v = 20 is kept.
        val top = SectionContourProfile.computeAnalytic(m, 2, 17.5f).contours.single()
        val along = top.samplePoints(2).map { it.dot(axis) }
        assertEquals(20.0, along.max(), 1e-6)
        assertTrue(top.samplePoints(2).all { p -> abs((p - axis * p.dot(axis)).length() - 5.0) < 1e-9 })
    }
}
