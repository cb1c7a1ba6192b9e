/*
 * Fetches a stream server's listener counts over plain HTTP and parses them from a comma-separated
 * reply, returning null on any failure. It blocks the calling thread for up to 5 seconds each for
 * connect and read.
 */
package kr.dordator.onaircaster

import java.net.HttpURLConnection
import java.net.URL

object ListenerInfo {
    class Info(val current: Int, val peak: Int, val unique: Int)

    fun fetch(host: String, port: Int): Info? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL("http://$host:$port/7.html").openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            conn.setRequestProperty("Cache-Control", "no-cache")
            
            if (conn.responseCode != 200) return null
            
            // ISO-8859-1 maps every byte to one character, so decoding never fails on odd bytes.
            val response = conn.inputStream.bufferedReader(Charsets.ISO_8859_1).use { it.readText() }
            
            // <body>...</body> 안의 쉼표 구분 값: 0=현재, 2=피크, 4=고유 (body가 없으면 응답 전체)
            val body = Regex("<body[^>]*>(.*?)</body>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(response)?.groupValues?.get(1) ?: response
            val parts = body.trim().split(',').map { it.trim() }
            if (parts.size < 3) return null
            
            // For "12,3,40,128,25" this gives current 12, peak 40 and unique 25; only a
            // non-numeric first field rejects the reply, the others fall back to -1.
            val current = parts[0].toIntOrNull() ?: return null
            val peak = parts[2].toIntOrNull() ?: -1
            val unique = parts.getOrNull(4)?.toIntOrNull() ?: -1
            
            Info(current, peak, unique)
        } catch (e: Exception) {
            null
        } finally { conn?.disconnect() }
    }
}
