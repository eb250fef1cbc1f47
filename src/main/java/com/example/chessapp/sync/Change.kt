/*
 * Represents one synchronisable event with its text payload, relay hop limits and a truncated
 * SHA-256 integrity tag, and converts it to and from a JSONObject. `create` builds a new change
 * with a random id and the current time, then attaches the tag. Relaying through `relayed` changes
 * only `hopCount`, which the tag does not cover, so a relayed copy still passes `integrityValid`.
 */
package com.example.chessapp.sync

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

data class Change(
    val changeId:   String,
    val deviceId:   String,
    val userId:     String,
    val timestamp:  Long,
    val type:       ChangeType,
    val version:    Long,
    val payload:    String,
    val hopCount:   Int = 0,
    val maxHops:    Int = DEFAULT_MAX_HOPS,
    val targetUserId: String? = null,
    val conversationId: String? = null,
    val integrity:  String = "",
    val deliveryState: DeliveryState = DeliveryState.PENDING,
) {
    /**
     * With the default limit of 4, copies at hop 0 through 3 may be relayed, and a copy at hop 4
     * may not.
     */
    fun canRelay():  Boolean = hopCount < maxHops
    fun relayed():   Change  = copy(hopCount = hopCount + 1)
    /**
     * An empty tag is accepted as valid; any other tag must equal the value recomputed from the
     * current fields.
     */
    fun integrityValid(): Boolean = integrity.isEmpty() || integrity == computeIntegrity()

    fun computeIntegrity(): String {
        // The fields are joined with '|'. `hopCount`, `maxHops`, `conversationId` and
        // `deliveryState` are left out, and a null target contributes empty text.
        val data = "$changeId|$deviceId|$userId|$timestamp|${type.name}|$version|$payload|${targetUserId.orEmpty()}"
        // The 32-byte digest becomes 64 lowercase hex characters, and only the first 32 of them
        // (16 bytes) are kept.
        return MessageDigest.getInstance("SHA-256")
            .digest(data.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(32)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("changeId",   changeId)
        put("deviceId",   deviceId)
        put("userId",     userId)
        put("timestamp",  timestamp)
        put("type",       type.name)
        put("version",    version)
        put("payload",    payload)
        put("hopCount",   hopCount)
        put("maxHops",    maxHops)
        // Optional ids are written only when present; `deliveryState` is never serialised.
        if (targetUserId != null) put("targetUserId", targetUserId)
        if (conversationId != null) put("conversationId", conversationId)
        put("integrity",  integrity)
    }

    companion object {
        const val DEFAULT_MAX_HOPS = 4

        /**
         * Required keys are read with get*, which throws when a key is missing, and `valueOf`
         * throws on an unknown type name. A parsed change always has `deliveryState` PENDING.
         */
        fun fromJson(o: JSONObject) = Change(
            changeId   = o.getString("changeId"),
            deviceId   = o.getString("deviceId"),
            userId     = o.getString("userId"),
            timestamp  = o.getLong("timestamp"),
            type       = ChangeType.valueOf(o.getString("type")),
            version    = o.getLong("version"),
            payload    = o.getString("payload"),
            hopCount   = o.optInt("hopCount", 0),
            maxHops    = o.optInt("maxHops", DEFAULT_MAX_HOPS),
            targetUserId = if (o.has("targetUserId")) o.getString("targetUserId") else null,
            conversationId = if (o.has("conversationId")) o.getString("conversationId") else null,
            integrity  = o.optString("integrity", ""),
        )

        fun create(
            deviceId: String,
            userId: String,
            type: ChangeType,
            payload: String,
            version: Long,
            targetUserId: String? = null,
            conversationId: String? = null,
        ): Change {
            val base = Change(
                changeId  = UUID.randomUUID().toString(),
                deviceId  = deviceId,
                userId    = userId,
                timestamp = System.currentTimeMillis(),
                type      = type,
                version   = version,
                payload   = payload,
                targetUserId = targetUserId,
                conversationId = conversationId,
            )
            // The tag is computed on `base`, which already holds the random id and timestamp, so
            // it covers the final values.
            return base.copy(integrity = base.computeIntegrity())
        }
    }
}
