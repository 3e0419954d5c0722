package com.bralevio.step

/** Blob cache for encoded models. */
interface MeshCache {
    fun get(key: String): ByteArray?
    fun put(key: String, bytes: ByteArray)

    /** Cached model for [key], or null on a miss. */
    fun getModel(key: String): StepModel? = get(key)?.let(StepModelCodec::decode)

    /**
     * Stored bytes must decode with StepModelCodec.decode for getModel to read them back.
     */
    fun putModel(key: String, model: StepModel) = put(key, StepModelCodec.encode(model))
}
