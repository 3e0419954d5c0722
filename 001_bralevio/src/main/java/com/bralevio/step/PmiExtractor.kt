/*
 * Turns the records of a parsed step file into PmiAnnotation values by matching each record's
 * uppercased type against three name lists: dimensions, tolerances and datums. Entities are
 * visited in ascending id order, and each record's parameters are rendered to text by pmiValue.
 * Labels come from readableType. The collected list is then deduplicated and capped at 250
 * entries.
 */
package com.bralevio.step

import java.util.Locale

object PmiExtractor {
    private val dimensionNames = setOf(
        "DIMENSIONAL_LOCATION",
        "DIMENSIONAL_SIZE",
        "ANGULAR_LOCATION",
        "ANGULAR_SIZE",
        "LINEAR_DIMENSION",
        "RADIAL_DIMENSION",
        "DIAMETER_DIMENSION"
    )

    private val toleranceMarkers = listOf(
        "TOLERANCE",
        "GEOMETRIC_TOLERANCE",
        "DATUM_REFERENCE"
    )

    private val datumMarkers = listOf(
        "DATUM",
        "DATUM_FEATURE",
        "DATUM_TARGET"
    )

    /**
     * Ids use the running size of the whole output list, not a per-entity count. If three
     * annotations already exist, entity 7 gets "PMI-7-4". Sorting by id makes both the numbering
     * and which duplicate distinctBy keeps repeatable.
     */
    fun extract(file: StepFile): List<PmiAnnotation> {
        val out = mutableListOf<PmiAnnotation>()
        file.entities.values.sortedBy { it.id }.forEach { inst ->
            inst.records.forEach { record ->
                val type = record.type.uppercase(Locale.US)
                when {
                    /**
                     * Branch order decides the kind: a type starting with a dimension name is a dimension
                     * even if it also names a tolerance, and "DATUM_REFERENCE" is caught as a
                     * tolerance before the datum branch.
                     */
                    dimensionNames.any(type::startsWith) -> {
                        out += PmiAnnotation(
                            id = "PMI-${inst.id}-${out.size + 1}",
                            kind = PmiAnnotationKind.DIMENSION,
                            label = readableType(type),
                            value = record.params.joinToString(" ") { pmiValue(it) }.take(160),
                            sourceEntityId = inst.id,
                            anchored = record.params.any { it is V.Ref }
                        )
                    }
                    toleranceMarkers.any(type::contains) -> {
                        // Blank renderings are dropped, so the frame value is the first non-blank
                        // parameter. Datums are short texts of at most four characters that
                        // contain a letter, up to four of them. "A" qualifies, while "0.05" and
                        // "#12" do not.
                        val params = record.params.map(::pmiValue).filter { it.isNotBlank() }
                        out += PmiAnnotation(
                            id = "PMI-${inst.id}-${out.size + 1}",
                            kind = PmiAnnotationKind.GEOMETRIC_TOLERANCE,
                            label = readableType(type),
                            value = params.joinToString(" ").take(160),
                            sourceEntityId = inst.id,
                            anchored = record.params.any { it is V.Ref },
                            toleranceFrame = ToleranceFrame(
                                symbol = readableType(type),
                                value = params.firstOrNull().orEmpty(),
                                datums = params.filter { it.length <= 4 && it.any(Char::isLetter) }.take(4)
                            )
                        )
                    }
                    datumMarkers.any(type::contains) -> {
                        // The first non-blank string parameter becomes the label, falling back to
                        // the readable type. It is cut to 60 characters for the annotation and 12
                        // for the datum.
                        val label = record.params.firstNotNullOfOrNull { (it as? V.Str)?.s?.takeIf(String::isNotBlank) }
                            ?: readableType(type)
                        out += PmiAnnotation(
                            id = "PMI-${inst.id}-${out.size + 1}",
                            kind = PmiAnnotationKind.DATUM,
                            label = label.take(60),
                            value = readableType(type),
                            sourceEntityId = inst.id,
                            anchored = record.params.any { it is V.Ref },
                            datum = DatumFeature(label.take(12), inst.id)
                        )
                    }
                }
            }
        }
        // Keep one annotation per kind and source entity.
        return out.distinctBy { it.kind to it.sourceEntityId }.take(250)
    }

    /**
     * "GEOMETRIC_TOLERANCE" becomes "Geometric Tolerance". Empty pieces from doubled underscores
     * are skipped.
     */
    private fun readableType(type: String): String =
        type.lowercase(Locale.US).split('_').filter(String::isNotBlank).joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.US) } }

    private fun pmiValue(value: V): String = when (value) {
        is V.Str -> value.s
        is V.Num -> String.format(Locale.US, "%.6f", value.v).trimEnd('0').trimEnd('.').ifBlank { "0" }
        is V.Enum -> value.name
        is V.Ref -> "#${value.id}"
        is V.Keyword -> value.name
        is V.Typed -> "${value.type}(${value.params.joinToString(",") { pmiValue(it) }})"
        is V.Lst -> value.items.joinToString(" ") { pmiValue(it) }
        // These render as empty text. The tolerance branch filters it out, but the dimension value
        // joins it as is.
        V.Nil, V.Star -> ""
    }
}
