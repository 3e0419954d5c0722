package com.bralevio.step

import com.bralevio.step.IgesModelImporter.IgesRecord

/**
 * Sorts by directoryPointer, with null treated as lowest, and breaks ties by seq.
 */
private val ThenBySeq = compareBy<IgesRecord> { it.directoryPointer ?: Int.MIN_VALUE }.thenBy { it.seq }
