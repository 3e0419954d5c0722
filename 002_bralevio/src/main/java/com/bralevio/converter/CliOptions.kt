/*
 * Holds the parsed command-line settings for a conversion run and works out, for each input, which
 * file its converted result is written to.
 */
package com.bralevio.converter

import java.io.File

private data class CliOptions(
    val inputs: List<File>,
    val outputFile: File?,
    val outputDir: File?,
    val quality: ConverterQuality,
    val includeSource: Boolean,
    val overwrite: Boolean,
    val parallelOverride: Boolean?,
    val keepWorkDir: Boolean,
    val validate: Boolean,
    val renderOnly: Boolean,
    val repairAndVerify: Boolean,
    val freeCadCmd: File?,
    val verifyWithFreeCad: Boolean,
    val reportFile: File?,
) {
    fun outputFor(input: File): File {
        return when {
            outputFile != null -> {
                // Only checked when outputFile is set: one explicit output cannot serve several
                // inputs, so two or more inputs make require throw IllegalArgumentException.
                require(inputs.size == 1) { "--out can only be used with one input. Use --out-dir for batches." }
                outputFile
            }
            else -> PartLensConverter.defaultOutputFor(input, outputDir)
        }
    }
}
