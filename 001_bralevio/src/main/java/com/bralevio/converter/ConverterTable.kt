/*
 * Gives the job table per-cell tooltips. The hovered view row is mapped to its model index before
 * the job lookup, so sorting does not pair a row with the wrong job. Column 0 shows the source
 * path and column 3 the output path. Other columns show the job's message, with no tooltip when it
 * is blank or the row is empty.
 */
package com.bralevio.converter

import com.bralevio.converter.PartLensConverterApp.ConverterFrame
import com.bralevio.converter.PartLensConverterApp.JobTableModel

import java.awt.event.MouseEvent

import javax.swing.JTable

internal class ConverterTable(
    private val owner: ConverterFrame,
    model: JobTableModel
) : JTable(model) {
    override fun getToolTipText(event: MouseEvent): String? {
        val tableRow = rowAtPoint(event.point)
        if (tableRow < 0) return null
        val job = owner.jobs.getOrNull(convertRowIndexToModel(tableRow)) ?: return null
        return when (columnAtPoint(event.point)) {
            0 -> job.source.absolutePath
            3 -> job.output.absolutePath
            else -> job.message.takeIf { it.isNotBlank() }
        }
    }
}
