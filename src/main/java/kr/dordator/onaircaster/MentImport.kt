/*
 * Loads announcement text from a content URI or an HTTP URL, capped at 2,000,000 bytes and decoded
 * as UTF-8 with an EUC-KR fallback. Both readers return null on any failure instead of throwing.
 */
package kr.dordator.onaircaster

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/** 멘트 텍스트 들이기: 로컬 파일(TXT) 또는 URL(GET). */
object MentImport {
    private const val MAX_BYTES = 2_000_000

    fun readFile(ctx: Context, u: Uri): String? = try {
        ctx.contentResolver.openInputStream(u)?.use { readCapped(it)?.let { b -> decode(b) } }
    } catch (e: Exception) { null }

    fun readUrl(url: String): String? = try {
        val c = URL(encodeUrl(url)).openConnection() as HttpURLConnection
        c.connectTimeout = 10000
        c.readTimeout = 15000
        c.setRequestProperty("User-Agent", "Mozilla/5.0")
        try {
            val code = c.responseCode
            // Any status outside 2xx yields null; disconnect runs in finally on every path.
            if (code !in 200..299) null
            else c.inputStream.use { readCapped(it) }?.let { decode(it) }
        } finally { c.disconnect() }
    } catch (e: Exception) { null }

    // Reads at most MAX_BYTES + 1 bytes, so a longer source gives null without being held whole.
    private fun readCapped(i: java.io.InputStream): ByteArray? {
        val b = ByteArray(MAX_BYTES + 1); var n = 0
        while (n < b.size) { val r = i.read(b, n, b.size - n); if (r < 0) break; n += r }
        return if (n > MAX_BYTES) null else b.copyOf(n)
    }

    // UTF-8 엄격 디코드 실패 시 EUC-KR 폴백
    private fun decode(b: ByteArray): String = try {
        // REPORT makes invalid UTF-8 throw, which is what sends the bytes to the EUC-KR branch.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(b)).toString()
    } catch (e: Exception) { String(b, Charset.forName("EUC-KR")) }

    // URL 안전 인코딩: 0x21..0x7E 밖의 코드포인트(공백·비-ASCII 등)만 퍼센트 인코딩, 나머지 ASCII는 그대로
    private fun encodeUrl(s: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i); i += Character.charCount(cp)
            // "%" is kept, so an already-encoded URL passes unchanged, while "a b" becomes "a%20b"
            // and "가" becomes "%EA%B0%80".
            if (cp in 0x21..0x7E) sb.append(cp.toChar())
            else sb.append(URLEncoder.encode(String(Character.toChars(cp)), "UTF-8").replace("+", "%20"))
        }
        return sb.toString()
    }
}
