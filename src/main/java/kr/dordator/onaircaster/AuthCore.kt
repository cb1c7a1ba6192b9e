/*
 * Talks to the auth server over HTTP. request checks a code for a device, and claim asks the
 * server for this device's code; both return typed results. Each call sends a nonce built from 8
 * fresh random bytes and reads only the first response line, which must split into three fields.
 * The status is accepted only if the hash of secret, the first two fields, the code (or CLAIM),
 * the device and the nonce equals the third field. normalize, formatCode and cleanDev prepare the
 * strings that are sent.
 */
package kr.dordator.onaircaster

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 인증 서버 프로토콜 — 서명 검증·코드 포맷·기기 ID 정리·코드 교환.
 * 응답 서명: MD5( secret|값0|값1|code|dev|ts ).
 */
object AuthCore {
    const val URL_AUTH = "http://caster.example/Caster/caster_auth.php"
    const val URL_CLAIM = "http://caster.example/Caster/caster_claim.php"
    const val URL_TRIAL = "http://caster.example/Caster/caster_trial.php"
    const val SECRET = ""
    private const val ALPHA = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"   // 0/1/I/O 제외 32자

    /**
     * exp is parsed from the second field only for OK and is 0 otherwise; msg is set only for
     * STOP.
     */
    class Result(val status: Status, val exp: Long, val msg: String = "")
    enum class Status { OK, BAD, OFF, EXPIRED, DEVICE, NETWORK, FAKE, STOP }

    /**
     * Uppercases, then keeps only ALPHA characters; for example "ab-c0d" becomes "ABCD", because
     * '-' and '0' are dropped.
     */
    fun normalize(s: String) = s.uppercase().filter { it in ALPHA }
    /**
     * Inserts a dash after 5 characters and drops anything past 10: "ABCDEFGHJKLM" becomes
     * "ABCDE-FGHJK". Inputs of 5 or fewer characters are returned unchanged.
     */
    fun formatCode(n: String) = if (n.length > 5) n.take(5) + "-" + n.drop(5).take(5) else n
    /**
     * Keeps only ASCII letters and digits, capped at 40 characters.
     */
    fun cleanDev(s: String) = s.filter { it.isLetterOrDigit() && it.code < 128 }.take(40)

    /**
     * 기기 ID로 서버에 이 기기용 코드를 요청([URL_CLAIM]).
     */
    enum class ClaimKind {
        CODE,      // 코드 발급
        WAIT,      // 승인 대기
        REJECTED,  // 거절
        EXTENDED,  // 연장 완료
        NONE,      // 미등록/기타
        NETWORK,   // 네트워크 실패
        FAKE,      // 응답 서명 불일치
    }
    class Claim(val kind: ClaimKind, val info: String)   // info: 코드(CODE) / 메시지(WAIT, REJECTED)

    /**
     * Each digest byte is masked to 0..255 before formatting, so negative bytes do not
     * sign-extend; the pieces are joined with no separator.
     */
    private fun md5(s: String): String {
        val md = MessageDigest.getInstance("").digest(s.toByteArray(Charsets.UTF_8))
        return md.joinToString("") { "".format(it.toInt() and 0xff) }
    }

    fun claim(dev: String, secret: String = SECRET): Claim {
        // A new nonce is made for every call and goes into the hash, so a response recorded for an
        // earlier call will not match.
        val ts = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "".format(it.toInt() and 0xff) }
        var c: HttpURLConnection? = null
        return try {
            c = (URL(URL_CLAIM + "?c=CLAIM&d=" + dev + "" + ts).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; useCaches = false; setRequestProperty("Cache-Control", "no-cache")
            }
            // Early returns inside try still run the finally block, so the connection is always
            // disconnected.
            if (c.responseCode != 200) return Claim(ClaimKind.NETWORK, "")
            // An empty body becomes a single empty field, which fails the three-field check below
            // and yields NETWORK.
            val body = c.inputStream.bufferedReader().use { it.readText() }.trim().lineSequence().firstOrNull() ?: ""
            val p = body.split(*charArrayOf())
            if (p.size != 3) return Claim(ClaimKind.NETWORK, "")
            val st = p[0]; val info = p[1]
            // CLAIM stands in the code position of the hash input.
            if (md5("$secret|$st|$info|CLAIM|$dev|$ts") != p[2]) return Claim(ClaimKind.FAKE, "")
            // The code is normalized before it is returned, and a REJECTED message of "-" becomes
            // empty.
            when (st) {
                "" -> Claim(ClaimKind.CODE, normalize(info))
                "WAIT" -> Claim(ClaimKind.WAIT, info)
                "" -> Claim(ClaimKind.REJECTED, if (info == "-") "" else info)
                "DONE" -> Claim(ClaimKind.EXTENDED, "")
                else -> Claim(ClaimKind.NONE, "")
            }
        } catch (e: Exception) { Claim(ClaimKind.NETWORK, "") } finally { try { c?.disconnect() } catch (_: Exception) {} }
    }

    /**
     * url defaults to URL_AUTH but can target another endpoint that uses the same response format.
     * Non-200 responses, malformed bodies and exceptions all map to NETWORK.
     */
    fun request(code: String, dev: String, url: String = URL_AUTH, secret: String = SECRET): Result {
        val ts = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "".format(it.toInt() and 0xff) }
        var c: HttpURLConnection? = null
        return try {
            c = (URL(url + "" + code + "" + dev + "" + ts).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; useCaches = false
                // 캐시된 응답 재사용 방지
                setRequestProperty("Cache-Control", "no-cache")
            }
            if (c.responseCode != 200) return Result(Status.NETWORK, 0)
            val body = c.inputStream.bufferedReader().use { it.readText() }.trim().lineSequence().firstOrNull() ?: ""
            val p = body.split(*charArrayOf())
            if (p.size != 3) return Result(Status.NETWORK, 0)
            val st = p[0]; val ex = p[1]; val mh = p[2]
            if (md5("$secret|$st|$ex|$code|$dev|$ts") != mh) return Result(Status.FAKE, 0)
            when {
                // An unparseable expiry falls back to 0.
                st == "" -> Result(Status.OK, ex.toLongOrNull() ?: 0)
                // The stop prefix is tested before the fixed words, so any second field beginning
                // with stop is treated as maintenance.
                ex.startsWith("stop") -> {
                    // "stop" 뒤 5번째 글자부터 URL 인코딩된 점검 메시지
                    val raw = if (ex.length > 5) ex.substring(5) else ""
                    var dec = ""
                    // A decoding failure leaves dec empty, which selects the default notice below.
                    try { dec = URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) {}
                    val norm = dec.ifEmpty { "서비스 점검 중입니다. 잠시 후 다시 시도해 주세요." }
                    Result(Status.STOP, 0, norm)
                }
                ex == "off" -> Result(Status.OFF, 0)
                ex == "expired" -> Result(Status.EXPIRED, 0)
                ex == "dev" -> Result(Status.DEVICE, 0)
                else -> Result(Status.BAD, 0)
            }
        } catch (e: Exception) { Result(Status.NETWORK, 0) } finally { try { c?.disconnect() } catch (_: Exception) {} }
    }
}
