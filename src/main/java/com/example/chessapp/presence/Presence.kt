package com.example.chessapp.presence

/** How recently a user was seen, and when (null: never). */
data class Presence(val state: PresenceState, val lastSeenAt: Long?)

enum class PresenceState { ONLINE, RECENT, OFFLINE }
