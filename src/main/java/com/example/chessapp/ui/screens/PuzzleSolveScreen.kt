/*
 * Renders the puzzle screen from the view model's uiState: the board, a status card and the
 * buttons that drive the puzzle. Each button calls a view model method (start, hint, show solution
 * or restart). That method changes uiState, and the change recomposes this screen. The screen
 * keeps no state of its own beyond the remembered click handler and the solver colour. Before
 * Start the board takes no input and only the Start button shows. After Start, Hint and Show
 * solution take its place and Restart appears next to Next.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.viewmodel.GameViewModel

/**
 * Solves the view model's current puzzle; the board faces the side to move in the puzzle's position.
 */
@Composable
fun PuzzleSolveScreen(viewModel: GameViewModel, onBackToMenu: () -> Unit, onNext: (Puzzle) -> Unit) {
    // collectAsState recomposes on every new GameUiState; puzzle is null in the default state, so
    // every use below handles a missing puzzle.
    val state by viewModel.uiState.collectAsState()
    val puzzle = state.puzzle
    val context = LocalContext.current
    // Keyed on viewModel, so the same handler instance survives recompositions and is rebuilt only
    // when a different view model is passed in.
    val onSquareClick = remember(viewModel) { SquareClickHandler(viewModel) }
    // The solver is the side to move in the puzzle's FEN, parsed once per puzzle. Without a puzzle
    // it falls back to WHITE, so the board stays unflipped and the white prompt is chosen.
    val solver = remember(puzzle) { puzzle?.let { Board.fromFen(it.fen).sideToMove } ?: PieceColor.WHITE }

    GlassScaffold(
        title = puzzle?.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.puzzle_title_fallback),
        onBack = onBackToMenu,
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Input is enabled only between Start and a solve; the view model's canMove checks the
            // same two flags, so the gates here and there must change together.
            ChessBoardView(
                board = state.board,
                selectedSquare = state.selectedSquare,
                legalTargets = state.legalTargets,
                kingInCheckSquare = state.kingInCheckSquare,
                flipped = solver == PieceColor.BLACK,
                onSquareClick = onSquareClick,
                lastMove = state.lastMove,
                hintSquare = state.hintSquare,
                interactionEnabled = state.puzzleStarted && !state.puzzleSolved,
                modifier = Modifier.testTag("board"),
            )
            GlassCard(Modifier.fillMaxWidth()) {
                if (puzzle != null) {
                    Text(
                        stringResource(R.string.puzzle_rating, puzzle.rating),
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Branches are checked in order: before Start only the start prompt shows whatever
                // else is set, and a solve outranks a wrong move.
                val line = when {
                    !state.puzzleStarted -> R.string.puzzle_press_start
                    state.puzzleSolved -> R.string.puzzle_solved
                    state.puzzleWrongMove -> R.string.puzzle_wrong_move
                    solver == PieceColor.WHITE -> R.string.puzzle_find_best_white
                    else -> R.string.puzzle_find_best_black
                }
                Text(
                    stringResource(line),
                    color = if (state.puzzleSolved) chessGreen else Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Shown once puzzleShowSolution sets the flag. A missing puzzle or an empty
                // solution shows the unavailable text instead of a bare prefix; for example,
                // solution [e2e4, e7e5] renders the prefix followed by " e2e4 e7e5".
                if (state.puzzleSolutionShown) {
                    val moves = puzzle?.solution.orEmpty()
                    Text(
                        if (moves.isEmpty()) stringResource(R.string.puzzle_solution_unavailable)
                        else stringResource(R.string.puzzle_solution_prefix) + " " + moves.joinToString(" "),
                        color = Color.White,
                    )
                }
            }
            // Start and the Hint/Show solution row are mutually exclusive on puzzleStarted.
            if (!state.puzzleStarted) {
                GlassButton(onClick = viewModel::puzzleStart, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.puzzle_start))
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GlassOutlinedButton(onClick = viewModel::puzzleHint, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.puzzle_hint))
                    }
                    GlassOutlinedButton(onClick = viewModel::puzzleShowSolution, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.puzzle_show_solution))
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Restart only appears once started, since puzzleRestart rebuilds the puzzle and
                // marks it started again.
                if (state.puzzleStarted) {
                    GlassOutlinedButton(onClick = viewModel::puzzleRestart, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.puzzle_restart))
                    }
                }
                // Asks PuzzleRepository for the puzzle after the current one and calls onNext only
                // with a non-null result; with no current puzzle the tap does nothing.
                GlassButton(
                    onClick = { puzzle?.let { PuzzleRepository.next(context, it) }?.let(onNext) },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.puzzle_next)) }
            }
        }
    }
}
