package com.bralevio.step

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sqrt

class TessellatorTest {
    private fun load(name: String, quality: TessQuality = TessQuality.HIGH) =
        StepEngine.load(StepSource.file(File("src/test/resources/step/$name.step")), quality).model

    private fun vertex(m: BaseMesh, i: Int) =
        Vec3(m.positions[i * 3].toDouble(), m.positions[i * 3 + 1].toDouble(), m.positions[i * 3 + 2].toDouble())

    /** Signed volume of the closed triangle mesh; positive when the triangles face outwards. */
    private fun volume(m: BaseMesh, skip: (Int) -> Boolean = { false }): Double {
        var v = 0.0
        for (t in 0 until m.triangleCount) {
            if (skip(t)) continue
            val a = vertex(m, m.indices[t * 3]); val b = vertex(m, m.indices[t * 3 + 1]); val c = vertex(m, m.indices[t * 3 + 2])
            v += a.dot(b.cross(c)) / 6
        }
        return v
    }

    private fun near(a: Vec3, b: Vec3, tol: Double = 1e-6) = a.distanceTo(b) <= tol

    @Test
    fun `plate with a through hole loads with its bounds, closed outward mesh and hole centre`() {
        // FreeCAD: box 40x30x10 minus a cylinder r=5 at (20,15).
        val model = load("plate")
        assertEquals("mm", model.unit)
        assertEquals(1, model.nodes.size)
        assertEquals(7, model.faceCount)
        assertTrue(near(model.min, Vec3(0.0, 0.0, 0.0)) && near(model.max, Vec3(40.0, 30.0, 10.0)), "${model.min} ${model.max}")
        val mesh = model.meshes.single()
        assertTrue(model.triangleCount > 0)
        // Faces are trimmed by the hole: the volume is the box minus the (polygonal) cylinder.
        val exact = 40.0 * 30.0 * 10.0 - PI * 25.0 * 10.0
        assertEquals(exact, volume(mesh), exact * 0.005)
        // The hole gives a centre at each end, its axis pointing into the hole over its depth.
        val ends = mesh.centers.filter { it.depth != null }
        assertEquals(2, ends.size)
        for (hole in ends) {
            assertEquals(5.0, hole.radius, 1e-9)
            assertEquals(10.0, hole.depth!!, 1e-9)
            assertEquals(true, hole.concave)
            assertTrue(near(hole.pos + hole.axis!! * hole.depth!!, ends.single { it !== hole }.pos), "${hole.pos} ${hole.axis}")
        }
        assertTrue(ends.any { near(it.pos, Vec3(20.0, 15.0, 0.0)) } && ends.any { near(it.pos, Vec3(20.0, 15.0, 10.0)) })
        // The hole's two circular edges give centres on both faces.
        assertTrue(mesh.centers.any { near(it.pos, Vec3(20.0, 15.0, 0.0)) && it.radius == 5.0 && it.full == true })
        assertTrue(mesh.centers.any { near(it.pos, Vec3(20.0, 15.0, 10.0)) && it.radius == 5.0 })
        // Six planar faces, the top and bottom ones with the hole.
        assertEquals(6, mesh.sectionPlaneFaces.size)
        assertEquals(2, mesh.sectionPlaneFaces.count { it.holes.size == 1 })
        assertEquals(7, mesh.ownedFaces.size)
        assertEquals(7, model.fidelity.faceResults.size)
        assertEquals(0, model.fidelity.droppedFaceCount)
        assertTrue(mesh.edges.isNotEmpty() && mesh.snapVertexCount == 10)
        assertTrue(mesh.triangleProvenance.all { p -> p.entities.any { it.role == "face" } })
        assertEquals("mm", model.exactGraph.unitName)
    }

    @Test
    fun `assembly places one part twice through one shared mesh`() {
        // FreeCAD: a bracket (10x6x4 with a hole) linked twice, once turned 90 degrees about Z at (100,0,0).
        val model = load("asm")
        assertEquals(1, model.meshes.size)
        assertEquals(2, model.nodes.size)
        assertTrue(model.nodes.all { it.meshIndex == 0 })
        val turned = model.nodes.single { near(it.transform.t, Vec3(100.0, 0.0, 0.0)) }
        val shifted = model.nodes.single { near(it.transform.t, Vec3(0.0, 50.0, 0.0)) }
        assertTrue(near(turned.worldMin, Vec3(94.0, 0.0, 0.0), 1e-6) && near(turned.worldMax, Vec3(100.0, 10.0, 4.0), 1e-6),
            "${turned.worldMin} ${turned.worldMax}")
        assertTrue(near(shifted.worldMin, Vec3(0.0, 50.0, 0.0)) && near(shifted.worldMax, Vec3(10.0, 56.0, 4.0)))
        assertTrue(near(model.min, Vec3(0.0, 0.0, 0.0)) && near(model.max, Vec3(100.0, 56.0, 4.0)))
        assertEquals(2 * model.meshes[0].triangleCount, model.triangleCount)
        assertEquals("Bracket", turned.name)
    }

    @Test
    fun `curved faces land on their cylinder, cone, sphere, torus and B-spline surfaces`() {
        // FreeCAD: cylinder r5 h10 fused with a cone r5->2 h6 on top, sphere r4 at (20,0,5),
        // torus R8 r2 at (0,25,0), and an interpolated bicubic B-spline face.
        val fine = TessQuality(chordToleranceMm = 0.01, maxPartTris = 500_000)
        val model = load("curved", fine)
        val mesh = model.meshes.single()
        // A finer chord tolerance gives a denser mesh.
        assertTrue(mesh.triangleCount > 3 * load("curved").triangleCount)
        val file = Part21.parse(File("src/test/resources/step/curved.step").readText(), StepDiagnosticsBuilder())
        val bspline = NurbsSurface.fromStep(file.ofType("B_SPLINE_SURFACE_WITH_KNOTS").single(), file)!!
        val seen = HashSet<String>()
        for (t in 0 until mesh.triangleCount) {
            val type = mesh.triangleProvenanceAt(t).entities.single { it.role == "surface" }.type
            seen.add(type)
            for (k in 0..2) {
                val p = vertex(mesh, mesh.indices[t * 3 + k])
                val err = when (type) {
                    "CYLINDRICAL_SURFACE" -> sqrt(p.x * p.x + p.y * p.y) - 5.0
                    "CONICAL_SURFACE" -> sqrt(p.x * p.x + p.y * p.y) - (5.0 - (p.z - 10.0) * 0.5)
                    "SPHERICAL_SURFACE" -> p.distanceTo(Vec3(20.0, 0.0, 5.0)) - 4.0
                    "TOROIDAL_SURFACE" -> {
                        val rho = sqrt(p.x * p.x + (p.y - 25.0) * (p.y - 25.0)) - 8.0
                        sqrt(rho * rho + p.z * p.z) - 2.0
                    }
                    "B_SPLINE_SURFACE_WITH_KNOTS" -> bspline.invert(p).let { uv -> bspline.point(uv[0], uv[1]).distanceTo(p) }
                    else -> 0.0
                }
                assertTrue(abs(err) < 1e-4, "$type vertex $p off its surface by $err")
            }
        }
        assertEquals(setOf("CYLINDRICAL_SURFACE", "CONICAL_SURFACE", "SPHERICAL_SURFACE", "TOROIDAL_SURFACE",
            "B_SPLINE_SURFACE_WITH_KNOTS", "PLANE"), seen)
        // The closed solids are covered completely: cylinder+cone, sphere and torus volumes.
        val solids = PI * 25 * 10 + PI * 6 / 3 * (25 + 10 + 4) + 4.0 / 3 * PI * 64 + 2 * PI * PI * 8 * 4
        val onSheet = { t: Int -> mesh.triangleProvenanceAt(t).entities.any { it.type == "B_SPLINE_SURFACE_WITH_KNOTS" } }
        assertEquals(solids, volume(mesh, onSheet), solids * 0.005)
        assertTrue(near(model.max, Vec3(49.0, 35.0, 16.0), 0.01), "${model.max}")
    }

    @Test
    fun `extruded and revolved faces follow their swept profiles`() {
        // FreeCAD: an ellipse 6x3 extruded 8 along Z, and a spline profile revolved about Z at x=30.
        val model = load("swept")
        val mesh = model.meshes.single()
        val kinds = model.fidelity.faceResults.associate { it.surfaceType to it.status }
        assertEquals(StepFaceRenderStatus.OWNED_DERIVED_EXACT, kinds["SURFACE_OF_LINEAR_EXTRUSION"])
        assertEquals(StepFaceRenderStatus.MESH_APPROXIMATE, kinds["SURFACE_OF_REVOLUTION"])
        for (t in 0 until mesh.triangleCount) {
            if (mesh.triangleProvenanceAt(t).entities.none { it.type == "SURFACE_OF_LINEAR_EXTRUSION" }) continue
            for (k in 0..2) {
                val p = vertex(mesh, mesh.indices[t * 3 + k])
                // On the sampled ellipse: inside it by at most the chord tolerance.
                val r = sqrt(p.x * p.x / 36 + p.y * p.y / 9)
                assertTrue(r <= 1 + 1e-6 && r > 1 - 0.1 / 3, "extrusion vertex $p")
                assertTrue(p.z in -1e-6..8.000001)
            }
        }
        // Volumes from FreeCAD: 452.389 (extrusion) + 862.574 (revolution).
        assertEquals(452.389 + 862.574, volume(mesh), 1314.96 * 0.02)
        assertTrue(near(model.max, Vec3(37.0, 6.976, 9.0), 0.01), "${model.max}")
    }

    private val plateText get() = File("src/test/resources/step/plate.step").readText()

    @Test
    fun `hole face bounded by two circles without a seam edge is covered as a band`() {
        // The plate's hole face rewritten the way seamless exporters write it: one bound per circle.
        val text = plateText.replace(
            "#402 = ADVANCED_FACE('',(#403),#282,.F.);\n#403 = FACE_BOUND('',#404,.F.);\n#404 = EDGE_LOOP('',(#405,#406,#427,#428));",
            "#402 = ADVANCED_FACE('',(#403,#9403),#282,.F.);\n#403 = FACE_BOUND('',#404,.F.);\n#404 = EDGE_LOOP('',(#405));\n" +
                "#9403 = FACE_BOUND('',#9404,.F.);\n#9404 = EDGE_LOOP('',(#427));",
        )
        assertTrue(text.contains("#9404"))
        val mesh = StepEngine.load(text).model.meshes.single()
        val exact = 40.0 * 30.0 * 10.0 - PI * 25.0 * 10.0
        assertEquals(exact, volume(mesh), exact * 0.005)
        assertTrue(mesh.triangleProvenance.any { p -> p.entities.any { it.id == 402L } })
    }

    @Test
    fun `mapped item places the mapped representation at its target`() {
        // A root representation maps the plate's B-rep onto a placement at z=100 whose axis is world X.
        val mapped = """
            #9001 = SHAPE_REPRESENTATION('root',(#9002),#429);
            #9002 = MAPPED_ITEM('',#9003,#9004);
            #9003 = REPRESENTATION_MAP(#11,#10);
            #9004 = AXIS2_PLACEMENT_3D('',#9005,#9006,#9007);
            #9005 = CARTESIAN_POINT('',(0.,0.,100.));
            #9006 = DIRECTION('',(1.,0.,0.));
            #9007 = DIRECTION('',(0.,1.,0.));
            ENDSEC;
        """.trimIndent()
        val text = plateText.replace(Regex("ENDSEC;\\s*END-ISO"), mapped + "\nEND-ISO")
        val model = StepEngine.load(text).model
        val node = model.nodes.single()
        // Local x -> world y, local y -> world z, local z -> world x.
        assertTrue(near(node.worldMin, Vec3(0.0, 0.0, 100.0)) && near(node.worldMax, Vec3(10.0, 40.0, 130.0)),
            "${node.worldMin} ${node.worldMax}")
    }

    @Test
    fun `inch file is scaled to millimetres and keeps its unit in the exact graph`() {
        val inch = "#430 = ( CONVERSION_BASED_UNIT('INCH',#9430) LENGTH_UNIT() NAMED_UNIT(#9432) );\n" +
            "#9430 = LENGTH_MEASURE_WITH_UNIT(LENGTH_MEASURE(25.4),#9431);\n" +
            "#9431 = ( LENGTH_UNIT() NAMED_UNIT(*) SI_UNIT(.MILLI.,.METRE.) );\n" +
            "#9432 = DIMENSIONAL_EXPONENTS(1.,0.,0.,0.,0.,0.,0.);"
        val text = plateText.replace("#430 = ( LENGTH_UNIT() NAMED_UNIT(*) SI_UNIT(.MILLI.,.METRE.) );", inch)
        assertTrue(text.contains("#9432"))
        val model = StepEngine.load(text).model
        assertEquals("mm", model.unit)
        assertTrue(near(model.max, Vec3(40.0 * 25.4, 30.0 * 25.4, 10.0 * 25.4), 1e-6), "${model.max}")
        val hole = model.meshes.single().centers.first { it.depth != null }
        assertEquals(5.0 * 25.4, hole.radius, 1e-9)
        assertEquals("in", model.exactGraph.unitName)
        assertEquals(25.4, model.exactGraph.unitScaleToMillimetres, 1e-12)
    }

    @Test
    fun `flat face with four inner loops leaves each opening uncovered`() {
        // features.step (FreeCAD): the 100 x 60 top face less a through hole r5, a blind hole r4, a round-ended
        // slot 40 x 10 and a 25 x 15 pocket: 5117.7 mm2.
        val f = File("src/test/resources/step/features.step")
        val mesh = ModelImporters.load(f.name, StepSource.file(f), TessQuality.HIGH, null).model.meshes.single()
        var top = 0.0
        for (t in 0 until mesh.triangleCount) {
            val (a, b, c) = (0..2).map { vertex(mesh, mesh.indices[t * 3 + it]) }
            if (listOf(a, b, c).all { abs(it.z - 20.0) < 1e-6 }) top += (b - a).cross(c - a).length() / 2
        }
        assertEquals(5117.7, top, 5117.7 * 0.005)
    }
}
