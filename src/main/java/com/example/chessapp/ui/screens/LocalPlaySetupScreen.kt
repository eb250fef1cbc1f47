/*
 * Setup screen for a two-player game on one device, where the user picks a board orientation and a
 * time control and then starts. Both choices are kept with remember rather than saved state, so
 * they survive recomposition but reset when the screen leaves composition. Nothing reaches the
 * caller until the start button is clicked, which calls onStartGame with the current time control
 * and orientation. Back navigation is passed straight to the scaffold.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassScaffold

@Composable
fun LocalPlaySetupScreen(
    onBack: () -> Unit,
    onStartGame: (TimeControl, PieceColor) -> Unit,
) {
    // Board orientation starts as White and is sent as onStartGame's second argument.
    var perspective by remember { mutableStateOf(PieceColor.WHITE) }
    // The time control starts as TimeControl.NO_LIMIT until the picker reports a change.
    var timeControl by remember { mutableStateOf(TimeControl.NO_LIMIT) }
    GlassScaffold(
        title = stringResource(R.string.vsplayer_same_device),
        onBack = onBack,
    ) {
        Text(
            stringResource(R.string.local_play_board_orientation),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )
        // The two chips act as a single-choice toggle: each shows as selected only when
        // perspective matches its color, and clicking one replaces the value.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassChip(
                selected = perspective == PieceColor.WHITE,
                onClick = { perspective = PieceColor.WHITE },
                label = stringResource(R.string.color_white),
            )
            GlassChip(
                selected = perspective == PieceColor.BLACK,
                onClick = { perspective = PieceColor.BLACK },
                label = stringResource(R.string.color_black),
            )
        }
        Text(
            stringResource(R.string.time_control_label),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )
        // The picker is controlled: it displays timeControl, and each change it reports is written
        // back to state, which triggers recomposition.
        CompactTimeControlPicker(
            value = timeControl,
            onValueChange = { timeControl = it },
        )
        // Both state values are read when the click happens, so the latest selections are the ones
        // passed.
        GlassButton(
            onClick = { onStartGame(timeControl, perspective) },
            modifier = Modifier.fillMaxWidth(),
            content = ScreenLabels.LocalPlaySetup.startGameLabel,
        )
    }
}
