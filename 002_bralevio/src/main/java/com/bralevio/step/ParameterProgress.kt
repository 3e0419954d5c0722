/*
 * Turns parameter-parsing progress from 0 to 100 into an overall progress value and passes it on
 * to parseReport together with the shared lastProgress ref.
 */
package com.bralevio.step

import com.bralevio.step.IgesModelImporter.IgesParser.parseReport
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceIn

private class ParameterProgress(
        private val lastProgress: Ref.IntRef,
        private val onProgress: ((Int) -> Unit)?,
    ) : (Int) -> Unit {
        /**
         * Integer math: 50 gives 60 + 1750 / 100 = 77, and an out-of-range 150 is clamped first,
         * giving 95.
         */
        override fun invoke(parameterProgress: Int) {
            // Parameter parsing covers the 60..95 band of the overall progress
            val mapped = 60 + (parameterProgress.coerceIn(0, 100) * 35 / 100)
            parseReport(lastProgress, onProgress, mapped)
        }
    }
