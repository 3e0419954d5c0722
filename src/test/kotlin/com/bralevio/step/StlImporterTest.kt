/*
 * Loads the same plate from ASCII and from binary STL and expects identical triangle counts,
 * bounds and snap vertex counts, plus a diagnostic naming which variant was read. It also checks a
 * truncated binary file and an empty one.
 */
package com.bralevio.step

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StlImporterTest {
    private fun resource(path: String): ByteArray = javaClass.getResourceAsStream(path)!!.use { it.readBytes() }

    private fun load(name: String, bytes: ByteArray): StepModel =
        ModelImporters.load(name, StepSource.bytes(bytes, name), TessQuality(), null).model

    @Test
    fun asciiAndBinaryStlOfTheSamePartLoadAlike() {
        // FreeCAD MeshPart of a 40x30x10 plate with an r=5 hole, written as ASCII and as binary STL.
        val ascii = load("plate_hole_ascii.stl", resource("/stl/plate_hole_ascii.stl"))
        val binary = load("plate_hole_binary.stl", resource("/stl/plate_hole_binary.stl"))

        for (model in listOf(ascii, binary)) {
            assertEquals(SourceFormat.STL, model.sourceFormat)
            assertEquals(100, model.triangleCount)
            assertEquals(0.0, model.min.x, 1e-6)
            assertEquals(40.0, model.max.x, 1e-6)
            assertEquals(30.0, model.max.y, 1e-6)
            assertEquals(10.0, model.max.z, 1e-6)
            val mesh = model.meshes.single()
            assertEquals(300, mesh.indices.size)
            // STL carries only triangles, so snap edges are present but none is marked exact.
            assertTrue(mesh.snapEdges.isNotEmpty() && mesh.snapEdges.none { it.exact })
            assertEquals(model.nodes.single().worldMax, mesh.max)
        }
        assertTrue(ascii.importerDiagnostics.any { it.code == "STL_ASCII" })
        assertTrue(binary.importerDiagnostics.any { it.code == "STL_BINARY" })
        assertEquals(ascii.meshes.single().snapVertices.size, binary.meshes.single().snapVertices.size)
    }

    @Test
    fun cutOffBinaryStlKeepsTheCompleteRecordsAndWarns() {
        val bytes = resource("/stl/plate_hole_binary.stl")
        // Header and count (84 bytes), 40 whole 50-byte records, then half a record.
        val model = load("cut.stl", bytes.copyOf(84 + 40 * 50 + 25))

        assertEquals(40, model.triangleCount)
        val warning = model.importerDiagnostics.single { it.code == "STL_BINARY_COUNT_TRUNCATED" }
        assertEquals(ImporterDiagnosticSeverity.WARNING, warning.severity)
        // The warning message cites the declared count of 100 alongside the shorter data.
        assertTrue("declared 100" in warning.message, warning.message)
    }

    @Test
    fun emptyStlGivesAnEmptyModelWithAnError() {
        // Zero bytes yield no meshes and an STL_EMPTY error.
        val model = load("empty.stl", ByteArray(0))

        assertTrue(model.meshes.isEmpty())
        assertEquals(ImporterDiagnosticSeverity.ERROR, model.importerDiagnostics.single { it.code == "STL_EMPTY" }.severity)
    }
}
