package com.bralevio.step

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

/**
 * On-disk [MeshCache] storing each entry as a `.sdm` file. When the stored entries exceed
 * [maxBytes], the least recently used ones are deleted first.
 */
class DiskMeshCache(
    private val dir: File,
    private val maxBytes: Long = 64L * 1024 * 1024,
    /** Executor for model writes. Null = write synchronously. */
    private val writeExecutor: Executor? = null,
    /** Called after a model entry has been written and kept, with its key, the stored snapshot
     * and the cache file. */
    private val onModelStored: ((String, StepModel, File) -> Unit)? = null,
) : MeshCache {

    /**
     * A failure here is swallowed, and later reads and writes then fail inside their own
     * runCatching.
     */
    init { runCatching { dir.mkdirs() } }

    private fun fileFor(key: String) = File(dir, "$key.sdm")

    override fun get(key: String): ByteArray? {
        val f = fileFor(key)
        return if (f.exists()) {
            // Touching mtime marks the entry as recently used for eviction order. Any failure
            // returns null, the same as a miss.
            runCatching { f.setLastModified(System.currentTimeMillis()); f.readBytes() }.getOrNull()
        } else null
    }

    override fun getModel(key: String): StepModel? {
        val f = fileFor(key)
        if (!f.exists()) return null
        return runCatching {
            f.setLastModified(System.currentTimeMillis())
            FileInputStream(f).use { StepModelCodec.decode(it) }
        }.getOrNull()
    }

    override fun put(key: String, bytes: ByteArray) {
        // Write and eviction errors are swallowed. With no size check here, eviction can delete
        // the new entry itself if it alone exceeds maxBytes.
        runCatching { fileFor(key).writeBytes(bytes); evictIfOver() }
    }

    override fun putModel(key: String, model: StepModel) {
        // An entry that would exceed the cap is not written; any existing entry for the key is removed.
        val snapshot = cacheSnapshot(model)
        if (StepModelCodec.estimatedEncodedBytes(snapshot) > maxBytes) {
            // Also removes any leftover .part file for this key.
            runCatching { fileFor(key).delete(); File(dir, "$key.sdm.part").delete() }
            return
        }
        // The snapshot is built before scheduling, so later changes to the caller's node list do
        // not reach the write. Meshes and other fields are still shared.
        val write = Runnable { runCatching { writeModelNow(key, snapshot) } }
        // If the executor rejects the task, the entry is silently not written.
        val executor = writeExecutor
        if (executor != null) runCatching { executor.execute(write) } else write.run()
    }

    @Throws(IOException::class)
    private fun writeModelNow(key: String, model: StepModel) {
        // Write to a .part file first, then rename, so a partial write is never served by get()/getModel().
        val target = fileFor(key)
        val part = File(target.parentFile, target.name + ".part")
        FileOutputStream(part).use { StepModelCodec.encodeTo(model, it) }
        // If the rename fails, fall back to copy + delete.
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) {
            part.copyTo(target, overwrite = true)
            part.delete()
        }
        // The written size may differ from the estimate; an entry over the cap is dropped.
        if (target.length() > maxBytes) {
            target.delete()
            return
        }
        evictIfOver()
        // evictIfOver may have removed the new file, so the callback fires only for an entry that
        // survived.
        if (target.exists()) onModelStored?.invoke(key, model, target)
    }

    /** The stored copy of a model: every node is copied with the flag after its transform set to true. */
    private fun cacheSnapshot(model: StepModel): StepModel {
        val unsharedModel = StepModel(
            meshes = model.meshes,
            nodes = model.nodes.map { n ->
                Node(
                    n.name, n.meshIndex, n.transform, true, n.worldMin,
                    n.worldMax, n.authoredColor, n.authoredAlpha, n.authoredStyleEntityId,
                )
            }.toMutableList(),
            unit = model.unit,
            min = model.min,
            max = model.max,
            instanceCount = model.instanceCount,
            triangleCount = model.triangleCount,
            faceCount = model.faceCount,
            unsupported = model.unsupported,
            meshColors = model.meshColors,
            diagnostics = model.diagnostics,
            sourceFormat = model.sourceFormat,
            sourceFingerprint = model.sourceFingerprint,
            pmiAnnotations = model.pmiAnnotations,
            importerDiagnostics = model.importerDiagnostics,
            exactGraph = model.exactGraph,
            fidelity = model.fidelity,
        )
        return unsharedModel
    }

    /** Deletes the oldest `.sdm` entries (get() touches mtime) until the cache fits maxBytes. */
    private fun evictIfOver() {
        // Only .sdm files count, so .part files are outside the total. A null listing skips
        // eviction.
        val files = dir.listFiles { f -> f.extension == "sdm" }
            ?.sortedBy { it.lastModified() }
            ?: return
        var total = files.sumOf { it.length() }
        var k = 0
        // Deletes oldest first. With a 64 MiB cap and files of 30, 30 and 20 MiB, the first is
        // deleted, leaving 50. A failed delete still lowers total.
        while (total > maxBytes && k < files.size) {
            total -= files[k].length()
            files[k].delete()
            k++
        }
    }
}
