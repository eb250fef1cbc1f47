/*
 * Renders one chat message, picked from the held list by index, as a MessageBubble.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.chessapp.chat.ChatMessage

internal class FriendChatMessageItem(
    private val items: List<ChatMessage>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val message = items[index]
        MessageBubble(message = message)
    }
}
