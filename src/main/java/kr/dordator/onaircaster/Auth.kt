/*
 * Outcomes of a connect-and-authenticate attempt; only Ok carries the open socket and its port.
 */
package kr.dordator.onaircaster

import java.net.Socket

/**
 * 접속 인증 결과.
 */
sealed class Auth {
    class Ok(val socket: Socket, val port: Int) : Auth()
    object BadPassword : Auth()
    object NoResponse : Auth()
    class Unreachable(val why: String) : Auth()
    class Unexpected(val text: String) : Auth()
}
