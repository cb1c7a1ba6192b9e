/*
 * Turns the whole profile list and the selected id into one encrypted text string, and back again.
 * export builds JSON, derives a key from the password and a fresh salt, seals the JSON with GCM
 * and adds the magic prefix. import undoes each step in reverse order, reading the salt and IV
 * from fixed offsets. Both directions share only the private key derivation.
 */
package kr.dordator.onaircaster

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * 모든 서버 프로필을 AES-GCM으로 암호화해 통째로 백업.
 *
 * 삼중 보호(전부 기기 밖에도 통용되는 표준):
 *  암호화 — AES-256-GCM.
 *  주체   — 비밀번호(키). PBKDF2로 120,000번 늘려 무차별 대입을 완화.
 *  무결성 — GCM 인증 태그: 변조 감지 + 비밀번호 오류 판단.
 *
 * 파일 형식 — "ONAIRBK1:" + Base64( salt16 | iv12 | ciphertext+tag )
 */
object ProfileBackup {
    /**
     * import checks this prefix before any decoding, so text without it is rejected at once.
     */
    private const val MAGIC = "ONAIRBK1:"
    private const val ITER = 120_000

    /**
     * Holds the restored profiles and the selected id, which is null when the backup had none.
     */
    class Result(val list: List<Profile>, val curId: String?)

    /** 전체 프로필+현재선택 → 암호화 문자열 */
    fun export(list: List<Profile>, curId: String?, pass: String): String {
        val arr = JSONArray()
        for (p in list) {
            arr.put(JSONObject()
                .put("id", p.id).put("name", p.name).put("host", p.host).put("port", p.port)
                .put("password", p.password).put("station", p.station).put("genre", p.genre)
                .put("url", p.url).put("bitrate", p.bitrate).put("sendPort", p.sendPort))
        }
        /**
         * A null selection is stored as an empty string, and import turns that back into null.
         */
        val plain = JSONObject().put("cur", curId ?: "").put("list", arr).toString()

        val rnd = SecureRandom()
        /**
         * A fresh salt and IV are made on every call, so the same data and password never give the
         * same output twice.
         */
        val salt = ByteArray(16).also { rnd.nextBytes(it) }
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(pass, salt), GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        /**
         * For 100 bytes of JSON the body is 16 + 12 + 100 + 16 tag bytes = 144 bytes, which is 192
         * Base64 characters.
         */
        val body = salt + iv + ct                       // 태그는 GCM이 ct 끝에 자동 부착
        return MAGIC + Base64.encodeToString(body, Base64.NO_WRAP)
    }

    /** 암호화 문자열 → 프로필+현재선택. 비밀번호 틀리거나 파일이 아니면 null */
    fun import(text: String, pass: String): Result? {
        return try {
            val t = text.trim()
            if (!t.startsWith(MAGIC)) return null
            val body = Base64.decode(t.removePrefix(MAGIC), Base64.NO_WRAP)
            // These offsets mirror export: bytes 0–15 are the salt, 16–27 the IV, and the rest the
            // ciphertext with its tag. A body shorter than 28 bytes throws, and import then
            // returns null.
            val salt = body.copyOfRange(0, 16)
            val iv = body.copyOfRange(16, 28)
            val ct = body.copyOfRange(28, body.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(pass, salt), GCMParameterSpec(128, iv))
            val plain = String(cipher.doFinal(ct), Charsets.UTF_8)   // 태그 불일치면 여기서 예외

            val obj = JSONObject(plain)
            val arr = obj.getJSONArray("list")
            val list = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // id, name, host and port are required, so if one is missing, getString or getInt
                // throws and the whole import returns null. The other fields fall back to the same
                // defaults as Profile.
                Profile(o.getString("id"), o.getString("name"), o.getString("host"), o.getInt("port"),
                    o.optString("password", ""), o.optString("station", ""), o.optString("genre", ""),
                    o.optString("url", ""), o.optInt("bitrate", 128), o.optInt("sendPort", 0))
            }
            val cur = obj.optString("cur", "").ifEmpty { null }
            Result(list, cur)
        } catch (e: Exception) { null }   // AEADBadTagException = 비밀번호 오류/변조
    }

    private fun key(pass: String, salt: ByteArray): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        // The 256-bit output gives a 32-byte AES-256 key. The same password and salt always give
        // the same key, which is how import rebuilds it from the stored salt.
        val spec = PBEKeySpec(pass.toCharArray(), salt, ITER, 256)
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }
}
