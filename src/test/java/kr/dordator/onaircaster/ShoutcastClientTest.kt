/*
 * Tests ShoutcastClient.openStream against a one-shot loopback server thread that records the
 * password line and the request headers into got. Each test picks the server's behaviour (an OK2
 * reply, a password rejection, silence or no listener) and checks the Auth result that follows.
 */
package kr.dordator.onaircaster

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShoutcastClientTest {
    /**
     * A StringBuffer, because the server thread appends to it while the test thread reads it.
     */
    private val got = StringBuffer()

    /** 비밀번호 줄을 받고 reply를 보낸 뒤(null이면 침묵) 헤더를 빈 줄까지 기록하는 서버 */
    private fun server(reply: String?): Pair<ServerSocket, Thread> {
        val ss = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val t = thread(isDaemon = true) {
            try { ss.accept().use { s ->
                val r = s.getInputStream().bufferedReader()
                got.append(r.readLine()).append('\n')
                // In silent mode the server holds the connection for 10 s, so the client has to
                // time out on its own.
                if (reply == null) { Thread.sleep(10000); return@use }
                s.getOutputStream().apply { write(reply.toByteArray()); flush() }
                while (true) { val l = r.readLine(); if (l.isNullOrEmpty()) break; got.append(l).append('\n') }
            } } catch (_: Exception) {}
        }
        return ss to t
    }

    private fun profile(port: Int, sendPort: Int) = Profile(name = "Name", host = "127.0.0.1", port = port,
        password = "secret", station = "Station", genre = "Pop", url = "http://x", bitrate = 96, sendPort = sendPort)

    @Test fun ok2SendsHeadersAndReturnsSocket() {
        val (ss, t) = server("OK2\r\nicy-caps:11\r\n\r\n")
        // With a nonzero sendPort, the client dials it directly, so port 8000 is never used.
        val res = ShoutcastClient.openStream(profile(8000, ss.localPort))
        assertTrue(res is Auth.Ok)
        res as Auth.Ok
        assertEquals(ss.localPort, res.port)
        // The returned socket has no read timeout left set.
        assertEquals(0, res.socket.soTimeout)
        // Joining first ensures every header has been recorded before got is read.
        t.join(3000)
        val lines = got.toString().lines()
        assertEquals("secret", lines[0])
        for (h in listOf("content-type:audio/mpeg", "icy-name:Station", "icy-genre:Pop", "icy-br:96")) assertTrue(h, h in lines)
        res.socket.close(); ss.close()
    }

    @Test fun wrongPasswordOnListenerPortPlusOne() {
        val (ss, _) = server("invalid password\r\n")
        // With sendPort 0 and port one below the server, the client must fall back to port + 1.
        assertEquals(Auth.BadPassword, ShoutcastClient.openStream(profile(ss.localPort - 1, 0)))
        ss.close()
    }

    @Test fun silentServerIsNoResponse() {
        val (ss, _) = server(null)
        val t0 = System.currentTimeMillis()
        assertEquals(Auth.NoResponse, ShoutcastClient.openStream(profile(8000, ss.localPort)))
        // The client must give up within 6.5 s, while the server would stay silent for 10 s.
        assertTrue(System.currentTimeMillis() - t0 < 6500)
        ss.close()
    }

    @Test fun nothingListeningIsUnreachable() {
        // Closing the socket frees the port, so nothing listens there.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertTrue(ShoutcastClient.openStream(profile(8000, port)) is Auth.Unreachable)
    }
}
