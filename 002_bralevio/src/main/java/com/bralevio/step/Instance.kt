/*
 * Holds an entity's records, or an inline point or direction vector that record() rebuilds into a
 * record on request.
 */
package com.bralevio.step

class Instance(
    val id: Long,
    val records: List<Record>,
    val cartesianPoint: Vec3? = null,
    val direction: Vec3? = null,
) {
    /**
     * A point takes precedence over a direction; with neither set, empty records make first()
     * throw.
     */
    val type: String
        get() = when {
            cartesianPoint != null -> "CARTESIAN_POINT"
            direction != null -> "DIRECTION"
            else -> records.first().type
        }
    val params: List<V>
        get() = record(type)?.params ?: emptyList()
    fun record(type: String): Record? = when {
        // The vector becomes a list of three numbers placed after a string parameter.
        type == "CARTESIAN_POINT" && cartesianPoint != null -> Record("CARTESIAN_POINT", listOf(V.Str(""), V.Lst(listOf(V.Num(cartesianPoint.x), V.Num(cartesianPoint.y), V.Num(cartesianPoint.z)))))
        type == "DIRECTION" && direction != null -> Record("DIRECTION", listOf(V.Str(""), V.Lst(listOf(V.Num(direction.x), V.Num(direction.y), V.Num(direction.z)))))
        else -> records.firstOrNull { it.type == type }
    }
}
