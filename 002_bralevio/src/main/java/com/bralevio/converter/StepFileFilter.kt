/*
 * Function object that accepts a file when PartLensConverterApp's isStepFile extension returns
 * true.
 */
package com.bralevio.converter

import java.io.File

internal object StepFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = with(PartLensConverterApp) { file.isStepFile() }
}
