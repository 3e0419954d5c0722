/*
 * Runs the queued conversions off the Swing event thread and reports back through published
 * events. doInBackground walks the rows in order, builds options from the frame's controls, calls
 * PartLensConverter.convert and writes the results into the shared job objects, publishing a
 * WorkerEvent for each change. process receives those events on the event thread and updates the
 * table, log and progress bar, and done resets the frame once the loop ends. Stop requests are
 * checked only between jobs, so a conversion already running finishes before later rows are marked
 * stopped.
 */
package com.bralevio.converter

import com.bralevio.converter.PartLensConverterApp.ConverterFrame
import com.bralevio.converter.PartLensConverterApp.JobStatus
import com.bralevio.converter.PartLensConverterApp.WorkerEvent
import javax.swing.SwingWorker

private class ConversionWorker(private val frame: ConverterFrame) : SwingWorker<Unit, WorkerEvent>() {
    override fun doInBackground() {
        // Row indices are captured once before the loop; jobs already READY are skipped, so only
        // rows in any other status are converted.
        val rows = frame.jobs.indices.filter { frame.jobs[it].status != JobStatus.READY }
        rows.forEachIndexed { batchIndex, row ->
            if (frame.stopRequested || isCancelled) {
                frame.jobs[row].status = JobStatus.STOPPED
                publish(WorkerEvent.JobChanged(row))
                return@forEachIndexed
            }
            val job = frame.jobs[row]
            job.status = JobStatus.RUNNING
            job.message = ""
            // Records when the current job began, just before its RUNNING state is published.
            frame.currentJobStartedAt = System.currentTimeMillis()
            publish(WorkerEvent.JobChanged(row))
            publish(WorkerEvent.Log("Converting ${job.source.name}"))
            try {
                val options = ConversionOptions(
                    input = job.source,
                    output = frame.outputFor(job.source),
                    quality = ConverterQuality.parse(frame.qualityBox.selectedItem.toString()),
                    includeSource = frame.includeSource.isSelected,
                    overwrite = frame.overwrite.isSelected,
                    validatePackage = frame.validate.isSelected,
                    renderOnly = frame.fastMode.isSelected,
                    repairAndVerify = frame.repairVerify.isSelected,
                    verifyWithFreeCad = frame.freeCadVerify.isSelected
                )
                // Each progress callback is wrapped with this row's position in the batch and the
                // batch size before it is published as a Stage event.
                val report = PartLensConverter.convert(options) { progress ->
                    publish(WorkerEvent.Stage(row, frame.withBatch(progress, batchIndex, rows.size)))
                }
                job.output = report.output
                job.status = JobStatus.READY
                job.packageSize = PartLensConverter.formatBytes(report.packageBytes)
                job.parts = PartLensConverter.formatCount(report.nodes)
                job.triangles = PartLensConverter.formatCount(report.triangles)
                job.elapsed = PartLensConverterApp.formatDuration(report.totalWallMs)
                job.message = "Ready"
                publish(WorkerEvent.JobChanged(row))
                publish(WorkerEvent.Log("Ready ${report.output.name} - ${job.packageSize}, ${job.parts} parts, ${job.triangles} triangles"))
            } catch (error: Throwable) {
                job.status = JobStatus.FAILED
                // An exception with no message falls back to its class name, so a failed row never
                // shows an empty message.
                job.message = error.message ?: error::class.java.simpleName
                publish(WorkerEvent.JobChanged(row))
                publish(WorkerEvent.Log("Failed ${job.source.name} - ${job.message}"))
            }
        }
    }

    override fun process(chunks: MutableList<WorkerEvent>) {
        for (event in chunks) {
            when (event) {
                is WorkerEvent.JobChanged -> frame.tableModel.fireTableRowsUpdated(event.row, event.row)
                is WorkerEvent.Log -> frame.appendLog(event.line)
                is WorkerEvent.Stage -> {
                    frame.tableModel.fireTableRowsUpdated(event.row, event.row)
                    frame.currentStagePrefix = "${frame.jobs[event.row].source.name} - ${event.progress.stage}"
                    frame.stageLabel.text = frame.currentStagePrefix
                    if (event.progress.ratio == null) {
                        frame.progressBar.isIndeterminate = true
                        frame.progressBar.string = "Working"
                        frame.updateElapsedStatus()
                    } else {
                        frame.progressBar.isIndeterminate = false
                        // A ratio of 0.456 becomes 45.6 and then 45; a value outside 0..1 is
                        // clamped to 0 or 100.
                        val value = (event.progress.ratio * 100).coerceIn(0.0, 100.0).toInt()
                        frame.progressBar.value = value
                        frame.progressBar.string = "$value%"
                    }
                    // The detail is appended after a dash only when it is not blank.
                    val detail = event.progress.detail.takeIf { it.isNotBlank() }?.let { " - $it" } ?: ""
                    frame.appendLog("${event.progress.stage}$detail")
                }
            }
        }
        // Runs once per delivered batch of events, after all of them have been applied.
        frame.refreshState()
    }

    override fun done() {
        frame.elapsedTimer.stop()
        frame.progressBar.isIndeterminate = false
        frame.setRunning(false)
        // A run that ends with failed jobs still shows Ready; only a stop request or a cancel
        // shows Stopped.
        if (frame.stopRequested || isCancelled) {
            frame.stageLabel.text = "Stopped"
        } else {
            frame.stageLabel.text = "Ready"
            frame.progressBar.value = 100
            frame.progressBar.string = "100%"
        }
        frame.activeWorker = null
        frame.refreshState()
    }
}
