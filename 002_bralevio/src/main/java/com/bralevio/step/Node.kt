package com.bralevio.step

/** One tessellated assembly leaf with its world placement. */
class Node(
    var name: String,
    val meshIndex: Int,
    val transform: Transform,
    var visible: Boolean = true,
    val worldMin: Vec3,
    val worldMax: Vec3,
    val authoredColor: FloatArray? = null,
    val authoredAlpha: Float = 1f,
    val authoredStyleEntityId: Long? = null,
) {
    /**
     * Display-only world-space offset. A zero offset leaves the leaf placed
     * by [transform] unchanged; [transform] itself is never mutated.
     */
    var translationOffset: Vec3 = Vec3(0.0, 0.0, 0.0)

    /** [transform] with the offset composed as a pure world-space +translation. */
    fun effectiveTransform(): Transform =
        if (translationOffset.length() < 1e-12) transform
        else Transform(transform.r, transform.t + translationOffset)

    /** Effective world AABB ([worldMin]/[worldMax] shifted by the offset). */
    fun effectiveWorldMin(): Vec3 = worldMin + translationOffset
    /**
     * Both corners move by the same offset, so the box keeps its size. For example, min (0,0,0)
     * and max (1,1,1) with offset (2,0,0) become (2,0,0) and (3,1,1).
     */
    fun effectiveWorldMax(): Vec3 = worldMax + translationOffset

    /** True iff a display-only offset is active. */
    fun hasTranslation(): Boolean = translationOffset.length() > 1e-9

    /** Clear the display-only offset. */
    fun resetTranslation() { translationOffset = Vec3(0.0, 0.0, 0.0) }
}
