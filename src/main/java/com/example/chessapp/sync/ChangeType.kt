package com.example.chessapp.sync

/**
 * Catalog of every event that can be synchronised.
 */
enum class ChangeType {
    PROFILE_CHANGED,
    AVATAR_CHANGED,
    FRIEND_ADDED,
    PRESENCE,
    GAME_MOVE,
    GAME_FINISHED,
    GAME_INVITE,
    CHAT_MESSAGE,
    DELIVERY_ACK;

    /** Whether changes of this type may be forwarded to other peers; currently true for every type. */
    val relayable: Boolean get() = when (this) {
        PRESENCE      -> true
        PROFILE_CHANGED, AVATAR_CHANGED, FRIEND_ADDED -> true
        GAME_MOVE, GAME_FINISHED, GAME_INVITE -> true
        CHAT_MESSAGE -> true
        DELIVERY_ACK -> true
    }
}
