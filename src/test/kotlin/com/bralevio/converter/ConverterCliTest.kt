/*
 * Exercises the converter's command line end to end by launching its main class in a child JVM and
 * checking four things: the exit code, the one JSON object per line written to stdout, the
 * progress and error text on stderr, and the zip entries of the written package. Each test first
 * copies sample STEP files from the test resources into a JUnit temporary directory. That
 * directory is also the child's working directory, so relative outputs such as plate.partlens or
 * converted resolve inside it. Packages are then opened with ZipFile to read entry names and the
 * package index.
 */
package com.bralevio.converter

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/** Runs the program's `main` in its own JVM, as `java -jar` would, since main ends errors with exitProcess(2). */
class ConverterCliTest {
    @TempDir
    lateinit var dir: File

    /**
     * Holds the captured outcome of one child run. reports parses stdout only when read, treating
     * each non-blank line as its own JSON object, so a run over two inputs yields two reports in
     * line order.
     */
    private class Run(val exit: Int, val stdout: String, val stderr: String) {
        val reports: List<JSONObject> get() = stdout.lines().filter { it.isNotBlank() }.map(::JSONObject)
    }

    private fun run(vararg args: String): Run {
        // Uses the same Java installation and the test's own class path, so the child finds the
        // compiled converter and its dependencies without a packaged jar.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // nanoTime keeps the capture files of the several runs one test makes in the same
        // directory apart; since these files stay in dir, the cleanup check at 112 looks only for
        // work directories, not for an empty directory.
        val out = File(dir, "stdout-${System.nanoTime()}.txt")
        val err = File(dir, "stderr-${System.nanoTime()}.txt")
        val process = ProcessBuilder(
            listOf(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "com.bralevio.converter.PartLensConverterMainKt") + args,
        ).directory(dir).redirectOutput(out).redirectError(err).start()
        // waitFor returns false on timeout, which turns a hung conversion into a failed assertion
        // instead of a blocked test.
        assertTrue(process.waitFor(10, TimeUnit.MINUTES), "converter did not finish")
        return Run(process.exitValue(), out.readText(), err.readText())
    }

    /**
     * Creates target before copying, and the !! makes a missing /converter resource fail at once
     * with a NullPointerException.
     */
    private fun sample(name: String, target: File = dir): File {
        val file = File(target.apply { mkdirs() }, name)
        javaClass.getResourceAsStream("/converter/$name")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    private fun entries(pkg: File): List<String> = ZipFile(pkg).use { zip -> zip.entries().toList().map { it.name } }

    /**
     * getEntry gives null for an absent name, so asking for a missing entry throws rather than
     * returning empty text.
     */
    private fun entryText(pkg: File, name: String): String =
        ZipFile(pkg).use { zip -> zip.getInputStream(zip.getEntry(name)).readBytes().toString(Charsets.UTF_8) }

    @Test
    fun `default conversion writes a measure-ready package with a visual cache, one exact chunk per mesh and the index`() {
        val input = sample("plate.step")
        // With only an input path, the package lands beside the source under the same base name,
        // and the report gives its canonical path.
        val run = run(input.path)
        assertEquals(0, run.exit, run.stderr)
        val report = run.reports.single()
        val pkg = File(dir, "plate.partlens")
        assertEquals(pkg.canonicalPath, report.getString("output"))
        assertEquals(pkg.length(), report.getLong("packageBytes"))
        assertTrue(report.getInt("triangles") > 0)
        assertFalse(report.getBoolean("renderOnly"))
        // The default layout is a visual cache plus per-mesh exact chunks, so the single exact
        // cache key is reported as JSON null.
        assertTrue(report.isNull("exactCacheKey"))
        val visualKey = report.getString("visualCacheKey")
        val names = entries(pkg)
        assertTrue("inspection.json" in names)
        assertTrue("cache/$visualKey.sdm" in names, names.toString())
        assertTrue("package/partlens-package.json" in names)
        // Expects one exact/mesh_ entry per mesh, with the index listing exactly those entries;
        // sorting both sides keeps the check independent of write order.
        val chunks = names.filter { it.startsWith("exact/mesh_") }
        assertEquals(report.getInt("meshes"), chunks.size)
        assertEquals(chunks.size, report.getInt("exactChunkCount"))
        val index = JSONObject(entryText(pkg, "package/partlens-package.json"))
        assertEquals(chunks.sorted(), index.getJSONObject("cache").getJSONArray("exactChunks").map { (it as JSONObject).getString("entry") }.sorted())
        // Without --include-source no model.* entry is stored, the opposite of what the
        // render-only test expects.
        assertFalse(names.any { it.startsWith("model.") })
        // Progress goes to stderr, the report alone to stdout; the validation re-import ran.
        assertTrue(run.stderr.contains("[plate.step] Validating package"), run.stderr)
        assertNotNull(report.opt("validateDecodeMs"))
        // After a normal run no -partlens-work- directory remains; only --keep-work leaves one, as
        // the render-only test shows through workDir.
        assertTrue(dir.listFiles()!!.none { it.name.contains("-partlens-work-") })
    }

    @Test
    fun `single-cache writes one exact cache and no chunks`() {
        val input = sample("plate.step")
        // -q low shows up in the report as the tier LOW; -o points into out, a directory that does
        // not exist before the run.
        val run = run("--single-cache", "-q", "low", "-o", File(dir, "out/single.partlens").path, input.path)
        assertEquals(0, run.exit, run.stderr)
        val report = run.reports.single()
        assertEquals("LOW", report.getString("qualityTier"))
        val exactKey = report.getString("exactCacheKey")
        assertTrue(report.isNull("visualCacheKey"))
        assertEquals(0, report.getInt("exactChunkCount"))
        val names = entries(File(dir, "out/single.partlens"))
        // Exactly one .sdm entry, named by the exact key, and no visual cache beside it.
        assertEquals(listOf("cache/$exactKey.sdm"), names.filter { it.endsWith(".sdm") })
    }

    @Test
    fun `render-only strips measurement data and writes no index`() {
        val input = sample("plate.step")
        // --include-source adds a model.* entry, and --keep-work makes the report's workDir still
        // exist after the child exits.
        val run = run("--render-only", "--include-source", "--keep-work", input.path)
        assertEquals(0, run.exit, run.stderr)
        val report = run.reports.single()
        assertTrue(report.getBoolean("renderOnly"))
        assertTrue(report.getBoolean("sourceIncluded"))
        assertEquals(0, report.getInt("exactChunkCount"))
        val names = entries(File(dir, "plate.partlens"))
        assertEquals(listOf("cache/${report.getString("visualCacheKey")}.sdm"), names.filter { it.endsWith(".sdm") })
        assertFalse("package/partlens-package.json" in names)
        assertTrue(names.any { it.startsWith("model.") }, names.toString())
        assertTrue(File(report.getString("workDir")).isDirectory)
    }

    @Test
    fun `batch with out-dir and report converts each input and refuses existing outputs without overwrite`() {
        val a = sample("plate.step", File(dir, "in"))
        val b = sample("pin.stp", File(dir, "in"))
        val reportFile = File(dir, "reports/all.json")
        // --out-dir is relative and so resolves against dir; --report writes all reports as one
        // JSON array in addition to the stdout lines.
        val run = run("--out-dir", "converted", "--no-parallel", "--report", reportFile.path, a.path, b.path)
        assertEquals(0, run.exit, run.stderr)
        // Reports follow argument order, and each output name replaces the .step or .stp extension
        // with .partlens.
        assertEquals(listOf("plate.partlens", "pin.partlens"), run.reports.map { File(it.getString("output")).name })
        assertTrue(run.reports.none { it.getBoolean("parallel") })
        val written = JSONArray(reportFile.readText())
        assertEquals(2, written.length())
        assertTrue(File(dir, "converted/pin.partlens").isFile)

        // A second run into the same directory exits 2 because the output exists; adding
        // --overwrite replaces it, and --no-validate leaves the validation timings out of the
        // report.
        val again = run("--out-dir", "converted", a.path)
        assertEquals(2, again.exit)
        assertTrue(again.stderr.contains("Output exists"), again.stderr)
        val replaced = run("--out-dir", "converted", "--overwrite", "--no-validate", a.path)
        assertEquals(0, replaced.exit, replaced.stderr)
        assertNull(replaced.reports.single().opt("validateImportMs"))
    }

    @Test
    fun `repair adds its report to the package and the JSON line`() {
        val input = sample("plate.step")
        val run = run("--repair", input.path)
        assertEquals(0, run.exit, run.stderr)
        // Without --freecad-verify, the FreeCAD part of the repair report is marked skipped, and
        // no verification file is added to the package.
        val repair = run.reports.single().getJSONObject("repair")
        assertEquals("pass", repair.getString("status"))
        assertEquals("skipped", repair.getJSONObject("freecad").getString("status"))
        val names = entries(File(dir, "plate.partlens"))
        assertTrue("repair/partlens-repair-report.json" in names, names.toString())
        assertFalse("repair/freecad-verification.json" in names)
    }

    @Test
    fun `repair with freecad-verify compares FreeCAD's bounds with the model`() {
        val input = sample("plate.step")
        // The FreeCAD bounding box is read in millimetres and its zMax is expected to be 10 to
        // within 1e-6. The package then carries both the verification JSON and its log.
        val run = run("--repair", "--freecad-verify", input.path)
        assertEquals(0, run.exit, run.stderr)
        val freecad = run.reports.single().getJSONObject("repair").getJSONObject("freecad")
        assertEquals("pass", freecad.getString("status"), freecad.toString())
        assertEquals(10.0, freecad.getJSONObject("shape").getJSONObject("boundBoxMm").getDouble("zMax"), 1e-6)
        val pkg = File(dir, "plate.partlens")
        val verification = JSONObject(entryText(pkg, "repair/freecad-verification.json"))
        assertEquals("pass", verification.getJSONObject("partlensComparison").getString("status"))
        assertTrue("repair/freecad-verification.log" in entries(pkg))
    }

    @Test
    fun `argument errors print the message and the usage and exit 2`() {
        val input = sample("plate.step")
        val iges = File(dir, "part.igs").apply { writeText("not converted") }
        // Each pair is an argument list and a fragment expected on stderr. Giving the same path
        // twice breaks the one-input rule of --out, and an .igs file is rejected by its extension.
        listOf(
            listOf("--overwrite") to "No STEP input provided.",
            listOf("--bogus", input.path) to "Unknown option: --bogus",
            listOf("--out", "x.partlens", input.path, input.path) to "--out can only be used with one input",
            listOf(iges.path) to "accepts .step/.stp input",
        ).forEach { (args, message) ->
            val run = run(*args.toTypedArray())
            assertEquals(2, run.exit, args.toString())
            assertTrue(run.stderr.contains(message), run.stderr)
            assertTrue(run.stderr.contains("Usage:"), run.stderr)
            // Errors go only to stderr, so stdout stays empty and holds no partial report line.
            assertEquals("", run.stdout)
        }
        // -h also prints the usage to stderr, but exits 0.
        val help = run("-h")
        assertEquals(0, help.exit)
        assertTrue(help.stderr.contains("--single-cache"))
    }
}
