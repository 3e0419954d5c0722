/*
 * Converts one STEP file into a `.partlens` package without a UI. `convert` checks the input and
 * output paths and picks tessellation settings with `qualityFor`. It then loads the model through
 * `StepEngine`, optionally reduces it to a render-only snapshot and runs `PartLensRepair`, and
 * encodes the result into a cache file inside a temporary work directory. That cache is handed to
 * `InspectionProjectRepository.exportPackage`, and when validation is on, the written package is
 * imported again and its decoded cache is compared with the exported model. Stages here report
 * progress fractions from 0.58 to 1.0 (or null) through `onProgress`, are timed with `measured`
 * for the `ConversionReport`, and the work directory is removed on success or failure unless
 * `keepWorkDir` is set.
 */
package com.bralevio.converter

import com.bralevio.project.InspectionProject
import com.bralevio.project.InspectionProjectRepository
import com.bralevio.step.BaseMesh
import com.bralevio.step.ExactModelGraph
import com.bralevio.step.Node
import com.bralevio.step.SourceFormat
import com.bralevio.step.StepEngine
import com.bralevio.step.StepFidelity
import com.bralevio.step.StepModel
import com.bralevio.step.StepModelCodec
import com.bralevio.step.StepSource
import com.bralevio.step.TessQuality
import java.io.File
import java.util.Locale
import org.json.JSONArray

/** Headless conversion of STEP files into `.partlens` packages. */
object PartLensConverter {
    /**
     * Puts the package beside the input unless `outputDir` is given, falling back to the current
     * directory when the input has no parent; for example `/data/part.step` gives
     * `/data/part.partlens`.
     */
    fun defaultOutputFor(input: File, outputDir: File? = null): File {
        val parent = outputDir ?: input.parentFile ?: File(".")
        return File(parent, input.nameWithoutExtension + ".partlens")
    }

    /**
     * Preconditions fail fast: the input must be an existing file that `SourceFormat.fromName`
     * classifies as STEP, and an existing output is rejected unless `overwrite` is set, all before
     * any work directory is made.
     */
    fun convert(options: ConversionOptions, onProgress: (ConversionProgress) -> Unit = {}): ConversionReport {
        val start = System.nanoTime()
        val input = options.input
        require(input.isFile) { "STEP source not found: ${input.path}" }
        require(SourceFormat.fromName(input.name) == SourceFormat.STEP) {
            "PartLens Converter currently accepts .step/.stp input; got ${input.name}"
        }
        if (options.output.exists() && !options.overwrite) {
            error("Output exists: ${options.output.path}. Pass --overwrite to replace it.")
        }
        options.output.parentFile?.mkdirs()

        val quality = qualityFor(input, options.quality, options.parallelOverride)
        // The work directory sits next to the output and is named from the output name plus the
        // current millisecond time, for example `.part-partlens-work-<millis>` for
        // `part.partlens`.
        val workDir = File(
            options.output.parentFile ?: File("."),
            ".${options.output.nameWithoutExtension}-partlens-work-${System.currentTimeMillis()}"
        ).apply { mkdirs() }
        // Everything after the work directory exists runs inside this try, so the catch below can
        // delete it before rethrowing.
        try {

        onProgress(ConversionProgress("Parsing and tessellating STEP", "${formatBytes(input.length())} from ${input.name}", null))
        val loaded = measured {
            StepEngine.load(StepSource.file(input, input.name), quality)
        }
        // The snapshot is taken before repair, so repair and the cache both see the reduced model
        // when `renderOnly` is set.
        val imported = if (options.renderOnly) {
            onProgress(ConversionProgress("Preparing render-only model", "Keeping mesh, instances, colours, and bounds.", 0.58))
            loaded.value.model.renderOnlySnapshot()
        } else loaded.value.model
        val repairResult = if (options.repairAndVerify) {
            PartLensRepair.repairAndVerify(
                input,
                imported,
                workDir,
                options.freeCadCmd,
                options.verifyWithFreeCad,
                onProgress
            )
        } else null
        // A repair result with a model replaces the imported one; without repair, or with no
        // result, the imported model is exported.
        val exportModel = repairResult?.model ?: imported
        // Checked after repair so a repair that leaves nothing drawable also stops the conversion.
        require(exportModel.hasRenderableGeometry) { "${input.name} did not produce renderable geometry" }
        val fingerprint = exportModel.sourceFingerprint
        // The same key names the cache entry in the package and is looked up again during
        // validation, so both must use this value.
        val cacheKey = cacheKeyFor(
            fingerprint,
            quality,
            SourceFormat.STEP,
            options.renderOnly,
            options.repairAndVerify
        )
        val cacheFile = File(workDir, "$cacheKey.sdm")
        onProgress(ConversionProgress("Encoding geometry cache", "${formatCount(exportModel.triangleCount)} triangles, ${formatCount(exportModel.instanceCount)} parts", 0.64))
        val encoded = measured {
            cacheFile.outputStream().use { StepModelCodec.encodeTo(exportModel, it) }
        }

        val project = InspectionProject(
            modelId = fingerprint,
            suggestedName = input.name,
            modelLabel = "STEP",
            originalSourcePath = if (options.includeSource) input.absolutePath else null
        )
        // When the source is not embedded, a file name inside the work directory is passed in
        // place of the input.
        val exportedSource = if (options.includeSource) input else File(workDir, "source-not-embedded.step")
        val store = InspectionProjectRepository(workDir)
        onProgress(ConversionProgress("Writing .partlens package", if (options.includeSource) "Embedding source and cache." else "Embedding converted cache only.", 0.78))
        val exported = measured {
            store.exportPackage(
                project,
                exportedSource,
                options.output,
                mapOf(cacheKey to cacheFile),
                repairResult?.sidecarFiles.orEmpty(),
                { p ->
                    val fraction = p.packageTotalBytes?.takeIf { it > 0L }?.let {
                        // Maps copy progress into the 0.78 to 0.90 band; 50 of 200 bytes gives
                        // 0.78 + 0.12 * 0.25 = 0.81, and an unknown or zero total gives null.
                        0.78 + 0.12 * (p.packageBytesCopied.toDouble() / it).coerceIn(0.0, 1.0)
                    }
                    onProgress(ConversionProgress("Writing .partlens package", p.entryName, fraction))
                }
            )
        }

        var validateImportMs: Double? = null
        var validateDecodeMs: Double? = null
        if (options.validatePackage) {
            onProgress(ConversionProgress("Validating package", "Checking cache opens without the STEP parser.", 0.92))
            // Importing into its own subdirectory keeps the re-imported files apart from the cache
            // written above.
            val validatePackageDir = File(workDir, "validate-import").apply { mkdirs() }
            val importedPackage = measured {
                options.output.inputStream().use { store.importPackage(it, validatePackageDir, true) }
            }
            validateImportMs = importedPackage.elapsedMs
            // Only the entry with this run's cache key is checked; a package without it fails the
            // conversion.
            val cacheRef = importedPackage.value.meshCaches.firstOrNull { it.key == cacheKey }
                ?: error("Converted package is missing cache key $cacheKey")
            val decoded = measured {
                cacheRef.file.inputStream().use {
                    StepModelCodec.decode(it) ?: error("Converted cache could not be decoded")
                }
            }
            validateDecodeMs = decoded.elapsedMs
            requireCacheMatches(decoded.value, exportModel, fingerprint)
        }

        // Measured before the work directory (which holds the cache file) is removed.
        val cacheBytes = cacheFile.length()
        // `runCatching` keeps a failed delete from failing a conversion that has already finished.
        if (!options.keepWorkDir) runCatching { workDir.deleteRecursively() }
        val totalMs = nanosToMs(System.nanoTime() - start)
        onProgress(ConversionProgress("Ready", options.output.name, 1.0))
        return ConversionReport(
            input = input,
            output = options.output,
            inputBytes = input.length(),
            outputBytes = options.output.length(),
            cacheBytes = cacheBytes,
            includeSource = options.includeSource,
            renderOnly = options.renderOnly,
            quality = quality.tier,
            parallel = quality.parallel,
            modelFingerprint = fingerprint,
            cacheKey = cacheKey,
            loadMs = loaded.elapsedMs,
            importTotalMs = loaded.value.stats.totalMs,
            importParseMs = loaded.value.stats.parseMs,
            importBuildMs = loaded.value.stats.buildMs,
            encodeMs = encoded.elapsedMs,
            exportMs = exported.elapsedMs,
            validateImportMs = validateImportMs,
            validateDecodeMs = validateDecodeMs,
            totalConvertMs = totalMs,
            triangles = exportModel.triangleCount,
            faces = exportModel.faceCount,
            parts = exportModel.instanceCount,
            uniqueMeshes = exportModel.uniqueMeshCount,
            curveSamples = exportModel.meshes.sumOf { it.centers.size },
            pmiAnnotations = exportModel.pmiAnnotations.size,
            diagnostics = exportModel.importerDiagnostics.size,
            unsupported = exportModel.unsupported.toSortedMap(),
            workDir = if (options.keepWorkDir) workDir else null,
            repairReport = repairResult?.reportJson
        )
        } catch (t: Throwable) {
            // Cleans up on any failure, then rethrows the original error unchanged.
            if (!options.keepWorkDir) runCatching { workDir.deleteRecursively() }
            throw t
        }
    }

    /**
     * Example: a 100 MiB file with AUTO gets MEDIUM with parallel off (at least 32 MiB); a 40 MiB
     * file with HIGH keeps parallel on (under 64 MiB). A non-null `parallelOverride` always wins.
     */
    fun qualityFor(
        source: File,
        choice: ConverterQuality,
        parallelOverride: Boolean? = null
    ): TessQuality {
        // AUTO picks a coarser tier for larger source files to limit memory use.
        val bytes = source.length()
        val base = when (choice) {
            ConverterQuality.LOW -> TessQuality.LOW
            ConverterQuality.MEDIUM -> TessQuality.MEDIUM
            ConverterQuality.HIGH -> TessQuality.HIGH
            ConverterQuality.AUTO -> when {
                bytes >= STEP_LOW_TIER_SOURCE_BYTES -> TessQuality.LOW
                bytes >= STEP_MEDIUM_TIER_SOURCE_BYTES -> TessQuality.MEDIUM
                else -> TessQuality.HIGH
            }
        }
        val parallel = when (choice) {
            ConverterQuality.AUTO -> bytes < STEP_DISABLE_PARALLEL_SOURCE_BYTES
            // An explicit tier still protects peak memory by serialising
            // only very large STEP files.
            else -> bytes < STEP_MEDIUM_TIER_SOURCE_BYTES
        }
        return base.copy(parallel = parallelOverride ?: parallel)
    }

    /**
     * The plain mode uses the codec's own key; render-only and repair modes build a separate key
     * so their caches never share a name with a full import. Example: fingerprint " ABC " in
     * render-only mode gives `step_abc_<tier>_render_v43`.
     */
    private fun cacheKeyFor(
        fingerprint: String,
        quality: TessQuality,
        source: SourceFormat,
        renderOnly: Boolean,
        repairAndVerify: Boolean
    ): String {
        if (!renderOnly && !repairAndVerify) return StepModelCodec.keyFromFingerprint(fingerprint, quality, source)
        val modeKey = when {
            renderOnly && repairAndVerify -> "render_repair"
            renderOnly -> "render"
            else -> "repair"
        }
        return "${source.name.lowercase(Locale.US)}_${fingerprint.trim().lowercase(Locale.US)}_${quality.tier}_${modeKey}_v43"
    }

    /**
     * Keeps positions, normals, indices, bounds and vertex colours of each mesh and empties its
     * other arrays and lists. Nodes keep name, mesh index, transform, world bounds and authored
     * style. Model-level counts, unit, bounds, colours and diagnostics are copied, so the snapshot
     * reports the same triangle, face and part counts that validation later compares. The trailing
     * lists are emptied and the graph and fidelity are set to their EMPTY values.
     */
    private fun StepModel.renderOnlySnapshot(): StepModel = StepModel(
        meshes = meshes.map { mesh ->
            BaseMesh(
                positions = mesh.positions,
                normals = mesh.normals,
                indices = mesh.indices,
                FloatArray(0),
                DoubleArray(0),
                emptyList(),
                min = mesh.min,
                max = mesh.max,
                emptyList(),
                emptyList(),
                emptyList(),
                vertexColors = mesh.vertexColors,
                emptyList(),
                emptyList()
            )
        },
        nodes = nodes.map { node ->
            Node(
                name = node.name,
                meshIndex = node.meshIndex,
                transform = node.transform,
                true,
                worldMin = node.worldMin,
                worldMax = node.worldMax,
                authoredColor = node.authoredColor,
                authoredAlpha = node.authoredAlpha,
                authoredStyleEntityId = node.authoredStyleEntityId
            )
        }.toMutableList(),
        unit = unit,
        min = min,
        max = max,
        instanceCount = instanceCount,
        triangleCount = triangleCount,
        faceCount = faceCount,
        unsupported = unsupported,
        meshColors = meshColors,
        diagnostics = diagnostics,
        sourceFormat = sourceFormat,
        sourceFingerprint = sourceFingerprint,
        emptyList(),
        emptyList(),
        ExactModelGraph.EMPTY,
        StepFidelity.EMPTY
    )

    /**
     * Any mismatch throws `IllegalArgumentException` through `require`; the fingerprint is
     * compared ignoring case, while the three counts must match exactly.
     */
    private fun requireCacheMatches(decoded: StepModel, original: StepModel, fingerprint: String) {
        require(decoded.hasRenderableGeometry) { "Decoded cache did not contain renderable geometry" }
        require(decoded.sourceFormat == SourceFormat.STEP) { "Decoded cache format was ${decoded.sourceFormat}" }
        require(decoded.sourceFingerprint.equals(fingerprint, ignoreCase = true)) { "Decoded cache fingerprint mismatch" }
        require(decoded.triangleCount == original.triangleCount) { "Triangle count mismatch: ${decoded.triangleCount} != ${original.triangleCount}" }
        require(decoded.instanceCount == original.instanceCount) { "Part count mismatch: ${decoded.instanceCount} != ${original.instanceCount}" }
        require(decoded.faceCount == original.faceCount) { "Face count mismatch: ${decoded.faceCount} != ${original.faceCount}" }
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit is GB; 500 gives "500 B", 1536
     * gives "1.5 KB", and 5 TiB stays at "5120.0 GB".
     */
    fun formatBytes(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var index = 0
        while (value >= 1024.0 && index < units.lastIndex) {
            value /= 1024.0
            index++
        }
        return if (index == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[index])
    }

    /**
     * Uses US grouping, so 1234567 becomes "1,234,567".
     */
    fun formatCount(value: Int): String = String.format(Locale.US, "%,d", value)

    fun reportsToJsonArray(reports: List<ConversionReport>): JSONArray = JSONArray(reports.map { it.toJson() })

    /**
     * Pairs a stage's result with its wall time in milliseconds.
     */
    private data class TimedValue<T>(val value: T, val elapsedMs: Double)

    /**
     * `shl 20` multiplies by 1,048,576, so this is 32 MiB (33,554,432 bytes); the tiers below are
     * 64 and 128 MiB.
     */
    private const val STEP_DISABLE_PARALLEL_SOURCE_BYTES = 32L shl 20
    private const val STEP_MEDIUM_TIER_SOURCE_BYTES = 64L shl 20
    private const val STEP_LOW_TIER_SOURCE_BYTES = 128L shl 20

    /**
     * If the block throws, the exception propagates and no timing is recorded.
     */
    private fun <T> measured(block: () -> T): TimedValue<T> {
        val start = System.nanoTime()
        val value = block()
        return TimedValue(value, nanosToMs(System.nanoTime() - start))
    }

    /**
     * For example, 1,500,000 ns becomes 1.5 ms.
     */
    private fun nanosToMs(nanos: Long): Double = nanos / 1_000_000.0
}
