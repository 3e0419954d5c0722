package com.bralevio.step

import com.bralevio.step.IgesModelImporter.IgesRecord

/**
 * Orders records by directoryPointer ascending; a null pointer counts as Int.MIN_VALUE, so those
 * records sort first.
 */
private val ByDirectoryPointer = Comparator<IgesRecord> { a, b ->
    compareValues(a.directoryPointer ?: Int.MIN_VALUE, b.directoryPointer ?: Int.MIN_VALUE)
}
