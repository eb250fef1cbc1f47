package com.example.chessapp.chat

import android.content.Context
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import com.example.chessapp.sync.DeliveryState
import org.json.JSONObject

/**
 * Chat facade over the sync layer.
 *
 * Every conversation is a stream of change records: sending inserts a
 * CHAT_MESSAGE change, and viewing a conversation
 * projects that conversation's changes into [ChatMessage] for the UI.
 *
 * Two users X and Y have a shared conversation id = "conv:" + minUserId + "|" + maxUserId,
 * so both sides of the conversation read the same change stream.
 */
class ChatRepository(context: Context) {

    private val db = AppDatabase.get(context)
    private val deviceId = DeviceIdentity.deviceId(context)

    val selfUserId: String get() = ProfileStore.userId()

    /** Deterministic, both-sides-identical conversation id for two users. */
    fun conversationIdWith(friendUserId: String): String {
        // Sorting makes the id independent of who calls: for users "b" and "a" both sides get
        // "conv:a|b", so each reads the same change stream.
        val (min, max) = listOf(selfUserId, friendUserId).sorted().let { it[0] to it[1] }
        return "conv:$min|$max"
    }

    /** The conversation with a friend. */
    fun messagesWith(friendUserId: String): List<ChatMessage> {
        val convId = conversationIdWith(friendUserId)
        return db.changesForConversation(convId).mapNotNull { it.toChatMessage() }
    }

    private fun Change.toChatMessage(): ChatMessage? {
        return try {
            val payload = JSONObject(this.payload)
            ChatMessage(
                messageId = changeId,
                conversationId = conversationId ?: return null,
                senderId = userId,
                receiverId = targetUserId ?: "",
                timestamp = timestamp,
                text = if (payload.has("text")) payload.getString("text") else null,
                imageBase64 = if (payload.has("image")) payload.getString("image") else null,
                status = when (deliveryState) {
                    // SENT is shown as SENDING in the chat, so MessageStatus has no SENT value;
                    // every DeliveryState must map here or the when stops compiling.
                    DeliveryState.PENDING -> MessageStatus.PENDING
                    DeliveryState.SENT -> MessageStatus.SENDING
                    DeliveryState.DELIVERED -> MessageStatus.DELIVERED
                    DeliveryState.READ -> MessageStatus.READ
                },
                outgoing = userId == selfUserId
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Send a message to a friend. Stored locally first. */
    fun sendMessage(friendUserId: String, text: String?, imageBase64: String? = null): ChatMessage? {
        // A message needs text or an image; blank text with no image sends nothing and returns
        // null.
        if (text.isNullOrBlank() && imageBase64 == null) return null
        val json = JSONObject()
        if (!text.isNullOrBlank()) json.put("text", text)
        if (imageBase64 != null) json.put("image", imageBase64)

        val change = Change.create(
            deviceId = deviceId,
            userId = selfUserId,
            type = ChangeType.CHAT_MESSAGE,
            payload = json.toString(),
            version = 1L,
            targetUserId = friendUserId,
            conversationId = conversationIdWith(friendUserId)
        )
        db.insertChange(change, true)
        // The returned message is rebuilt from the stored change, so the caller sees the same
        // shape and status as a later reload.
        return change.toChatMessage()
    }

    /** Mark everything received from this friend as read. */
    fun markConversationRead(friendUserId: String) {
        val convId = conversationIdWith(friendUserId)
        db.changesForConversation(convId)
            .filter { it.userId != selfUserId && it.deliveryState != DeliveryState.READ }
            .forEach { db.updateDeliveryState(it.changeId, DeliveryState.READ) }
    }

    fun pendingCount(friendUserId: String): Int {
        val convId = conversationIdWith(friendUserId)
        return db.changesForConversation(convId)
            .count { it.userId == selfUserId && it.deliveryState == DeliveryState.PENDING }
    }
}
