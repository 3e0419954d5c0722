package com.bralevio.step

import kotlin.jvm.internal.Ref

object IgesModelImporter : ModelImporter {

    private data class ParsedIges(
        val global: IgesGlobalInfo,
        val directoryEntries: List<IgesDirectoryEntry>,
        val parameterEntities: List<IgesParameterEntity>,
        val entityTypes: Map<Int, Int>
    )

    private object IgesParser {
        private fun splitParameters(
            raw: String,
            parameterDelimiter: Char,
            recordDelimiter: Char
        ): List<String> {
            val out = ArrayList<String>()
            val cur = StringBuilder()
            var i = 0
            while (i < raw.length) {
                val start = i
                while (i < raw.length && raw[i].isDigit()) i++
                // Hollerith string: <count>H followed by count literal characters
                if (i > start && i < raw.length && (raw[i] == 'H' || raw[i] == 'h')) {
                    // A count too large for Int gives null, so its digits are kept as ordinary
                    // text.
                    val n = raw.substring(start, i).toIntOrNull()
                    if (n != null) {
                        i++
                        val end = minOf(raw.length, i + n)
                        cur.append(raw.substring(i, end))
                        // Advances by the full count even when it was clamped, which ends the
                        // loop.
                        i += n
                        continue
                    }
                }
                // Digits with no H after them stay in the current token, e.g. "3HA,B,5" yields
                // "A,B" then "5".
                if (i != start) {
                    cur.append(raw.substring(start, i))
                    continue
                }
                val c = raw[i++]
                if (c == parameterDelimiter || c == recordDelimiter) {
                    out.add(cur.toString())
                    cur.clear()
                } else {
                    cur.append(c)
                }
            }
            // A trailing delimiter adds no empty last token, though ",," in the middle still
            // yields one.
            if (cur.isNotEmpty()) out.add(cur.toString())
            return out
        }

        // Maps the IGES global unit flag (or, failing that, the unit name) to a millimetre scale.
        private fun unitScaleToMillimetres(unitFlag: Int?, unitName: String): Double {
            return when (unitFlag) {
                1 -> 25.4
                2 -> 1.0
                4 -> 304.8
                5 -> 1609344.0
                6 -> 1000.0
                7 -> 1_000_000.0
                8 -> 0.0254
                9 -> 0.001
                10 -> 10.0
                11 -> 0.0000254
                else -> when {
                    unitName.contains("IN") -> 25.4
                    unitName.contains("FOOT") || unitName.contains("FT") -> 304.8
                    unitName.contains("MICRON") || unitName == "UM" -> 0.001
                    unitName.contains("CM") -> 10.0
                    unitName.contains("METER") || unitName == "M" -> 1000.0
                    else -> 1.0
                }
            }
        }

        private fun parseReport(
            lastProgress: Ref.IntRef,
            onProgress: ((Int) -> Unit)?,
            progress: Int
        ) {
            val safe = progress.coerceIn(0, 100)
            // Only strictly rising values are reported, so repeats and regressions are never
            // passed on.
            if (safe > lastProgress.element) {
                onProgress?.invoke(safe)
                lastProgress.element = safe
            }
        }

        private fun parseParametersReport(
            sorted: List<IgesRecord>,
            lastProgress: Ref.IntRef,
            onProgress: ((Int) -> Unit)?,
            index: Int
        ) {
            // Widened to Long so index * 100 cannot overflow, and the divisor is at least 1 so an
            // empty list gives 0. Example: index 50 of 200 reports 25.
            val progress = ((index * 100L) / sorted.size.coerceAtLeast(1)).toInt()
            if (progress > lastProgress.element) {
                onProgress?.invoke(progress)
                lastProgress.element = progress
            }
        }

        // The first numeric token is the entity type; later ones are collected as values.
        private fun emitToken(
            tokenStart: Ref.IntRef,
            raw: CharSequence,
            tokenHasText: Ref.BooleanRef,
            type: Ref.ObjectRef<Int?>,
            values: ArrayList<Double>,
            tokenEnd: Int
        ): Boolean {
            var s = tokenStart.element
            var e = tokenEnd
            while (s < e && raw[s].isWhitespace()) s++
            while (e > s && raw[e - 1].isWhitespace()) e--
            if (s >= e) return true
            // A text token is accepted only once the entity type is known.
            if (tokenHasText.element) return type.element != null
            if (type.element == null) {
                // Returns false only when the first non-blank token is not an integer.
                type.element = parseIntToken(raw, s, e) ?: return false
            } else {
                // Tokens that fail to parse as numbers are dropped without failing.
                parseNumber(raw, s, e)?.let { values.add(it) }
            }
            return true
        }
    }

    private data class IgesRecord(
        val section: Char,
        val data: String,
        val seq: Int,
        val directoryPointer: Int?
    )

    private data class IgesSurfaceGrid(
        val points: List<Vec3>,
        val uSteps: Int,
        val vSteps: Int
    )

    private data class IgesTransform(
        val r: DoubleArray,
        val t: Vec3
    ) {
        fun apply(p: Vec3): Vec3 {
            return Vec3(
                r[0] * p.x + r[1] * p.y + r[2] * p.z + t.x,
                r[3] * p.x + r[4] * p.y + r[5] * p.z + t.y,
                r[6] * p.x + r[7] * p.y + r[8] * p.z + t.z
            )
        }

        /**
         * Uses r alone, so directions ignore the translation t.
         */
        fun applyDir(v: Vec3): Vec3 {
            return Vec3(
                r[0] * v.x + r[1] * v.y + r[2] * v.z,
                r[3] * v.x + r[4] * v.y + r[5] * v.z,
                r[6] * v.x + r[7] * v.y + r[8] * v.z
            )
        }
    }

    private data class IgesTrimmedSurface(
        val surfacePointer: Int,
        val outerBoundaryPointer: Int?,
        val innerBoundaryPointers: List<Int>
    )

    private data class IgesVertexList(
        val vertices: List<Vec3>
    )
}
