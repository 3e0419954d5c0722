/*
 * Keeps inspection projects as one JSON file per sanitized key under a root directory, and moves
 * them in and out of zip packages. save and load work on that per-key file. exportPackage writes
 * the project JSON, then mesh caches, then extra files and last the source model, with byte-based
 * progress. The two import routes read the same layout: one streams entries in stored order, the
 * other uses random access and can leave exact chunks inside the package. After either import, the
 * project's sourceFingerprint and sourceFormat are rewritten from the extracted model, kept when
 * only mesh caches arrived, or blanked when nothing arrived.
 */
package com.bralevio.project

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * Holds no state besides root; every path is derived from it on each call, so the on-disk layout
 * is root/<safeKey>/inspection.json plus whatever target directories the import calls are given.
 */
class InspectionProjectRepository(
    private val root: File
) {
    init {
        // The result of mkdirs is ignored, so an existing root and a root that cannot be created
        // both pass silently here and only fail later on write.
        root.mkdirs()
    }

    /**
     * Creates the key's directory as a side effect, even when called from load for a project that
     * does not exist. For example, the key "ab/cd" maps to root/ab_cd/inspection.json.
     */
    fun projectFile(sourceFingerprint: String): File {
        val dir = File(root, safeKey(sourceFingerprint)).apply { mkdirs() }
        return File(dir, "inspection.json")
    }

    /**
     * Returns null both when the file is absent and when reading or parsing throws, because
     * runCatching swallows every failure. The fingerprint stored in the file is ignored: it is
     * overwritten before parsing.
     */
    fun load(storageKey: String, sourceFingerprint: String = storageKey): InspectionProject? {
        val file = projectFile(storageKey)
        if (!file.exists()) return null
        return runCatching {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            // Normalized so a caller passing " ABC " gets "abc", which matches the lowercase hex
            // produced by fingerprintSourceFile.
            val expected = sourceFingerprint.trim().lowercase(Locale.ROOT)
            json.put("sourceFingerprint", expected)
            parseProject(json)
        }.getOrNull()
    }

    /**
     * Writes the whole JSON to a ".part" sibling first, so an interrupted write leaves the
     * previous inspection.json in place until the swap below.
     */
    fun save(project: InspectionProject, storageKey: String = project.sourceFingerprint) {
        val file = projectFile(storageKey)
        val temp = File(file.parentFile, file.name + ".part")
        temp.writeText(project.toJsonString(), Charsets.UTF_8)
        // File.renameTo does not reliably replace an existing target on every platform, so the old
        // file is removed before renaming.
        if (file.exists()) {
            file.delete()
        }
        // If rename still fails, the temp content is copied over the target and the temp file is
        // then removed, so only one file remains in either case.
        if (!temp.renameTo(file)) {
            temp.copyTo(file, overwrite = true)
            temp.delete()
        }
    }

    /**
     * Entry order is fixed: inspection.json, cache/<key>.sdm, extra files, then model.<ext>. The
     * streaming import relies on this order, because it can only skip the model after it has
     * already seen the caches. Missing files and unsafe keys or names are dropped without error,
     * and the function returns the same output it was given.
     */
    fun exportPackage(
        project: InspectionProject,
        sourceStep: File,
        output: File,
        meshCacheFiles: Map<String, File> = emptyMap(),
        extraFiles: Map<String, File> = emptyMap(),
        onProgress: ((PackageExportProgress) -> Unit)? = null
    ): File {
        output.parentFile?.mkdirs()
        val projectBytes = project.toJsonString().toByteArray(Charsets.UTF_8)
        // The source is packed only when it is an existing regular file; otherwise the package
        // holds no model entry at all.
        val sourceEntry = sourceStep.takeIf { it.exists() && it.isFile }?.let { sourceEntryName(project, it) to it }
        val sourceTotalBytes = sourceEntry?.second?.length() ?: 0L
        // Keys that fail isSafeCacheKey are left out, so every cache entry name is exactly
        // "cache/" + key + ".sdm".
        val meshEntryFiles = meshCacheFiles
            .filterValues { it.exists() && it.isFile }
            .filterKeys { isSafeCacheKey(it) }
            .map { (key, file) -> "cache/$key.sdm" to file }
        val extraEntryFiles = extraFiles
            .filterValues { it.exists() && it.isFile }
            .filterKeys { isSafePackageEntry(it) }
            .map { (entryName, file) -> entryName.replace('\\', '/') to file }
        val meshCacheBytes = meshEntryFiles.sumOf { (_, file) -> file.length() }
        val extraBytes = extraEntryFiles.sumOf { (_, file) -> file.length() }
        // The total is fixed from file lengths before writing begins. For example, a 2,000-byte
        // JSON, a 1,000,000-byte cache and a 3,000,000-byte source give 4,002,000.
        val packageTotalBytes = projectBytes.size.toLong() + meshCacheBytes + extraBytes + sourceTotalBytes
        // Advanced only after an entry is closed, so report can add the in-progress entry's bytes
        // on top of it.
        var packageBytesBeforeEntry = 0L

        // Overall progress is the bytes of finished entries plus the current entry, capped at the total.
        fun report(entryName: String, entryBytes: Long, entryTotal: Long?) {
            onProgress?.invoke(
                PackageExportProgress(
                    entryName,
                    entryBytes,
                    entryTotal,
                    (packageBytesBeforeEntry + entryBytes).coerceAtMost(packageTotalBytes),
                    packageTotalBytes
                )
            )
        }

        ZipOutputStream(FileOutputStream(output)).use { zip ->
            zip.setLevel(Deflater.BEST_SPEED)
            zip.putNextEntry(ZipEntry("inspection.json"))
            // The project entry is reported at 0 and at its full size, because it is written in
            // one call instead of going through the chunked copy.
            report(
                entryName = "inspection.json",
                entryBytes = 0L,
                entryTotal = projectBytes.size.toLong()
            )
            zip.write(projectBytes)
            zip.closeEntry()
            report(
                entryName = "inspection.json",
                entryBytes = projectBytes.size.toLong(),
                entryTotal = projectBytes.size.toLong()
            )
            // The JSON is counted by encoded byte size, matching how it entered packageTotalBytes.
            packageBytesBeforeEntry += projectBytes.size

            for ((entryName, file) in meshEntryFiles) {
                zip.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { input ->
                    input.copyWithPackageProgress(
                        output = zip,
                        entryName = entryName,
                        entryTotalBytes = file.length()
                    ) { name, bytes, total ->
                        report(
                            entryName = name,
                            entryBytes = bytes,
                            entryTotal = total
                        )
                    }
                }
                zip.closeEntry()
                // Advances by the file's length, the same figure summed into meshCacheBytes, so
                // the running total lines up with packageTotalBytes when files do not change
                // during export.
                packageBytesBeforeEntry += file.length()
            }

            for ((entryName, file) in extraEntryFiles) {
                zip.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { input ->
                    input.copyWithPackageProgress(
                        output = zip,
                        entryName = entryName,
                        entryTotalBytes = file.length()
                    ) { name, bytes, total ->
                        report(
                            entryName = name,
                            entryBytes = bytes,
                            entryTotal = total
                        )
                    }
                }
                zip.closeEntry()
                packageBytesBeforeEntry += file.length()
            }

            // The model goes last so a streaming reader can stop before it once the caches are in.
            if (sourceEntry != null) {
                val (entryName, file) = sourceEntry
                zip.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { input ->
                    input.copyWithPackageProgress(
                        output = zip,
                        entryName = entryName,
                        entryTotalBytes = file.length()
                    ) { name, bytes, total ->
                        report(
                            entryName = name,
                            entryBytes = bytes,
                            entryTotal = total
                        )
                    }
                }
                zip.closeEntry()
                packageBytesBeforeEntry += file.length()
            }
        }
        return output
    }

    /**
     * Throttles by bytes copied, not time. lastReported starts one interval below zero, so the
     * first chunk always triggers a report. For a 1,200,000-byte file read in full 524,288-byte
     * buffers, reports fall at 0, 524,288, 1,048,576 and 1,200,000, the last because copied
     * reaches the total.
     */
    private fun InputStream.copyWithPackageProgress(
        output: OutputStream,
        entryName: String,
        entryTotalBytes: Long,
        report: (String, Long, Long) -> Unit
    ) {
        val buffer = ByteArray(PACKAGE_COPY_BUFFER_SIZE)
        var copied = 0L
        var lastReported = -PACKAGE_EXPORT_PROGRESS_INTERVAL_BYTES
        report(entryName, 0L, entryTotalBytes)
        while (true) {
            val read = this.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            copied += read
            if (copied - lastReported >= PACKAGE_EXPORT_PROGRESS_INTERVAL_BYTES || copied >= entryTotalBytes) {
                report(entryName, copied, entryTotalBytes)
                lastReported = copied
            }
        }
        // Sends the closing count when the last reads did not trigger a report. An empty file
        // reaches this line with copied 0 against lastReported -524,288, so it gets a second
        // 0-byte report.
        if (copied != lastReported) {
            report(entryName, copied, entryTotalBytes)
        }
    }

    /**
     * Convenience overload: preferCachedGeometry is false, so any model entry is always extracted,
     * and no per-entry progress is sent.
     */
    fun importPackage(
        input: InputStream,
        targetDir: File,
        onSourceProgress: ((Long, Long?) -> Unit)? = null
    ): ImportedInspectionProject {
        return importPackage(
            input = input,
            targetDir = targetDir,
            preferCachedGeometry = false,
            onEntryProgress = null,
            onSourceProgress = onSourceProgress
        )
    }

    /**
     * Reads the package as a stream, so entries are handled strictly in stored order and none can
     * be revisited. Cache and exact-chunk files are written under targetDir/cache and
     * targetDir/exact, and the model is written to targetDir/imported-<name>. Existing files with
     * those names are overwritten.
     */
    fun importPackage(
        input: InputStream,
        targetDir: File,
        preferCachedGeometry: Boolean,
        onEntryProgress: ((PackageImportProgress) -> Unit)? = null,
        onSourceProgress: ((Long, Long?) -> Unit)? = null
    ): ImportedInspectionProject {
        targetDir.mkdirs()
        var projectJson: String? = null
        var packageMetadataJson: String? = null
        var sourceFile: File? = null
        val meshCaches = mutableListOf<ImportedMeshCache>()
        val exactMeshChunks = mutableListOf<ImportedExactMeshChunk>()
        var sourceSkipped = false
        ZipInputStream(input).use { zip ->
            while (true) {
                // nextEntry returns null after the last entry, which ends the loop.
                val entry = zip.nextEntry ?: break
                when {
                    entry.name == "inspection.json" -> {
                        // readBytes reads only to the end of the current entry, not to the end of
                        // the whole stream.
                        projectJson = zip.readBytes().toString(Charsets.UTF_8)
                    }
                    entry.name == PACKAGE_METADATA_ENTRY ||
                        entry.name == LEGACY_PACKAGE_METADATA_ENTRY -> {
                        packageMetadataJson = zip.readBytes().toString(Charsets.UTF_8)
                    }
                    // Only the last path segment gives the key, so a nested name such as
                    // cache/a/b.sdm is stored as b.sdm.
                    entry.name.startsWith("cache/") && entry.name.endsWith(".sdm") && !entry.isDirectory -> {
                        val key = entry.name.substringAfterLast('/').removeSuffix(".sdm")
                        // An entry with an unsafe key is not written; closeEntry below skips its
                        // data.
                        if (isSafeCacheKey(key)) {
                            val cacheDir = File(targetDir, "cache").apply { mkdirs() }
                            val out = File(cacheDir, "$key.sdm")
                                FileOutputStream(out, false).use { fileOutput ->
                                    zip.copyZipEntry(
                                        output = fileOutput,
                                        totalBytes = entry.size.takeIf { it > 0L },
                                        onProgress = { bytes, total ->
                                            onEntryProgress?.invoke(
                                                PackageImportProgress(
                                                    entryName = entry.name,
                                                    entryBytesCopied = bytes,
                                                    entryTotalBytes = total
                                                )
                                            )
                                        }
                                    )
                                }
                            meshCaches.add(ImportedMeshCache(key = key, file = out))
                        }
                    }
                    entry.name.startsWith(EXACT_CHUNK_DIR) && entry.name.endsWith(".sdm") && !entry.isDirectory -> {
                        // Entries for which parseExactChunkEntry returns null are skipped like
                        // unknown entries.
                        val parsed = parseExactChunkEntry(entry.name)
                        if (parsed != null) {
                            val exactDir = File(targetDir, "exact").apply { mkdirs() }
                            // The file name comes from the sanitized last segment, so chunks in
                            // different subfolders with the same base name overwrite each other.
                            val out = File(exactDir, safeKey(entry.name.substringAfterLast('/')))
                            FileOutputStream(out, false).use { fileOutput ->
                                zip.copyZipEntry(
                                    output = fileOutput,
                                    totalBytes = entry.size.takeIf { it > 0L },
                                    onProgress = { bytes, total ->
                                        onEntryProgress?.invoke(
                                            PackageImportProgress(
                                                entryName = entry.name,
                                                entryBytesCopied = bytes,
                                                entryTotalBytes = total
                                            )
                                        )
                                    }
                                )
                            }
                            exactMeshChunks.add(
                                ImportedExactMeshChunk(
                                    meshIndex = parsed.meshIndex,
                                    key = parsed.key,
                                    entryName = entry.name,
                                    file = out,
                                    packageFile = null
                                )
                            )
                        }
                    }
                    // The prefix is tested on the full entry name, so only a root-level model.*
                    // entry qualifies and nested paths are ignored.
                    entry.name.startsWith("model.") && !entry.isDirectory -> {
                        // Cached meshes are enough; stop reading before the source model.
                        if (preferCachedGeometry && meshCaches.isNotEmpty()) {
                            sourceSkipped = true
                            // Leaves the read loop entirely, so every entry after the model is
                            // never read. An inspection.json placed after the model would then be
                            // missing, and the import would fail below.
                            break
                        }
                        // A name without a slash is used whole, so model.step becomes
                        // imported-model.step.
                        val out = File(targetDir, "imported-${entry.name.substringAfterLast('/')}")
                        FileOutputStream(out, false).use { fileOutput ->
                            zip.copyZipEntry(
                                output = fileOutput,
                                totalBytes = entry.size.takeIf { it > 0L },
                                onProgress = { bytes, total ->
                                    onEntryProgress?.invoke(
                                        PackageImportProgress(
                                            entryName = entry.name,
                                            entryBytesCopied = bytes,
                                            entryTotalBytes = total
                                        )
                                    )
                                    onSourceProgress?.invoke(bytes, total)
                                }
                            )
                        }
                        // If several model entries exist, each is extracted and the last one seen
                        // becomes the source.
                        sourceFile = out
                    }
                }
                // Also skips whatever remains unread of ignored or unwritten entries before
                // nextEntry moves on.
                zip.closeEntry()
            }
        }
        // error() throws IllegalStateException, so a package without project JSON fails after its
        // other entries have already been extracted.
        val json = projectJson ?: error("inspection.json missing")
        val projectJsonObject = JSONObject(json)
        val file = sourceFile
        if (file != null) {
            // The fingerprint is recomputed from the extracted bytes, replacing the packaged value
            // so it matches the local file.
            projectJsonObject.put("sourceFingerprint", fingerprintSourceFile(file))
            projectJsonObject.put(
                "sourceFormat",
                sourceFormatForFile(
                    file = file,
                    fallback = projectJsonObject.optString("sourceFormat", "STEP")
                )
            )
        } else if (meshCaches.isEmpty()) {
            // With neither model nor caches there is no geometry to describe, so both fields are
            // set to empty and UNKNOWN values.
            projectJsonObject.put("sourceFingerprint", "")
            projectJsonObject.put("sourceFormat", "UNKNOWN")
        }
        return ImportedInspectionProject(
            project = parseProject(projectJsonObject),
            sourceFile = file,
            meshCaches = meshCaches,
            exactChunks = exactMeshChunks,
            sourceExtractionSkipped = sourceSkipped,
            packageMetadata = packageMetadataJson?.let { metadata ->
                PartLensPackageMetadata.parseOrNull(metadata)
            }
        )
    }

    /**
     * Random-access variant: the project JSON and metadata are read first, wherever they sit in
     * the archive, and the other entries are then visited in central-directory order. When
     * lazyExactChunks is true, exact chunks are returned as references to packageFile instead of
     * being extracted. The ZipFile is closed on return, so those references hold the path, not an
     * open archive.
     */
    fun importPackageFile(
        packageFile: File,
        targetDir: File,
        preferCachedGeometry: Boolean,
        lazyExactChunks: Boolean = true,
        onEntryProgress: ((PackageImportProgress) -> Unit)? = null,
        onSourceProgress: ((Long, Long?) -> Unit)? = null
    ): ImportedInspectionProject {
        targetDir.mkdirs()
        val meshCaches = mutableListOf<ImportedMeshCache>()
        val exactMeshChunks = mutableListOf<ImportedExactMeshChunk>()
        var sourceFile: File? = null
        var sourceSkipped = false
        return ZipFile(packageFile).use { zip ->
            val projectEntry = zip.getEntry("inspection.json") ?: error("inspection.json missing")
            val projectJson = zip.getInputStream(projectEntry).use { input ->
                input.readBytes().toString(Charsets.UTF_8)
            }
            // The current metadata path is preferred, and the legacy root-level name is used only
            // when it is absent.
            val packageMetadataEntry = zip.getEntry(PACKAGE_METADATA_ENTRY)
                ?: zip.getEntry(LEGACY_PACKAGE_METADATA_ENTRY)
            val packageMetadataJson = packageMetadataEntry?.let { metadataEntry ->
                zip.getInputStream(metadataEntry).use { input ->
                    input.readBytes().toString(Charsets.UTF_8)
                }
            }
            val packageMetadata = packageMetadataJson?.let { metadata ->
                PartLensPackageMetadata.parseOrNull(metadata)
            }
            // Entry names listed by the metadata; these chunks always stay in the package, even
            // when lazyExactChunks is false.
            val metadataExactEntries = packageMetadata?.exactChunks.orEmpty().map { it.entryName }.toSet()
            val entries = zip.entries().asSequence()
            entries.forEach { entry ->
                if (entry.isDirectory) return@forEach
                when {
                    entry.name.startsWith("cache/") && entry.name.endsWith(".sdm") -> {
                        val key = entry.name.substringAfterLast('/').removeSuffix(".sdm")
                        val cacheKey = packageMetadata?.visualCacheKey
                        // For example, with a metadata visualCacheKey of v1 and entries
                        // cache/v1.sdm and cache/v2.sdm, only v1 is extracted in lazy mode and
                        // both are extracted otherwise. Without metadata or a key, every cache is
                        // extracted.
                        val shouldExtractCache = cacheKey == null || cacheKey == key || !lazyExactChunks
                        if (isSafeCacheKey(key) && shouldExtractCache) {
                            val cacheDir = File(targetDir, "cache").apply { mkdirs() }
                            val out = File(cacheDir, "$key.sdm")
                            zip.getInputStream(entry).use { input ->
                                out.outputStream().use { fileOutput ->
                                    input.copyZipEntry(
                                        output = fileOutput,
                                        totalBytes = entry.size.takeIf { it > 0L },
                                        onProgress = { bytes, total ->
                                            onEntryProgress?.invoke(
                                                PackageImportProgress(
                                                    entryName = entry.name,
                                                    entryBytesCopied = bytes,
                                                    entryTotalBytes = total
                                                )
                                            )
                                        }
                                    )
                                }
                            }
                            meshCaches.add(ImportedMeshCache(key = key, file = out))
                        }
                    }
                    entry.name.startsWith(EXACT_CHUNK_DIR) && entry.name.endsWith(".sdm") -> {
                        val parsed = parseExactChunkEntry(entry.name)
                        if (parsed != null) {
                            // Lazy chunks and chunks listed in the metadata stay inside the package file.
                            if (lazyExactChunks || metadataExactEntries.contains(entry.name)) {
                                // Zero bytes are copied here, so no progress is reported for lazy
                                // chunks.
                                exactMeshChunks.add(
                                    ImportedExactMeshChunk(
                                        meshIndex = parsed.meshIndex,
                                        key = parsed.key,
                                        entryName = entry.name,
                                        file = null,
                                        packageFile = packageFile
                                    )
                                )
                            } else {
                                val exactDir = File(targetDir, "exact").apply { mkdirs() }
                                val out = File(exactDir, safeKey(entry.name.substringAfterLast('/')))
                                zip.getInputStream(entry).use { input ->
                                    out.outputStream().use { fileOutput ->
                                        input.copyZipEntry(
                                            output = fileOutput,
                                            totalBytes = entry.size.takeIf { it > 0L },
                                            onProgress = { bytes, total ->
                                                onEntryProgress?.invoke(
                                                    PackageImportProgress(
                                                        entryName = entry.name,
                                                        entryBytesCopied = bytes,
                                                        entryTotalBytes = total
                                                    )
                                                )
                                            }
                                        )
                                    }
                                }
                                exactMeshChunks.add(
                                    ImportedExactMeshChunk(
                                        meshIndex = parsed.meshIndex,
                                        key = parsed.key,
                                        entryName = entry.name,
                                        file = out,
                                        packageFile = null
                                    )
                                )
                            }
                        }
                    }
                    entry.name.startsWith("model.") -> {
                        // Depends on caches met earlier in entry order. return@forEach moves on to
                        // the next entry, so, unlike the streaming import, later entries are still
                        // processed.
                        if (preferCachedGeometry && meshCaches.isNotEmpty()) {
                            sourceSkipped = true
                            return@forEach
                        }
                        val out = File(targetDir, "imported-${entry.name.substringAfterLast('/')}")
                        zip.getInputStream(entry).use { input ->
                            out.outputStream().use { fileOutput ->
                                input.copyZipEntry(
                                    output = fileOutput,
                                    totalBytes = entry.size.takeIf { it > 0L },
                                    onProgress = { bytes, total ->
                                        onEntryProgress?.invoke(
                                            PackageImportProgress(
                                                entryName = entry.name,
                                                entryBytesCopied = bytes,
                                                entryTotalBytes = total
                                            )
                                        )
                                        onSourceProgress?.invoke(bytes, total)
                                    }
                                )
                            }
                        }
                        sourceFile = out
                    }
                }
            }
            // Same fingerprint and format rewrite as in the streaming import; see the rules there.
            val projectJsonObject = JSONObject(projectJson)
            val file = sourceFile
            if (file != null) {
                projectJsonObject.put("sourceFingerprint", fingerprintSourceFile(file))
                projectJsonObject.put(
                    "sourceFormat",
                    sourceFormatForFile(
                        file = file,
                        fallback = projectJsonObject.optString("sourceFormat", "STEP")
                    )
                )
            } else if (meshCaches.isEmpty()) {
                projectJsonObject.put("sourceFingerprint", "")
                projectJsonObject.put("sourceFormat", "UNKNOWN")
            }
            ImportedInspectionProject(
                project = parseProject(projectJsonObject),
                sourceFile = sourceFile,
                meshCaches = meshCaches,
                exactChunks = exactMeshChunks,
                sourceExtractionSkipped = sourceSkipped,
                packageMetadata = packageMetadata
            )
        }
    }

    /**
     * Replaces each run of characters outside letters, digits, dot, underscore and hyphen with one
     * underscore, trims edge underscores, keeps at most 80 characters, and falls back to
     * "project". For example, "Part A/B#1.step" gives "Part_A_B_1.step", and "///" gives
     * "project".
     */
    private fun safeKey(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(80).ifBlank { "project" }

    /**
     * isLetterOrDigit accepts Unicode letters and digits, not only ASCII. A slash is rejected, so
     * a key cannot name a subdirectory.
     */
    private fun isSafeCacheKey(value: String): Boolean =
        value.isNotBlank() && value.length <= 120 && value.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }

    /**
     * Rejects absolute paths, anything containing a colon, empty segments such as "a//b", and "."
     * or ".." segments. Names are limited to 180 characters. For example, "meshes\part_1.bin"
     * passes as "meshes/part_1.bin", and "../x" fails.
     */
    private fun isSafePackageEntry(value: String): Boolean {
        val normalized = value.replace('\\', '/')
        if (normalized.isBlank() || normalized.length > 180) return false
        if (normalized.startsWith("/") || normalized.contains(":")) return false
        return normalized.split('/').all { part ->
            part.isNotBlank() &&
                part != "." &&
                part != ".." &&
                part.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }
        }
    }

    private fun sourceEntryName(project: InspectionProject, sourceFile: File): String {
        // The file's own extension wins. For example, part.STP becomes model.stp, and only an
        // extensionless file falls back to the project's stored format.
        val ext = sourceFile.extension.lowercase(Locale.ROOT).ifBlank {
            when (project.sourceFormat.uppercase(Locale.ROOT)) {
                "STL" -> "stl"
                "IGES" -> "iges"
                else -> "step"
            }
        }
        return "model.$ext"
    }

    /**
     * Maps extensions back to format names, so stp and step both give STEP. Importing model.stp
     * therefore records STEP.
     */
    private fun sourceFormatForFile(file: File, fallback: String): String =
        when (file.extension.lowercase(Locale.ROOT)) {
            "step", "stp" -> "STEP"
            "iges", "igs" -> "IGES"
            "stl" -> "STL"
            else -> fallback.ifBlank { "STEP" }
        }

    /**
     * Streams the file through SHA-256 in 64 KiB reads and returns 64 lowercase hex characters,
     * one pair per digest byte.
     */
    private fun fingerprintSourceFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        FileInputStream(file).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Progress is throttled by time so large entries don't flood the callback.
    private fun InputStream.copyZipEntry(
        output: FileOutputStream,
        totalBytes: Long?,
        onProgress: ((Long, Long?) -> Unit)?
    ) {
        // Uses the same 512 KiB buffer size as export copies.
        val buffer = ByteArray(PACKAGE_COPY_BUFFER_SIZE)
        var copied = 0L
        // Starts at zero, so whether the first chunk is reported depends on the value
        // System.nanoTime returns.
        var lastUpdateNs = 0L
        onProgress?.invoke(0L, totalBytes)
        while (true) {
            val read = this.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            copied += read
            val now = System.nanoTime()
            // 80 ms must pass between intermediate reports, whatever the chunk size.
            if (now - lastUpdateNs > PACKAGE_PROGRESS_INTERVAL_NS) {
                onProgress?.invoke(copied, totalBytes)
                lastUpdateNs = now
            }
        }
        // Always sent, so callers get the exact final count even when the last chunk was
        // throttled. It can repeat the previous report.
        onProgress?.invoke(copied, totalBytes)
    }

    private companion object {
        /**
         * Both metadata paths are checked by each import, current path first.
         */
        private const val PACKAGE_METADATA_ENTRY = "package/partlens-package.json"
        private const val LEGACY_PACKAGE_METADATA_ENTRY = "partlens-package.json"
        /**
         * The trailing slash keeps the prefix match from taking names such as exactly.sdm.
         */
        private const val EXACT_CHUNK_DIR = "exact/"
        /**
         * 524,288 bytes is 512 KiB, and export also uses this figure as its byte-based progress
         * interval.
         */
        private const val PACKAGE_COPY_BUFFER_SIZE = 524288
        private const val PACKAGE_EXPORT_PROGRESS_INTERVAL_BYTES = 524288L
        /**
         * 80,000,000 ns is 80 ms, the minimum gap between intermediate import progress reports.
         */
        private const val PACKAGE_PROGRESS_INTERVAL_NS = 80000000L
    }
}
