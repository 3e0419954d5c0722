/*
 * Turns a STEP file into a .partlens package. convert checks the input and output paths, picks a
 * tessellation tier, loads the model, optionally strips it to render data and repairs it, then
 * encodes caches, writes a JSON index and exports the package through a repository, optionally
 * re-importing it as a check. Intermediate files live in a hidden work directory beside the
 * output, which is removed at the end or on failure unless the options keep it. Cache keys come
 * from the source fingerprint, quality tier, format and mode flags, and the per-mesh chunk helpers
 * name, slice, hash and check exact data written one mesh at a time. Each timed stage goes through
 * measured, and the timings, counts and keys come back in a ConversionReport.
 */
package com.bralevio.converter

import com.bralevio.project.InspectionProject
import com.bralevio.project.InspectionProjectRepository
import com.bralevio.step.BaseMesh
import com.bralevio.step.ExactModelGraph
import com.bralevio.step.Node
import com.bralevio.step.SourceFormat
import com.bralevio.step.StepFidelity
import com.bralevio.step.StepLoader
import com.bralevio.step.StepModel
import com.bralevio.step.StepModelCodec
import com.bralevio.step.TessQuality
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object PartLensConverter {
    /**
     * Source-size thresholds in bytes (128, 64 and 256 MiB) that qualityFor uses to pick the AUTO
     * tier and to turn off parallel tessellation.
     */
    private const val STEP_LOW_TIER_SOURCE_BYTES = 128L * 1024L * 1024L
    private const val STEP_MEDIUM_TIER_SOURCE_BYTES = 64L * 1024L * 1024L
    private const val STEP_DISABLE_PARALLEL_SOURCE_BYTES = 256L * 1024L * 1024L

    /**
     * Places the package in outputDir when given, else next to the input, swapping the extension:
     * /parts/bracket.step becomes /parts/bracket.partlens. A bare relative name with no parent
     * falls back to the current directory.
     */
    fun defaultOutputFor(input: File, outputDir: File? = null): File {
        val dir = outputDir ?: input.parentFile ?: File(".")
        return File(dir, input.nameWithoutExtension + ".partlens")
    }

    /**
     * Runs the whole conversion and returns its report; onProgress gets stage messages with a
     * ratio from 0 to 1, or null while parsing, where progress is unknown. Inputs are checked
     * before any directory is made: a missing file or a non-STEP name fails with
     * IllegalArgumentException, and an existing output without overwrite fails with
     * IllegalStateException.
     */
    fun convert(
        options: ConversionOptions,
        onProgress: (ConversionProgress) -> Unit = {},
    ): ConversionReport {
        val totalStarted = System.nanoTime()
        require(options.input.isFile) { "STEP source not found: ${options.input.path}" }
        require(SourceFormat.fromName(options.input.name) == SourceFormat.STEP) {
            "PartLens Converter currently accepts .step/.stp input; got ${options.input.name}"
        }
        check(!options.output.exists() || options.overwrite) {
            "Output exists: ${options.output.path}. Pass --overwrite to replace it."
        }
        // Creates the output's parent so that the work directory and the package can be written
        // there; the result of mkdirs is not checked.
        options.output.parentFile?.mkdirs()

        val quality = qualityFor(options.input, options.quality, options.parallelOverride)
        // Hidden work directory beside the output, with a millisecond timestamp in its name so
        // runs started at different times get separate folders; every intermediate file below goes
        // inside it.
        val workDir = File(
            options.output.parentFile ?: File("."),
            ".${options.output.nameWithoutExtension}-partlens-work-${System.currentTimeMillis()}",
        ).also { it.mkdirs() }
        // Any throw from here on deletes the work directory, unless it is kept, before rethrowing,
        // so failed runs leave no intermediate files.
        try {

        onProgress(
            ConversionProgress(
                stage = "Parsing and tessellating STEP",
                detail = "${formatBytes(options.input.length())} from ${options.input.name} - ${quality.tier} visual, ${if (quality.parallel) "parallel" else "single-thread"} tessellation",
                ratio = null,
            ),
        )
        // Loading is timed twice: measured gives the wall time, while the loader's own stats give
        // its parse and build times for the report.
        val parsed = measured { StepLoader.load(options.input, quality) }
        val rawModel = parsed.value.model
        // Render-only mode drops exact topology and snapping data before repair and encoding, so
        // every later step sees the slim model.
        val step = if (options.renderOnly) {
            onProgress(ConversionProgress("Preparing render-only model", "Keeping mesh, instances, colours, and bounds.", 0.58))
            renderOnlySnapshot(rawModel)
        } else {
            rawModel
        }
        // Repair, when enabled, may replace the model; its report JSON is carried to export and
        // into the final report.
        val repaired = if (options.repairAndVerify) {
            PartLensRepair.repairAndVerify(
                source = options.input,
                model = step,
                workDir = workDir,
                freeCadCmd = options.freeCadCmd,
                verifyWithFreeCad = options.verifyWithFreeCad,
                onProgress = onProgress,
            )
        } else {
            null
        }
        val outputModel = repaired?.model ?: step
        // Checked after repair, so a repair that leaves nothing to draw also stops the run.
        require(outputModel.hasRenderableGeometry) { "${options.input.name} did not produce renderable geometry" }

        val sourceFingerprint = outputModel.sourceFingerprint
        // Measure-ready slim applies only to full models: the primary cache is built with a
        // render-style key and exact data is written separately, mesh by mesh.
        val retainExactEvidence = !options.renderOnly && options.measureReadySlim
        // Exactly one of the two keys is set: a full model without slim mode gets an exact key,
        // and render-only or slim mode get a visual key. For example, renderOnly=false with
        // measureReadySlim=true gives a null exactCacheKey and a visual key ending in _render_v43,
        // or _render_repair_v43 when repairing.
        val exactCacheKey = if (options.renderOnly || retainExactEvidence) {
            null
        } else {
            cacheKeyFor(sourceFingerprint, quality, SourceFormat.STEP, renderOnly = false, options.repairAndVerify)
        }
        val visualCacheKey = if (options.renderOnly || retainExactEvidence) {
            cacheKeyFor(sourceFingerprint, quality, SourceFormat.STEP, renderOnly = true, options.repairAndVerify)
        } else {
            null
        }
        // The primary key is whichever key was set, so the error branch is not reached given the
        // two conditions above. It names the .sdm file the encode step starts from and is the key
        // validation looks up in the non-chunked case.
        val primaryCacheKey = exactCacheKey ?: visualCacheKey ?: error("Cache key missing")
        val primaryCacheFile = File(workDir, "$primaryCacheKey.sdm")
        // The encode step fills these in: the cache it wrote, the visual and exact caches among
        // them, and one exact chunk per mesh in the measure-ready slim case.
        val cacheFileRef = Ref.ObjectRef<File>().apply { element = primaryCacheFile }
        val visualCacheFileRef = Ref.ObjectRef<File?>()
        val exactCacheFileRef = Ref.ObjectRef<File?>()
        val exactMeshChunksRef = Ref.ObjectRef<List<ExactMeshChunkFile>>().apply { element = emptyList() }
        // The exact-side key falls back to the primary key when no exact key was made, so the
        // encode step gets a non-null key in every mode.
        val encoded = measured(
            EncodeCacheAction(
                options, onProgress, outputModel, cacheFileRef, visualCacheFileRef, retainExactEvidence, workDir,
                visualCacheKey, exactMeshChunksRef, exactCacheKey ?: primaryCacheKey, exactCacheFileRef, sourceFingerprint,
                quality,
            ),
        )
        val visualCacheFile = visualCacheFileRef.element
        val exactMeshChunks = exactMeshChunksRef.element
        // Total size of all chunk files, used in the report and added into cacheBytes.
        val exactChunkBytes = exactMeshChunks.sumOf { it.bytes }
        val exactCacheFile = exactCacheFileRef.element
        // The index JSON is written only when there is a visual cache plus exact data to point at;
        // with the keys chosen above, that means slim mode that produced at least one chunk.
        val packageMetadata = if (visualCacheKey != null && (exactCacheKey != null || exactMeshChunks.isNotEmpty())) {
            onProgress(
                ConversionProgress(
                    "Writing package index",
                    if (exactMeshChunks.isNotEmpty()) "${exactMeshChunks.size} exact mesh chunks" else "Exact measurement cache",
                    0.75,
                ),
            )
            // The visual file comes from the encode step's ref; if that step set no visual file
            // despite a visual key, the error stops the run here.
            writePackageMetadata(
                workDir = workDir,
                sourceFingerprint = sourceFingerprint,
                quality = quality,
                visualCacheKey = visualCacheKey,
                visualCacheFile = visualCacheFile ?: error("Visual cache file missing"),
                exactCacheKey = exactCacheKey,
                exactCacheFile = exactCacheFile,
                exactMeshChunks = exactMeshChunks,
                model = outputModel,
            )
        } else {
            null
        }

        // The local source path is recorded only when the source is embedded, so a package without
        // the source carries no path to it.
        val project = InspectionProject(
            sourceFingerprint = sourceFingerprint,
            sourceName = options.input.name,
            sourceFormat = "STEP",
            localSourcePath = if (options.includeSource) options.input.absolutePath else null,
        )
        // Without includeSource, a path inside the work directory is passed in the source's place;
        // nothing here creates that file.
        val source = if (options.includeSource) options.input else File(workDir, "source-not-embedded.step")
        // The repository is rooted at the work directory and is reused below to re-import the
        // package during validation.
        val repository = InspectionProjectRepository(workDir)

        onProgress(
            ConversionProgress(
                stage = "Writing .partlens package",
                detail = when {
                    // The first matching branch wins, so the chunked texts take precedence over
                    // the single exact-cache texts.
                    exactMeshChunks.isNotEmpty() && options.includeSource -> "Embedding visual cache, exact mesh chunks, and source."
                    exactMeshChunks.isNotEmpty() -> "Embedding visual cache and exact mesh chunks."
                    visualCacheKey != null && options.includeSource -> "Embedding visual cache, exact measurement cache, and source."
                    visualCacheKey != null -> "Embedding visual cache and exact measurement cache."
                    options.includeSource -> "Embedding source and cache."
                    else -> "Embedding converted cache only."
                },
                ratio = 0.78,
            ),
        )
        // Export gets the refs rather than their values, so it reads whatever the encode step left
        // in them.
        val exported = measured(
            ExportPackageAction(
                visualCacheFileRef, exactCacheFileRef, visualCacheKey, exactCacheKey, primaryCacheKey, cacheFileRef,
                packageMetadata, exactMeshChunksRef, repaired, repository, project, source, options, onProgress,
            ),
        )
        val writeBundleMs = exported.elapsedMs

        // Both stay null when validation is off, and the report then carries no validation
        // timings.
        var reopenBundleMs: Double? = null
        var decodeExactMs: Double? = null
        if (options.validatePackage) {
            onProgress(
                ConversionProgress(
                    stage = "Validating package",
                    detail = "Checking cache opens without the STEP parser.",
                    ratio = 0.92,
                ),
            )
            // Re-imports the written package into its own folder, so the check reads what export
            // produced rather than the work files.
            val importDir = File(workDir, "validate-import").also { it.mkdirs() }
            val import = measured(ImportPackageAction(options, repository, importDir))
            reopenBundleMs = import.elapsedMs
            // Chunked packages are checked through their metadata: the index must list as many
            // chunks as were written, and the visual cache must be present. The other branch
            // decodes the primary cache instead.
            if (exactMeshChunks.isNotEmpty()) {
                val importedMetadata = import.value.packageMetadata
                    ?: error("Chunked measure-ready package is missing package metadata")
                require(importedMetadata.exactChunks.size == exactMeshChunks.size) {
                    "Chunk metadata mismatch: ${importedMetadata.exactChunks.size} != ${exactMeshChunks.size}"
                }
                import.value.meshCaches.firstOrNull { it.key == visualCacheKey }
                    ?: error("Chunked package is missing visual cache key $visualCacheKey")
                // The chunk files decoded here are the ones the re-imported package holds.
                val decodedChunks = measured(DecodeChunksAction(import, outputModel, sourceFingerprint))
                decodeExactMs = decodedChunks.elapsedMs
            } else {
                // Non-chunked case: the primary cache must be present and decode, and when it is
                // the exact cache its counts and fingerprint must match the model that was
                // written.
                val importedCache = import.value.meshCaches.firstOrNull { it.key == primaryCacheKey }
                    ?: error("Converted package is missing cache key $primaryCacheKey")
                val decode = measured {
                    // use closes the stream whether decode succeeds or throws; a null result fails
                    // the run.
                    requireNotNull(importedCache.file.inputStream().use(StepModelCodec::decode)) {
                        "Converted package cache could not be decoded"
                    }
                }
                decodeExactMs = decode.elapsedMs
                if (exactCacheKey != null) {
                    requireCacheMatches(decode.value, outputModel, sourceFingerprint)
                }
                if (visualCacheKey != null && exactCacheKey != null) {
                    check(import.value.packageMetadata != null) {
                        "Measure-ready slim package is missing package metadata"
                    }
                    check(import.value.meshCaches.any { it.key == visualCacheKey }) {
                        "Measure-ready slim package is missing visual cache key $visualCacheKey"
                    }
                }
            }
        }

        // Each extra file is added only if it is not the primary one, so a ref pointing at the
        // primary file is not counted twice. Example: a 10 MB primary, a visual ref equal to the
        // primary and 3 MB of chunks give 13 MB.
        val cacheBytes = primaryCacheFile.length() +
            (exactCacheFile?.takeIf { it != primaryCacheFile }?.length() ?: 0L) +
            (visualCacheFile?.takeIf { it != primaryCacheFile }?.length() ?: 0L) +
            exactChunkBytes
        val retainedWork = if (options.keepWorkDir) workDir else null
        // Clean-up failures are swallowed so a finished conversion still returns its report.
        if (!options.keepWorkDir) {
            runCatching { workDir.deleteRecursively() }
        }
        val totalMs = nanosToMs(System.nanoTime() - totalStarted)
        onProgress(ConversionProgress("Ready", options.output.name, 1.0))

        // packageBytes is read after export and clean-up, so it is the size of the finished file
        // on disk.
        return ConversionReport(
            input = options.input,
            output = options.output,
            sourceBytes = options.input.length(),
            packageBytes = options.output.length(),
            cacheBytes = cacheBytes,
            sourceIncluded = options.includeSource,
            renderOnly = options.renderOnly,
            qualityTier = quality.tier,
            parallel = quality.parallel,
            sourceFingerprint = sourceFingerprint,
            cacheKey = primaryCacheKey,
            visualCacheKey = visualCacheKey,
            exactCacheKey = exactCacheKey,
            exactChunkCount = exactMeshChunks.size,
            exactChunkBytes = exactChunkBytes,
            loadWallMs = parsed.elapsedMs,
            reportedLoadMs = parsed.value.stats.totalMs,
            parseMs = parsed.value.stats.parseMs,
            buildMs = parsed.value.stats.buildMs,
            cacheEncodeMs = encoded.elapsedMs,
            packageExportMs = writeBundleMs,
            validateImportMs = reopenBundleMs,
            validateDecodeMs = decodeExactMs,
            totalWallMs = totalMs,
            triangles = outputModel.triangleCount,
            faces = outputModel.faceCount,
            nodes = outputModel.instanceCount,
            meshes = outputModel.uniqueMeshCount,
            centers = outputModel.meshes.sumOf { it.centers.size },
            pmiAnnotations = outputModel.pmiAnnotations.size,
            importerDiagnostics = outputModel.importerDiagnostics.size,
            unsupported = outputModel.unsupported.toSortedMap(),
            workDir = retainedWork,
            repairReport = repaired?.reportJson,
        )
        } catch (e: Throwable) {
            // Same clean-up as on the success path, then the original error is rethrown unchanged.
            if (!options.keepWorkDir) {
                runCatching { workDir.deleteRecursively() }
            }
            throw e
        }
    }

    /**
     * Picks the tessellation tier and the parallel flag from the source size. AUTO maps at least
     * 128 MiB to LOW, at least 64 MiB to MEDIUM and anything smaller to HIGH; an explicit tier is
     * used as given. Unless overridden, parallelism stays on below 256 MiB for AUTO but only below
     * 64 MiB for explicit tiers, so a 100 MiB file gives MEDIUM parallel on AUTO but HIGH
     * single-thread when HIGH is chosen.
     */
    fun qualityFor(
        source: File,
        choice: ConverterQuality,
        parallelOverride: Boolean? = null,
    ): TessQuality {
        val byteSize = source.length()
        val tier = when (choice) {
            ConverterQuality.AUTO -> when {
                byteSize >= STEP_LOW_TIER_SOURCE_BYTES -> TessQuality.LOW
                byteSize >= STEP_MEDIUM_TIER_SOURCE_BYTES -> TessQuality.MEDIUM
                else -> TessQuality.HIGH
            }
            ConverterQuality.LOW -> TessQuality.LOW
            ConverterQuality.MEDIUM -> TessQuality.MEDIUM
            ConverterQuality.HIGH -> TessQuality.HIGH
        }
        val parallel = parallelOverride ?: when (choice) {
            ConverterQuality.AUTO -> byteSize < STEP_DISABLE_PARALLEL_SOURCE_BYTES
            else -> byteSize < STEP_MEDIUM_TIER_SOURCE_BYTES
        }
        // copy keeps the chosen tier's other settings and sets only the parallel flag.
        return tier.copy(parallel = parallel)
    }

    /**
     * Writes partlens-package.json into the work directory, pretty-printed with a two-space
     * indent. It holds the visual and exact cache entries with their sizes, the per-mesh chunk
     * list, model counts and reader notes. A missing exact key becomes JSON null in both the key
     * and the entry, and exactBytes falls back to 0.
     */
    private fun writePackageMetadata(
        workDir: File,
        sourceFingerprint: String,
        quality: TessQuality,
        visualCacheKey: String,
        visualCacheFile: File,
        exactCacheKey: String?,
        exactCacheFile: File?,
        exactMeshChunks: List<ExactMeshChunkFile>,
        model: StepModel,
    ): File {
        val body = JSONObject()
            .put("schemaVersion", 1)
            .put("producer", "PartLens Converter")
            .put("packageMode", "MEASURE_READY_SLIM")
            .put("measurementAccuracy", "EXACT_TOPOLOGY_RETAINED")
            .put("sourceFingerprint", sourceFingerprint)
            .put("sourceFormat", "STEP")
            .put("qualityTier", quality.tier)
            .put(
                "cache",
                JSONObject()
                    .put("visualKey", visualCacheKey)
                    .put("visualEntry", "cache/$visualCacheKey.sdm")
                    .put("visualBytes", visualCacheFile.length())
                    .put("exactKey", exactCacheKey ?: JSONObject.NULL)
                    .put("exactEntry", exactCacheKey?.let { "cache/$it.sdm" } ?: JSONObject.NULL)
                    .put("exactBytes", exactCacheFile?.length() ?: 0L)
                    .put("exactChunks", JSONArray(exactMeshChunks.map { it.toJson() })),
            )
            .put(
                "model",
                JSONObject()
                    .put("parts", model.instanceCount)
                    .put("meshes", model.uniqueMeshCount)
                    .put("triangles", model.triangleCount)
                    .put("faces", model.faceCount)
                    .put("centers", model.meshes.sumOf { it.centers.size }),
            )
            .put(
                "notes",
                JSONArray(
                    listOf(
                        "Android opens the visual cache first for fast rendering.",
                        if (exactMeshChunks.isNotEmpty()) {
                            "Exact topology is split per mesh and loaded only when that part is measured."
                        } else {
                            "Measurement remains disabled until the exact topology cache is decoded."
                        },
                        "Tessellation quality controls render triangle density; exact measurement topology is retained.",
                    ),
                ),
            )
        return File(workDir, "partlens-package.json").also { it.writeText(body.toString(2), Charsets.UTF_8) }
    }

    /**
     * Key for one mesh's exact chunk: format and fingerprint lowercased, with the fingerprint also
     * trimmed, then the tier, the mesh index and the repair flag. STEP with fingerprint " AB12 ",
     * mesh 7 and no repair gives step_ab12_<tier>_mesh_7_exact_v43.
     */
    internal fun exactMeshChunkKey(
        fingerprint: String,
        quality: TessQuality,
        sourceFormat: SourceFormat,
        meshIndex: Int,
        repairAndVerify: Boolean,
    ): String {
        val repairSuffix = if (repairAndVerify) "exact_repair" else "exact"
        return "${sourceFormat.name.lowercase(Locale.US)}_${fingerprint.trim().lowercase(Locale.US)}_" +
            "${quality.tier}_mesh_${meshIndex}_${repairSuffix}_v43"
    }

    /**
     * Zero-pads the index to five digits so entries sort in mesh order: index 42 gives
     * exact/mesh_00042_<key>.sdm. Indexes above 99999 come out longer rather than cut.
     */
    internal fun exactMeshChunkEntryName(meshIndex: Int, key: String): String =
        "exact/mesh_${meshIndex.toString().padStart(5, '0')}_$key.sdm"

    /**
     * Builds a one-mesh model for a chunk: the mesh at meshIndex, with an out-of-range index
     * throwing, and its bounds as the model bounds, with no nodes, instances, exact graph or PMI.
     */
    internal fun exactMeshChunkSnapshot(snapshot: StepModel, meshIndex: Int): StepModel {
        val mesh = snapshot.meshes[meshIndex]
        // The face count uses owned faces and falls back to section-plane faces when there are
        // none, so 0 owned and 5 section faces report 5. The mesh's colour moves to key 0 because
        // it is the only mesh in the chunk.
        return StepModel(
            meshes = listOf(mesh),
            nodes = mutableListOf(),
            unit = snapshot.unit,
            min = mesh.min,
            max = mesh.max,
            instanceCount = 0,
            triangleCount = mesh.triangleCount,
            faceCount = mesh.ownedFaces.size.takeIf { it > 0 } ?: mesh.sectionPlaneFaces.size,
            unsupported = emptyMap(),
            meshColors = snapshot.meshColors[meshIndex]?.let { mapOf(0 to it) } ?: emptyMap(),
            diagnostics = snapshot.diagnostics,
            sourceFormat = snapshot.sourceFormat,
            sourceFingerprint = snapshot.sourceFingerprint,
            pmiAnnotations = emptyList(),
            importerDiagnostics = emptyList(),
            exactGraph = ExactModelGraph.EMPTY,
            fidelity = StepFidelity.EMPTY,
        )
    }

    /**
     * Hashes the file in 256 KiB reads without loading it whole; each digest byte is mapped
     * through HexByteFormatter and the results are joined with no separator.
     */
    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(256 * 1024)
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at the end of the stream; a read of 0 bytes adds nothing to the
                // digest.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("", transform = HexByteFormatter)
    }

    /**
     * Checks a decoded chunk against the mesh it came from by format, case-insensitive fingerprint
     * and element counts, throwing IllegalArgumentException on the first difference. Only sizes
     * are compared, not coordinates.
     */
    internal fun requireExactMeshChunkMatches(
        decoded: StepModel,
        original: StepModel,
        meshIndex: Int,
        fingerprint: String,
    ) {
        require(decoded.sourceFormat == SourceFormat.STEP) { "Exact mesh chunk format was ${decoded.sourceFormat}" }
        require(decoded.sourceFingerprint.equals(fingerprint, ignoreCase = true)) {
            "Exact mesh chunk fingerprint mismatch"
        }
        require(decoded.meshes.size == 1) { "Exact mesh chunk should contain one mesh, got ${decoded.meshes.size}" }
        val decodedMesh = decoded.meshes.single()
        val originalMesh = original.meshes.getOrNull(meshIndex)
            ?: error("Exact mesh chunk index out of range: $meshIndex")
        require(decodedMesh.triangleCount == originalMesh.triangleCount) {
            "Mesh $meshIndex triangle count mismatch: ${decodedMesh.triangleCount} != ${originalMesh.triangleCount}"
        }
        require(decodedMesh.snapVertices.size == originalMesh.snapVertices.size) {
            "Mesh $meshIndex snap vertex count mismatch"
        }
        require(decodedMesh.snapEdges.size == originalMesh.snapEdges.size) {
            "Mesh $meshIndex snap edge count mismatch"
        }
        require(decodedMesh.centers.size == originalMesh.centers.size) {
            "Mesh $meshIndex center count mismatch"
        }
        require(decodedMesh.ownedFaces.size == originalMesh.ownedFaces.size) {
            "Mesh $meshIndex owned face count mismatch"
        }
    }

    /**
     * Plain exact caches use the codec's own key; render-only and repaired variants get a suffixed
     * key built here. For example, render plus repair gives
     * step_<fingerprint>_<tier>_render_repair_v43.
     */
    private fun cacheKeyFor(
        fingerprint: String,
        quality: TessQuality,
        sourceFormat: SourceFormat,
        renderOnly: Boolean,
        repairAndVerify: Boolean,
    ): String {
        if (!renderOnly && !repairAndVerify) {
            return StepModelCodec.keyFromFingerprint(fingerprint, quality, sourceFormat)
        }
        val suffix = when {
            renderOnly && repairAndVerify -> "render_repair"
            renderOnly -> "render"
            else -> "repair"
        }
        return "${sourceFormat.name.lowercase(Locale.US)}_${fingerprint.trim().lowercase(Locale.US)}_${quality.tier}_${suffix}_v43"
    }

    /**
     * Validation for the exact cache: the decoded model must still have renderable geometry and be
     * STEP with the same fingerprint, ignoring case. Its triangle, part and face counts must also
     * match.
     */
    private fun requireCacheMatches(decoded: StepModel, original: StepModel, fingerprint: String) {
        require(decoded.hasRenderableGeometry) { "Decoded cache did not contain renderable geometry" }
        require(decoded.sourceFormat == SourceFormat.STEP) { "Decoded cache format was ${decoded.sourceFormat}" }
        require(decoded.sourceFingerprint.equals(fingerprint, ignoreCase = true)) {
            "Decoded cache fingerprint mismatch"
        }
        require(decoded.triangleCount == original.triangleCount) {
            "Triangle count mismatch: ${decoded.triangleCount} != ${original.triangleCount}"
        }
        require(decoded.instanceCount == original.instanceCount) {
            "Part count mismatch: ${decoded.instanceCount} != ${original.instanceCount}"
        }
        require(decoded.faceCount == original.faceCount) {
            "Face count mismatch: ${decoded.faceCount} != ${original.faceCount}"
        }
    }

    /**
     * Copies a model, keeping only what drawing needs: each mesh's positions, normals, indices,
     * bounds and vertex colours, and each node's name, mesh, transform, world bounds and authored
     * style. Other mesh arrays and lists become empty. Model totals are copied, so the counts
     * still describe the full model; convert uses the default, so the exact graph, PMI and
     * importer diagnostics are dropped there.
     */
    internal fun renderOnlySnapshot(snapshot: StepModel, retainExactEvidence: Boolean = false): StepModel =
        StepModel(
            meshes = snapshot.meshes.map { mesh ->
                BaseMesh(
                    mesh.positions,
                    mesh.normals,
                    mesh.indices,
                    FloatArray(0),
                    DoubleArray(0),
                    emptyList(),
                    mesh.min,
                    mesh.max,
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    mesh.vertexColors,
                    emptyList(),
                    emptyList(),
                )
            },
            nodes = snapshot.nodes.map { node ->
                Node(
                    node.name,
                    node.meshIndex,
                    node.transform,
                    true,
                    node.worldMin,
                    node.worldMax,
                    node.authoredColor,
                    node.authoredAlpha,
                    node.authoredStyleEntityId,
                )
            }.toMutableList(),
            unit = snapshot.unit,
            min = snapshot.min,
            max = snapshot.max,
            instanceCount = snapshot.instanceCount,
            triangleCount = snapshot.triangleCount,
            faceCount = snapshot.faceCount,
            unsupported = snapshot.unsupported,
            meshColors = snapshot.meshColors,
            diagnostics = snapshot.diagnostics,
            sourceFormat = snapshot.sourceFormat,
            sourceFingerprint = snapshot.sourceFingerprint,
            pmiAnnotations = if (retainExactEvidence) snapshot.pmiAnnotations else emptyList(),
            importerDiagnostics = if (retainExactEvidence) snapshot.importerDiagnostics else emptyList(),
            exactGraph = if (retainExactEvidence) snapshot.exactGraph else ExactModelGraph.EMPTY,
            fidelity = if (retainExactEvidence) snapshot.fidelity else StepFidelity.EMPTY,
        )

    /**
     * Divides by 1024 until the value is under 1024 or the unit reaches GB: 1536 gives 1.5 KB,
     * 1023 gives 1023 B, and 5 TiB stays 5120.0 GB. Locale.US keeps a point as the decimal mark.
     */
    fun formatBytes(bytes: Long): String {
        val units = listOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024.0 && unit < units.lastIndex) {
            value /= 1024.0
            unit++
        }
        return if (unit == 0) "$bytes B" else "%.1f %s".format(Locale.US, value, units[unit])
    }

    /**
     * Groups thousands with commas whatever the system locale: 1234567 gives 1,234,567.
     */
    fun formatCount(value: Int): String = "%,d".format(Locale.US, value)

    fun reportsToJsonArray(reports: List<ConversionReport>): JSONArray =
        JSONArray(reports.map { it.toJson() })

    /**
     * One exact chunk as written: its mesh, key, package entry name, work file, size and hash,
     * plus the counts listed in the index JSON.
     */
    internal data class ExactMeshChunkFile(
        val meshIndex: Int,
        val key: String,
        val entryName: String,
        val file: File,
        val bytes: Long,
        val sha256: String,
        val triangles: Int,
        val faces: Int,
        val centers: Int,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("meshIndex", meshIndex)
            .put("key", key)
            .put("entry", entryName)
            .put("bytes", bytes)
            .put("sha256", sha256)
            .put("triangles", triangles)
            .put("faces", faces)
            .put("centers", centers)
    }

    internal data class TimedValue<T>(
        val value: T,
        val elapsedMs: Double,
    )

    /**
     * Times a block with nanoTime; if the block throws, the exception passes through and no time
     * is returned.
     */
    internal fun <T> measured(block: () -> T): TimedValue<T> {
        val started = System.nanoTime()
        val result = block()
        val elapsed = nanosToMs(System.nanoTime() - started)
        return TimedValue(result, elapsed)
    }

    /**
     * For example, 1_500_000 ns gives 1.5 ms.
     */
    private fun nanosToMs(nanos: Long): Double = nanos.toDouble() / 1_000_000.0
}

/**
 * Negative durations are shown as 0.0 ms, and 12.34 gives 12.3 ms.
 */
fun Double.formatMs(): String = "%.1f ms".format(Locale.US, max(this, 0.0))
