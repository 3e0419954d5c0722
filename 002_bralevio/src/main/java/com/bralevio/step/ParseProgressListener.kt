package com.bralevio.step

import com.bralevio.step.IgesModelImporter.report
import kotlin.jvm.internal.Ref

// Maps parse progress into the 12..55 band of the overall load progress and reports only increases.
internal class ParseProgressListener(
    private val lastParseProgress: Ref.IntRef,
    private val onProgress: (Int, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(parsePercent: Int) {
        // Integer math after clamping: 0 gives 12, 50 gives 33, 100 gives 55.
        val mapped = 12 + parsePercent.coerceIn(0, 100) * 43 / 100
        if (mapped > lastParseProgress.element) {
            report(onProgress, mapped)
            lastParseProgress.element = mapped
        }
    }
}
