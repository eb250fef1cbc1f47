/*
 * Stores the mesh sync layer's change log, per-peer acknowledgements, per-peer sync times and user
 * presence in one SQLite database, reached through a single process-wide instance from get.
 * Changes enter through insertChange. Peers compare id sets using allChangeIds, ackedIdsFor and
 * changesMissingFor, and confirmations are recorded with markAcked, which also moves the matching
 * change rows to DELIVERED. Every reader rebuilds Change objects through the shared toChange
 * mapping, so its column names must stay in step with the CREATE TABLE statements in onCreate.
 * Enum fields are stored by their name and parsed back with valueOf.
 */
package com.example.chessapp.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import com.example.chessapp.sync.DeliveryState
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Local SQLite persistence for the mesh sync layer.
 *
 * Tables:
 *  - changes:     log of every Change (sent + received)
 *  - sync_state:  per-peer last acked timestamp and last sync time
 *  - peer_acks:   per-peer acked changeIds
 *  - presence:    last-seen timestamps per user
 */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE changes (
                changeId TEXT PRIMARY KEY NOT NULL,
                deviceId TEXT NOT NULL,
                userId TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                type TEXT NOT NULL,
                version INTEGER NOT NULL,
                payload TEXT NOT NULL,
                hopCount INTEGER NOT NULL,
                maxHops INTEGER NOT NULL,
                targetUserId TEXT,
                conversationId TEXT,
                integrity TEXT,
                deliveryState TEXT NOT NULL,
                appliedLocally INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // These indexes serve the timestamp ordering used by every list query, the conversationId
        // filter in the chat and game queries, and the deliveryState filter in pendingChanges.
        db.execSQL("CREATE INDEX idx_changes_ts ON changes(timestamp)")
        db.execSQL("CREATE INDEX idx_changes_conv ON changes(conversationId)")
        db.execSQL("CREATE INDEX idx_changes_delivery ON changes(deliveryState)")

        db.execSQL(
            """
            CREATE TABLE sync_state (
                peerDeviceId TEXT PRIMARY KEY NOT NULL,
                lastAckedTimestamp INTEGER NOT NULL DEFAULT 0,
                lastSyncAt INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE TABLE peer_acks (
                peerDeviceId TEXT NOT NULL,
                changeId TEXT NOT NULL,
                PRIMARY KEY (peerDeviceId, changeId)
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE TABLE presence (
                userId TEXT PRIMARY KEY NOT NULL,
                lastSeenAt INTEGER NOT NULL,
                source TEXT NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * Any change to DB_VERSION drops and rebuilds all four tables, so every stored change, ack,
     * sync time and presence row is lost on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS changes")
        db.execSQL("DROP TABLE IF EXISTS sync_state")
        db.execSQL("DROP TABLE IF EXISTS peer_acks")
        db.execSQL("DROP TABLE IF EXISTS presence")
        onCreate(db)
    }

    // ---------- changes ----------

    /**
     * Inserts a change into the log, ignoring duplicates. Returns false if the
     * integrity check fails or the row could not be inserted.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun insertChange(change: Change, appliedLocally: Boolean = false): Boolean {
        // A change that fails its integrity check is rejected before the database is touched, so
        // it never reaches the log.
        if (!change.integrityValid()) return false
        val values = ContentValues().apply {
            put("changeId", change.changeId)
            put("deviceId", change.deviceId)
            put("userId", change.userId)
            put("timestamp", change.timestamp)
            put("type", change.type.name)
            put("version", change.version)
            put("payload", change.payload)
            put("hopCount", change.hopCount)
            put("maxHops", change.maxHops)
            put("targetUserId", change.targetUserId)
            put("conversationId", change.conversationId)
            put("integrity", change.integrity)
            put("deliveryState", change.deliveryState.name)
            put("appliedLocally", if (appliedLocally) 1 else 0)
        }
        // With CONFLICT_IGNORE, an existing changeId makes the insert return -1 and leaves the
        // stored row untouched, including its deliveryState and appliedLocally. A duplicate
        // therefore yields false, the same as a failed insert.
        val id = writableDatabase.insertWithOnConflict(
            "changes", null, values, SQLiteDatabase.CONFLICT_IGNORE
        )
        return id != -1L
    }

    /**
     * This is an existence check. moveToFirst is true only when at least one row matched.
     */
    fun hasChange(changeId: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM changes WHERE changeId = ? LIMIT 1",
            arrayOf(changeId)
        ).use { it.moveToFirst() }

    /**
     * Loads every changeId in the log into memory, so the set grows with the table.
     */
    fun allChangeIds(): Set<String> {
        val ids = HashSet<String>()
        readableDatabase.rawQuery("SELECT changeId FROM changes", null).use { c ->
            while (c.moveToNext()) ids.add(c.getString(0))
        }
        return ids
    }

    /**
     * Reads the whole table oldest first and filters in Kotlin, keeping at most limit rows the
     * peer lacks. For example, with 800 stored, 500 known and limit 200, the 200 oldest of the 300
     * unknown rows are returned. A limit of 0 gives an empty list.
     */
    fun changesMissingFor(peerKnownIds: Set<String>, limit: Int = 200): List<Change> {
        val out = ArrayList<Change>()
        readableDatabase.rawQuery(
            "SELECT * FROM changes ORDER BY timestamp ASC", null
        ).use { c ->
            while (c.moveToNext() && out.size < limit) {
                val id = c.getString(c.getColumnIndexOrThrow("changeId"))
                // Only rows the peer lacks are converted, so known rows cost just the id read.
                if (id !in peerKnownIds) out.add(c.toChange())
            }
        }
        return out
    }

    /**
     * An unknown changeId updates no rows and raises no error.
     */
    fun updateDeliveryState(changeId: String, state: DeliveryState) {
        writableDatabase.execSQL(
            "UPDATE changes SET deliveryState = ? WHERE changeId = ?",
            arrayOf(state.name, changeId)
        )
    }

    /**
     * "PENDING" must equal the DeliveryState name that insertChange writes through
     * deliveryState.name.
     */
    fun pendingChanges(): List<Change> {
        val out = ArrayList<Change>()
        readableDatabase.rawQuery(
            "SELECT * FROM changes WHERE deliveryState = ? ORDER BY timestamp ASC",
            arrayOf("PENDING")
        ).use { c ->
            while (c.moveToNext()) out.add(c.toChange())
        }
        return out
    }

    /**
     * Only CHAT_MESSAGE rows are returned, even if other change types share the same
     * conversationId.
     */
    fun changesForConversation(conversationId: String): List<Change> {
        val out = ArrayList<Change>()
        readableDatabase.rawQuery(
            "SELECT * FROM changes WHERE conversationId = ? AND type = ? ORDER BY timestamp ASC",
            arrayOf(conversationId, "CHAT_MESSAGE")
        ).use { c -> while (c.moveToNext()) out.add(c.toChange()) }
        return out
    }

    /**
     * Game moves are matched on the conversationId column using the game id, restricted to
     * GAME_MOVE rows.
     */
    fun movesForGame(gameId: String): List<Change> {
        val out = ArrayList<Change>()
        readableDatabase.rawQuery(
            "SELECT * FROM changes WHERE type = ? AND conversationId = ? ORDER BY timestamp ASC",
            arrayOf("GAME_MOVE", gameId)
        ).use { c -> while (c.moveToNext()) out.add(c.toChange()) }
        return out
    }

    /**
     * appliedLocally is not read back. A null integrity becomes an empty string. valueOf throws if
     * a stored type or deliveryState name no longer exists in its enum.
     */
    private fun Cursor.toChange(): Change = Change(
        changeId = getString(getColumnIndexOrThrow("changeId")),
        deviceId = getString(getColumnIndexOrThrow("deviceId")),
        userId = getString(getColumnIndexOrThrow("userId")),
        timestamp = getLong(getColumnIndexOrThrow("timestamp")),
        type = ChangeType.valueOf(getString(getColumnIndexOrThrow("type"))),
        version = getLong(getColumnIndexOrThrow("version")),
        payload = getString(getColumnIndexOrThrow("payload")),
        hopCount = getInt(getColumnIndexOrThrow("hopCount")),
        maxHops = getInt(getColumnIndexOrThrow("maxHops")),
        targetUserId = getString(getColumnIndexOrThrow("targetUserId")),
        conversationId = getString(getColumnIndexOrThrow("conversationId")),
        integrity = getString(getColumnIndexOrThrow("integrity")) ?: "",
        deliveryState = DeliveryState.valueOf(getString(getColumnIndexOrThrow("deliveryState")))
    )

    // ---------- acks ----------

    /** Records that [peerDeviceId] confirmed receipt of [changeIds]. */
    fun markAcked(peerDeviceId: String, changeIds: Collection<String>) {
        // The acks, the delivery-state updates and the sync_state row all commit together or are
        // all rolled back.
        writableDatabase.beginTransaction()
        try {
            for (id in changeIds) {
                // INSERT OR IGNORE makes repeated acks from the same peer harmless, because the
                // composite key keeps one row per peer and change.
                writableDatabase.execSQL(
                    "INSERT OR IGNORE INTO peer_acks (peerDeviceId, changeId) VALUES (?, ?)",
                    arrayOf(peerDeviceId, id)
                )
                // Mark as delivered unless it has already been read
                writableDatabase.execSQL(
                    "UPDATE changes SET deliveryState = ? WHERE changeId = ? AND deliveryState != ?",
                    arrayOf("DELIVERED", id, "READ")
                )
            }
            // The COALESCE keeps the peer's existing lastAckedTimestamp, or 0 for a new peer, and
            // only refreshes lastSyncAt. This statement runs even when changeIds is empty, so it
            // still updates lastSyncAt in that case.
            writableDatabase.execSQL(
                "INSERT OR REPLACE INTO sync_state (peerDeviceId, lastAckedTimestamp, lastSyncAt) " +
                    "VALUES (?, COALESCE((SELECT lastAckedTimestamp FROM sync_state WHERE peerDeviceId = ?), 0), ?)",
                arrayOf(peerDeviceId, peerDeviceId, System.currentTimeMillis())
            )
            // If an exception skips this line, endTransaction in the finally block rolls back
            // every statement above.
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun ackedIdsFor(peerDeviceId: String): Set<String> {
        val out = HashSet<String>()
        readableDatabase.rawQuery(
            "SELECT changeId FROM peer_acks WHERE peerDeviceId = ?",
            arrayOf(peerDeviceId)
        ).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }

    // ---------- presence ----------

    fun updatePresence(userId: String, seenAt: Long, source: String) {
        // The row is replaced unconditionally, so an older seenAt overwrites a newer stored one.
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO presence (userId, lastSeenAt, source) VALUES (?, ?, ?)",
            arrayOf(userId, seenAt, source)
        )
    }

    /**
     * Returns null when the user has no presence row.
     */
    fun lastSeen(userId: String): Long? =
        readableDatabase.rawQuery(
            "SELECT lastSeenAt FROM presence WHERE userId = ?",
            arrayOf(userId)
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }

    companion object {
        private const val DB_NAME = "chessapp.db"
        private const val DB_VERSION = 1

        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from both
                // building an instance. The constructor passes applicationContext to
                // SQLiteOpenHelper, so the singleton holds the application context rather than the
                // caller's.
                instance ?: AppDatabase(context).also { instance = it }
            }
    }
}
