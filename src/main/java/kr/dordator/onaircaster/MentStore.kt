/*
 * Parses and saves announcement lines, kept as one string in the "ui" shared preferences. The raw
 * setter tidies each line as it is saved, and items() turns the saved text into timed or
 * track-bound items. Both split a line at its last '#' or '＃', so a hash inside the text stays
 * part of the text. remove() rewrites raw without every line whose trimmed form equals the item's
 * line, so duplicate lines all go at once.
 */
package kr.dordator.onaircaster

import android.content.Context

/**
 * 멘트 목록. 한 줄에 하나씩 "멘트 # 조건" 형식.
 *   멘트 # 15:24        시각 멘트 (시:분)
 *   멘트 # 3            트랙 멘트 (숫자 뒤에 시작/중간/끝을 붙여 위치 지정, 없으면 시작)
 *   멘트 # 3 끝
 * '#' 대신 전각 '＃', ':' 대신 전각 '：'도 받는다.
 */
class MentStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /** 저장된 원문. 저장할 때 줄마다 tidy를 거친다. */
    var raw: String
        get() = prefs.getString(KEY, "") ?: ""
        set(v) { prefs.edit().putString(KEY, v.lines().joinToString("\n") { tidy(it) }).apply() }

    private fun stripAt(cond: String): String {
        val t = cond.trim()
        // Strips only the first position word that matches, so "15:24 끝" becomes "15:24".
        AT_WORDS.forEach { (word, _) -> if (t.endsWith(word)) return t.removeSuffix(word).trim() }
        return t
    }

    /** 저장할 때 줄 모양을 정돈: 시각 조건(:) 뒤에 붙은 위치 단어를 떼어낸다. '#'까지의 앞부분은 그대로 둔다. */
    private fun tidy(line: String): String {
        val hash = maxOf(line.lastIndexOf('#'), line.lastIndexOf('＃'))
        // A line with no marker, or with the marker as its first character, is kept as it is, and
        // items() skips it too.
        if (hash <= 0) return line
        val cond = line.substring(hash + 1).trim().replace('：', ':')
        if (!cond.contains(':')) return line
        val cleaned = stripAt(cond)                 // 시각 멘트에는 위치 단어가 필요 없다
        // When nothing was stripped, the original line is returned, so a full-width colon stays as
        // typed; it is rewritten to ':' only when a word is removed.
        if (cleaned == cond) return line
        return line.substring(0, hash + 1) + cleaned
    }

    class Item(val text: String, val track: Int, val min: Int, val line: String, val at: Int = 0)
    // at: 위치(0=시작 1=중간 2=끝). 시각 멘트는 track=0, min=시*60+분. 트랙 멘트는 min=-1.

    fun items(): List<Item> {
        val out = mutableListOf<Item>()
        raw.lines().forEach { ln ->
            val l = ln.trim()
            val hash = maxOf(l.lastIndexOf('#'), l.lastIndexOf('＃'))
            if (hash <= 0) return@forEach
            val text = l.substring(0, hash).trim()
            val cond = l.substring(hash + 1).trim().replace('：', ':')
            if (text.isEmpty()) return@forEach
            // A time condition needs exactly one colon, hour 0..23 and minute 0..59, otherwise it
            // is silently dropped; "7:05" gives min = 7*60+5 = 425.
            if (cond.contains(':')) { val p = stripAt(cond).split(':'); val hh = p.getOrNull(0)?.trim()?.toIntOrNull(); val mm = p.getOrNull(1)?.trim()?.toIntOrNull()
                if (p.size == 2 && hh != null && mm != null && hh in 0..23 && mm in 0..59) out += Item(text, 0, hh * 60 + mm, l) }
            else { var at = 0; var num = cond
                // "3 끝" gives at=2 and num="3"; with no word at stays 0, the start.
                for ((word, v) in AT_WORDS) { if (num.endsWith(word)) { at = v; num = num.removeSuffix(word).trim(); break } }
                // Only a positive track number makes an item, so "0" or "-2" is ignored.
                val m = num.toIntOrNull(); if (m != null && m > 0) out += Item(text, m, -1, l, at) }
        }
        return out
    }

    private companion object { const val KEY = "mentLines"
        /** 위치 단어 (값: 0=시작 1=중간 2=끝). */
        val AT_WORDS = listOf("시작" to 0, "중간" to 1, "끝" to 2) }

    fun remove(item: Item) { raw = raw.lines().filterNot { it.trim() == item.line }.joinToString("\n") }
}
