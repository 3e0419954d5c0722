/*
 * Turns STEP Part 21 text into a tessellated StepModel plus load statistics, diagnostics and
 * import metadata (source format, fingerprint, extracted PMI). Every path reads the source once,
 * then runs Part21.parse, PmiExtractor.extract and the Tessellator in that order, sharing a single
 * StepDiagnosticsBuilder between parsing and tessellation. The cached and streaming paths
 * fingerprint the source text first so that a MeshCache hit can skip parsing and tessellation.
 * Timings come from System.nanoTime deltas divided by 1_000_000, so they are truncated to whole
 * milliseconds: 2_500_000 ns is reported as 2 ms.
 */
package com.bralevio.step

/** Pure-logic entry point of the STEP engine (no Android APIs). */
object StepEngine {
    /** Parse + tessellate a STEP Part 21 document (in-memory text). */
    fun parse(text: String, quality: TessQuality = TessQuality.HIGH): StepModel =
        load(StepSource.text(text), quality).model

    /**
     * Same as the text overload, but the source is wrapped with StepSource.bytes, and only the
     * model is kept from the StepLoadResult.
     */
    fun parse(bytes: ByteArray, quality: TessQuality = TessQuality.HIGH): StepModel =
        load(StepSource.bytes(bytes), quality).model

    /** In-memory text with load stats/diagnostics. */
    fun load(text: String, quality: TessQuality = TessQuality.HIGH): StepLoadResult =
        load(StepSource.text(text), quality)

    fun load(bytes: ByteArray, quality: TessQuality = TessQuality.HIGH): StepLoadResult =
        load(StepSource.bytes(bytes), quality)

    /**
     * Cache-aware load: first hashes the source (cheap) and checks
     * [cache] for a prebuilt [StepModel]; a hit bypasses Part21 parse +
     * tessellation entirely. On a miss the STEP is parsed, tessellated, and the mesh
     * persisted under (sourceFingerprint, quality). Preserves the full
     * [StepLoadStats] contract and timing.
     */
    fun loadCached(
        source: StepSource,
        quality: TessQuality = TessQuality.HIGH,
        cache: MeshCache?,
    ): StepLoadResult {
        // A null cache falls back to the plain load, so no fingerprint or key is computed up
        // front.
        if (cache == null) return load(source, quality)
        val content = source.read()
        // The fingerprint is taken from the same text that will be parsed, and the cache key
        // combines it with quality and SourceFormat.STEP. The same source therefore gets separate
        // entries per TessQuality.
        val fingerprint = StepModelCodec.fingerprint(content.text)
        val key = StepModelCodec.keyFromFingerprint(fingerprint, quality, SourceFormat.STEP)
        val tHit = System.nanoTime()
        val cached = cache.getModel(key)
        // A key hit alone is not accepted: the stored model must also report the STEP format and
        // the same fingerprint.
        if (cached != null && cached.matchesCachedSource(SourceFormat.STEP, fingerprint)) {
            val cacheMs = (System.nanoTime() - tHit) / 1_000_000
            // On a hit, parse time and entity count are reported as 0, and the lookup time fills
            // both the build and total slots.
            return StepLoadResult(cached, cached.diagnostics,
                StepLoadStats(source.label, content.sizeBytes ?: source.sizeBytes,
                    0, cacheMs, cacheMs,
                    0, cached.triangleCount,
                    cached.instanceCount,
                    cached.uniqueMeshCount,
                    cached.faceCount,
                    cached.sourceFormat,
                    cached.sourceFingerprint), cached.importerDiagnostics)
        }

        val diag = StepDiagnosticsBuilder()
        val t0 = System.nanoTime()
        // t0 is taken after read and fingerprinting, so those steps are not counted in parse time
        // here.
        val p21 = Part21.parse(content.text, diag)
        val tParsed = System.nanoTime()
        val pmi = PmiExtractor.extract(p21)
        // The fingerprint and PMI are attached after build, so both the returned model and the
        // cached copy carry them.
        val model = Tessellator(p21, quality, diag).build().withImportMetadata(
            SourceFormat.STEP,
            fingerprint,
            pmi,
        )
        val tBuilt = System.nanoTime()
        // Persisting is best-effort; a failure must never fail the import.
        runCatching { cache.putModel(key, model) }
        // Arguments in order are label, size, parse ms, build ms, total ms, entity count, then
        // counts taken from the model.
        return StepLoadResult(model, model.diagnostics, StepLoadStats(
            source.label, content.sizeBytes ?: source.sizeBytes,
            (tParsed - t0) / 1_000_000,
            (tBuilt - tParsed) / 1_000_000,
            (tBuilt - t0) / 1_000_000,
            p21.entities.size,
            model.triangleCount,
            model.instanceCount,
            model.uniqueMeshCount,
            model.faceCount,
            SourceFormat.STEP,
            fingerprint), model.importerDiagnostics)
    }

    /**
     * Streaming import path. Like [loadCached], but it reports progress
     * through the optional [onProgress] callback and threads it to the
     * tessellator.
     *
     * [onProgress] receives `(done, total)`; negative `done` values are
     * the STEP_STAGE_* codes of the current stage.
     *
     * While the meshes are being built, [onSnapshot] is called with
     * partial [StepModel]s carrying the import metadata, so the caller
     * can render the model as it grows.
     *
     * Cache hits emit a single (1, 1) progress tick and one snapshot
     * carrying the full cached model so the UI keeps the same transition.
     */
    fun loadStreaming(
        source: StepSource,
        quality: TessQuality = TessQuality.HIGH,
        cache: MeshCache?,
        onProgress: ((Int, Int) -> Unit)? = null,
        onSnapshot: (StepModel) -> Unit,
    ): StepLoadResult {
        // Progress reporting is optional; when no callback is given, each tick is a no-op.
        fun tick(done: Int, total: Int) {
            onProgress?.invoke(done, total)
        }
        tick(STEP_STAGE_READING_SOURCE, STEP_STAGE_TOTAL)
        val content = source.read()
        // Without a cache, fingerprinting is deferred until after PMI extraction, where
        // resolvedFingerprint computes it. Either way, the hash is computed at most once per call.
        val fingerprint = if (cache != null) {
            tick(STEP_STAGE_FINGERPRINTING_SOURCE, STEP_STAGE_TOTAL)
            StepModelCodec.fingerprint(content.text)
        } else null
        val key = if (cache != null && fingerprint != null) {
            tick(STEP_STAGE_CHECKING_CACHE, STEP_STAGE_TOTAL)
            StepModelCodec.keyFromFingerprint(fingerprint, quality, SourceFormat.STEP)
        } else null
        // key is non-null only when both cache and fingerprint are, so this block runs only on the
        // cached path.
        if (cache != null && key != null && fingerprint != null) {
            val tHit = System.nanoTime()
            val cached = cache.getModel(key)
            if (cached != null && cached.matchesCachedSource(SourceFormat.STEP, fingerprint)) {
                // The cached model is delivered as the single snapshot before its result is
                // returned, mirroring the transition of the streaming path.
                tick(1, 1)
                onSnapshot(cached)
                val cacheMs = (System.nanoTime() - tHit) / 1_000_000
                return StepLoadResult(cached, cached.diagnostics,
                    StepLoadStats(source.label, content.sizeBytes ?: source.sizeBytes,
                        0, cacheMs, cacheMs,
                        0, cached.triangleCount,
                        cached.instanceCount,
                        cached.uniqueMeshCount,
                        cached.faceCount,
                        cached.sourceFormat,
                        cached.sourceFingerprint), cached.importerDiagnostics)
            }
        }

        val diag = StepDiagnosticsBuilder()
        val t0 = System.nanoTime()
        tick(STEP_STAGE_PARSING_PART21, STEP_STAGE_TOTAL)
        val p21 = Part21.parse(content.text, diag)
        val tParsed = System.nanoTime()
        tick(STEP_STAGE_EXTRACTING_PMI, STEP_STAGE_TOTAL)
        val pmi = PmiExtractor.extract(p21)
        // Reuses the early fingerprint when the cache path already computed it. Otherwise the
        // FINGERPRINTING stage tick is emitted here, after PMI, instead of before parsing.
        val resolvedFingerprint = fingerprint ?: run {
            tick(STEP_STAGE_FINGERPRINTING_SOURCE, STEP_STAGE_TOTAL)
            StepModelCodec.fingerprint(content.text)
        }
        tick(STEP_STAGE_BUILDING_MESHES, STEP_STAGE_TOTAL)
        // onProgress is forwarded unchanged to the tessellator. Each partial snapshot is wrapped
        // with the same metadata as the final model, so both carry the same format, fingerprint
        // and PMI.
        val model = Tessellator(p21, quality, diag).buildStreaming(
            onProgress,
            { partial: StepModel ->
                onSnapshot(partial.withImportMetadata(SourceFormat.STEP, resolvedFingerprint, pmi))
            },
        ).withImportMetadata(
            SourceFormat.STEP,
            resolvedFingerprint,
            pmi,
        )
        val tBuilt = System.nanoTime()
        // Only the cached path has a key; a failed put is swallowed, as in loadCached.
        if (cache != null && key != null) {
            runCatching { cache.putModel(key, model) }
        }
        return StepLoadResult(model, model.diagnostics, StepLoadStats(
            source.label, content.sizeBytes ?: source.sizeBytes,
            (tParsed - t0) / 1_000_000,
            (tBuilt - tParsed) / 1_000_000,
            (tBuilt - t0) / 1_000_000,
            p21.entities.size,
            model.triangleCount,
            model.instanceCount,
            model.uniqueMeshCount,
            model.faceCount,
            SourceFormat.STEP,
            resolvedFingerprint), model.importerDiagnostics)
    }

    /**
     * Uncached path: t0 is taken before source.read(), so parse time here includes reading.
     * Fingerprinting happens after PMI extraction and falls inside the build interval.
     */
    fun load(source: StepSource, quality: TessQuality = TessQuality.HIGH): StepLoadResult {
        val diag = StepDiagnosticsBuilder()
        val t0 = System.nanoTime()
        val content = source.read()
        val p21 = Part21.parse(content.text, diag)
        val tParsed = System.nanoTime()
        val pmi = PmiExtractor.extract(p21)
        // Computed even without a cache, so every result carries a fingerprint.
        val fingerprint = StepModelCodec.fingerprint(content.text)
        val model = Tessellator(p21, quality, diag).build().withImportMetadata(
            SourceFormat.STEP,
            fingerprint,
            pmi,
        )
        val tBuilt = System.nanoTime()
        return StepLoadResult(model, model.diagnostics, StepLoadStats(
            source.label, content.sizeBytes ?: source.sizeBytes,
            (tParsed - t0) / 1_000_000,
            (tBuilt - tParsed) / 1_000_000,
            (tBuilt - t0) / 1_000_000,
            p21.entities.size,
            model.triangleCount,
            model.instanceCount,
            model.uniqueMeshCount,
            model.faceCount,
            SourceFormat.STEP,
            fingerprint), model.importerDiagnostics)
    }

    /**
     * Rejects cached models whose top-level format, exact-graph format or fingerprint disagree
     * with the source just read.
     */
    private fun StepModel.matchesCachedSource(
        expectedSourceFormat: SourceFormat,
        expectedFingerprint: String,
    ): Boolean {
        // A blank expected fingerprint never matches. The stored value is trimmed and compared
        // case-insensitively, so a stored " AB12 " matches an expected "ab12".
        val expected = expectedFingerprint.trim().lowercase()
        return expected.isNotBlank() &&
            sourceFormat == expectedSourceFormat &&
            sourceFingerprint.trim().equals(expected, ignoreCase = true) &&
            exactGraph.sourceFormat == expectedSourceFormat
    }

    /**
     * Stage codes are negative so onProgress can tell them apart from the (done, total) counts the
     * tessellator reports.
     */
    const val STEP_STAGE_READING_SOURCE: Int = -1
    const val STEP_STAGE_CHECKING_CACHE: Int = -2
    const val STEP_STAGE_PARSING_PART21: Int = -3
    const val STEP_STAGE_EXTRACTING_PMI: Int = -4
    const val STEP_STAGE_FINGERPRINTING_SOURCE: Int = -5
    const val STEP_STAGE_BUILDING_MESHES: Int = -6
    /**
     * Stage ticks pass this value, -1, as total alongside the negative stage code in done.
     */
    const val STEP_STAGE_TOTAL: Int = -1
}
