/*
 * Identifies one exact mesh chunk by its index, key and package entry name.
 */
package com.bralevio.project

import java.io.File

data class ImportedExactMeshChunk(
    val meshIndex: Int,
    val key: String,
    val entryName: String,
    val file: File?,
    val packageFile: File?
)
