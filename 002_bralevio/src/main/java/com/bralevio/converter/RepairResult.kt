/*
 * Holds a repaired StepModel together with its report file, named sidecar files and report JSON.
 */
package com.bralevio.converter

import com.bralevio.step.StepModel
import java.io.File
import org.json.JSONObject

data class RepairResult(
    val model: StepModel,
    val reportFile: File,
    val sidecarFiles: Map<String, File>,
    val reportJson: JSONObject
)
