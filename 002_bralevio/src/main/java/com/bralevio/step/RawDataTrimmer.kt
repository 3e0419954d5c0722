package com.bralevio.step

import com.bralevio.step.IgesModelImporter.IgesRecord

/**
 * Maps a record to its data text with trailing whitespace removed.
 */
private val RawDataTrimmer: (IgesRecord) -> CharSequence = { it.data.trimEnd() }
