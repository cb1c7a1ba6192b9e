/*
 * Holds a track's URI and title, plus a lowercase NFC key built from both.
 */
package kr.dordator.onaircaster

import android.net.Uri
import java.text.Normalizer

class Track(val uri: Uri, val title: String) {
    val key: String by lazy {
        var seg = uri.lastPathSegment ?: ""
        val k = seg.lastIndexOf('/')
        // The decoded segment can still contain '/'; only the text after the last slash is kept,
        // so "music/a.mp3" gives "a.mp3".
        if (k >= 0) seg = seg.substring(k + 1)
        Normalizer.normalize(
            "$title $seg",
            Normalizer.Form.NFC
        ).lowercase()
    }
}
