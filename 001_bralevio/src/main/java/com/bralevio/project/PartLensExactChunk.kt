/*
 * Describes one exact chunk; size, hash and counts default to zero or empty.
 */
package com.bralevio.project

data class PartLensExactChunk(
    val meshIndex: Int,
    val key: String,
    val entryName: String,
    val bytes: Long = 0L,
    val sha256: String = "",
    val triangles: Int = 0,
    val faces: Int = 0,
    val centers: Int = 0
)
