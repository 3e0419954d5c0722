/*
 * Runs a batch of conversion jobs off the Swing event thread and shows their progress in the
 * owning frame. runJobs converts each job that is not READY, writes results into the shared job
 * record and publishes WorkerEvent values. On the event thread, process applies those events in
 * batches to table rows, the log and the progress bar. done resets the frame once the loop ends.
 * Stopping is checked between jobs, and every job left after a stop is marked STOPPED.
 */
package com.bralevio.converter

import com.bralevio.converter.PartLensConverterApp.ConverterFrame
import com.bralevio.converter.PartLensConverterApp.JobStatus
import com.bralevio.converter.PartLensConverterApp.WorkerEvent

import javax.swing.SwingWorker

internal class ConversionWorker(
    private val owner: ConverterFrame
) : SwingWorker<Unit, WorkerEvent>() {
    override fun doInBackground() {
        runJobs()
    }

    override fun process(chunks: MutableList<WorkerEvent>) {
        with(owner) {
            for (chunk in chunks) {
                when (chunk) {
                    is WorkerEvent.JobChanged -> tableModel.fireTableRowsUpdated(chunk.row, chunk.row)
                    is WorkerEvent.Log -> appendLog(chunk.line)
                    is WorkerEvent.Stage -> {
                        tableModel.fireTableRowsUpdated(chunk.row, chunk.row)
                        currentStagePrefix = "${jobs[chunk.row].source.name} - ${chunk.progress.stage}"
                        stageLabel.text = currentStagePrefix
                        val ratio = chunk.progress.ratio
                        if (ratio != null) {
                            // The ratio is already scaled to the whole batch and is clamped so the
                            // bar stays between 0 and 100; for example, 0.427 shows as 42.
                            showProgressPercent((ratio * 100).coerceIn(0.0, 100.0).toInt())
                        } else {
                            // A null ratio means the stage gives no fraction, so the bar switches
                            // to working mode and the elapsed status is refreshed instead.
                            showProgressWorking()
                            updateElapsedStatus()
                        }
                        // A blank detail gives an empty suffix, so the log line is just the stage
                        // name.
                        val suffix = chunk.progress.detail.takeIf { it.isNotBlank() }?.let { " - $it" }.orEmpty()
                        appendLog("${chunk.progress.stage}$suffix")
                    }
                }
            }
            // Runs once per delivered batch, after all of its chunks have been applied.
            refreshState()
        }
    }

    override fun done() {
        with(owner) {
            elapsedTimer.stop()
            setRunning(false)
            // Both flags are checked because a stop can come from the owner's flag or from
            // cancelling this SwingWorker.
            if (stopRequested || isCancelled) {
                stageLabel.text = "Stopped"
                progressBar.isIndeterminate = false
                progressBar.isStringPainted = false
            } else {
                stageLabel.text = "Ready"
                showProgressPercent(100)
            }
            // Cleared before refreshState runs, after the labels and bar have been reset.
            activeWorker = null
            refreshState()
        }
    }

    private fun runJobs() {
        with(owner) {
            // READY rows are left out, so a rerun processes only rows with other statuses;
            // batchIndex counts positions in this filtered list, not table rows.
            val pendingRows = jobs.indices.filterNot { jobs[it].status == JobStatus.READY }
            for ((batchIndex, jobIndex) in pendingRows.withIndex()) {
                // Checked only between jobs. Once the flag is set, each remaining row is marked
                // STOPPED and published instead of being converted.
                if (stopRequested || isCancelled) {
                    jobs[jobIndex].status = JobStatus.STOPPED
                    publish(WorkerEvent.JobChanged(jobIndex))
                    continue
                }

                val job = jobs[jobIndex]
                job.status = JobStatus.RUNNING
                job.message = ""
                // Set before the first event of this job, so elapsed status measures from this
                // job's start.
                currentJobStartedAt = System.currentTimeMillis()
                publish(WorkerEvent.JobChanged(jobIndex))
                publish(WorkerEvent.Log("Converting ${job.source.name}"))

                try {
                    val report = PartLensConverter.convert(
                        ConversionOptions(
                            input = job.source,
                            output = outputFor(job.source),
                            quality = ConverterQuality.parse(qualityBox.selectedItem.toString()),
                            includeSource = includeSource.isSelected,
                            overwrite = overwrite.isSelected,
                            validatePackage = validate.isSelected,
                            renderOnly = fastMode.isSelected,
                            repairAndVerify = repairVerify.isSelected,
                            verifyWithFreeCad = freeCadVerify.isSelected
                        )
                    ) { progress ->
                        // Spread this job's progress over its share of the whole batch.
                        val scaledRatio = progress.ratio?.let {
                            (batchIndex + it.coerceIn(0.0, 1.0)) / pendingRows.size.toDouble()
                        }
                        // Example: with 4 pending rows, the second row (batchIndex 1) at ratio 0.5
                        // gives (1 + 0.5) / 4 = 0.375. The copy replaces only the ratio, and a
                        // null ratio stays null.
                        publish(WorkerEvent.Stage(jobIndex, progress.copy(ratio = scaledRatio)))
                    }

                    job.output = report.output
                    job.status = JobStatus.READY
                    job.packageSize = PartLensConverter.formatBytes(report.packageBytes)
                    job.parts = PartLensConverter.formatCount(report.nodes)
                    job.triangles = PartLensConverter.formatCount(report.triangles)
                    job.elapsed = PartLensConverterApp.formatDuration(report.totalWallMs)
                    job.message = "Ready"
                    publish(WorkerEvent.JobChanged(jobIndex))
                    // Order matters: a report with chunks is labelled chunked even if both cache
                    // keys are set, and renderOnly is checked only when neither earlier case
                    // applies.
                    val cacheMode = when {
                        report.exactChunkCount > 0 -> "measure-ready chunked"
                        report.visualCacheKey != null && report.exactCacheKey != null -> "measure-ready slim"
                        report.renderOnly -> "fast viewer"
                        else -> "measure-ready"
                    }
                    publish(WorkerEvent.Log("Ready ${report.output.name} - ${job.packageSize}, ${job.parts} parts, ${job.triangles} triangles, $cacheMode"))
                } catch (error: Throwable) {
                    job.status = JobStatus.FAILED
                    // Falls back to the exception's class name when it has no message.
                    job.message = error.message ?: error.javaClass.simpleName
                    publish(WorkerEvent.JobChanged(jobIndex))
                    publish(WorkerEvent.Log("Failed ${job.source.name} - ${job.message}"))
                }
            }
        }
    }
}
