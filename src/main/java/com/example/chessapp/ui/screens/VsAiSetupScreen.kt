/*
 * Collects the three choices for a game against the computer in remembered local state and hands
 * them to onStartGame only when Start is tapped. Each chip group writes one state variable and
 * reads it back to mark its selected chip, so one chip per group shows as selected. Nothing is
 * reported while choices change. Because plain remember is used, the choices go back to their
 * defaults when the screen leaves composition.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassScaffold

/** Difficulty, colour and time control for a game against the computer; reported on Start. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VsAiSetupScreen(
    onBack: () -> Unit,
    onStartGame: (AiDifficulty, PieceColor, TimeControl) -> Unit,
) {
    // Defaults are MEDIUM, white and no time limit, and Start sends exactly these if the user
    // changes nothing.
    var difficulty by remember { mutableStateOf(AiDifficulty.MEDIUM) }
    var color by remember { mutableStateOf(PieceColor.WHITE) }
    var timeControl by remember { mutableStateOf(TimeControl.NO_LIMIT) }
    GlassScaffold(title = stringResource(R.string.vsai_title), onBack = onBack) {
        SectionTitle(R.string.difficulty_label)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per AiDifficulty entry in declaration order, so a new entry adds a chip and
            // must supply labelRes.
            AiDifficulty.entries.forEach { d ->
                GlassChip(selected = difficulty == d, onClick = { difficulty = d }, label = stringResource(d.labelRes))
            }
        }
        SectionTitle(R.string.your_color)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassChip(
                selected = color == PieceColor.WHITE,
                onClick = { color = PieceColor.WHITE },
                label = stringResource(R.string.color_white),
            )
            GlassChip(
                selected = color == PieceColor.BLACK,
                onClick = { color = PieceColor.BLACK },
                label = stringResource(R.string.color_black),
            )
        }
        SectionTitle(R.string.time_control_label)
        // The picker holds no choice itself: the value lives in timeControl and is passed back in
        // on each recomposition.
        CompactTimeControlPicker(value = timeControl, onValueChange = { timeControl = it })
        // Reads the values at tap time, so the latest selection in each group is what gets
        // reported.
        GlassButton(
            onClick = { onStartGame(difficulty, color, timeControl) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.start_game), style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Shared white titleMedium heading for the three sections.
 */
@Composable
private fun SectionTitle(res: Int) {
    Text(stringResource(res), color = Color.White, style = MaterialTheme.typography.titleMedium)
}
