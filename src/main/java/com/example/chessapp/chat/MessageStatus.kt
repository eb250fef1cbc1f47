package com.example.chessapp.chat

/** Delivery state of a chat message, mapped from its change delivery state. */
enum class MessageStatus { PENDING, SENDING, DELIVERED, READ }
