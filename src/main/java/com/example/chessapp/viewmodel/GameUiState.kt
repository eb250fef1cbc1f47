package com.example.chessapp.viewmodel

import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.ClockState
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.GameMessage
import com.example.chessapp.puzzles.Puzzle

enum class GameMode { VS_AI, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK, PUZZLE }

/** One line of the in-game chat of a network game. */
data class ChatEntry(val fromMe: Boolean, val text: String?, val imageBase64: String?, val timestamp: Long)

/** Everything the game and puzzle screens show. */
data class GameUiState(
    val board: Board = Board.initial(),
    val status: GameStatus = GameStatus.ONGOING,
    /** The side that won; null while playing and for draws. */
    val winner: PieceColor? = null,
    val mode: GameMode = GameMode.VS_AI,
    val myColor: PieceColor = PieceColor.WHITE,
    val boardOrientation: PieceColor = PieceColor.WHITE,
    val aiDifficulty: AiDifficulty = AiDifficulty.MEDIUM,
    val timeControl: TimeControl = TimeControl.NO_LIMIT,
    val selectedSquare: Int? = null,
    val legalTargets: List<Move> = emptyList(),
    val lastMove: Move? = null,
    val kingInCheckSquare: Int? = null,
    val hintSquare: Int? = null,
    val aiThinking: Boolean = false,
    /** From/to of a pawn move to the last rank, waiting for onPromotionChosen. */
    val pendingPromotion: Move? = null,
    /** Null when the game has no clock. */
    val clockState: ClockState? = null,
    val timedOutSide: PieceColor? = null,
    val opponentProfile: GameMessage.ProfileMsg? = null,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val opponentDisconnected: Boolean = false,
    val opponentLeft: Boolean = false,
    val hostAddressForManualEntry: String? = null,
    val drawOfferReceived: Boolean = false,
    val drawOfferSent: Boolean = false,
    val rematchOfferReceived: Boolean = false,
    val rematchOfferSent: Boolean = false,
    val chat: List<ChatEntry> = emptyList(),
    val puzzle: Puzzle? = null,
    val puzzleStarted: Boolean = false,
    val puzzleSolved: Boolean = false,
    val puzzleWrongMove: Boolean = false,
    val puzzleSolutionShown: Boolean = false,
    /** A vs-AI game is ONGOING with at least one move: the menu shows Continue. */
    val hasUnfinishedGame: Boolean = false
)
