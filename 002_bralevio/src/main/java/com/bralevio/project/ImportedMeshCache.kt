/*
 * Pairs a string key with one mesh cache file.
 */
package com.bralevio.project

import java.io.File

data class ImportedMeshCache(
    val key: String,
    val file: File
)
