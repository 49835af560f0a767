/*
 * Pulls journal fields out of a JSON-like body by plain string scanning, without a JSON parser.
 * parse reads the journal and mood_summary strings and the highlights array. Each key lookup takes
 * the first place its quoted name appears anywhere in the text, so a nested or repeated key is
 * matched by position. Every string reader decodes backslash escapes through appendEscape and ends
 * at the first quote that is not escaped.
 */
package com.ixrator.card.transcript

object JournalBodyParser {
    /** 从 body 提取 journal + highlights + mood；没有 journal 时返回 null。
     *  Flat string scan。 */
    fun parse(body: String): Triple<String, List<String>, String>? {
        // Only journal is required: a missing mood becomes an empty string and missing highlights
        // an empty list.
        val journal = extractString(body, "journal") ?: return null
        val mood = extractString(body, "mood_summary") ?: ""
        val highlights = extractArray(body, "highlights")
        return Triple(journal, highlights, mood)
    }

    /** 在 json 中找到 "key": "value" 并返回 value（处理转义）；字符串未闭合时返回 null。 */
    internal fun extractString(json: String, key: String): String? {
        val needle = "\"$key\""
        var i = json.indexOf(needle, 0)
        if (i < 0) return null
        i = json.indexOf(':', i).takeIf { it >= 0 } ?: return null
        // The value starts at the first quote after the colon, with any characters between them
        // skipped.
        val q1 = json.indexOf('"', i).takeIf { it >= 0 } ?: return null
        val sb = StringBuilder()
        var j = q1 + 1
        while (j < json.length) {
            val ch = json[j]
            // A backslash starts a JSON escape: \" gives a quote, \n a newline, \uXXXX its character.
            if (ch == '\\' && j + 1 < json.length) { j = appendEscape(sb, json, j); continue }
            if (ch == '"') return sb.toString()
            sb.append(ch); j++
        }
        return null
    }

    /** 把 json[i] 处的转义（\n、\t、\uXXXX 等）解码进 sb，返回转义之后的下标。 */
    private fun appendEscape(sb: StringBuilder, json: String, i: Int): Int {
        val e = json[i + 1]
        if (e == 'u' && i + 6 <= json.length) json.substring(i + 2, i + 6).toIntOrNull(16)?.let { sb.append(it.toChar()); return i + 6 }
        // Any other escaped character, such as a quote, a backslash or a slash, is appended as
        // itself.
        sb.append(when (e) { 'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; 'b' -> '\b'; 'f' -> '\u000C'; else -> e })
        return i + 2
    }

    /** 提取 "key": ["a", "b", ...] 以 String 列表返回。 */
    internal fun extractArray(json: String, key: String): List<String> {
        val needle = "\"$key\""
        var i = json.indexOf(needle, 0)
        if (i < 0) return emptyList()
        i = json.indexOf(':', i)
        val lb = json.indexOf('[', i); if (lb < 0) return emptyList()
        val result = mutableListOf<String>()
        var j = lb + 1
        while (j < json.length) {
            val ch = json[j]
            // A ']' inside a quoted element is consumed by the inner loop, so only one outside a
            // string ends the list.
            if (ch == ']') break
            if (ch == '"') {
                val sb = StringBuilder()
                var k = j + 1
                var closed = false
                while (k < json.length) {
                    val c = json[k]
                    if (c == '\\' && k + 1 < json.length) { k = appendEscape(sb, json, k); continue }
                    if (c == '"') { closed = true; break }
                    sb.append(c); k++
                }
                // An element with no closing quote ends the scan but keeps the elements already
                // read.
                if (closed) { result.add(sb.toString()); j = k + 1 } else break
            } else { j++ }
        }
        return result
    }

    /** 提取顶层 JSON array（[...]）的字符串元素。 */
    internal fun extractTopLevelArray(json: String): List<String> {
        // Uses the first '[' in the text, so ["a", 1, "b\n"] yields a and b followed by a newline.
        val lb = json.indexOf('[', 0); if (lb < 0) return emptyList()
        val result = mutableListOf<String>()
        var j = lb + 1
        while (j < json.length) {
            val ch = json[j]
            if (ch == ']') break
            if (ch == '"') {
                val sb = StringBuilder()
                var k = j + 1
                var closed = false
                while (k < json.length) {
                    val c = json[k]
                    if (c == '\\' && k + 1 < json.length) { k = appendEscape(sb, json, k); continue }
                    if (c == '"') { closed = true; break }
                    sb.append(c); k++
                }
                if (closed) { result.add(sb.toString()); j = k + 1 } else break
            } else { j++ }
        }
        return result
    }
}
