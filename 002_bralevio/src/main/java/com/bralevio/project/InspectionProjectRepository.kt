/*
 * Stores inspection projects as JSON files under a root directory and packs or unpacks them as zip
 * packages together with a source model, mesh cache files and extra files. save writes a ".part"
 * file and then moves it into place, and load reads it back while replacing the stored fingerprint
 * with the caller's value. exportPackage writes inspection.json first, then cache entries, then
 * extras, and the model last, reporting progress across the whole package. importPackage handles
 * entries in stream order, so it can stop at the model when caches have already been read. After
 * reading, it rewrites the fingerprint and format from the extracted model. Cache keys and extra
 * entry names are checked against character whitelists.
 */
package com.bralevio.project

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class InspectionProjectRepository(private val root: File) {
    init {
        root.mkdirs()
    }

    /**
     * Creates the project directory as a side effect, so even a load for an unknown key leaves an
     * empty directory behind. Different keys can share one directory, since "a/b" and "a b" both
     * sanitize to "a_b".
     */
    fun projectFile(sourceFingerprint: String): File =
        File(root, safeKey(sourceFingerprint)).apply { mkdirs() }.let { File(it, "inspection.json") }

    /**
     * storageKey picks the directory, while sourceFingerprint overrides whatever the JSON holds
     * after trimming and lowercasing. Any read or parse failure yields null instead of an
     * exception.
     */
    fun load(storageKey: String, sourceFingerprint: String = storageKey): InspectionProject? {
        val file = projectFile(storageKey)
        if (!file.exists()) return null
        return runCatching {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            json.put("sourceFingerprint", sourceFingerprint.trim().lowercase())
            parseProject(json)
        }.getOrNull()
    }

    /**
     * The target is deleted before the rename because File.renameTo may refuse to overwrite on
     * some platforms. If the rename still fails, the temp file is copied over and removed.
     */
    fun save(project: InspectionProject, storageKey: String = project.sourceFingerprint) {
        val target = projectFile(storageKey)
        val temp = File(target.parentFile, "${target.name}.part")
        temp.writeText(project.toJsonString(), Charsets.UTF_8)
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }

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
        // The model is only packed if it is a regular file, and it is always named "model.<ext>".
        val source = sourceStep.takeIf { it.exists() && it.isFile }?.let { sourceEntryName(project, it) to it }
        val caches = meshCacheFiles
            .filter { (key, file) -> file.exists() && file.isFile && isSafeCacheKey(key) }
            .map { (key, file) -> "cache/$key.sdm" to file }
        val extras = extraFiles
            .filter { (key, file) -> file.exists() && file.isFile && isSafePackageEntry(key) }
            .map { (key, file) -> key.replace('\\', '/') to file }
        // Sizes are measured here and again after each copy. If a file changes during export, the
        // running count can pass this total, which is why reportExportProgress clamps it.
        val packageTotalBytes = projectBytes.size.toLong() +
            (source?.second?.length() ?: 0L) +
            caches.sumOf { it.second.length() } +
            extras.sumOf { it.second.length() }
        var packageBytesBeforeEntry = 0L
        // Entry order matters: importPackage can skip the model only because it follows the cache
        // entries.
        ZipOutputStream(FileOutputStream(output)).use { zip ->
            zip.setLevel(Deflater.BEST_SPEED)
            zip.putNextEntry(ZipEntry("inspection.json"))
            // The JSON is written in a single call, so it gets exactly two reports: 0 bytes and
            // the full size.
            reportExportProgress(onProgress, packageBytesBeforeEntry, packageTotalBytes, "inspection.json", 0L, projectBytes.size.toLong())
            zip.write(projectBytes)
            zip.closeEntry()
            reportExportProgress(onProgress, packageBytesBeforeEntry, packageTotalBytes, "inspection.json", projectBytes.size.toLong(), projectBytes.size.toLong())
            packageBytesBeforeEntry += projectBytes.size.toLong()
            caches.forEach { (entryName, file) ->
                zip.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { input ->
                    copyWithPackageProgress(input, zip, entryName, file.length()) { name, copied, total ->
                        reportExportProgress(onProgress, packageBytesBeforeEntry, packageTotalBytes, name, copied, total)
                    }
                }
                zip.closeEntry()
                // The offset advances by the file's current length, not by the bytes actually
                // copied.
                packageBytesBeforeEntry += file.length()
            }
            extras.forEach { (entryName, file) ->
                zip.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { input ->
                    copyWithPackageProgress(input, zip, entryName, file.length()) { name, copied, total ->
                        reportExportProgress(onProgress, packageBytesBeforeEntry, packageTotalBytes, name, copied, total)
                    }
                }
                zip.closeEntry()
                packageBytesBeforeEntry += file.length()
            }
            source?.let { (entryName, file) ->
                zip.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { input ->
                    copyWithPackageProgress(input, zip, entryName, file.length()) { name, copied, total ->
                        reportExportProgress(onProgress, packageBytesBeforeEntry, packageTotalBytes, name, copied, total)
                    }
                }
                zip.closeEntry()
                packageBytesBeforeEntry += file.length()
            }
        }
        return output
    }

    private fun copyWithPackageProgress(
        input: java.io.InputStream,
        output: OutputStream,
        entryName: String,
        entryTotalBytes: Long,
        report: (String, Long, Long) -> Unit
    ) {
        val buffer = ByteArray(PACKAGE_COPY_BUFFER_SIZE)
        var copied = 0L
        // Starting one interval below zero makes the first read always reportable. For a 1.2 MiB
        // file, reports come at 0, 512 KiB, 1 MiB, and at the end, because copied reaches the
        // total.
        var lastReported = -PACKAGE_EXPORT_PROGRESS_INTERVAL_BYTES
        report(entryName, 0L, entryTotalBytes)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            copied += read
            // Report only every interval of bytes, and always once the entry is complete
            if (copied - lastReported >= PACKAGE_EXPORT_PROGRESS_INTERVAL_BYTES || copied >= entryTotalBytes) {
                report(entryName, copied, entryTotalBytes)
                lastReported = copied
            }
        }
        // This covers entries that ended short of their expected size without crossing an
        // interval. An empty file reports (0, 0) twice.
        if (copied != lastReported) report(entryName, copied, entryTotalBytes)
    }

    /**
     * Keeps the older signature, which always extracts the model.
     */
    fun importPackage(
        input: java.io.InputStream,
        targetDir: File,
        onSourceProgress: ((Long, Long?) -> Unit)? = null
    ): ImportedInspectionProject =
        importPackage(input, targetDir, preferCachedGeometry = false, onSourceProgress = onSourceProgress)

    fun importPackage(
        input: java.io.InputStream,
        targetDir: File,
        preferCachedGeometry: Boolean,
        onSourceProgress: ((Long, Long?) -> Unit)? = null
    ): ImportedInspectionProject {
        targetDir.mkdirs()
        var projectJson: String? = null
        var source: File? = null
        val caches = mutableListOf<ImportedMeshCache>()
        var sourceSkipped = false
        ZipInputStream(input).use { zip ->
            while (true) {
                // Entries with unrecognized names are skipped by closeEntry. A repeated
                // inspection.json replaces the earlier one.
                val entry = zip.nextEntry ?: break
                when {
                    entry.name == "inspection.json" -> projectJson = zip.readBytes().toString(Charsets.UTF_8)
                    entry.name.startsWith("cache/") && entry.name.endsWith(".sdm") && !entry.isDirectory -> {
                        // Only the last path segment becomes the key, so "cache/sub/x.sdm" yields
                        // "x". Unsafe keys are skipped unread. Duplicate keys write to the same
                        // file but are listed twice.
                        val key = entry.name.substringAfterLast('/').removeSuffix(".sdm")
                        if (isSafeCacheKey(key)) {
                            val file = File(File(targetDir, "cache").apply { mkdirs() }, "$key.sdm")
                            file.outputStream().use { output ->
                                copyZipEntry(zip, output, entry.size.takeIf { it > 0L }, onProgress = null)
                            }
                            caches += ImportedMeshCache(key, file)
                        }
                    }
                    entry.name.startsWith("model.") && !entry.isDirectory -> {
                        // Cached meshes already read; the source model is not extracted
                        if (preferCachedGeometry && caches.isNotEmpty()) {
                            sourceSkipped = true
                            break
                        }
                        // Keeps only the last path segment behind an "imported-" prefix. With
                        // several model entries, source ends up as the last one.
                        val file = File(targetDir, "imported-${entry.name.substringAfterLast('/')}")
                        file.outputStream().use { output ->
                            copyZipEntry(zip, output, entry.size.takeIf { it > 0L }, onSourceProgress)
                        }
                        source = file
                    }
                }
                zip.closeEntry()
            }
        }
        // Throws only after cache and model files have already been written into targetDir.
        val json = JSONObject(projectJson ?: throw IllegalStateException("inspection.json missing"))
        val sourceFile = source
        // Without a model and without caches, the fingerprint is blanked and the format becomes
        // UNKNOWN. Without a model but with caches, the stored values are kept. With a model, both
        // come from the extracted file.
        if (sourceFile == null) {
            if (caches.isEmpty()) {
                json.put("sourceFingerprint", "")
                json.put("sourceFormat", "UNKNOWN")
            }
        } else {
            json.put("sourceFingerprint", fingerprintSourceFile(sourceFile))
            json.put("sourceFormat", sourceFormatForFile(sourceFile, json.optString("sourceFormat", "STEP")))
        }
        return ImportedInspectionProject(parseProject(json), source, caches, sourceSkipped)
    }

    /**
     * "  My Part#1 " becomes "_My_Part_1_" and then "My_Part_1". An input such as "///" collapses
     * to an empty string and falls back to "project".
     */
    private fun safeKey(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(80).ifBlank { "project" }

    /**
     * Slashes are rejected, so a key cannot leave the cache directory. isLetterOrDigit also
     * accepts non-ASCII letters.
     */
    private fun isSafeCacheKey(value: String): Boolean =
        value.isNotBlank() && value.length <= 120 && value.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }

    /**
     * Accepts "docs\notes.txt" as "docs/notes.txt". Rejects absolute paths, drive prefixes, "." or
     * ".." segments, and empty segments such as "a//b" or a trailing slash.
     */
    private fun isSafePackageEntry(value: String): Boolean {
        val normalized = value.replace('\\', '/')
        if (normalized.isBlank() || normalized.length > 180) return false
        if (normalized.startsWith("/") || normalized.contains(":")) return false
        return normalized.split('/').all {
            it.isNotBlank() && it != "." && it != ".." &&
                it.all { character -> character.isLetterOrDigit() || character == '_' || character == '-' || character == '.' }
        }
    }

    /**
     * The file's own extension wins. Only an extensionless file falls back to the project's
     * format, with STEP as the default.
     */
    private fun sourceEntryName(project: InspectionProject, sourceFile: File): String {
        val fileExtension = sourceFile.extension.lowercase()
        val extension = fileExtension.ifBlank {
            when (project.sourceFormat.uppercase()) {
                "IGES" -> "iges"
                "STL" -> "stl"
                else -> "step"
            }
        }
        return "model.$extension"
    }

    /**
     * "stp" maps to STEP and "igs" to IGES. Any other extension keeps the fallback format, or STEP
     * if that is blank.
     */
    private fun sourceFormatForFile(file: File, fallback: String): String =
        when (file.extension.lowercase()) {
            "step", "stp" -> "STEP"
            "iges", "igs" -> "IGES"
            "stl" -> "STL"
            else -> fallback.ifBlank { "STEP" }
        }

    private fun fingerprintSourceFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "and 0xff" turns the signed byte into 0–255, giving 64 lowercase hex digits, which
        // matches the lowercasing in load.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun copyZipEntry(
        input: java.io.InputStream,
        output: FileOutputStream,
        totalBytes: Long?,
        onProgress: ((Long, Long?) -> Unit)?
    ) {
        val buffer = ByteArray(PACKAGE_COPY_BUFFER_SIZE)
        var copied = 0L
        var lastUpdateNs = 0L
        onProgress?.invoke(0L, totalBytes)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            copied += read
            val now = System.nanoTime()
            // Throttles callbacks to at most one per 80 ms. The call after the loop always reports
            // the final count.
            if (now - lastUpdateNs > PACKAGE_PROGRESS_INTERVAL_NS) {
                onProgress?.invoke(copied, totalBytes)
                lastUpdateNs = now
            }
        }
        onProgress?.invoke(copied, totalBytes)
    }

    private fun reportExportProgress(
        onProgress: ((PackageExportProgress) -> Unit)?,
        packageBytesBeforeEntry: Long,
        packageTotalBytes: Long,
        entryName: String,
        entryBytes: Long,
        entryTotal: Long?
    ) {
        // Overall progress is the bytes before this entry plus the entry's own bytes, capped at
        // the package total.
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

    private companion object {
        /**
         * The copy buffer equals the export report interval, so every full read during export
         * triggers a report.
         */
        const val PACKAGE_COPY_BUFFER_SIZE = 512 * 1024
        const val PACKAGE_EXPORT_PROGRESS_INTERVAL_BYTES = 512L * 1024L
        const val PACKAGE_PROGRESS_INTERVAL_NS = 80_000_000L
    }
}
