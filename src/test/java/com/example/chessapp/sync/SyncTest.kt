/*
 * Simulates two devices, each with its own database file, syncing chat changes through SyncEngine,
 * and checks the presence window edges. device() redirects database paths by tag and drops the
 * AppDatabase singleton, so the next get() opens that device's file. The order of device() and
 * get() calls therefore decides which database each object gets. Frames go straight from one
 * engine's send callback into the other's onFrame after a JSON round trip, so the whole exchange
 * finishes inside the startSession calls.
 */
package com.example.chessapp.sync

import android.content.Context
import android.content.ContextWrapper
import com.example.chessapp.chat.ChatRepository
import com.example.chessapp.chat.MessageStatus
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A "device": its own database file; AppDatabase's singleton is dropped so get() opens it. */
    private fun device(tag: String): Context {
        // The field is static, so set(null, null) clears it; a database handle already returned
        // stays usable.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return object : ContextWrapper(app) {
            // Returning this keeps code that asks for the application context on the redirected
            // paths.
            override fun getApplicationContext(): Context = this
            // Tag "a" and name "x.db" give "a-x.db" in the app's database directory.
            override fun getDatabasePath(name: String): File = app.getDatabasePath("$tag-$name")
        }
    }

    @Test
    fun chatMessageReachesPeerAndComesBackDelivered() {
        ProfileStore.init(app)
        val repoA = ChatRepository(device("a"))
        // No reset happens between device("a") and this call, so dbA is expected to be the
        // database repoA writes to.
        val dbA = AppDatabase.get(app)
        // device("b") resets the singleton again, so dbB is a separate file.
        val dbB = AppDatabase.get(device("b"))
        val sent = repoA.sendMessage("userB", "Привет")!!
        // Addressed to a third user, so device B should store it but not apply it.
        val relayed = repoA.sendMessage("userC", "Для третьего")!!
        assertEquals(MessageStatus.PENDING, sent.status)

        val applied = ArrayList<Change>()
        // lateinit because each engine's send callback refers to the other engine, which is
        // created afterwards.
        lateinit var engineA: SyncEngine
        lateinit var engineB: SyncEngine
        // Every frame is serialised and parsed, so the JSON form is exercised; the `!!` fails if
        // parsing returns null.
        fun wire(f: SyncFrame) = SyncFrame.fromJson(f.toJson())!!
        engineA = SyncEngine(dbA, "devA", repoA.selfUserId, { true }, {}, { engineB.onFrame(wire(it)) })
        engineB = SyncEngine(dbB, "devB", "userB", { true }, { applied += it }, { engineA.onFrame(wire(it)) })
        engineA.startSession()
        engineB.startSession()

        assertTrue(dbB.hasChange(sent.messageId))
        assertTrue(dbB.hasChange(relayed.messageId))
        // Of the two stored changes, only the one for userB reaches B's apply callback.
        assertEquals(listOf(sent.messageId), applied.map { it.changeId })
        // The reply frames back to A must mark the message DELIVERED.
        assertEquals(MessageStatus.DELIVERED, repoA.messagesWith("userB").single().status)
    }

    @Test
    fun presenceStatesAtWindowEdges() {
        val ctx = device("p")
        val db = AppDatabase.get(ctx)
        val tracker = PresenceTracker(ctx)
        val now = System.currentTimeMillis()
        // Each probe is 1 s inside or outside a window edge, which absorbs the time that passes
        // between taking now and the tracker's own reading.
        fun stateAt(ageMs: Long): PresenceState {
            db.updatePresence("u", now - ageMs, "local")
            return tracker.presenceOf("u").state
        }
        assertEquals(PresenceState.ONLINE, stateAt(PresenceTracker.ONLINE_WINDOW_MS - 1_000))
        assertEquals(PresenceState.RECENT, stateAt(PresenceTracker.ONLINE_WINDOW_MS + 1_000))
        assertEquals(PresenceState.RECENT, stateAt(PresenceTracker.RECENT_WINDOW_MS - 1_000))
        assertEquals(PresenceState.OFFLINE, stateAt(PresenceTracker.RECENT_WINDOW_MS + 1_000))
        // A user with no presence record is OFFLINE with a null lastSeenAt.
        assertEquals(PresenceState.OFFLINE, tracker.presenceOf("never").state)
        assertNull(tracker.presenceOf("never").lastSeenAt)
    }
}
