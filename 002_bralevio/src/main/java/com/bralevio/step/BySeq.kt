/*
 * Orders IgesRecord values by their seq field, ascending, using compareValues.
 */
package com.bralevio.step

import com.bralevio.step.IgesModelImporter.IgesRecord

private val BySeq = Comparator<IgesRecord> { a, b -> compareValues(a.seq, b.seq) }
