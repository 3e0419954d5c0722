package com.bralevio.step

/** A whole .ifc/.step file already in memory as bytes — exposed to the parser
 *  as a char view via [ByteText]. */
class ByteArrayStepSource(private val bytes: ByteArray, override val label: String? = null) : StepSource {
    override val sizeBytes: Long get() = bytes.size.toLong()
    /**
     * Each read wraps the same byte array without copying it.
     */
    override fun read() = StepSourceContent(ByteText(bytes), sizeBytes)
}
