/*
 * Lists the kinds of snap a measurement point can carry in Snap's type field.
 */
package com.bralevio.measure

enum class SnapType {
    VERTEX,
    CENTER,
    EDGE,
    MID,
    QUARTER,
    FACE,
    FREE,
}
