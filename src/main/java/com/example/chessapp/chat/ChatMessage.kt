package com.example.chessapp.chat

/**
 * A single chat message — a message from the sync history, in chat-friendly form.
 *
 * Messages are not stored separately: they ARE [Change]s (change type CHAT_MESSAGE,
 * conversation id conv:minId|maxId). ChatRepository converts them to this shape.
 */
data class ChatMessage(
    val messageId: String,
    val conversationId: String,
    val senderId: String,
    val receiverId: String,
    val timestamp: Long,
    val text: String?,
    val imageBase64: String?,
    val status: MessageStatus,
    val outgoing: Boolean
)
