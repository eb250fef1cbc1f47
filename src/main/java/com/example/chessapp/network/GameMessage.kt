/*
 * Defines the messages two players exchange and converts each one to and from a JSON object whose
 * "t" key names its kind. toJson writes the kind tag and the fields, using putOpt for nullable
 * strings so that a null leaves the key out. fromJson reads "t" first and rebuilds the matching
 * subclass, reading those optional keys back as null when they are absent. Move events are nested
 * as JSON objects through GameMoveEvent's own text form, while a sync frame travels as a plain
 * string field.
 */
package com.example.chessapp.network

import com.example.chessapp.sync.GameMoveEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A message between two players; every transport carries it as one JSON line (key "t" names the kind). */
sealed class GameMessage {

    /**
     * Avatar and background are Base64 text and may be null; userId, name and elo must be present
     * when parsing.
     */
    data class ProfileMsg(
        val userId: String,
        val name: String,
        val avatarBase64: String?,
        val backgroundBase64: String?,
        val elo: Int,
    ) : GameMessage()

    /** Asks the peer for the moves of [gameId] after [lastMoveId] (null: all of them). */
    data class MoveSyncRequestMsg(val gameId: String, val lastMoveId: String?) : GameMessage()

    data class MoveMsg(val event: GameMoveEvent) : GameMessage()

    data class MoveSyncResponseMsg(val gameId: String, val events: List<GameMoveEvent>) : GameMessage()

    data object ResignMsg : GameMessage()

    data object DrawOfferMsg : GameMessage()

    data class DrawResponseMsg(val accepted: Boolean) : GameMessage()

    data object RematchOfferMsg : GameMessage()

    data class RematchResponseMsg(val accepted: Boolean) : GameMessage()

    data class ChatMsg(val text: String?, val imageBase64: String?) : GameMessage()

    data object LeaveMsg : GameMessage()

    /** Carries a [com.example.chessapp.sync.SyncFrame] as its toJson() text. */
    data class SyncMsg(val frameJson: String) : GameMessage()

    /** One line of JSON: org.json escapes line breaks inside strings. */
    fun toJson(): String {
        val o = JSONObject()
        /**
         * For example, ChatMsg("hi", null) becomes an object with t "chat" and text "hi" but no
         * image key, and fromJson turns that back into ChatMsg("hi", null).
         */
        when (this) {
            is ProfileMsg -> o.put("t", "profile").put("userId", userId).put("name", name)
                .putOpt("avatar", avatarBase64).putOpt("background", backgroundBase64).put("elo", elo)
            is MoveSyncRequestMsg -> o.put("t", "syncRequest").put("gameId", gameId).putOpt("lastMoveId", lastMoveId)
            is MoveMsg -> o.put("t", "move").put("event", JSONObject(event.toJson()))
            is MoveSyncResponseMsg -> o.put("t", "syncResponse").put("gameId", gameId)
                .put("events", JSONArray(events.map { JSONObject(it.toJson()) }))
            // Field-less objects are matched by equality rather than is, and carry only their tag.
            ResignMsg -> o.put("t", "resign")
            DrawOfferMsg -> o.put("t", "drawOffer")
            is DrawResponseMsg -> o.put("t", "drawResponse").put("accepted", accepted)
            RematchOfferMsg -> o.put("t", "rematchOffer")
            is RematchResponseMsg -> o.put("t", "rematchResponse").put("accepted", accepted)
            is ChatMsg -> o.put("t", "chat").putOpt("text", text).putOpt("image", imageBase64)
            LeaveMsg -> o.put("t", "leave")
            is SyncMsg -> o.put("t", "sync").put("frame", frameJson)
        }
        return o.toString()
    }

    companion object {
        /** Parses one line; throws JSONException when it is malformed or of an unknown kind. */
        fun fromJson(line: String): GameMessage {
            // Throws JSONException if the line is not a JSON object at all.
            val o = JSONObject(line)
            // A missing "t" key throws here, before any field is read.
            return when (val kind = o.getString("t")) {
                "profile" -> ProfileMsg(
                    o.getString("userId"),
                    o.getString("name"),
                    o.optStr("avatar"),
                    o.optStr("background"),
                    o.getInt("elo"),
                )
                "syncRequest" -> MoveSyncRequestMsg(o.getString("gameId"), o.optStr("lastMoveId"))
                "move" -> MoveMsg(GameMoveEvent.fromJson(o.getJSONObject("event").toString()))
                "syncResponse" -> {
                    // Each event is turned back into text so that GameMoveEvent.fromJson can parse
                    // it; an empty array gives an empty list.
                    val events = o.getJSONArray("events")
                    MoveSyncResponseMsg(
                        o.getString("gameId"),
                        (0 until events.length()).map { GameMoveEvent.fromJson(events.getJSONObject(it).toString()) },
                    )
                }
                "resign" -> ResignMsg
                "drawOffer" -> DrawOfferMsg
                "drawResponse" -> DrawResponseMsg(o.getBoolean("accepted"))
                "rematchOffer" -> RematchOfferMsg
                "rematchResponse" -> RematchResponseMsg(o.getBoolean("accepted"))
                "chat" -> ChatMsg(o.optStr("text"), o.optStr("image"))
                "leave" -> LeaveMsg
                "sync" -> SyncMsg(o.getString("frame"))
                else -> throw JSONException("Unknown message kind: $kind")
            }
        }

        /**
         * Treats a missing key and an explicit JSON null alike as null, so the keys that putOpt
         * omitted in toJson read back as null.
         */
        private fun JSONObject.optStr(key: String): String? = if (isNull(key)) null else getString(key)
    }
}
