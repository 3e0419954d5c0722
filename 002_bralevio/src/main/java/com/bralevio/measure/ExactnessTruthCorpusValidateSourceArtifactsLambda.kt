package com.bralevio.measure

/**
 * Ignores its argument and always returns null, the only value Nothing? admits.
 */
private object ExactnessTruthCorpusValidateSourceArtifactsLambda : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
