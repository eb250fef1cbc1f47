/*
 * Shows the user's friends and lets them open a chat with one. The friend list is read from
 * FriendsStore, and presence comes from a PresenceTracker. With no friends, two lines of
 * empty-state text appear; otherwise a scrolling column of FriendRow cards is shown. Tapping a
 * card stores that entry in `selected`, which makes FriendDetailDialog appear. Its button clears
 * the selection and then passes the friend's id and name to `onOpenChat`. Both the row and the
 * dialog use formatDate for the last-played date.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.presence.Presence
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius
import java.text.DateFormat
import java.util.Date

@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onOpenChat: (userId: String, name: String) -> Unit,
) {
    // With no keys, the list is read only once, when the screen enters composition. Later changes
    // to the store are not shown until the screen is composed again from scratch.
    val friends = remember { FriendsStore.list() }
    val context = LocalContext.current
    // One tracker is built per screen instance from the current context and kept across
    // recompositions.
    val presenceTracker = remember { PresenceTracker(context) }
    // Holds the friend whose dialog is open; null means no dialog is shown.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    GlassScaffold(title = stringResource(R.string.friends_title), onBack = onBack) {
        if (friends.isEmpty()) {
            Text(
                stringResource(R.string.friends_empty_title),
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
            Text(
                stringResource(R.string.friends_empty_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.65f),
            )
        } else {
            // The scaffold's column does not scroll; this one does, so every friend can be reached.
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                friends.forEach { entry ->
                    val presence = presenceTracker.presenceOf(entry.userId)
                    FriendRow(entry, presence, onClick = { selected = entry })
                }
            }
        }
    }

    // The dialog is placed outside the scaffold and is composed only while a friend is selected.
    selected?.let { entry ->
        FriendDetailDialog(
            entry = entry,
            onDismiss = { selected = null },
            onOpenChat = {
                selected = null
                onOpenChat(entry.userId, entry.name)
            },
        )
    }
}

@Composable
private fun FriendRow(entry: FriendEntry, presence: Presence, onClick: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Glass and border come before `clickable`, and padding after it. This way the whole card,
    // padding included, reacts to the tap.
    Row(
        Modifier
            .fillMaxWidth()
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarCircle(entry.avatarBase64, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        // The weight gives this column all the width left after the 44 dp avatar and the 12 dp
        // spacer, so long names do not push the row past the screen edge.
        Column(Modifier.weight(1f)) {
            Text(entry.name, style = MaterialTheme.typography.titleMedium, color = Color.White)
            Text(
                stringResource(R.string.friends_elo_and_date, entry.elo, formatDate(entry.lastPlayedMs)),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.65f),
            )
            // Only the OFFLINE state adds a time, which comes from `lastSeenAt` through
            // PresenceTracker.formatLastSeen.
            val presenceText = when (presence.state) {
                PresenceState.ONLINE -> "🟢 В сети"
                PresenceState.RECENT -> "🟡 Недавно был в сети"
                PresenceState.OFFLINE -> "⚪ Последняя активность: ${PresenceTracker.formatLastSeen(presence.lastSeenAt)}"
            }
            // Each presence state has a matching text colour: green for online, amber for recent,
            // and dimmed white for offline.
            val presenceColor = when (presence.state) {
                PresenceState.ONLINE -> Color(0xFF7BE495)
                PresenceState.RECENT -> Color(0xFFFFD98F)
                PresenceState.OFFLINE -> Color.White.copy(alpha = 0.5f)
            }
            Text(
                presenceText,
                style = MaterialTheme.typography.bodySmall,
                color = presenceColor,
            )
        }
    }
}

@Composable
private fun FriendDetailDialog(
    entry: FriendEntry,
    onDismiss: () -> Unit,
    onOpenChat: () -> Unit,
) {
    // Tapping outside or pressing back calls `onDismiss`, which sets `selected` back to null and
    // removes the dialog.
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            Modifier
                .clip(shape)
                .border(1.dp, panelBorder, shape),
        ) {
            Box(Modifier.fillMaxWidth().height(120.dp)) {
                // Keyed on the base64 string, so the image is decoded again only when that string
                // changes, not on every recomposition. With no string, or a null result from the
                // decoder, the plain panel fill below is drawn instead.
                val backdrop = remember(entry.backgroundBase64) {
                    entry.backgroundBase64?.let { decodeChatImage(it) }
                }
                if (backdrop != null) {
                    Image(
                        backdrop.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(Modifier.fillMaxWidth().height(120.dp).background(panelFill))
                }
                // Dark overlay so the avatar stands out against the backdrop
                Box(Modifier.fillMaxWidth().height(120.dp).background(Color.Black.copy(alpha = 0.35f)))
                // The avatar is declared after the dark overlay, so it is drawn on top and centred
                // in the 120 dp header.
                AvatarCircle(
                    base64 = entry.avatarBase64,
                    size = 84.dp,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // The glass and padding apply only to this lower part. The header above stays edge to
            // edge inside the clipped shape.
            Column(
                Modifier.glass(shape).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(entry.name, style = MaterialTheme.typography.titleLarge, color = Color.White)
                Text(
                    stringResource(R.string.friends_elo_value, entry.elo),
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.White.copy(alpha = 0.85f),
                )
                Text(
                    stringResource(R.string.friends_last_played, formatDate(entry.lastPlayedMs)),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.6f),
                )
                GlassOutlinedButton(
                    onClick = onOpenChat,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Написать") }
            }
        }
    }
}

/**
 * A zero or negative time is treated as "never played" and shows a dash. For example, 0 gives "—".
 * Any positive value is shown in the short date style of the device's default locale. A new
 * formatter is made on each call.
 */
private fun formatDate(millis: Long): String {
    if (millis <= 0L) return "—"
    val fmt = DateFormat.getDateInstance(DateFormat.SHORT)
    return fmt.format(Date(millis))
}
