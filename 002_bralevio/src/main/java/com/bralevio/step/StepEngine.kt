/*
 * Turns a STEP source into a StepModel plus load statistics through a fixed pipeline: read the
 * source, parse its Part 21 text, extract PMI, fingerprint the text, then tessellate and stamp the
 * model with format, fingerprint and PMI. The parse and load overloads wrap text or bytes in a
 * StepSource and funnel into load, and parse keeps only the model. loadCached and loadStreaming
 * put a MeshCache lookup in front, keyed by fingerprint, quality and format, and accept a hit only
 * after matchesCachedSource checks it. On a miss they run the same pipeline and write the finished
 * model back. loadStreaming also reports stage codes and forwards partial models while meshes are
 * built.
 */
package com.bralevio.step

object StepEngine {
    /**
     * Stage codes are negative and are sent as the first onProgress argument with -1 as the
     * second; a cache hit in loadStreaming sends (1, 1) instead.
     */
    const val STEP_STAGE_READING_SOURCE = -1
    const val STEP_STAGE_CHECKING_CACHE = -2
    const val STEP_STAGE_PARSING_PART21 = -3
    const val STEP_STAGE_EXTRACTING_PMI = -4
    const val STEP_STAGE_FINGERPRINTING_SOURCE = -5
    const val STEP_STAGE_BUILDING_MESHES = -6
    const val STEP_STAGE_TOTAL: Int = -1

    /**
     * Drops the stats and diagnostics of the load result; callers that need them use load.
     */
    fun parse(text: String, quality: TessQuality = TessQuality.HIGH): StepModel = load(StepSource.text(text), quality).model

    fun parse(bytes: ByteArray, quality: TessQuality = TessQuality.HIGH): StepModel =
        load(StepSource.bytes(bytes), quality).model

    fun load(text: String, quality: TessQuality = TessQuality.HIGH): StepLoadResult = load(StepSource.text(text), quality)

    fun load(bytes: ByteArray, quality: TessQuality = TessQuality.HIGH): StepLoadResult = load(StepSource.bytes(bytes), quality)

    fun load(source: StepSource, quality: TessQuality = TessQuality.HIGH): StepLoadResult {
        val diags = StepDiagnosticsBuilder()
        // t0 is taken before source.read(), so parseMs covers reading plus parsing, while buildMs
        // covers PMI extraction, fingerprinting and tessellation; nanosecond differences are
        // divided by 1,000,000 with truncation, e.g. 1,999,999 ns reports 1 ms.
        val t0 = System.nanoTime()
        val content = source.read()
        val file = Part21.parse(content.text, diags)
        val tParsed = System.nanoTime()
        val pmi = PmiExtractor.extract(file)
        // The fingerprint is computed here even without a cache, so the model metadata and the
        // stats carry it on this path too.
        val fp = StepModelCodec.fingerprint(content.text)
        val model = Tessellator(file, quality, diags).build().withImportMetadata(SourceFormat.STEP, fp, pmi)
        val tBuilt = System.nanoTime()
        // sourceBytes prefers the size reported by the read content and falls back to the source's
        // own size when that is null.
        val stats = StepLoadStats(
            sourceLabel = source.label,
            sourceBytes = content.sizeBytes ?: source.sizeBytes,
            parseMs = (tParsed - t0) / 1_000_000,
            buildMs = (tBuilt - tParsed) / 1_000_000,
            totalMs = (tBuilt - t0) / 1_000_000,
            entityCount = file.entities.size,
            triangleCount = model.triangleCount,
            instanceCount = model.instanceCount,
            uniqueMeshCount = model.uniqueMeshCount,
            faceCount = model.faceCount,
            sourceFormat = SourceFormat.STEP,
            sourceFingerprint = fp
        )
        // Diagnostics are taken from the built model, not read directly from the diags builder
        // handed to the parser and tessellator.
        return StepLoadResult(model, model.diagnostics, stats, model.importerDiagnostics)
    }

    /**
     * Fast import path: first checks [cache] by a key derived from the content fingerprint.
     * On a hit, the pre-built [StepModel] is returned without parsing.
     * On a miss the normal parse → build pipeline runs and the result is saved
     * back to [cache] before returning.
     *
     * Passing `cache = null` is equivalent to calling `load(source, quality)`.
     */
    fun loadCached(
        source: StepSource,
        quality: TessQuality = TessQuality.HIGH,
        cache: MeshCache?,
    ): StepLoadResult {
        // With no cache this is exactly load, so parseMs then also includes the read time.
        if (cache == null) return load(source, quality)

        // The source is read and fingerprinted before any timer starts, so neither step shows up
        // in the timings on the hit or the miss path.
        val content = source.read()
        val fingerprint = StepModelCodec.fingerprint(content.text)
        val key = StepModelCodec.keyFromFingerprint(fingerprint, quality, SourceFormat.STEP)
        val tHit = System.nanoTime()
        val cachedModel = cache.getModel(key)
        // A key match alone is not accepted: the stored model must also carry the same format and
        // fingerprint, otherwise the entry is ignored, the model is rebuilt and written over the
        // same key.
        if (cachedModel != null && matchesCachedSource(cachedModel, SourceFormat.STEP, fingerprint)) {
            val ms = (System.nanoTime() - tHit) / 1_000_000
            // On a hit nothing is parsed, so parseMs and entityCount are 0 and buildMs equals
            // totalMs, the lookup time; format and fingerprint come from the cached model.
            val stats = StepLoadStats(
                sourceLabel = source.label,
                sourceBytes = content.sizeBytes ?: source.sizeBytes,
                parseMs = 0L,
                buildMs = ms,
                totalMs = ms,
                entityCount = 0,
                triangleCount = cachedModel.triangleCount,
                instanceCount = cachedModel.instanceCount,
                uniqueMeshCount = cachedModel.uniqueMeshCount,
                faceCount = cachedModel.faceCount,
                sourceFormat = cachedModel.sourceFormat,
                sourceFingerprint = cachedModel.sourceFingerprint
            )
            return StepLoadResult(cachedModel, cachedModel.diagnostics, stats, cachedModel.importerDiagnostics)
        }

        val diags = StepDiagnosticsBuilder()
        val t0 = System.nanoTime()
        val file = Part21.parse(content.text, diags)
        val tParsed = System.nanoTime()
        val pmi = PmiExtractor.extract(file)
        val model = Tessellator(file, quality, diags).build().withImportMetadata(SourceFormat.STEP, fingerprint, pmi)
        val tBuilt = System.nanoTime()
        // A failing cache write is swallowed, so the caller still gets the freshly built model.
        runCatching { cache.putModel(key, model) }

        val stats = StepLoadStats(
            sourceLabel = source.label,
            sourceBytes = content.sizeBytes ?: source.sizeBytes,
            parseMs = (tParsed - t0) / 1_000_000,
            buildMs = (tBuilt - tParsed) / 1_000_000,
            totalMs = (tBuilt - t0) / 1_000_000,
            entityCount = file.entities.size,
            triangleCount = model.triangleCount,
            instanceCount = model.instanceCount,
            uniqueMeshCount = model.uniqueMeshCount,
            faceCount = model.faceCount,
            sourceFormat = SourceFormat.STEP,
            sourceFingerprint = fingerprint
        )
        return StepLoadResult(model, model.diagnostics, stats, model.importerDiagnostics)
    }

    /**
     * Streaming variant of [loadCached]:
     *   1. Cache hit  — [onSnapshot] is called once with the completed model, returns immediately.
     *   2. Cache miss — parses STEP, then forwards every snapshot of the streaming build to
     *                   [onSnapshot]. Saves the complete model to [cache] before returning.
     *
     * [onProgress] receives the negative STEP_STAGE_* codes for each stage and is also
     * passed to the streaming build.
     */
    fun loadStreaming(
        source: StepSource,
        quality: TessQuality = TessQuality.HIGH,
        cache: MeshCache?,
        onProgress: ((Int, Int) -> Unit)? = null,
        onSnapshot: (StepModel) -> Unit,
    ): StepLoadResult {
        // Progress order on a cache miss is -1, -5, -2, -3, -4, -6, then whatever the streaming
        // build reports; without a cache it is -1, -3, -4, -5, -6; on a hit it is -1, -5, -2, then
        // (1, 1).
        onProgress?.invoke(STEP_STAGE_READING_SOURCE, -1)
        val content = source.read()
        // The fingerprint and key are computed only when a cache is given; without one,
        // fingerprinting is deferred until after PMI extraction.
        val cachedSourceFingerprint = if (cache != null) {
            onProgress?.invoke(STEP_STAGE_FINGERPRINTING_SOURCE, -1)
            StepModelCodec.fingerprint(content.text)
        } else {
            null
        }
        val key = if (cache != null && cachedSourceFingerprint != null) {
            onProgress?.invoke(STEP_STAGE_CHECKING_CACHE, -1)
            StepModelCodec.keyFromFingerprint(cachedSourceFingerprint, quality, SourceFormat.STEP)
        } else {
            null
        }

        // ── Cache hit fast-path ───────────────────────────────────────────────
        if (cache != null && key != null && cachedSourceFingerprint != null) {
            val tHit = System.nanoTime()
            val cachedModel = cache.getModel(key)
            if (cachedModel != null && matchesCachedSource(cachedModel, SourceFormat.STEP, cachedSourceFingerprint)) {
                // onSnapshot runs before the elapsed time is taken, so time spent in the caller's
                // callback counts toward buildMs and totalMs on a hit.
                onProgress?.invoke(1, 1)
                onSnapshot(cachedModel)
                val ms = (System.nanoTime() - tHit) / 1_000_000
                val stats = StepLoadStats(
                    sourceLabel = source.label,
                    sourceBytes = content.sizeBytes ?: source.sizeBytes,
                    parseMs = 0L,
                    buildMs = ms,
                    totalMs = ms,
                    entityCount = 0,
                    triangleCount = cachedModel.triangleCount,
                    instanceCount = cachedModel.instanceCount,
                    uniqueMeshCount = cachedModel.uniqueMeshCount,
                    faceCount = cachedModel.faceCount,
                    sourceFormat = cachedModel.sourceFormat,
                    sourceFingerprint = cachedModel.sourceFingerprint
                )
                return StepLoadResult(cachedModel, cachedModel.diagnostics, stats, cachedModel.importerDiagnostics)
            }
        }

        // ── Parse ─────────────────────────────────────────────────────────────
        val diags = StepDiagnosticsBuilder()
        // t0 is taken after reading and any fingerprinting, so parseMs here covers parsing only,
        // while buildMs also includes every onSnapshot callback made during the build.
        val t0 = System.nanoTime()
        onProgress?.invoke(STEP_STAGE_PARSING_PART21, -1)
        val file = Part21.parse(content.text, diags)
        val tParsed = System.nanoTime()

        onProgress?.invoke(STEP_STAGE_EXTRACTING_PMI, -1)
        val pmi = PmiExtractor.extract(file)
        // Reuses the fingerprint from the cache path, so the text is fingerprinted at most once.
        val fp = cachedSourceFingerprint ?: run {
            onProgress?.invoke(STEP_STAGE_FINGERPRINTING_SOURCE, -1)
            StepModelCodec.fingerprint(content.text)
        }

        // ── Streaming build ───────────────────────────────────────────────────
        onProgress?.invoke(STEP_STAGE_BUILDING_MESHES, -1)
        // Each partial snapshot is stamped with the same format, fingerprint and PMI as the final
        // model, so consumers see consistent metadata before the build finishes; onProductDone
        // receives the caller's progress callback unchanged.
        val model = Tessellator(file, quality, diags).buildStreaming(
            onProductDone = onProgress,
            onSnapshot = { partial -> onSnapshot(partial.withImportMetadata(SourceFormat.STEP, fp, pmi)) },
        ).withImportMetadata(SourceFormat.STEP, fp, pmi)
        val tBuilt = System.nanoTime()
        // Only the completed model is cached, never a partial snapshot, and write failures are
        // swallowed as in loadCached.
        if (cache != null && key != null) runCatching { cache.putModel(key, model) }

        val stats = StepLoadStats(
            sourceLabel = source.label,
            sourceBytes = content.sizeBytes ?: source.sizeBytes,
            parseMs = (tParsed - t0) / 1_000_000,
            buildMs = (tBuilt - tParsed) / 1_000_000,
            totalMs = (tBuilt - t0) / 1_000_000,
            entityCount = file.entities.size,
            triangleCount = model.triangleCount,
            instanceCount = model.instanceCount,
            uniqueMeshCount = model.uniqueMeshCount,
            faceCount = model.faceCount,
            sourceFormat = SourceFormat.STEP,
            sourceFingerprint = fp
        )
        return StepLoadResult(model, model.diagnostics, stats, model.importerDiagnostics)
    }

    private fun matchesCachedSource(
        model: StepModel,
        sourceFormat: SourceFormat,
        sourceFingerprint: String,
    ): Boolean {
        // Both sides are trimmed and compared case-insensitively, e.g. stored " Ab3 " matches
        // computed "ab3"; a blank computed fingerprint never matches, so it cannot produce a hit.
        val expected = sourceFingerprint.trim().lowercase()
        if (expected.isBlank()) return false
        // The format is checked on both the model and its exactGraph, and a mismatch on either
        // rejects the entry.
        return model.sourceFormat == sourceFormat &&
            model.sourceFingerprint.trim().equals(expected, ignoreCase = true) &&
            model.exactGraph.sourceFormat == sourceFormat
    }
}
