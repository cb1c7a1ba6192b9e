/*
 * Holds one server connection profile; a new profile gets a random UUID string id unless one is
 * given.
 */
package kr.dordator.onaircaster

data class Profile(
    val id: String = java.util.UUID.randomUUID().toString(),
    val name: String,
    val host: String, val port: Int, val password: String,
    val station: String = "", val genre: String = "", val url: String = "",
    val bitrate: Int = 128,
    val sendPort: Int = 0
)
