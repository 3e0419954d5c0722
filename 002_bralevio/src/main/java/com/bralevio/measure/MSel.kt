/*
 * Each selection is a point snap, an edge or a face, and carries a world-space point, an exactness
 * flag and level with a reason, a display label and an optional owner. When only the legacy
 * boolean is given, the level and reason default from it. A point receives its owner in the
 * constructor, while edges and faces expose a mutable owner that is set after construction.
 */
package com.bralevio.measure

import com.bralevio.step.Vec3

sealed class MSel {
    abstract val point: Vec3
    abstract val exact: Boolean
    /**
     * Every subclass overrides this and the reason with constructor parameters that default to the
     * same derivation.
     */
    open val exactness: ExactnessLevel get() = ExactnessLevel.fromLegacyExact(exact)
    open val exactnessReason: String get() = ExactnessReason.defaultFor(exactness)
    abstract val label: String
    abstract val owner: SelectionOwner?

    class Point(
        override val point: Vec3,
        val type: SnapType,
        override val exact: Boolean,
        override val exactness: ExactnessLevel = ExactnessLevel.fromLegacyExact(exact),
        override val exactnessReason: String = ExactnessReason.defaultFor(exactness),
        val radius: Double? = null,
        val axis: Vec3? = null,
        val depth: Double? = null,
        override val owner: SelectionOwner? = null,
    ) : MSel() {
        // FREE and any other snap type without its own case show as Point.
        override val label get() = when (type) {
            SnapType.VERTEX -> "Vertex"
            SnapType.CENTER -> "Centre"
            SnapType.MID -> "Mid"
            SnapType.QUARTER -> "Quarter"
            SnapType.FREE -> "Point"
            else -> "Point"
        }
    }

    class Edge(
        override val point: Vec3,
        val dir: Vec3,
        override val exact: Boolean,
        override val exactness: ExactnessLevel = ExactnessLevel.fromLegacyExact(exact),
        override val exactnessReason: String = ExactnessReason.defaultFor(exactness),
        val segA: Vec3? = null,
        val segB: Vec3? = null,
    ) : MSel() {
        override val label get() = "Edge"
        override var owner: SelectionOwner? = null
    }

    class Face(
        override val point: Vec3,
        val normal: Vec3,
        override val exact: Boolean,
        override val exactness: ExactnessLevel = ExactnessLevel.fromLegacyExact(exact),
        override val exactnessReason: String = ExactnessReason.defaultFor(exactness),
    ) : MSel() {
        override val label get() = "Face"
        override var owner: SelectionOwner? = null
    }
}
