/*
 * Holds one mesh index and key pair, visible only within this module.
 */
package com.bralevio.project

internal data class ParsedExactChunkEntry(
    val meshIndex: Int,
    val key: String
)
