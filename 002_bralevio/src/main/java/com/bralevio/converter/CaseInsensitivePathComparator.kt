/*
 * Orders files by absolute path lowercased with Locale.US, so paths that differ only in letter
 * case compare as equal.
 */
package com.bralevio.converter

import java.io.File
import java.util.Comparator
import java.util.Locale

internal class CaseInsensitivePathComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        a.absolutePath.lowercase(Locale.US).compareTo(b.absolutePath.lowercase(Locale.US))
}
