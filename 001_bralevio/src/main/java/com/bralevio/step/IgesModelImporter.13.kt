package com.bralevio.step

import java.util.Locale
import kotlin.jvm.internal.Ref

object IgesModelImporter : ModelImporter {

    // Splits an IGES text into its Global, Directory and Parameter sections and reads their entries and units.
    private object IgesParser {

        fun parse(
            text: String,
            diagnostics: MutableList<ImporterDiagnostic>,
            onProgress: ((Int) -> Unit)? = null,
        ): ParsedIges {
            val globalRecords = mutableListOf<IgesRecord>()
            val directoryRecords = mutableListOf<IgesRecord>()
            val parameterRecords = mutableListOf<IgesRecord>()
            // The line scan covers the first half of the progress range.
            val total = text.length.coerceAtLeast(1)
            var consumed = 0L
            val lastProgress = Ref.IntRef().apply { element = -1 }
            parseReport(lastProgress, onProgress, 0)
            for (line in text.lineSequence()) {
                consumed += line.length + 1L
                if (line.isBlank()) {
                    // Line scanning fills 0 to 50. The +1 counts the line break, and minOf caps
                    // the last line when it has none. For example, 500 of 1000 characters reports
                    // 25.
                    val progress = (minOf(consumed, total.toLong()) * 50L / total).toInt()
                    parseReport(lastProgress, onProgress, progress)
                    continue
                }
                record(line)?.let { row ->
                    when (row.section) {
                        'G' -> globalRecords += row
                        'D' -> directoryRecords += row
                        'P' -> parameterRecords += row
                    }
                }
                val progress = (minOf(consumed, total.toLong()) * 50L / total).toInt()
                parseReport(lastProgress, onProgress, progress)
            }
            parseReport(lastProgress, onProgress, 52)
            val global = parseGlobal(globalRecords, diagnostics)
            parseReport(lastProgress, onProgress, 56)
            val directory = parseDirectory(directoryRecords)
            parseReport(lastProgress, onProgress, 60)
            val parameters = parseParameters(
                parameterRecords,
                global,
                { progress -> parseReport(lastProgress, onProgress, 60 + progress * 36 / 100) },
            )
            parseReport(lastProgress, onProgress, 96)
            if (directory.isEmpty()) {
                diagnostics += ImporterDiagnostic(
                    ImporterDiagnosticSeverity.WARNING,
                    "IGES_DIRECTORY_EMPTY",
                    "IGES directory section was not recognized.",
                )
            }
            if (parameters.isEmpty()) {
                diagnostics += ImporterDiagnostic(
                    ImporterDiagnosticSeverity.WARNING,
                    "IGES_PARAMETERS_EMPTY",
                    "IGES parameter section was not recognized.",
                )
            }
            diagnostics += ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_UNITS",
                "IGES unit scale: 1 ${global.unitName} = ${fmt(global.unitScaleToMm)} mm.",
            )
            // Types are counted over directory and parameter entries together, so a type present
            // in both is counted in both.
            val typeCounts = (directory.map { it.type } + parameters.map { it.type })
                .groupingBy { it }
                .eachCount()
            parseReport(lastProgress, onProgress, 100)
            return ParsedIges(
                global,
                directory,
                parameters,
                typeCounts,
            )
        }

        private fun record(line: String): IgesRecord? {
            if (line.length >= 73) {
                val section = line[72]
                if (section in setOf('S', 'G', 'D', 'P', 'T')) {
                    // Parameter records keep data in the first 64 columns; columns 65 to 72 hold
                    // the directory pointer that groups them. The section letter sits in column 73
                    // and the sequence number follows it.
                    val dataWidth = if (section == 'P') 64 else 72
                    val directoryPointer =
                        if (section == 'P' && line.length >= 72) line.substring(64, 72).trim().toIntOrNull()
                        else null
                    // A missing or non-numeric sequence number becomes 0.
                    val seq = line.drop(73).trim().toIntOrNull() ?: 0
                    return IgesRecord(section, line.take(dataWidth).trimEnd(), seq, directoryPointer)
                }
            }
            // Lines shorter than 73 characters, or without a known letter in column 73, fall back
            // to this pattern: data, then a section letter, then digits. These records get a null
            // directory pointer, so all of their parameter records pool into one group.
            val match = LEGACY_RECORD_REGEX.matchEntire(line) ?: return null
            return IgesRecord(
                match.groupValues[2][0],
                match.groupValues[1].trimEnd(),
                match.groupValues[3].toIntOrNull() ?: 0,
                null,
            )
        }

        private val LEGACY_RECORD_REGEX = Regex("^(.*?)([SGDPT])\\s*(\\d+)\\s*$")

        private fun parseDirectory(records: List<IgesRecord>): List<IgesDirectoryEntry> {
            val entries = mutableListOf<IgesDirectoryEntry>()
            var index = 0
            // Directory entries span two records. An odd trailing record is ignored.
            while (index + 1 < records.size) {
                val first = records[index]
                val first8 = first.data.fields()
                val second8 = records[index + 1].data.fields()
                val type = first8.getOrNull(0)?.toIntOrNull()
                val parameterPointer = first8.getOrNull(1)?.toIntOrNull()
                if (type != null && parameterPointer != null) {
                    entries += IgesDirectoryEntry(
                        first.seq,
                        type,
                        parameterPointer,
                        first8.getOrNull(6)?.toIntOrNull()?.takeIf { it > 0 },
                        second8.getOrNull(3)?.toIntOrNull() ?: 0,
                        second8.getOrNull(7)?.trim().orEmpty(),
                    )
                }
                // The index advances by two even when a pair is rejected, which keeps later pairs
                // aligned.
                index += 2
            }
            return entries
        }

        private fun parseGlobal(records: List<IgesRecord>, diagnostics: MutableList<ImporterDiagnostic>): IgesGlobalInfo {
            if (records.isEmpty()) {
                return IgesGlobalInfo()
            }
            // Global data may continue across records, so they are joined in sequence order.
            val sortedRecords = records.sortedBy { it.seq }
            val joined = sortedRecords.joinToString(separator = "") { it.data }
            // The first pass uses the default ',' and ';' only to read the declared delimiters
            // from fields 0 and 1. The second pass re-splits the text with them.
            val defaults = splitParameters(joined, ',', ';')
            val parameterDelimiter = defaults.getOrNull(0)?.firstOrNull() ?: ','
            val recordDelimiter = defaults.getOrNull(1)?.firstOrNull() ?: ';'
            val parameters = splitParameters(joined, parameterDelimiter, recordDelimiter)
            // A missing, non-finite or non-positive model scale falls back to 1.0, so it never
            // zeroes or flips coordinates.
            val modelScale = parameters.getOrNull(12)?.let(::parseNumber)?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
            val unitFlag = parameters.getOrNull(13)?.trim()?.toIntOrNull()
            val unitName = parameters.getOrNull(14)?.trim()?.uppercase(Locale.US).orEmpty()
            val unitScale = unitScaleToMillimetres(unitFlag, unitName)
            // The warning is raised only when both the flag and the name are absent.
            if (unitFlag == null && unitName.isBlank()) {
                diagnostics += ImporterDiagnostic(
                    ImporterDiagnosticSeverity.WARNING,
                    "IGES_UNITS_DEFAULTED",
                    "IGES Global Section did not provide units; assuming millimetres.",
                )
            }
            // The stored scale is the unit scale times the model scale. For example, a unit scale
            // of 10 with a model scale of 0.5 gives 5 mm per unit.
            return IgesGlobalInfo(
                parameterDelimiter,
                recordDelimiter,
                unitScale * modelScale,
                unitName.ifBlank { "MM" },
            )
        }

        private fun parseParameters(
            records: List<IgesRecord>,
            global: IgesGlobalInfo,
            onProgress: ((Int) -> Unit)? = null,
        ): List<IgesParameterEntity> {
            if (records.isEmpty()) {
                return emptyList()
            }
            val output = mutableListOf<IgesParameterEntity>()
            // Records are sorted by directory pointer, then by sequence, so an entity spread over
            // several lines is joined in order before it is split on the record delimiter. Null
            // pointers sort first.
            val sortedRecords = records.sortedWith(compareBy<IgesRecord> { it.directoryPointer }.thenBy { it.seq })
            var index = 0
            val lastProgress = Ref.IntRef().apply { element = -1 }
            parseParametersReport(sortedRecords, lastProgress, onProgress, 0)
            while (index < sortedRecords.size) {
                val directoryPointer = sortedRecords[index].directoryPointer
                val raw = StringBuilder()
                while (index < sortedRecords.size && sortedRecords[index].directoryPointer == directoryPointer) {
                    raw.append(sortedRecords[index].data)
                    index++
                }
                parseParameterRecords(raw, directoryPointer, global, output)
                parseParametersReport(sortedRecords, lastProgress, onProgress, index)
            }
            parseParametersReport(sortedRecords, lastProgress, onProgress, sortedRecords.size)
            return output
        }

        private fun parseParameterRecords(
            raw: CharSequence,
            directoryPointer: Int?,
            global: IgesGlobalInfo,
            output: MutableList<IgesParameterEntity>,
        ) {
            var start = 0
            for (i in raw.indices) {
                if (raw[i] == global.recordDelimiter) {
                    parseParameterEntity(raw, start, i, directoryPointer, global)?.let(output::add)
                    start = i + 1
                }
            }
            // Keep a trailing entity that lacks the closing record delimiter.
            if (start < raw.length) {
                parseParameterEntity(raw, start, raw.length, directoryPointer, global)?.let(output::add)
            }
        }

        private fun parseParameterEntity(
            raw: CharSequence,
            startInput: Int,
            endInput: Int,
            directoryPointer: Int?,
            global: IgesGlobalInfo,
        ): IgesParameterEntity? {
            var start = startInput
            var end = endInput
            while (start < end && raw[start].isWhitespace()) start += 1
            while (end > start && raw[end - 1].isWhitespace()) end -= 1
            // A segment that is empty after trimming, such as the gap in ";;", yields no entity.
            if (start >= end) return null
            val type = Ref.ObjectRef<Int?>()
            val values = ArrayList<Double>()
            val tokenStart = Ref.IntRef().apply { element = start }
            val tokenHasText = Ref.BooleanRef()
            var i = start
            while (i < end) {
                val tokenBegin = i
                while (i < end && raw[i].isDigit()) i += 1
                // Skip Hollerith strings (nH...) so delimiters inside them are not taken as separators.
                if (i > tokenBegin && i < end && (raw[i] == 'H' || raw[i] == 'h')) {
                    val byteCount = parseIntToken(raw, tokenBegin, i)
                    if (byteCount != null) {
                        tokenHasText.element = true
                        // minOf stops a Hollerith count longer than the remaining text from
                        // running past the entity.
                        i = minOf(end, i + 1 + byteCount)
                        continue
                    }
                }
                // No digits were consumed here, so check for a delimiter. The index then advances
                // one character so the loop always progresses.
                if (i == tokenBegin) {
                    if (raw[i] == global.parameterDelimiter || raw[i] == global.recordDelimiter) {
                        // A token that emitParameterToken rejects discards the whole entity, not
                        // just that value.
                        if (!emitParameterToken(tokenStart, raw, tokenHasText, type, values, i)) return null
                        tokenStart.element = i + 1
                        tokenHasText.element = false
                    }
                    i += 1
                }
            }
            if (!emitParameterToken(tokenStart, raw, tokenHasText, type, values, end)) return null
            // An entity with no readable type is dropped.
            return IgesParameterEntity(type.element ?: return null, values, "", directoryPointer)
        }

        private fun parseIntToken(raw: CharSequence, start: Int, end: Int): Int? =
            raw.subSequence(start, end).toString().toIntOrNull()

        private fun parseNumber(raw: CharSequence, start: Int, end: Int): Double? {
            if (start >= end) return null
            // A lone '$' or '*' means no value, so it is returned as null.
            if (end == start + 1 && (raw[start] == '$' || raw[start] == '*')) return null
            var needsFortranExponent = false
            for (i in start until end) {
                // Fortran exponents use D, so "1.5D3" becomes "1.5E3", which is 1500.0. The scan
                // avoids building replaced strings when no D is present.
                if (raw[i] == 'D' || raw[i] == 'd') {
                    needsFortranExponent = true
                    break
                }
            }
            val token = raw.subSequence(start, end).toString()
            return if (needsFortranExponent) {
                token.replace('D', 'E').replace('d', 'E').toDoubleOrNull()
            } else {
                token.toDoubleOrNull()
            }
        }

        private fun splitRecords(raw: String, recordDelimiter: Char): List<String> {
            val result = mutableListOf<String>()
            var start = 0
            for (i in raw.indices) {
                if (raw[i] == recordDelimiter) {
                    result += raw.substring(start, i)
                    start = i + 1
                }
            }
            if (start < raw.length) result += raw.substring(start)
            return result
        }

        /**
         * Padding to 72 always yields nine 8-character fields, so short lines give blank fields
         * instead of missing ones.
         */
        private fun String.fields(): List<String> =
            padEnd(72, ' ').chunked(8).map { it.trim() }

        private fun parseNumber(token: String): Double? {
            if (token.isBlank() || token == "$" || token == "*") return null
            return token.replace('D', 'E').replace('d', 'E').toDoubleOrNull()
        }

    }

}
