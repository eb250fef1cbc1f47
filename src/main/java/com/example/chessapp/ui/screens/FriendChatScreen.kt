/*
 * Shows a one-to-one chat with a friend: it loads the conversation from ChatRepository, lists
 * messages as bubbles that scroll to the newest, and sends typed drafts. The screen keeps its
 * state in remembered MutableState values. Only reload refreshes the message list and pending
 * count from the repository, and the shown code calls it only on entry for a friend and after each
 * send. MessageBubble draws each entry, and statusMark turns an outgoing message's status into a
 * glyph.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chessapp.R
import com.example.chessapp.chat.ChatMessage
import com.example.chessapp.chat.ChatRepository
import com.example.chessapp.chat.MessageStatus
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Built once when the file loads, so it uses the default locale in effect at that moment; the
 * pattern gives 24-hour time, such as 14:05.
 */
private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

@Composable
fun FriendChatScreen(friendUserId: String, friendName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so recompositions reuse one repository instead of building a new one on every
    // pass.
    val repository = remember { ChatRepository(context) }
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val draft = remember { mutableStateOf("") }
    // Holds the repository's pending count for this friend; any value above zero shows the
    // waiting-for-connection banner.
    val pending = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()

    // Runs on first composition and again whenever friendUserId changes. The conversation is
    // marked read first, so the following reload reads whatever the repository holds after that
    // call.
    LaunchedEffect(friendUserId) {
        repository.markConversationRead(friendUserId)
        reload(repository, friendUserId, messages, pending)
    }
    // Keyed on the list size, so this runs only when a message is added or removed, not when a
    // status changes in place; it scrolls to the newest entry at index size - 1, e.g. 5 messages
    // scroll to index 4. The size is taken at composition: an effect reading it later could see the
    // next size and, though cancelled, take the scroll from the effect that replaces it.
    val count = messages.value.size
    LaunchedEffect(count) {
        if (count > 0) {
            listState.animateScrollToItem(count - 1)
        }
    }

    GlassScaffold(friendName, onBack) {
        if (pending.value > 0) {
            Text(
                text = stringResource(R.string.chat_waiting_connection),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (messages.value.isEmpty()) {
            Text(
                text = stringResource(R.string.friend_chat_empty),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Weighted so a long conversation leaves room for the input row below it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // messageId must be unique within the list, because LazyColumn rejects duplicate
                // keys; stable keys also let items keep their identity across reloads.
                items(messages.value, key = { it.messageId }) { message ->
                    MessageBubble(message)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.friend_chat_input_hint)) },
                colors = whiteOutlinedTextFieldColors(),
            )
            // Whitespace-only drafts count as blank, so they disable the button and dim the arrow
            // to 40% alpha.
            val canSend = draft.value.isNotBlank()
            GlassOutlinedButton(
                onClick = {
                    if (draft.value.isNotBlank()) {
                        repository.sendMessage(friendUserId, draft.value.trim())
                        draft.value = ""
                        // Reloads straight after sending so the new message appears; the larger
                        // list size then triggers the scroll effect above.
                        reload(repository, friendUserId, messages, pending)
                    }
                },
                enabled = canSend,
            ) {
                Text(
                    text = "➤",
                    color = if (canSend) Color.White else Color.White.copy(alpha = 0.4f),
                )
            }
        }
    }
}

/**
 * Replaces both states with fresh reads. Each assignment triggers recomposition of the screen that
 * reads them.
 */
private fun reload(
    repository: ChatRepository,
    friendUserId: String,
    messages: MutableState<List<ChatMessage>>,
    pending: MutableState<Int>,
) {
    messages.value = repository.messagesWith(friendUserId)
    pending.value = repository.pendingCount(friendUserId)
}

/**
 * Outgoing messages sit at the end edge with a brighter fill (0.18 alpha against 0.08), and only
 * they show a status mark. The bubble wraps its content inside a full-width Box.
 */
@Composable
internal fun MessageBubble(message: ChatMessage) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .align(if (message.outgoing) Alignment.CenterEnd else Alignment.CenterStart)
                .background(
                    color = Color.White.copy(alpha = if (message.outgoing) 0.18f else 0.08f),
                    shape = shape,
                )
                .border(1.dp, panelBorder, shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A message with null text shows only its time row.
            message.text?.let {
                Text(text = it, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The timestamp is treated as epoch milliseconds and formatted with the shared
                // HH:mm pattern.
                Text(
                    text = timeFormat.format(Date(message.timestamp)),
                    color = Color.White.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (message.outgoing) {
                    // READ is tinted light blue; every other status uses the same dim white as the
                    // time.
                    Text(
                        text = statusMark(message.status),
                        color = if (message.status == MessageStatus.READ) Color(0xFF8FD8FF)
                        else Color.White.copy(alpha = 0.55f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * PENDING and SENDING share the clock glyph, so a bubble does not distinguish a queued message
 * from one in flight; the when covers all four statuses, so it needs no else branch.
 */
private fun statusMark(status: MessageStatus): String = when (status) {
    MessageStatus.PENDING, MessageStatus.SENDING -> "🕓"
    MessageStatus.DELIVERED -> "✓"
    MessageStatus.READ -> "✓✓"
}
