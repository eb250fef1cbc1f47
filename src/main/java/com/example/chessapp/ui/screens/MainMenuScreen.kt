/*
 * Builds the start screen: the app title, a greeting chosen by the hour of day, the play entries
 * and a row of three tiles, over the same wood picture and scrim GlassScaffold uses. The
 * GameViewModel is read only to decide whether Continue appears and to resume the saved game;
 * every other entry calls its navigation callback, leaving routing to the caller. MenuEntry and
 * MenuTile share the glass fill, 1 dp border and corner radius, and differ in layout: a wide
 * icon-and-text row versus a small icon-over-label column.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.ui.components.AppBackgroundImage
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.GameViewModel
import java.util.Calendar

@Composable
fun MainMenuScreen(
    viewModel: GameViewModel,
    onPlay: () -> Unit,
    onQuickPlay: () -> Unit,
    onVsAiSetup: () -> Unit,
    onPuzzle: () -> Unit,
    onVsPlayer: () -> Unit,
    onSettings: () -> Unit,
    onAccount: () -> Unit,
    onFriends: () -> Unit,
) {
    // Collected so the Continue entry appears or disappears as hasUnfinishedGame changes.
    val state by viewModel.uiState.collectAsState()
    // Chosen once when the menu is first shown.
    val greeting = remember {
        // Hour buckets: 5–11 morning, 12–16 afternoon, 17–22 evening, everything else night.
        // Example: 23:30 and 04:59 both fall to night.
        when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
            in 5..11 -> R.string.greeting_morning
            in 12..16 -> R.string.greeting_afternoon
            in 17..22 -> R.string.greeting_evening
            else -> R.string.greeting_night
        }
    }
    // The same layers as GlassScaffold, the wood picture under a 45% black scrim, but with no top
    // bar.
    Box(Modifier.fillMaxSize()) {
        AppBackgroundImage(Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
        // verticalScroll comes before padding, so the padding is part of the scrolled content and
        // scrolls away with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.app_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
            )
            Column {
                Text(stringResource(greeting), color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(
                    stringResource(R.string.greeting_subtitle),
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The column's 12 dp gap applies on both sides of this spacer, so the play section
            // starts 12 + 4 + 12 = 28 dp below the greeting.
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.play_section), color = Color.White, style = MaterialTheme.typography.titleMedium)
            // Continue shows when the view model reports an unfinished game or
            // GameSaveStore.load() returns a save; load() is called during composition, on every
            // recomposition of this screen.
            if (state.hasUnfinishedGame || GameSaveStore.load() != null) {
                MenuEntry(R.drawable.ic_play, R.string.continue_game_title, R.string.continue_game_subtitle) {
                    // The saved game is handed to the view model before onPlay navigates, so its
                    // state is set up before navigation runs.
                    viewModel.continueSavedGame()
                    onPlay()
                }
            }
            MenuEntry(R.drawable.ic_streak, R.string.quick_game_title, R.string.quick_game_subtitle, onQuickPlay)
            MenuEntry(R.drawable.ic_sparkle, R.string.mode_ai_title, R.string.mode_ai_subtitle, onVsAiSetup)
            MenuEntry(R.drawable.ic_globe, R.string.mode_online_title, R.string.mode_online_subtitle, onVsPlayer)
            MenuEntry(R.drawable.ic_puzzle, R.string.puzzles_title, R.string.puzzles_subtitle, onPuzzle)
            // weight(1f) on each tile splits the row width into three equal parts; the third tile
            // is labelled nav_about and calls onSettings.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                MenuTile(R.drawable.ic_friends, R.string.nav_friends, onFriends, Modifier.weight(1f))
                MenuTile(R.drawable.ic_default_avatar, R.string.account_title, onAccount, Modifier.weight(1f))
                MenuTile(R.drawable.ic_info, R.string.nav_about, onSettings, Modifier.weight(1f))
            }
        }
    }
}

/** A wide glass entry: icon, title and subtitle. */
@Composable
private fun MenuEntry(icon: Int, title: Int, subtitle: Int, onClick: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // clickable sits outside the padding, so taps anywhere on the card, padding included, trigger
    // onClick.
    Row(
        Modifier
            .fillMaxWidth()
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon with no content description; the title and subtitle carry the meaning
        // for screen readers.
        Icon(painterResource(icon), contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(stringResource(title), color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(subtitle),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** A small square glass tile: icon over a label. */
@Composable
private fun MenuTile(icon: Int, label: Int, onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // The caller's modifier comes first, so the weight passed by the row applies to the whole
    // tile.
    Column(
        modifier
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(painterResource(icon), contentDescription = null, tint = Color.White, modifier = Modifier.size(24.dp))
        // maxLines = 1 keeps each label to one line, so the tiles stay the same height; a label
        // too long for a third of the row is cut.
        Text(stringResource(label), color = Color.White, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
    }
}
