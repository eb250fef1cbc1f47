/*
 * Records a single move of a game, with its move number, origin and destination integers, optional
 * promotion and a link to the id of the previous move. The record is carried as a JSON string
 * through `toJson` and `fromJson`, and `create` stamps a fresh random id and the current time.
 */
package com.example.chessapp.sync

import java.util.UUID
import org.json.JSONObject

data class GameMoveEvent(
    val moveId: String,
    val gameId: String,
    val playerId: String,
    val moveNumber: Int,
    val from: Int,
    val to: Int,
    val promotion: String?,
    val timestamp: Long,
    val previousMoveId: String?,
) {
    /**
     * Null promotion and previousMoveId are omitted rather than written, which the has() checks in
     * fromJson rely on to restore them as null.
     */
    fun toJson(): String = JSONObject().apply {
        put("moveId", moveId)
        put("gameId", gameId)
        put("playerId", playerId)
        put("moveNumber", moveNumber)
        put("from", from)
        put("to", to)
        promotion?.let { put("promotion", it) }
        put("timestamp", timestamp)
        previousMoveId?.let { put("previousMoveId", it) }
    }.toString()

    companion object {
        fun fromJson(raw: String): GameMoveEvent {
            val json = JSONObject(raw)
            // Absent optional keys turn into null through takeIf; any missing required key makes
            // getString/getInt/getLong throw.
            return GameMoveEvent(
                moveId = json.getString("moveId"),
                gameId = json.getString("gameId"),
                playerId = json.getString("playerId"),
                moveNumber = json.getInt("moveNumber"),
                from = json.getInt("from"),
                to = json.getInt("to"),
                promotion = json.takeIf { it.has("promotion") }?.getString("promotion"),
                timestamp = json.getLong("timestamp"),
                previousMoveId = json.takeIf { it.has("previousMoveId") }?.getString("previousMoveId"),
            )
        }

        // The move number and previous-move link are stored exactly as given by the caller, with
        // no check against earlier moves.
        fun create(
            gameId: String,
            playerId: String,
            moveNumber: Int,
            from: Int,
            to: Int,
            promotion: String?,
            previousMoveId: String?,
        ): GameMoveEvent = GameMoveEvent(
            moveId = UUID.randomUUID().toString(),
            gameId = gameId,
            playerId = playerId,
            moveNumber = moveNumber,
            from = from,
            to = to,
            promotion = promotion,
            timestamp = System.currentTimeMillis(),
            previousMoveId = previousMoveId,
        )
    }
}
