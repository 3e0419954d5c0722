/*
 * Pairs loaded STEP text with its byte size, which may be null.
 */
package com.bralevio.step

data class StepSourceContent(
    val text: CharSequence,
    val sizeBytes: Long?
)
