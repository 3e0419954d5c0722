/*
 * Holds the parsed command-line settings for one or more input files, and outputFor decides where
 * each input's result is written: the explicit output file if one was given, otherwise a default
 * path from PartLensConverter.defaultOutputFor.
 */
package com.bralevio.converter

import java.io.File

internal data class CliOptions(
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
    val measureReadySlim: Boolean,
    val repairAndVerify: Boolean,
    val freeCadCmd: File?,
    val verifyWithFreeCad: Boolean,
    val reportFile: File?,
) {
    fun outputFor(input: File): File {
        outputFile?.let {
            // Every input would get the same explicit file, so more than one input makes require
            // throw IllegalArgumentException.
            require(inputs.size == 1) { "--out can only be used with one input. Use --out-dir for batches." }
            return it
        }
        return PartLensConverter.defaultOutputFor(input, outputDir)
    }
}
