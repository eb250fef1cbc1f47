/*
 * Stores players met in network games as one JSON array string under key "list". Every read parses
 * the whole array, and every upsert rewrites it. init must run before list or upsert, since prefs
 * is lateinit.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** A player met in a network game. */
data class FriendEntry(
    val userId: String,
    val name: String,
    val avatarBase64: String?,
    val backgroundBase64: String?,
    val elo: Int,
    val lastPlayedMs: Long
)

/** Friends list, kept as a JSON array in SharedPreferences "friends". */
object FriendsStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("friends", Context.MODE_PRIVATE)
    }

    /** Most recently played first. */
    fun list(): List<FriendEntry> {
        // With nothing saved, the "[]" default yields an empty list.
        val arr = JSONArray(prefs.getString("list", "[]"))
        return (0 until arr.length()).map { arr.getJSONObject(it).toEntry() }
            .sortedByDescending { it.lastPlayedMs }
    }

    /** Adds the entry, or replaces the one with the same userId. */
    fun upsert(entry: FriendEntry) {
        // Dropping any entry with the same userId before appending keeps at most one entry per id.
        // Storage order does not matter, because list sorts on every read.
        val all = list().filter { it.userId != entry.userId } + entry
        prefs.edit().putString("list", JSONArray(all.map { it.toJson() }).toString()).apply()
    }

    private fun FriendEntry.toJson() = JSONObject().apply {
        put("userId", userId)
        put("name", name)
        // Null images are left out rather than stored as values; toEntry checks has() to read them
        // back as null.
        if (avatarBase64 != null) put("avatar", avatarBase64)
        if (backgroundBase64 != null) put("background", backgroundBase64)
        put("elo", elo)
        put("lastPlayedMs", lastPlayedMs)
    }

    private fun JSONObject.toEntry() = FriendEntry(
        userId = getString("userId"),
        name = getString("name"),
        avatarBase64 = if (has("avatar")) getString("avatar") else null,
        backgroundBase64 = if (has("background")) getString("background") else null,
        elo = getInt("elo"),
        lastPlayedMs = getLong("lastPlayedMs")
    )
}
