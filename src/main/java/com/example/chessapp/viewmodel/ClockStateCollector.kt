/*
 * Receives each clock state from GameViewModel's clock job, copies it into the view model's
 * uiState and turns a flagged side into a TIMEOUT. Results are settled on the first state that has
 * a flagged side while the game is still ONGOING. Against the AI that records Stats and Elo and
 * clears the saved game; in a network game it applies Elo. Later states see TIMEOUT already set
 * and record nothing again.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.clock.ClockState
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.stats.Stats

import kotlinx.coroutines.flow.FlowCollector

internal class ClockStateCollector(
    private val viewModel: GameViewModel
) : FlowCollector<ClockState> {
    override suspend fun emit(clockState: ClockState) {
        val current = viewModel._uiState.value
        val flagged = clockState.flagged
        val timedOut = flagged != null && current.status == GameStatus.ONGOING
        val newStatus = if (timedOut) GameStatus.TIMEOUT else current.status
        if (timedOut && current.mode == GameMode.VS_AI) {
            // The player wins when the flagged side is not their own; for example, myColor WHITE
            // with BLACK flagged gives score 1.0.
            val playerWon = clockState.flagged != current.myColor
            if (playerWon) Stats.recordWinVsAi() else Stats.recordLossVsAi()
            ProfileStore.applyEloDelta(
                ProfileStore.aiNominalElo(current.aiDifficulty),
                if (playerWon) 1.0 else 0.0
            )
            GameSaveStore.clear()
        }
        if (timedOut && current.mode == GameMode.VS_PLAYER_NETWORK) {
            val playerWon = clockState.flagged != current.myColor
            val opponentElo = current.opponentProfile?.elo ?: ProfileStore.DEFAULT_ELO
            ProfileStore.applyEloDelta(
                opponentElo,
                if (playerWon) 1.0 else 0.0
            )
        }
        viewModel._uiState.value = current.copy(
            clockState = clockState,
            status = newStatus,
            timedOutSide = flagged ?: current.timedOutSide
        )
    }
}
