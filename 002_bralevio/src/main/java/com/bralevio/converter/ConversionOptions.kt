/*
 * Describes one conversion of a single input into a single output file. By default quality is
 * AUTO, package validation and FreeCAD verification are on, and overwriting and source inclusion
 * are off.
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
    val repairAndVerify: Boolean = false,
    val freeCadCmd: File? = null,
    val verifyWithFreeCad: Boolean = true,
)
