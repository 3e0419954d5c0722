package com.bralevio.step

import java.io.File

/** Loads a model file for the converter through the importer that accepts its name. */
object StepLoader {
    fun load(file: File, quality: TessQuality): StepLoadResult =
        ModelImporters.load(file.name, StepSource.file(file, file.name), quality, cache = null)
}
