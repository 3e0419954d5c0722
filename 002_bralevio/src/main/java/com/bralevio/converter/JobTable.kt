/*
 * Gives each cell of the job table its own tooltip. The view row under the pointer is mapped to
 * its model row, so that sorting the view does not mismatch jobs, and columns 0 and 3 show the
 * full source and output paths.
 */
package com.bralevio.converter

import com.bralevio.converter.PartLensConverterApp.ConverterFrame
import com.bralevio.converter.PartLensConverterApp.JobTableModel
import java.awt.event.MouseEvent

import javax.swing.JTable

internal class JobTable(
    private val frame: ConverterFrame,
    model: JobTableModel
) : JTable(model) {
    override fun getToolTipText(event: MouseEvent): String? {
        val viewRow = rowAtPoint(event.point)
        if (viewRow < 0) return null
        val modelRow = convertRowIndexToModel(viewRow)
        val job = frame.jobs.getOrNull(modelRow) ?: return null
        return when (columnAtPoint(event.point)) {
            0 -> job.source.absolutePath
            3 -> job.output.absolutePath
            else -> job.message.takeIf { it.isNotBlank() }
        }
    }
}
