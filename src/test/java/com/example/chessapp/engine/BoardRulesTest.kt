/*
 * Exercises the rules engine through Game and Board. The helper game builds from a FEN or the
 * start position and asserts that each UCI move is accepted. The helper has asks whether a move is
 * among the legal ones. Squares run 0 to 63 from a1 to h8.
 */
package com.example.chessapp.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardRulesTest {
    private fun game(fen: String? = null, vararg uci: String) =
        Game(fen?.let { Board.fromFen(it) } ?: Board.initial()).apply { uci.forEach { assertTrue(it, play(Move.fromUci(it)!!)) } }

    private fun Board.has(uci: String) = Move.fromUci(uci) in legalMoves()

    @Test
    fun mateAndStalemate() {
        // Fool's mate: the mated king stays on e1 (4), and no further move is accepted.
        val mated = game(null, "f2f3", "e7e5", "g2g4", "d8h4")
        assertEquals(GameStatus.CHECKMATE, mated.status())
        assertEquals(4, mated.board.kingSquare(PieceColor.WHITE))
        assertFalse(mated.play(Move.fromUci("e2e4")!!))
        // Black's king on h8 has no move, yet it is not in check.
        assertEquals(GameStatus.STALEMATE, game("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").status())
    }

    @Test
    fun castlingRights() {
        val fen = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"
        assertTrue(Board.fromFen(fen).has("e1g1") && Board.fromFen(fen).has("e1c1"))
        val castled = Board.fromFen(fen).makeMove(Move.fromUci("e1g1")!!)
        // Castling short puts the rook from h1 (7) on f1 (5).
        assertEquals(PieceType.ROOK, castled.pieceAt(5)?.type)
        assertNull(castled.pieceAt(7))
        // A rook that leaves and returns loses only its own side's right; a king that does the
        // same loses both.
        val rookMoved = game(fen, "a1a2", "a8a7", "a2a1", "a7a8").board
        assertTrue(rookMoved.has("e1g1") && !rookMoved.has("e1c1"))
        val kingMoved = game(fen, "e1e2", "e8e7", "e2e1", "e7e8").board
        assertFalse(kingMoved.has("e1g1") || kingMoved.has("e1c1"))
        // The rook on f2 covers f1, which the king crosses going short; queenside is untouched.
        val throughCheck = Board.fromFen("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq - 0 1")
        assertTrue(!throughCheck.has("e1g1") && throughCheck.has("e1c1"))
        // A rook on e2 gives check, and castling out of check is refused.
        assertFalse(Board.fromFen("r3k2r/8/8/8/8/8/4r3/R3K2R w KQkq - 0 1").has("e1c1"))
    }

    @Test
    fun enPassant() {
        // After d7d5, the pawn on e5 may take en passant on d6, which removes the pawn on d5 (35).
        val g = game(null, "e2e4", "a7a6", "e4e5", "d7d5")
        val ep = Move.fromUci("e5d6")!!
        assertTrue(g.board.isCapture(ep))
        assertTrue(g.play(ep))
        assertNull(g.board.pieceAt(35))
        // The right lapses once another move has been played after the double step.
        assertFalse(game(null, "e2e4", "d7d5", "e4e5", "a7a6", "h2h3", "a6a5").board.has("e5d6"))
    }

    @Test
    fun promotion() {
        val b = Board.fromFen("8/P7/8/8/8/8/8/k6K w - - 0 1")
        // The a7 pawn (48) offers all four promotions, and a8n puts a knight on a8 (56).
        assertEquals(setOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT), b.legalMovesFrom(48).map { it.promotion }.toSet())
        assertEquals("a7a8n", Move.fromUci("a7a8n")!!.toUci())
        assertEquals(Piece(PieceType.KNIGHT, PieceColor.WHITE), b.makeMove(Move.fromUci("a7a8n")!!).pieceAt(56))
        // Reaching the last rank with no promotion piece is refused.
        assertFalse(game("8/P7/8/8/8/8/8/k6K w - - 0 1").play(Move(48, 56)))
    }

    @Test
    fun automaticDraws() {
        // One cycle of knight moves brings back the start position for its second occurrence, so
        // play continues. A second cycle makes the third occurrence and the draw.
        val shuffle = arrayOf("g1f3", "g8f6", "f3g1", "f6g8")
        assertEquals(GameStatus.ONGOING, game(null, *shuffle).status())
        assertEquals(GameStatus.DRAW_REPETITION, game(null, *shuffle, *shuffle).status())
        // The halfmove counter stands at 99; one quiet rook move brings it to 100, the fifty-move
        // draw.
        val fifty = "4k3/8/8/8/8/8/R7/4K3 w - - 99 80"
        assertEquals(GameStatus.ONGOING, game(fifty).status())
        assertEquals(GameStatus.DRAW_50_MOVES, game(fifty, "a2a3").status())
        // These FENs give only the board and the side to move. Bare kings, king and knight, and
        // bishops on same-coloured squares (c1 and f8, both dark) are draws. Opposite-coloured
        // bishops, a rook or two knights keep play going.
        for (fen in listOf("4k3/8/8/8/8/8/8/4K3 w", "4k3/8/8/8/8/8/8/4KN2 w", "4kb2/8/8/8/8/8/8/2B1K3 w"))
            assertEquals(fen, GameStatus.DRAW_MATERIAL, game(fen).status())
        for (fen in listOf("4k1b1/8/8/8/8/8/8/2B1K3 w", "4k3/8/8/8/8/8/8/R3K3 w", "4k3/8/8/8/8/8/8/1NN1K3 w"))
            assertEquals(fen, GameStatus.ONGOING, game(fen).status())
    }
}
