package com.bralevio.step

/**
 * A STEP source backed by an in-memory string.
 */
class TextStepSource(private val text: String, override val label: String? = null) : StepSource {
    override fun read(): StepSourceContent = StepSourceContent(text, sizeBytes)
    /**
     * Counts UTF-16 chars, not encoded bytes, so non-ASCII text differs from file size.
     */
    override val sizeBytes: Long get() = text.length.toLong()
}
