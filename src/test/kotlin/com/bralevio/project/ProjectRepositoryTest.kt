/*
 * Exercises the inspection project repository end to end. A project, its source file, a mesh cache
 * and extra entries are written into one zip package, then read back twice: once from a stream and
 * once from the package file. A saved project is also reloaded from the store by its fingerprint.
 * Each test writes only under the JUnit temporary directory, so stores and packages never leak
 * between tests.
 */
package com.bralevio.project

import com.bralevio.measure.ExactnessLevel
import com.bralevio.measure.Measurement
import com.bralevio.step.StepModelCodec
import com.bralevio.step.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipFile

class ProjectRepositoryTest {
    @TempDir
    lateinit var tmp: File

    /**
     * Package metadata passed to the export as an extra entry. Its exact chunk for mesh 0 names
     * the same entry path that the chunk file is exported under below.
     */
    private val metadata = """{"schemaVersion":1,"packageMode":"MEASURE_READY_SLIM","sourceFingerprint":"AB",
        "cache":{"visualKey":"visual","exactChunks":[{"meshIndex":0,"key":"k0","entry":"exact/mesh_00000_k0.sdm"}]}}"""

    @Test
    fun exportedPackageImportsBackByStreamAndByFile() {
        val source = File(tmp, "plate.step").apply { writeText("ISO-10303-21;\nEND-ISO-10303-21;\n") }
        val cache = File(tmp, "visual.sdm").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val chunk = File(tmp, "chunk.sdm").apply { writeBytes(byteArrayOf(4, 5)) }
        val meta = File(tmp, "meta.json").apply { writeText(metadata) }
        // This fingerprint does not match the source bytes. The import is expected to replace it
        // with the fingerprint computed from the exported source file.
        val project = InspectionProject(sourceFingerprint = "stale", sourceName = "plate.step", partVisibility = mapOf(1 to false))
        val repo = InspectionProjectRepository(File(tmp, "store"))
        val pkg = repo.exportPackage(project, source, File(tmp, "out/plate.partlens"), mapOf("visual" to cache),
            mapOf("package/partlens-package.json" to meta, "exact/mesh_00000_k0.sdm" to chunk, "../bad" to chunk))

        val names = ZipFile(pkg).use { z -> z.entries().toList().map { it.name } }
        // The expected entry order is the project JSON, then the cache files under cache/ named by
        // their key, then the extras in map order, and the source last. The "../bad" extra is not
        // in the package.
        assertEquals(listOf("inspection.json", "cache/visual.sdm", "package/partlens-package.json",
            "exact/mesh_00000_k0.sdm", "model.step"), names)

        val streamed = pkg.inputStream().use { repo.importPackage(it, File(tmp, "in1")) }
        assertEquals(StepModelCodec.fingerprint(source.readBytes()), streamed.project.sourceFingerprint)
        assertEquals(mapOf(1 to false), streamed.project.partVisibility)
        assertTrue(streamed.sourceFile!!.readText().startsWith("ISO-10303-21"))
        assertEquals(listOf("visual"), streamed.meshCaches.map { it.key })
        assertTrue(streamed.meshCaches.single().file.readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertEquals(listOf(0), streamed.exactChunks.map { it.meshIndex })
        assertEquals("MEASURE_READY_SLIM", streamed.packageMetadata!!.packageMode)

        // With preferCachedGeometry, the file import keeps the mesh cache but does not extract the
        // exact chunk. The chunk has no file of its own and points back into the package by entry
        // name.
        val byFile = repo.importPackageFile(pkg, File(tmp, "in2"), preferCachedGeometry = true)
        assertEquals("visual", byFile.meshCaches.single().key)
        val lazy = byFile.exactChunks.single()
        assertNull(lazy.file)
        assertEquals(pkg, lazy.packageFile)
        assertEquals("exact/mesh_00000_k0.sdm", lazy.entryName)
    }

    @Test
    fun savedExactMeasurementWithoutEvidenceComesBackDemoted() {
        val repo = InspectionProjectRepository(File(tmp, "store"))
        val m = Measurement(Vec3(0.0, 0.0, 0.0), Vec3(10.0, 0.0, 0.0), 10.0, exactness = ExactnessLevel.EXACT)
        val approx = Measurement(Vec3(0.0, 0.0, 0.0), Vec3(1.0, 0.0, 0.0), 1.0, exact = false)
        val project = InspectionProject(sourceFingerprint = "ab", sourceName = "p.step",
            worksets = listOf(InspectionWorkset("assembly", "Assembly", null, measurements = listOf(m, approx))))
        repo.save(project)

        // An EXACT measurement saved without evidence reloads as DERIVED_EXACT and keeps its value
        // of 10.0, while one built with exact = false reloads as APPROXIMATE.
        val loaded = repo.load("ab")!!
        val (exact, mesh) = loaded.worksets.single().measurements
        assertEquals(ExactnessLevel.DERIVED_EXACT, exact.exactness)
        assertNull(exact.exactnessEvidence)
        assertEquals(ExactnessLevel.APPROXIMATE, mesh.exactness)
        assertEquals(10.0, exact.valueMm)
    }
}
