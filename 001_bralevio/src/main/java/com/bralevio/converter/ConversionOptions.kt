/*
 * Describes one conversion from one input file to one output file; by default, quality is AUTO,
 * package validation and measure-ready slimming are on, overwrite and source inclusion are off,
 * and parallelOverride is null.
 */
package com.bralevio.converter

import java.io.File

data class ConversionOptions(
    val input: File,
    val output: File,
    val quality: ConverterQuality = ConverterQuality.AUTO,
    val includeSource: Boolean = false,
    val overwrite: Boolean = false,
    val parallelOverride: Boolean? = null,
    val keepWorkDir: Boolean = false,
    val validatePackage: Boolean = true,
    val renderOnly: Boolean = false,
    val measureReadySlim: Boolean = true,
    val repairAndVerify: Boolean = false,
    val freeCadCmd: File? = null,
    val verifyWithFreeCad: Boolean = false,
)
