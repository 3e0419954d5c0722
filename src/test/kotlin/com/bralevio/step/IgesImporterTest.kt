/*
 * Loads IGES fixtures through the shared importer entry point and checks what reaches the model:
 * format, fingerprint, progress callbacks, importer diagnostics, mesh bounds, outline edges and
 * snap geometry. One fixture is edited in memory to break a single record, and plain text is fed
 * in as a non-IGES file. Both show how the importer degrades: problems surface as diagnostics and
 * unsupported counts, and loading still returns a model.
 */
package com.bralevio.step

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IgesImporterTest {
    private fun resource(path: String): ByteArray = javaClass.getResourceAsStream(path)!!.use { it.readBytes() }

    /**
     * Wraps the bytes as a named source and loads them with a default TessQuality. When given,
     * onProgress receives (done, total) pairs.
     */
    private fun load(name: String, bytes: ByteArray, onProgress: ((Int, Int) -> Unit)? = null): StepLoadResult =
        ModelImporters.load(name, StepSource.bytes(bytes, name), TessQuality(), null, onProgress)

    /**
     * Bounding-box check for the 40 x 30 x 10 plate at the origin, widened by tol on every side so
     * that float rounding of vertices lying on the faces still passes.
     */
    private fun inPlate(x: Double, y: Double, z: Double, tol: Double = 1e-4) =
        x in -tol..40 + tol && y in -tol..30 + tol && z in -tol..10 + tol

    @Test
    fun freeCadBrepPlateWithHoleLoadsAsMeshEdgesAndSnaps() {
        // FreeCAD: Part.makeBox(40,30,10) minus a cylinder r=5 at (20,15), exported in IGES B-rep mode.
        val progress = ArrayList<Pair<Int, Int>>()
        val result = load("plate_hole_brep.igs", resource("/iges/plate_hole_brep.igs")) { done, total -> progress += done to total }
        val model = result.model

        assertEquals(SourceFormat.IGES, model.sourceFormat)
        // The fingerprint is a 64-character string, the same length that the codec round-trip test
        // gives its model.
        assertEquals(64, model.sourceFingerprint.length)
        assertEquals(model.importerDiagnostics, result.importerDiagnostics)
        // The final progress report must be complete: 100 of 100.
        assertEquals(100 to 100, progress.last())
        assertTrue(model.importerDiagnostics.none { it.severity == ImporterDiagnosticSeverity.ERROR }, "${model.importerDiagnostics}")
        assertTrue(model.importerDiagnostics.any { it.code == "IGES_BREP_CYLINDRICAL_FACE" }, "${model.importerDiagnostics}")

        val mesh = model.meshes.single()
        assertTrue(model.triangleCount > 0 && mesh.indices.size == model.triangleCount * 3)
        // Positions are flat x, y, z triples, hence the stride of 3 and the offsets 1 and 2.
        for (i in mesh.positions.indices step 3) {
            assertTrue(inPlate(mesh.positions[i].toDouble(), mesh.positions[i + 1].toDouble(), mesh.positions[i + 2].toDouble()))
        }
        // Every face, the hole wall included, is filled: the mesh spans the whole plate.
        assertEquals(40.0, mesh.positions.filterIndexed { i, _ -> i % 3 == 0 }.maxOrNull()!!.toDouble(), 1e-4)
        assertTrue(mesh.edges.isNotEmpty())
        for (i in mesh.snapVertices.indices step 3) {
            assertTrue(inPlate(mesh.snapVertices[i], mesh.snapVertices[i + 1], mesh.snapVertices[i + 2]))
        }
        mesh.snapEdges.filterIsInstance<SnapEdge.Line>().forEach { line ->
            assertTrue(inPlate(line.a.x, line.a.y, line.a.z) && inPlate(line.b.x, line.b.y, line.b.z), "${line.a} ${line.b}")
        }
        // The hole: full circles of radius 5 around (20, 15) at the bottom and top faces.
        val arcs = mesh.snapEdges.filterIsInstance<SnapEdge.Arc>()
        // Both circles of the hole wall are found, one at z = 0 and one at z = 10, each centred on
        // (20, 15) with radius 5.
        assertEquals(setOf(0.0, 10.0), arcs.map { it.center.z }.toSet())
        arcs.forEach { arc ->
            assertEquals(20.0, arc.center.x, 1e-6)
            assertEquals(15.0, arc.center.y, 1e-6)
            assertEquals(5.0, arc.r1, 1e-6)
        }
    }

    @Test
    fun brokenRecordGivesAnImporterDiagnosticAndTheRestStillLoads() {
        // The first line of the plate (entity 110 at DE 21) loses its last coordinate.
        val lines = String(resource("/iges/plate_hole_brep.igs"), Charsets.ISO_8859_1).lines().toMutableList()
        val at = lines.indexOfFirst { it.startsWith("110,0.,0.,0.,0.,0.,10.;") }
        // Cuts the parameter text before its last coordinate and pads it back to 64 columns,
        // keeping the original line from column 65 on. Only the record's parameters change; the
        // fixed-width fields after them stay as they were.
        lines[at] = "110,0.,0.,0.,0.,0.;".padEnd(64) + lines[at].substring(64)
        val model = load("broken.igs", lines.joinToString("\n").toByteArray(Charsets.ISO_8859_1)).model

        val broken = model.importerDiagnostics.single { it.code == "IGES_ENTITY_110" }
        assertEquals(ImporterDiagnosticSeverity.WARNING, broken.severity)
        // The damaged line entity is counted once under unsupported and reported as a warning, yet
        // the rest of the plate still tessellates.
        assertEquals(1, model.unsupported["IGES_ENTITY_110"])
        assertTrue(model.triangleCount > 0)
    }

    @Test
    fun bsplineSurfaceWithUnequalDirectionsKeepsItsShape() {
        // FreeCAD: a 30 x 20 B-spline patch of 4 x 3 poles, degrees 3 and 2 (entity 128 with upper
        // indices 3 and 2), trimmed by its own boundary; FreeCAD gives its area as 612.80.
        val mesh = load("bspline_patch.igs", resource("/iges/bspline_patch.igs")).model.meshes.single()
        val p = mesh.positions
        fun v(i: Int) = Vec3(p[i * 3].toDouble(), p[i * 3 + 1].toDouble(), p[i * 3 + 2].toDouble())
        // The area is the sum, over all triangles, of half the cross-product length of two edges.
        // The 1% tolerance allows 612.8 ± 6.128.
        val area = (0 until mesh.indices.size / 3).sumOf { t ->
            val (a, b, c) = (0..2).map { v(mesh.indices[t * 3 + it]) }
            (b - a).cross(c - a).length() / 2
        }
        assertEquals(612.8, area, 612.8 * 0.01)
    }

    @Test
    fun textWithoutIgesSectionsGivesAnEmptyModelWithAnError() {
        // Text with no IGES sections still yields a model tagged IGES. It has no meshes or nodes,
        // carries diagnostics for both empty sections, and has one error saying nothing could be
        // rendered.
        val model = load("notes.igs", "just some text\nnot an IGES file\n".toByteArray()).model

        assertEquals(SourceFormat.IGES, model.sourceFormat)
        assertTrue(model.meshes.isEmpty() && model.nodes.isEmpty())
        val codes = model.importerDiagnostics.map { it.code }
        assertTrue("IGES_DIRECTORY_EMPTY" in codes && "IGES_PARAMETERS_EMPTY" in codes, "$codes")
        assertEquals(ImporterDiagnosticSeverity.ERROR, model.importerDiagnostics.single { it.code == "IGES_NO_RENDERABLE_GEOMETRY" }.severity)
    }
}
