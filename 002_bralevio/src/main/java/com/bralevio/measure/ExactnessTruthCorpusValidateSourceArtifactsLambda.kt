/*
 * A function object that ignores its string argument and always returns null.
 */
package com.bralevio.measure

internal object ExactnessTruthCorpusValidateSourceArtifactsLambda : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
