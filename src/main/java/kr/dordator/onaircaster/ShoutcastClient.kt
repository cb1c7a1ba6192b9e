/*
 * Logs in to a SHOUTcast v1 server as a source. openStream connects to the source port, sends the
 * password line and reads one reply line; on "OK2" it writes the icy stream headers and hands the
 * open socket back in Auth.Ok. Every other outcome closes the socket and maps to one Auth case.
 * Connect and reply reads each wait at most TIMEOUT_MS; after Ok the read timeout is cleared,
 * because the engine only writes.
 */
package kr.dordator.onaircaster

import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** SHOUTcast(v1) 송출 접속 — 비밀번호 줄 → "OK2" → icy 헤더 → 소켓 반환. */
object ShoutcastClient {
    private const val TIMEOUT_MS = 5000

    fun openStream(p: Profile): Auth {
        // 송출 포트: 지정값이 있으면 그대로, 없으면 청취 포트 + 1
        val port = if (p.sendPort > 0) p.sendPort else p.port + 1
        val s = Socket()
        var ok = false
        try {
            try { s.connect(InetSocketAddress(p.host, port), TIMEOUT_MS) }
            catch (_: UnknownHostException) { return Auth.Unreachable("서버 주소를 찾을 수 없습니다") }
            catch (_: SocketTimeoutException) { return Auth.NoResponse }
            catch (_: ConnectException) { return Auth.Unreachable("서버에 연결할 수 없습니다 ($port 포트)") }
            catch (_: IOException) { return Auth.Unreachable("네트워크에 연결할 수 없습니다") }
            catch (_: IllegalArgumentException) { return Auth.Unreachable("포트 번호가 올바르지 않습니다 ($port)") }
            s.soTimeout = TIMEOUT_MS
            val out = s.getOutputStream()
            val ins = s.getInputStream()
            out.write((p.password + "\r\n").toByteArray(Charsets.UTF_8)); out.flush()
            val reply = readLine(ins)?.trim() ?: return Auth.NoResponse
            if (!reply.startsWith("OK2")) {
                return if (reply.contains("invalid password", ignoreCase = true)) Auth.BadPassword
                       else if (reply.isEmpty()) Auth.NoResponse else Auth.Unexpected(reply)
            }
            skipReady(ins)   // "icy-caps:11" 등 이미 온 줄만 버림 (기다리지 않음)
            val h = StringBuilder()
            fun put(k: String, v: String) { h.append(k).append(':').append(v.replace("\r", "").replace("\n", " ")).append("\r\n") }
            put("content-type", "audio/mpeg")
            put("icy-name", p.station.ifBlank { p.name })
            put("icy-genre", p.genre)
            put("icy-url", p.url)
            put("icy-pub", "0")            // 디렉터리 공개는 하지 않음
            put("icy-br", p.bitrate.toString())
            h.append("\r\n")
            out.write(h.toString().toByteArray(Charsets.UTF_8)); out.flush()
            s.soTimeout = 0
            ok = true
            return Auth.Ok(s, port)
        } catch (_: SocketTimeoutException) {
            return Auth.NoResponse
        } catch (_: IOException) {
            return Auth.NoResponse          // 응답 중 연결이 끊김
        } finally {
            if (!ok) try { s.close() } catch (_: Exception) {}
        }
    }

    /** 한 줄 읽기 (CR/LF 제거). 아무것도 못 읽고 끊기면 null. */
    private fun readLine(ins: InputStream): String? {
        val b = java.io.ByteArrayOutputStream()
        while (b.size() < 1024) {
            val c = ins.read()
            if (c < 0) { if (b.size() == 0) return null; break }
            if (c == '\n'.code) break
            if (c != '\r'.code) b.write(c)
        }
        return b.toString("UTF-8")
    }

    /** 이미 도착해 있는 응답 헤더 줄을 빈 줄까지 버림. */
    private fun skipReady(ins: InputStream) {
        try {
            while (ins.available() > 0) { val l = readLine(ins); if (l.isNullOrEmpty()) break }
        } catch (_: IOException) {}
    }
}
