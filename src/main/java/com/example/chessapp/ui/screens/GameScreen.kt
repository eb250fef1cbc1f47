/*
 * Renders one game from GameViewModel's uiState flow and forwards every tap to the view model
 * instead of changing state itself. The mode decides what surrounds the board: network games add
 * the opponent line, connection notices, a draw offer button and chat, and local games orient the
 * board by boardOrientation while other modes use myColor. After the main column, a single when
 * picks at most one dialog from opponent-left, promotion, draw offer, rematch offer and game over,
 * and the chat dialog can sit on top of it. Every exit shown here, top bar, system Back or a menu
 * button, goes through the same leave lambda, so leaveGame runs before navigation.
 */
package com.example.chessapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

/**
 * The board of a vs-AI, local or network game with its clocks, status lines, offers and dialogs.
 */
@Composable
fun GameScreen(viewModel: GameViewModel, onBackToMenu: () -> Unit) {
    // collectAsState turns the view model's flow into Compose state, so each new GameUiState
    // recomposes the screen.
    val state by viewModel.uiState.collectAsState()
    val network = state.mode == GameMode.VS_PLAYER_NETWORK
    val ongoing = state.status == GameStatus.ONGOING
    // Stops the clock of every game left for the menu (a vs-AI game waits there for Continue)
    val leave: () -> Unit = {
        viewModel.leaveGame()
        onBackToMenu()
    }
    // System Back leaves like the top-bar arrow
    BackHandler(onBack = leave)
    // Keyed on viewModel, so the board keeps one handler instance across recompositions and gets a
    // new one only for a different view model.
    val onSquareClick = remember(viewModel) { SquareClickHandler(viewModel) }
    // Plain remember: the chat dialog's open flag is lost if the screen leaves composition.
    var showChat by remember { mutableStateOf(false) }
    // Reset by every status change, so each finished game shows its dialog once.
    var gameOverDismissed by remember(state.status) { mutableStateOf(false) }
    // Local games follow boardOrientation; other modes show the board from myColor. Example: vs AI
    // with myColor BLACK gives flipped = true.
    val shownSide = if (state.mode == GameMode.VS_PLAYER_LOCAL) state.boardOrientation else state.myColor
    val offerDrawLabel = stringResource(R.string.offer_draw)

    GlassScaffold(title = stringResource(R.string.game_title), onBack = leave) {
        // GlassScaffold's column does not scroll, so this inner column adds scrolling for screens
        // shorter than board, clocks and buttons together.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (network) NetworkStatus(state, leave)
            // ongoing is passed as interactionEnabled, so the board is told to take input only
            // while the status is ONGOING.
            ChessBoardView(
                board = state.board,
                selectedSquare = state.selectedSquare,
                legalTargets = state.legalTargets,
                kingInCheckSquare = state.kingInCheckSquare,
                flipped = shownSide == PieceColor.BLACK,
                onSquareClick = onSquareClick,
                modifier = Modifier.testTag("board"),
                lastMove = state.lastMove,
                interactionEnabled = ongoing,
            )
            // No clock row is drawn when clockState is null.
            state.clockState?.let { clock ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // A clock is highlighted only while the game is ongoing and its side is to
                    // move, so once the game ends both are dimmed.
                    ClockText(R.string.color_white, clock.whiteMs, ongoing && state.board.sideToMove == PieceColor.WHITE)
                    ClockText(R.string.color_black, clock.blackMs, ongoing && state.board.sideToMove == PieceColor.BLACK)
                }
            }
            GlassCard(Modifier.fillMaxWidth()) {
                if (ongoing) {
                    // VS_AI and network games word the turn from the player's side by comparing
                    // sideToMove with myColor; local games name the colour. Example: network,
                    // myColor BLACK, sideToMove WHITE gives opponent_turn.
                    val turn = when {
                        state.mode == GameMode.VS_AI || network ->
                            if (state.board.sideToMove == state.myColor) R.string.your_turn else R.string.opponent_turn
                        state.board.sideToMove == PieceColor.WHITE -> R.string.turn_white
                        else -> R.string.turn_black
                    }
                    Line(stringResource(turn), MaterialTheme.typography.titleMedium)
                    if (state.kingInCheckSquare != null) Line(stringResource(R.string.check_indicator))
                    if (state.aiThinking) Line(stringResource(R.string.ai_thinking))
                    if (state.drawOfferSent) Line(stringResource(R.string.draw_offer_waiting))
                } else if (gameOverDismissed) {
                    // The card shows the result and end buttons only after the game-over dialog is
                    // dismissed; while that dialog is up the card stays empty.
                    Line(resultText(state), MaterialTheme.typography.titleMedium)
                    EndButtons(state, viewModel, leave)
                }
            }
            if (ongoing) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Resign is offered in every mode; the draw button is network-only and
                    // disabled while drawOfferSent is true.
                    GlassOutlinedButton(
                        onClick = viewModel::resign,
                        modifier = Modifier.weight(1f),
                        content = ScreenLabels.Game.resignLabel,
                    )
                    if (network) {
                        GlassOutlinedButton(
                            onClick = viewModel::offerDraw,
                            modifier = Modifier.weight(1f),
                            enabled = !state.drawOfferSent,
                        ) { Text(offerDrawLabel) }
                    }
                }
            }
            if (network) {
                GlassOutlinedButton(
                    onClick = { showChat = true },
                    modifier = Modifier.fillMaxWidth(),
                    content = ScreenLabels.Game.chatLabel,
                )
            }
        }
    }

    // One dialog at a time, the most urgent first.
    when {
        // Opponent-left is checked first, so it hides any promotion or offer dialog; its only
        // button leaves through the same path as Back.
        network && state.opponentLeft -> GlassDialog(
            stringResource(R.string.opponent_left_title),
            stringResource(R.string.opponent_left_text),
        ) {
            GlassButton(onClick = leave, modifier = Modifier.fillMaxWidth(), content = ScreenLabels.Game.backToMenuShortLabel)
        }
        // The pieces are drawn in sideToMove's colour, queen first; no onDismiss is passed, so
        // Back and outside taps do nothing and the player has to pick.
        state.pendingPromotion != null -> GlassDialog(stringResource(R.string.promotion_title), null) {
            val color = state.board.sideToMove
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (type in listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT)) {
                    GlassButton(onClick = { viewModel.onPromotionChosen(type) }) {
                        Text(Piece(type, color).unicode(), color = Color.White, fontSize = 28.sp)
                    }
                }
            }
        }
        // Gated on ongoing, so this dialog never shows after the game has ended even if
        // drawOfferReceived is still true; it cannot be dismissed, only answered.
        ongoing && state.drawOfferReceived -> GlassDialog(
            stringResource(R.string.draw_offer_received_title),
            stringResource(R.string.draw_offer_received_text),
        ) {
            GlassButton(
                onClick = { viewModel.respondDraw(true) },
                modifier = Modifier.fillMaxWidth(),
                content = ScreenLabels.Game.acceptLabel,
            )
            GlassOutlinedButton(
                onClick = { viewModel.respondDraw(false) },
                modifier = Modifier.fillMaxWidth(),
                content = ScreenLabels.Game.declineLabel,
            )
        }
        // Not gated on ongoing; it outranks the game-over dialog, which waits until
        // rematchOfferReceived turns false.
        state.rematchOfferReceived -> GlassDialog(
            stringResource(R.string.rematch_offer_title),
            stringResource(R.string.rematch_offer_text),
        ) {
            GlassButton(
                onClick = { viewModel.respondRematch(true) },
                modifier = Modifier.fillMaxWidth(),
                content = ScreenLabels.Game.rematchAcceptLabel,
            )
            GlassOutlinedButton(
                onClick = { viewModel.respondRematch(false) },
                modifier = Modifier.fillMaxWidth(),
                content = ScreenLabels.Game.rematchDeclineLabel,
            )
        }
        // The only dismissable dialog: Back or an outside tap sets gameOverDismissed, which moves
        // the result and end buttons into the card.
        !ongoing && !gameOverDismissed -> GlassDialog(
            stringResource(R.string.game_over_title),
            resultText(state),
            onDismiss = { gameOverDismissed = true },
        ) { EndButtons(state, viewModel, leave) }
    }
    // Outside the when, so chat can open on top of whichever dialog is showing; its trailing
    // lambda clears showChat.
    if (showChat) ChatDialog(state.chat, viewModel::sendChat) { showChat = false }
}

/** Opponent name and the connection line of a network game. */
@Composable
private fun NetworkStatus(state: GameUiState, leave: () -> Unit) {
    // The name line appears only once opponentProfile is known, with the Elo formatted by a string
    // resource.
    state.opponentProfile?.let { p ->
        Line("${p.name} · ${stringResource(R.string.friends_elo_value, p.elo)}", MaterialTheme.typography.titleMedium)
    }
    val address = state.hostAddressForManualEntry
    // Only the first matching case shows: a failed connection outranks reconnecting, which
    // outranks the address line, which outranks plain connecting. Example: an address set while
    // CONNECTING shows the address, not the connecting line; once CONNECTED with nothing else set,
    // no line is shown.
    when {
        state.connectionState == ConnectionState.FAILED -> {
            Line(stringResource(R.string.connection_failed))
            GlassOutlinedButton(onClick = leave, modifier = Modifier.fillMaxWidth(), content = ScreenLabels.Game.failedBackToMenuLabel)
        }
        state.opponentDisconnected -> Line(stringResource(R.string.reconnecting_notice))
        address != null && state.connectionState != ConnectionState.CONNECTED ->
            Line(stringResource(R.string.lan_waiting_address, address))
        state.connectionState == ConnectionState.CONNECTING -> Line(stringResource(R.string.connecting_to_opponent))
    }
}

/** Play again (rematch offer in network games) and back to menu. */
@Composable
private fun EndButtons(state: GameUiState, viewModel: GameViewModel, leave: () -> Unit) {
    val network = state.mode == GameMode.VS_PLAYER_NETWORK
    // Outside network games the choice is always play again. In network games a sent offer shows a
    // waiting line, otherwise an offer button appears only while the opponent is still present; if
    // they left, only the back button remains.
    when {
        !network -> GlassButton(
            onClick = viewModel::playAgain,
            modifier = Modifier.fillMaxWidth(),
            content = ScreenLabels.Game.playAgainLabel,
        )
        state.rematchOfferSent -> Line(stringResource(R.string.rematch_waiting))
        !state.opponentLeft -> GlassButton(
            onClick = viewModel::offerRematch,
            modifier = Modifier.fillMaxWidth(),
            content = ScreenLabels.Game.rematchOfferLabel,
        )
    }
    GlassOutlinedButton(onClick = leave, modifier = Modifier.fillMaxWidth(), content = ScreenLabels.Game.backToMenuLabel)
}

@Composable
private fun resultText(state: GameUiState): String {
    // Checkmate leaves the loser to move; resignation and timeout name the winner in the state.
    val winner = state.winner ?: state.timedOutSide?.opposite() ?: state.board.sideToMove.opposite()
    // Example: a timeout with winner null and timedOutSide WHITE gives BLACK. The fallback is
    // computed for draws too but used only by the winning cases below.
    val winnerName = stringResource(if (winner == PieceColor.WHITE) R.string.color_white else R.string.color_black)
    // Exhaustive over GameStatus; ONGOING gives an empty string, though both callers here use it
    // only when the status is not ONGOING.
    return when (state.status) {
        GameStatus.CHECKMATE -> stringResource(R.string.checkmate_winner, winnerName)
        GameStatus.RESIGNED -> stringResource(R.string.resignation_winner, winnerName)
        GameStatus.TIMEOUT -> stringResource(R.string.timeout_winner, winnerName)
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        GameStatus.ONGOING -> ""
    }
}

@Composable
private fun ClockText(colorRes: Int, ms: Long, active: Boolean) {
    // Clamps negatives to zero, then rounds up to whole seconds. Example: 61 001 ms gives 62 s,
    // shown 01:02; 999 ms shows 00:01, so 00:00 appears only at zero. Minutes are not capped: 7
    // 200 000 ms shows 120:00.
    val s = (ms.coerceAtLeast(0) + 999) / 1000
    Text(
        "${stringResource(colorRes)}  %02d:%02d".format(s / 60, s % 60),
        color = if (active) chessGreen else Color.White.copy(alpha = 0.6f),
        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
private fun Line(text: String, style: androidx.compose.ui.text.TextStyle = MaterialTheme.typography.bodyLarge) {
    Text(text, color = Color.White, style = style)
}

/** A glass panel dialog with a title, an optional text and its buttons. */
@Composable
private fun GlassDialog(
    title: String,
    text: String?,
    onDismiss: () -> Unit = {},
    buttons: @Composable ColumnScope.() -> Unit,
) {
    // onDismissRequest defaults to a no-op, so Back and outside taps leave the dialog open unless
    // the caller passes onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            Modifier.fillMaxWidth().glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
            if (text != null) Line(text)
            // The caller's buttons are emitted into this column, so they get the 10 dp gaps and
            // stack under the title and text.
            buttons()
        }
    }
}
