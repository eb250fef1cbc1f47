package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.data.local.AppDatabase

/** Tracks when users were last seen, using timestamps stored in the local database. */
class PresenceTracker(context: Context) {

    internal val appContext: Context = context.applicationContext

    private val db = AppDatabase.get(context)

    /** Mark a userId as seen now, from a given source. */
    fun markSeen(userId: String, source: String = "local") {
        db.updatePresence(userId, System.currentTimeMillis(), source)
    }

    /** Returns a Presence with the state and last seen timestamp known locally for a userId. */
    fun presenceOf(userId: String): Presence {
        val at = db.lastSeen(userId) ?: return Presence(PresenceState.OFFLINE, null)
        val ageMs = System.currentTimeMillis() - at

        val state = when {
            ageMs <= ONLINE_WINDOW_MS -> PresenceState.ONLINE
            ageMs <= RECENT_WINDOW_MS  -> PresenceState.RECENT
            else                       -> PresenceState.OFFLINE
        }
        return Presence(state, at)
    }

    companion object {
        /** A userId heard from <=2 min ago is "online". */
        const val ONLINE_WINDOW_MS = 120_000L

        /** A userId heard from <=30 min ago is "seen recently". */
        const val RECENT_WINDOW_MS = 30 * 60_000L

        /** Formats the time since lastSeenAt as a short relative string. */
        fun formatLastSeen(lastSeenAt: Long?): String {
            if (lastSeenAt == null) return "—"
            val agoMin = (System.currentTimeMillis() - lastSeenAt) / 60_000
            if (agoMin < 1) return "только что"
            if (agoMin < 60) return "$agoMin мин назад"
            val hours = agoMin / 60
            if (hours < 24) return "$hours ч назад"
            val days = hours / 24
            return "$days дн назад"
        }
    }
}
