package com.example.chessapp.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wire frames exchanged between two peers.
 * Deliberately transport-agnostic: [com.example.chessapp.sync.SyncEngine]
 * produces/consumes these frames; the transport only carries them.
 * JSON-serialized.
 *
 * A session begins with each side sending [Hello], then streaming [Delta]
 * batches for whatever the other side lacks, sending the next batch once the
 * receiver returns an [Ack] covering the previous one.
 */
sealed class SyncFrame {

    /** "Here is everything I already have." */
    data class Hello(
        val deviceId: String,
        val userId: String,
        val knownChangeIds: Set<String>
    ) : SyncFrame()

    /** A batch of changes the peer has not acknowledged yet. */
    data class Delta(
        val changes: List<Change>,
        val remaining: Int
    ) : SyncFrame()

    /** The receiver persisted these changes; sender may advance its window. */
    data class Ack(
        val deviceId: String,
        val changeIds: List<String>
    ) : SyncFrame()

    fun toJson(): String {
        val o = JSONObject()
        when (this) {
            is Hello -> {
                // "f" picks the frame type and must match the keys read in fromJson.
                o.put("f", "hello")
                o.put("deviceId", deviceId)
                o.put("userId", userId)
                // The set goes out as an array; order is not significant and a repeated id
                // collapses back into a set on parse.
                o.put("known", JSONArray(knownChangeIds.toList()))
            }
            is Delta -> {
                o.put("f", "delta")
                // Each change is embedded through its own toJson, so a Delta carries
                // Change.fromJson's format.
                o.put("changes", JSONArray(changes.map { it.toJson() }))
                o.put("remaining", remaining)
            }
            is Ack -> {
                o.put("f", "ack")
                o.put("deviceId", deviceId)
                o.put("ids", JSONArray(changeIds))
            }
        }
        return o.toString()
    }

    companion object {
        /** Parses a frame; returns null for an unknown frame type. */
        fun fromJson(raw: String): SyncFrame? {
            // Malformed JSON, or a missing required field in a known frame type, makes org.json
            // throw JSONException instead of returning null.
            val o = JSONObject(raw)
            // optString gives an empty string when "f" is absent, which falls through to null like
            // an unknown type.
            return when (o.optString("f")) {
                "hello" -> Hello(
                    deviceId = o.getString("deviceId"),
                    userId = o.getString("userId"),
                    knownChangeIds = buildSet {
                        val arr = o.getJSONArray("known")
                        for (i in 0 until arr.length()) add(arr.getString(i))
                    }
                )
                "delta" -> Delta(
                    changes = o.getJSONArray("changes").let { arr ->
                        (0 until arr.length()).map { Change.fromJson(arr.getJSONObject(it)) }
                    },
                    remaining = o.optInt("remaining", 0)
                )
                "ack" -> Ack(
                    deviceId = o.getString("deviceId"),
                    changeIds = o.getJSONArray("ids").let { arr ->
                        (0 until arr.length()).map { arr.getString(it) }
                    }
                )
                else -> null
            }
        }
    }
}
