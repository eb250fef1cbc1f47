package com.example.chessapp.ai

import com.example.chessapp.R
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import kotlin.math.abs
import kotlin.math.max

/** AI strength; the search depth is ordinal + 1. */
enum class AiDifficulty(val labelRes: Int) {
    EASY(R.string.difficulty_easy),
    MEDIUM(R.string.difficulty_medium),
    HARD(R.string.difficulty_hard),
    EXPERT(R.string.difficulty_expert)
}

/** Negamax alpha-beta search with a capture-only quiescence, material and simple positional terms. */
object ChessAi {
    private val VALUE = intArrayOf(100, 320, 330, 500, 900, 0)
    private const val MATE = 100_000
    private const val INF = MATE + 1

    /** The chosen move, or null when the side to move has none. EASY picks at random among near-best moves. */
    fun bestMove(board: Board, difficulty: AiDifficulty): Move? {
        val moves = ordered(board, board.legalMoves())
        if (moves.isEmpty()) return null
        // EASY keeps every move within a margin of the best and picks one at random; the others take the best.
        val margin = if (difficulty == AiDifficulty.EASY) 80 else 0
        var best = -INF
        val good = ArrayList<Pair<Move, Int>>()
        for (m in moves) {
            val s = -search(board.makeMove(m), difficulty.ordinal, -INF, margin - best, 1)
            if (s > best - margin) {
                good += m to s
                best = max(best, s)
            }
        }
        return good.filter { it.second >= best - margin }.random().first
    }

    /**
     * Score for the side to move. Below depth 1 only captures and queen promotions are searched; mate and
     * stalemate are still seen at depth 0, so a mate in one is never missed.
     */
    private fun search(b: Board, depth: Int, alphaIn: Int, beta: Int, ply: Int): Int {
        val moves = if (depth >= 0) b.legalMoves() else b.legalCaptures()
        if (depth >= 0 && moves.isEmpty()) return if (b.isInCheck()) ply - MATE else 0
        var alpha = alphaIn
        var candidates = moves
        if (depth <= 0) {
            val stand = evaluate(b)
            if (stand >= beta) return stand
            alpha = max(alpha, stand)
            if (depth == 0) candidates = moves.filter { b.isCapture(it) || it.promotion == PieceType.QUEEN }
        }
        for (m in ordered(b, candidates)) {
            val s = -search(b.makeMove(m), depth - 1, -beta, -alpha, ply + 1)
            if (s >= beta) return s
            if (s > alpha) alpha = s
        }
        return alpha
    }

    /** Captures (most valuable victim, least valuable attacker) and promotions first. */
    private fun ordered(b: Board, moves: List<Move>): List<Move> = moves.sortedByDescending { m ->
        val victim = if (b.isCapture(m)) VALUE[b.pieceAt(m.to)?.type?.ordinal ?: 0] * 10 + 1000 else 0
        victim - VALUE[b.pieceAt(m.from)!!.type.ordinal] / 10 + (m.promotion?.let { VALUE[it.ordinal] } ?: 0)
    }

    private fun evaluate(b: Board): Int {
        var pieces = 0
        for (sq in 0 until 64) b.pieceAt(sq)?.let { if (it.type != PieceType.PAWN) pieces += VALUE[it.type.ordinal] }
        val endgame = pieces <= 2600
        var score = 0
        for (sq in 0 until 64) {
            val p = b.pieceAt(sq) ?: continue
            val f = sq % 8
            val r = if (p.color == PieceColor.WHITE) sq / 8 else 7 - sq / 8
            val center = 7 - (abs(2 * f - 7) + abs(2 * r - 7)) / 2
            val bonus = when (p.type) {
                PieceType.PAWN -> (r - 1) * (if (endgame) 15 else 5) + (if (f in 3..4 && r >= 3) 15 else 0)
                PieceType.KNIGHT -> center * 6 - 15
                PieceType.BISHOP -> center * 3
                PieceType.ROOK -> if (r == 6) 20 else 0
                PieceType.QUEEN -> center * 2
                PieceType.KING -> when {
                    endgame -> center * 6
                    r == 0 -> if (f == 1 || f == 2 || f == 6) 20 else 0
                    else -> -15 * r
                }
            }
            val v = VALUE[p.type.ordinal] + bonus
            score += if (p.color == PieceColor.WHITE) v else -v
        }
        return if (b.sideToMove == PieceColor.WHITE) score else -score
    }
}
