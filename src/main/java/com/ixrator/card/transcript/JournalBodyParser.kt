package com.ixrator.card.transcript

object JournalBodyParser {
    /** 从 body 提取 journal + highlights + mood；没有 journal 时返回 null。
     *  Flat string scan。 */
    fun parse(body: String): Triple<String, List<String>, String>? {
        // A missing or unterminated journal rejects the whole body; mood falls back to an empty
        // string and highlights to an empty list.
        val journal = extractString(body, "journal") ?: return null
        val mood = extractString(body, "mood_summary") ?: ""
        val highlights = extractArray(body, "highlights")
        return Triple(journal, highlights, mood)
    }

    /** 在 json 中找到 "key": "value" 并返回 value（处理转义）；字符串未闭合时返回 null。 */
    internal fun extractString(json: String, key: String): String? {
        // Takes the first occurrence of the quoted key anywhere in the text, ignoring nesting.
        val needle = "\"$key\""
        var i = json.indexOf(needle, 0)
        if (i < 0) return null
        i = json.indexOf(':', i).takeIf { it >= 0 } ?: return null
        // The value is read from the next quote after the colon, so only string values are
        // expected.
        val q1 = json.indexOf('"', i).takeIf { it >= 0 } ?: return null
        val sb = StringBuilder()
        var j = q1 + 1
        while (j < json.length) {
            val ch = json[j]
            // A backslash keeps just the following character: \" gives a quote, \n gives n.
            if (ch == '\\' && j + 1 < json.length) { sb.append(json[j + 1]); j += 2; continue }
            if (ch == '"') return sb.toString()
            sb.append(ch); j++
        }
        return null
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
            // Unquoted elements are skipped; a ']' inside quotes never ends the scan.
            if (ch == ']') break
            if (ch == '"') {
                val sb = StringBuilder()
                var k = j + 1
                var closed = false
                while (k < json.length) {
                    val c = json[k]
                    if (c == '\\' && k + 1 < json.length) { sb.append(json[k + 1]); k += 2; continue }
                    if (c == '"') { closed = true; break }
                    sb.append(c); k++
                }
                // An unterminated element stops the scan, keeping elements already read.
                if (closed) { result.add(sb.toString()); j = k + 1 } else break
            } else { j++ }
        }
        return result
    }

    /** 提取顶层 JSON array（[...]）的字符串元素。 */
    internal fun extractTopLevelArray(json: String): List<String> {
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
                    if (c == '\\' && k + 1 < json.length) { sb.append(json[k + 1]); k += 2; continue }
                    if (c == '"') { closed = true; break }
                    sb.append(c); k++
                }
                if (closed) { result.add(sb.toString()); j = k + 1 } else break
            } else { j++ }
        }
        return result
    }
}
