/*
 * Parses STEP Part-21 text into a StepFile that holds the header records and a map of entity
 * instances keyed by their numeric id. A single recursive-descent Parser moves one shared cursor
 * through the text. parseFile first finds the HEADER and DATA sections, then reads header records
 * and "#id = body;" instances from them. Each instance first tries a fast path for CARTESIAN_POINT
 * and DIRECTION, and rewinds to general record parsing if that path fails. Malformed input is
 * mostly handled by skipping characters or degrading values, and PARSE_RECOVERY issues are
 * reported only when a diagnostics builder is given.
 */
package com.bralevio.step

/** Minimal STEP Part-21 parser. Comments are skipped; CARTESIAN_POINT and DIRECTION instances are kept in compact form. */
object Part21 {
    /**
     * Entry point that passes no diagnostics builder, so recovery events are dropped instead of
     * recorded.
     */
    fun parse(text: CharSequence): StepFile = Parser(text, diagnostics = null).parseFile()

    /**
     * Same parse, but every recovery (stray token, bad number, enum or id) is added to the given
     * builder when it is non-null.
     */
    internal fun parse(text: CharSequence, diagnostics: StepDiagnosticsBuilder?): StepFile =
        Parser(text, diagnostics).parseFile()

    private class Parser(
        val s: CharSequence,
        val diagnostics: StepDiagnosticsBuilder?,
    ) {
        // Cursor shared by every reader. Each method starts at i and leaves it just past what it
        // consumed, so callers must invoke readers in token order.
        var i = 0
        val n = s.length
        // Interning caches for this parser, so repeated enum names and type names share one object
        // each.
        private val enumCache = HashMap<String, V.Enum>()
        private val identCache = HashMap<String, String>()

        fun parseFile(): StepFile {
            val header = ArrayList<Record>()
            // Initial capacity assumes roughly one instance per 96 characters, clamped to a range.
            // For example, 960,000 characters gives 10,000, while 50,000 characters gives 520,
            // which is raised to 1024.
            val entities = HashMap<Long, Instance>((n / 96).coerceIn(1024, 1_500_000))

            // Both section starts are found up front by a separate scan that ignores strings and
            // comments, and each points just past its keyword's semicolon.
            val hStart = findSection("HEADER")
            val dStart = findSection("DATA")
            if (hStart >= 0) {
                i = hStart
                while (i < n) {
                    skipWs()
                    if (matches("ENDSEC")) { i += 6; skipWs(); expect(';'); break }
                    if (peek() == null) break
                    // recordStart lets the loop force one character of progress when parseRecord
                    // consumes nothing, such as on a stray '='. The DATA check stops the header
                    // loop from running into instances when ENDSEC is missing.
                    val recordStart = i
                    header.add(parseRecord()); skipWs(); if (peek() == ';') i++
                    if (i == recordStart) i++
                    if (dStart >= 0 && i > dStart) break
                }
            }
            // With no DATA keyword, instances are searched for from offset 0.
            i = if (dStart >= 0) dStart else 0
            while (i < n) {
                skipWs()
                val c = peek() ?: break
                if (c == '#') {
                    val inst = parseInstance()
                    // If an id appears twice, the later instance replaces the earlier one.
                    entities[inst.id] = inst
                } else if (matches("ENDSEC") || matches("END-ISO-10303-21")) {
                    break
                } else {
                    // Any other token is skipped up to the next semicolon outside a quoted string.
                    diagnostics?.add(StepIssueKind.PARSE_RECOVERY, "STRAY_TOKEN", null, "Skipped unexpected token in DATA section")
                    skipToSemicolon()
                }
            }
            return StepFile(entities, header)
        }

        fun parseInstance(): Instance {
            expect('#')
            val id = readId()
            skipWs(); expect('='); skipWs()
            val bodyStart = i
            // bodyStart is kept because a failed fast path may already have consumed the type name
            // and part of the parameters.
            val compact = tryParseCompactInstance(id)
            if (compact != null) {
                skipWs(); if (peek() == ';') i++
                return compact
            }
            i = bodyStart
            val records = parseBody()
            skipWs(); if (peek() == ';') i++
            return Instance(id, records)
        }

        fun tryParseCompactInstance(id: Long): Instance? {
            // A body that starts with '(' is a multi-record (complex) instance, which the fast
            // path does not handle.
            val type = if (peek() == '(') return null else readIdent()
            if (type != "CARTESIAN_POINT" && type != "DIRECTION") return null
            skipWs(); if (peek() != '(') return null
            val v = parseNamedTripleRecord() ?: return null
            return if (type == "CARTESIAN_POINT") Instance(id, emptyList(), cartesianPoint = v)
                   else Instance(id, emptyList(), direction = v)
        }

        fun parseNamedTripleRecord(): Vec3? {
            expect('('); skipWs()
            // The first parameter, normally a name string, is read only to move past it. The fast
            // path also gives up unless it is followed by a comma.
            if (peek() == '\'') readString() else parseValue()
            skipWs(); if (peek() != ',') return null
            i++
            val v = parseDoubleTripleList() ?: return null
            skipWs(); if (peek() != ')') return null
            i++
            return v
        }

        // Accepts two or more numbers. Only the first three are stored, and any further ones are
        // parsed and dropped. For example, (1.,2.) gives Vec3(1.0, 2.0, 0.0) because the array
        // starts zeroed. An empty () gives null, so the instance falls back to general parsing.
        fun parseDoubleTripleList(): Vec3? {
            skipWs(); if (peek() != '(') return null
            i++
            val values = DoubleArray(3)
            var count = 0
            while (true) {
                skipWs()
                if (peek() == ')') { i++; break }
                val d = readNumberDouble() ?: return null
                if (count < values.size) values[count] = d
                count++
                skipWs()
                if (peek() == ',') { i++; continue }
                if (peek() == ')') { i++ } else return null
                break
            }
            if (count < 2) return null
            return Vec3(values[0], values[1], values.getOrElse(2) { 0.0 })
        }

        fun parseBody(): List<Record> {
            skipWs()
            // A body without an opening parenthesis is one simple record. A parenthesised body
            // holds several records, each of which is parsed in turn.
            if (peek() != '(') return listOf(parseRecord())
            i++
            val recs = ArrayList<Record>()
            while (true) {
                skipWs()
                val c = peek() ?: break
                if (c == ')') { i++; break }
                val recordStart = i
                val rec = parseRecord()
                // Skip a character that cannot start a record and keep reading records
                if (i == recordStart) { i++; continue }
                recs.add(rec)
            }
            return recs
        }

        fun parseRecord(): Record {
            skipWs()
            val type = readIdent()
            skipWs()
            // A record with no parameter parentheses gets an empty parameter list.
            val params = if (peek() == '(') parseParamList() else emptyList()
            return Record(type, params)
        }

        fun parseParamList(): List<V> {
            expect('(')
            val items = ArrayList<V>()
            skipWs()
            if (peek() == ')') { i++; return items }
            while (true) {
                items.add(parseValue())
                skipWs()
                val c = peek()
                if (c == ',') { i++; continue }
                if (c == ')') { i++; return items }
                // Skip an unexpected separator and keep reading values
                if (c != null) { i++; continue }
                // Reached only at end of input, so an unterminated list returns the values read so
                // far.
                return items
            }
        }

        fun parseValue(): V {
            skipWs()
            val c = peek() ?: return V.Nil
            return when {
                c == '#' -> { i++; V.Ref(readId()) }
                c == '\'' -> V.Str(readString())
                // A dot followed by a digit starts a number such as .5. Otherwise the dot starts
                // an enum such as .T.
                c == '.' -> if (i + 1 < n && s[i + 1].isDigit()) readNumber() else readEnum()
                c == '(' -> V.Lst(parseParamList())
                c == '$' -> { i++; V.Nil }
                c == '*' -> { i++; V.Star }
                c == '-' || c == '+' || c.isDigit() -> readNumber()
                // A name followed by '(' becomes a typed value such as LENGTH_MEASURE(2.0). A bare
                // name becomes a keyword.
                c.isLetter() || c == '_' -> readKeywordOrTyped()
                else -> { i++; V.Nil }
            }
        }

        fun readKeywordOrTyped(): V {
            val name = readIdent()
            skipWs()
            return if (peek() == '(') V.Typed(name, parseParamList()) else V.Keyword(name)
        }

        // A run of characters that Double parsing rejects becomes 0.0, so the parameter count
        // stays intact.
        fun readNumber(): V = V.Num(readNumberDouble() ?: run {
            diagnostics?.add(StepIssueKind.PARSE_RECOVERY, "NUMBER", null, "Malformed numeric value degraded to 0")
            0.0
        })

        fun readNumberDouble(): Double? {
            val start = i
            if (peek() == '+' || peek() == '-') i++
            while (i < n) {
                val c = s[i]
                if (c.isDigit() || c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') i++ else break
            }
            return try { s.subSequence(start, i).toString().toDouble() } catch (_: NumberFormatException) { null }
        }

        // Handles doubled quotes and the \X2\…\X0\, \X\, \S\ and \\ escapes. For example, 'It''s'
        // gives It's. Without a closing quote, reading runs to the end of the text.
        fun readString(): String {
            expect('\'')
            val sb = StringBuilder()
            while (i < n) {
                val c = s[i]
                if (c == '\'') {
                    if (i + 1 < n && s[i + 1] == '\'') { sb.append('\''); i += 2 } else { i++; break }
                } else if (c == '\\') {
                    if (s.regionMatches(i, "\\X2\\", 0, 4)) {
                        i += 4
                        // Reads one UTF-16 code unit from each group of four hex digits until \X0\
                        // or a non-hex group appears.
                        while (i + 3 < n && !s.regionMatches(i, "\\X0\\", 0, 4)) {
                            val cu = hex(i, 4); if (cu < 0) break
                            sb.append(cu.toChar()); i += 4
                        }
                        if (s.regionMatches(i, "\\X0\\", 0, 4)) i += 4
                    } else if (s.regionMatches(i, "\\X\\", 0, 3)) {
                        val b = hex(i + 3, 2); if (b >= 0) { sb.append(b.toChar()); i += 5 } else { sb.append('\\'); i++ }
                    } else if (s.regionMatches(i, "\\S\\", 0, 3) && i + 3 < n) {
                        // \S\ shifts the next character up by 128. For example, \S\A becomes code
                        // 65 + 128 = 193.
                        sb.append((s[i + 3].code + 128).toChar()); i += 4
                    } else if (i + 1 < n && s[i + 1] == '\\') { sb.append('\\'); i += 2
                    } else { sb.append('\\'); i++ }
                } else { sb.append(c); i++ }
            }
            return sb.toString().ifEmpty { "" }
        }

        fun readEnum(): V {
            expect('.')
            val start = i
            while (i < n) {
                // The name ends at any delimiter, so a missing closing dot still gives a name and
                // only triggers a diagnostic.
                val c = s[i]; if (c == '.' || c == ',' || c == '(' || c == ')' || c == ';' || c == '=' || c.isWhitespace()) break; i++
            }
            val name = s.subSequence(start, i).toString()
            if (peek() != '.') {
                diagnostics?.add(StepIssueKind.PARSE_RECOVERY, "ENUM", null, "Malformed enum missing closing dot")
            } else {
                i++
            }
            return enumCache.getOrPut(name) { V.Enum(name) }
        }

        // Digits are accumulated directly, with an overflow check made before each multiply.
        fun readId(): Long {
            val start = i
            val neg = peek() == '-'
            if (peek() == '+' || peek() == '-') i++
            var v = 0L
            var any = false
            var overflow = false
            while (i < n) { val c = s[i]; if (c in '0'..'9') {
                val d = (c - '0').toLong()
                if (v > (Long.MAX_VALUE - d) / 10) overflow = true
                v = v * 10 + d
                any = true
                i++
            } else break }
            // When there are no digits or the value overflowed, parsing falls back to toLongOrNull
            // on the raw text. For example, "-9223372036854775808" sets the overflow flag but
            // still parses to Long.MIN_VALUE, while anything larger degrades to 0.
            if (!any || overflow) {
                val raw = s.subSequence(start, i).toString()
                return raw.toLongOrNull()?.also { return it }
                    ?: run {
                        diagnostics?.add(StepIssueKind.PARSE_RECOVERY, "ENTITY_ID", null, "Malformed entity id degraded to 0")
                        0L
                    }
            }
            return if (neg) -v else v
        }

        fun readIdent(): String {
            val start = i
            // Returns an empty string when the cursor is not on a letter, digit or underscore, and
            // then leaves i unchanged.
            while (i < n && (s[i].isLetterOrDigit() || s[i] == '_')) i++
            val raw = s.subSequence(start, i).toString()
            return identCache.getOrPut(raw) { raw }
        }

        fun skipWs() {
            while (i < n) {
                val c = s[i]
                // Block comments count as whitespace. With an unterminated comment, i ends at or
                // past n, which peek and every i < n loop treat as end of input.
                if (c == '/' && i + 1 < n && s[i + 1] == '*') {
                    i += 2
                    while (i + 1 < n && !(s[i] == '*' && s[i + 1] == '/')) i++
                    i += 2
                } else if (c.isWhitespace()) i++ else break
            }
        }

        fun skipToSemicolon() {
            // Quoted strings are consumed whole, so a semicolon inside one does not end the skip.
            while (i < n) { val c = s[i]; if (c == '\'') { readString(); continue }; if (c == ';') { i++; return }; i++ }
        }

        /** Returns the offset just after `kw;`, ignoring strings and comments, or -1 if absent. */
        fun findSection(kw: String): Int {
            // Scans with its own index j, so the parser's cursor is untouched.
            var j = 0
            while (j < n) {
                val c = s[j]
                if (c == '\'') {
                    j++
                    while (j < n) {
                        if (s[j] == '\'') {
                            if (j + 1 < n && s[j + 1] == '\'') j += 2 else { j++; break }
                        } else j++
                    }
                    continue
                }
                if (c == '/' && j + 1 < n && s[j + 1] == '*') {
                    j += 2
                    while (j + 1 < n && !(s[j] == '*' && s[j + 1] == '/')) j++
                    j += 2
                    continue
                }
                if (s.regionMatches(j, kw, 0, kw.length)) {
                    // The keyword must not follow an identifier character, so FILE_DATA; is not
                    // taken as DATA. It must also be followed only by whitespace and then a
                    // semicolon.
                    val before = if (j > 0) s[j - 1] else ' '
                    if (!before.isLetterOrDigit() && before != '_') {
                        var k = j + kw.length
                        while (k < n && s[k].isWhitespace()) k++
                        if (k < n && s[k] == ';') return k + 1
                    }
                }
                j++
            }
            return -1
        }

        // Returns -1 if the range runs past the end or holds a non-hex character. For example,
        // "00E9" gives 233.
        fun hex(at: Int, len: Int): Int {
            if (at + len > n) return -1
            var v = 0
            for (k in 0 until len) { val d = Character.digit(s[at + k], 16); if (d < 0) return -1; v = v * 16 + d }
            return v
        }

        // Checks only the prefix at the cursor with no word boundary, so "ENDSECX" also matches
        // "ENDSEC".
        fun matches(kw: String) = s.regionMatches(i, kw, 0, kw.length)
        fun peek() = if (i < n) s[i] else null
        // A mismatch leaves the cursor where it is, without reporting.
        fun expect(c: Char) { if (i < n && s[i] == c) i++ }
    }
}
