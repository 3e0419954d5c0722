/*
 * Holds an instance's records; a stored point or direction is rebuilt on demand as a record of
 * three coordinates, and type and params both resolve through record().
 */
package com.bralevio.step

class Instance(
    val id: Long,
    val records: List<Record>,
    val cartesianPoint: Vec3? = null,
    val direction: Vec3? = null,
) {
    /**
     * A point takes precedence over a direction; with neither, the first record's type is used,
     * which throws when records is empty.
     */
    val type: String get() = when {
        cartesianPoint != null -> "CARTESIAN_POINT"
        direction != null -> "DIRECTION"
        else -> records.first().type
    }
    val params: List<V> get() = record(type)?.params ?: emptyList()
    fun record(type: String): Record? = when {
        type == "CARTESIAN_POINT" && cartesianPoint != null ->
            Record("CARTESIAN_POINT", listOf(V.Str(""), V.Lst(listOf(V.Num(cartesianPoint.x), V.Num(cartesianPoint.y), V.Num(cartesianPoint.z)))))
        type == "DIRECTION" && direction != null ->
            Record("DIRECTION", listOf(V.Str(""), V.Lst(listOf(V.Num(direction.x), V.Num(direction.y), V.Num(direction.z)))))
        else -> records.firstOrNull { it.type == type }
    }
}
