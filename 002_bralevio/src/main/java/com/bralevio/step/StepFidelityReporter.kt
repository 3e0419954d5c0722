package com.bralevio.step

import java.io.File
import java.util.Locale

/** Loads an arbitrary STEP source and returns its non-visual structural fidelity report. */
object StepFidelityReporter {
    fun load(source: StepSource, quality: TessQuality = TessQuality.HIGH): StepFidelityReport {
        // The source is read once, and the same text is both fingerprinted and parsed, so the
        // fingerprint always describes the content that was analysed.
        val content = source.read()
        val fingerprint = StepModelCodec.fingerprint(content.text)
        // A single builder is shared by parsing and tessellation, so both stages record into it.
        val diagnostics = StepDiagnosticsBuilder()
        val part21 = Part21.parse(content.text, diagnostics)
        val pmi = PmiExtractor.extract(part21)
        val model = Tessellator(part21, quality, diagnostics)
            .build()
            .withImportMetadata(SourceFormat.STEP, fingerprint, pmi)
        return StepFidelityReport(
            label = source.label,
            sourceFingerprint = fingerprint,
            sourceSizeBytes = content.sizeBytes ?: source.sizeBytes,
            parserEntityCount = part21.entities.size,
            entityCounts = StepTopologySummary.entityTypeCounts(part21),
            model = model,
        )
    }

    fun load(text: String, quality: TessQuality = TessQuality.HIGH, label: String? = null): StepFidelityReport =
        load(StepSource.text(text, label), quality)

    fun load(file: File, quality: TessQuality = TessQuality.HIGH): StepFidelityReport =
        load(StepSource.file(file), quality)

    /**
     * Loads every .stp/.step file under the directory named by the BRALEVIO_FIDELITY_CORPUS_DIR
     * environment variable, sorted by path. Returns an empty list when the variable is unset,
     * blank, or not a directory.
     */
    fun loadOptInCorpus(quality: TessQuality = TessQuality.HIGH): List<StepFidelityReport> {
        val rootPath = System.getenv("BRALEVIO_FIDELITY_CORPUS_DIR")
        if (rootPath.isNullOrBlank()) return emptyList()
        val root = File(rootPath)
        if (!root.isDirectory) return emptyList()
        // Sorting by path makes the report order deterministic. An exception thrown by any one
        // file propagates out, and no partial list is returned.
        return root.walkTopDown()
            .filter { it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("stp", "step") }
            .sortedBy { it.path }
            .map { load(it, quality) }
            .toList()
    }
}
