/*
 * Enumerates the four categories a PmiAnnotation's kind field can take.
 */
package com.bralevio.step

enum class PmiAnnotationKind {
    DIMENSION,
    DATUM,
    GEOMETRIC_TOLERANCE,
    NOTE,
}
