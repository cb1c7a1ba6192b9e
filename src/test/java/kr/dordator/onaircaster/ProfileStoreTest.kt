/*
 * Checks ProfileStore persistence: saving with an existing id replaces that entry in place, the
 * current id survives a new store over the same context, and removing the current profile clears
 * it.
 */
package kr.dordator.onaircaster

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ProfileStoreTest {
    @Test fun saveReplacesByIdAndStateSurvivesNewStore() {
        val ctx = RuntimeEnvironment.getApplication()
        val s = ProfileStore(ctx)
        val a = Profile(id = "a", name = "A", host = "h", port = 8000, password = "p")
        s.save(a)
        s.save(Profile(id = "b", name = "B", host = "h2", port = 9000, password = "q"))
        // Same id "a", so the first entry is replaced while list order stays a, b.
        s.save(a.copy(name = "A2", bitrate = 64, sendPort = 8010))
        s.setCurrent("b")
        val t = ProfileStore(ctx)
        assertEquals(listOf(a.copy(name = "A2", bitrate = 64, sendPort = 8010), Profile(id = "b", name = "B", host = "h2", port = 9000, password = "q")), t.all())
        assertEquals("b", t.currentId())
        assertEquals("B", t.current()?.name)
        t.remove("b")
        // A fresh store confirms that removing the current profile also cleared the saved current
        // id.
        assertNull(ProfileStore(ctx).currentId())
        assertEquals(listOf("a"), ProfileStore(ctx).all().map { it.id })
    }
}
