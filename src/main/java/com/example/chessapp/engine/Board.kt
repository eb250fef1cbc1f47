/*
 * Implements chess rules on an immutable Board. pseudoMoves generates moves per piece without
 * regard to check, and isLegal keeps only those after which the own king is not attacked. makeMove
 * returns a new Board with castling rights, the en passant square and the half-move clock updated.
 * Move converts between square indices and UCI text. Game accepts only moves found in legalMoves
 * and records a position key after each one. status derives mate, stalemate and the automatic
 * draws from the board and that key history.
 */
package com.example.chessapp.engine

import kotlin.math.abs

enum class PieceColor {
    WHITE, BLACK;

    fun opposite(): PieceColor = if (this == WHITE) BLACK else WHITE
}

enum class PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }

data class Piece(val type: PieceType, val color: PieceColor) {
    /** The chess glyph, outlined for white and filled for black. */
    fun unicode(): String = (if (color == PieceColor.WHITE) "♙♘♗♖♕♔" else "♟♞♝♜♛♚")[type.ordinal].toString()
}

/** A move between square indices (rank * 8 + file, 0 = a1, 63 = h8). */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    /**
     * The promotion ordinal minus one indexes "nbrq". For example, Move(52, 60, QUEEN) gives
     * "e7e8q".
     */
    fun toUci(): String = squareName(from) + squareName(to) + (promotion?.let { "nbrq"[it.ordinal - 1] } ?: "")

    companion object {
        fun fromUci(s: String): Move? {
            // Only "e2e4" or "e7e8q" shapes are accepted; any other length returns null.
            if (s.length !in 4..5) return null
            val from = parseSquare(s.substring(0, 2)) ?: return null
            val to = parseSquare(s.substring(2, 4)) ?: return null
            if (s.length == 4) return Move(from, to)
            val p = "nbrq".indexOf(s[4].lowercaseChar())
            // Inverse of toUci: 'q' is index 3, which maps to entries[4], QUEEN. Uppercase letters
            // are accepted; any other letter gives null.
            return if (p < 0) null else Move(from, to, PieceType.entries[p + 1])
        }
    }
}

enum class GameStatus { ONGOING, CHECKMATE, STALEMATE, DRAW_AGREEMENT, DRAW_REPETITION, DRAW_50_MOVES, DRAW_MATERIAL, TIMEOUT, RESIGNED }

/**
 * For example, 12 gives file 'a' + 4 = 'e' and rank 12 / 8 + 1 = 2, so "e2".
 */
private fun squareName(i: Int) = "${'a' + i % 8}${i / 8 + 1}"

private fun parseSquare(s: String): Int? {
    val f = s[0] - 'a'
    val r = s[1] - '1'
    // For example, "e3" gives f = 4 and r = 2, so 20.
    return if (f in 0..7 && r in 0..7) r * 8 + f else null
}

// Direction lists as (file, rank) pairs.
private val KNIGHT_DIRS = intArrayOf(1, 2, 2, 1, 2, -1, 1, -2, -1, -2, -2, -1, -2, 1, -1, 2)
private val DIAGONALS = intArrayOf(1, 1, 1, -1, -1, 1, -1, -1)
private val LINES = intArrayOf(1, 0, -1, 0, 0, 1, 0, -1)
/**
 * The eight neighbouring steps; the queen uses the same list with sliding.
 */
private val KING_DIRS = DIAGONALS + LINES

/** Castling rights kept after a move touches a square: bits 1 = K, 2 = Q, 4 = k, 8 = q. */
private fun castleMask(sq: Int) = when (sq) {
    // Touching a rook corner clears that side's right, and touching a king square clears both. A
    // capture landing on h1 (7) removes K because makeMove applies the mask of the target square
    // too.
    0 -> 2.inv(); 4 -> 3.inv(); 7 -> 1.inv(); 56 -> 8.inv(); 60 -> 12.inv(); 63 -> 4.inv(); else -> -1
}

/** An immutable position; index = rank * 8 + file, 0 = a1, 63 = h8. */
class Board private constructor(
    private val squares: Array<Piece?>,
    val sideToMove: PieceColor,
    private val castling: Int,
    private val epSquare: Int,
    internal val halfmoveClock: Int
) {
    /**
     * Computed on first use and cached for this Board. PUBLICATION allows concurrent first calls,
     * and they all see one published list.
     */
    private val legal: List<Move> by lazy(LazyThreadSafetyMode.PUBLICATION) { pseudoMoves().filter(::isLegal) }
    /**
     * Null when the side to move has no king; then every pseudo-move counts as legal and isInCheck
     * is false.
     */
    private val ownKing: Int? by lazy(LazyThreadSafetyMode.PUBLICATION) { kingSquare(sideToMove) }

    fun pieceAt(index: Int): Piece? = squares[index]

    fun legalMoves(): List<Move> = legal

    /** Promotions appear once per piece type. */
    fun legalMovesFrom(square: Int): List<Move> = legal.filter { it.from == square }

    /** Legal captures and queen promotions only, for the AI's quiescence search. */
    internal fun legalCaptures(): List<Move> =
        pseudoMoves().filter { (isCapture(it) || it.promotion == PieceType.QUEEN) && isLegal(it) }

    private fun isLegal(m: Move): Boolean {
        // A king move is tested at its destination; any other move is tested at the king's current
        // square.
        val king = (if (m.from == ownKing) m.to else ownKing) ?: return true
        // Attacks are checked on the position after the move, which covers discovered checks, the
        // pawn removed en passant and the castling destination.
        return !makeMove(m).isAttacked(king, sideToMove.opposite())
    }

    /** True when the side to move is in check. */
    fun isInCheck(): Boolean = ownKing?.let { isAttacked(it, sideToMove.opposite()) } ?: false

    fun kingSquare(color: PieceColor): Int? = squares.indexOfFirst { it?.type == PieceType.KING && it.color == color }.takeIf { it >= 0 }

    /**
     * An en passant capture lands on an empty square, so the en passant square with a pawn mover
     * has to be checked as well.
     */
    fun isCapture(move: Move): Boolean =
        squares[move.to] != null || (move.to == epSquare && squares[move.from]?.type == PieceType.PAWN)

    /** Plays [move], which must be legal; a promotion without a piece type promotes to a queen. */
    fun makeMove(move: Move): Board {
        // The copy leaves this Board unchanged, so earlier positions stay valid.
        val s = squares.copyOf()
        val p = s[move.from]!!
        // Read before the squares change, since isCapture looks at this position.
        val capture = isCapture(move)
        var ep = -1
        s[move.from] = null
        s[move.to] = p
        if (p.type == PieceType.PAWN) {
            // The captured pawn sits behind the target square: white moving to 43 (d6) removes the
            // pawn on 35 (d5).
            if (move.to == epSquare) s[move.to + if (p.color == PieceColor.WHITE) -8 else 8] = null
            // A double push sets the passed-over square, for example 12 to 28 gives 20 (e3). Every
            // other move leaves ep at -1.
            if (abs(move.to - move.from) == 16) ep = (move.from + move.to) / 2
            if (move.to / 8 == 0 || move.to / 8 == 7) s[move.to] = Piece(move.promotion ?: PieceType.QUEEN, p.color)
        }
        // A king moving two files is castling. The rook jumps to the square the king crossed: 4 to
        // 6 moves the rook 7 to 5, and 4 to 2 moves it 0 to 3.
        if (p.type == PieceType.KING && abs(move.to - move.from) == 2) {
            val rookFrom = if (move.to > move.from) move.from + 3 else move.from - 4
            s[(move.from + move.to) / 2] = s[rookFrom]
            s[rookFrom] = null
        }
        // Rights are masked by both the from and to squares. The half-move clock restarts on any
        // capture or pawn move.
        return Board(
            s, sideToMove.opposite(), castling and castleMask(move.from) and castleMask(move.to), ep,
            if (capture || p.type == PieceType.PAWN) 0 else halfmoveClock + 1
        )
    }

    /** Key of the position for repetition: pieces, side, castling rights and a capturable en passant square. */
    internal fun positionKey(): String =
        squares.joinToString("") { it?.let { p -> "${p.color.ordinal}${p.type.ordinal}" } ?: "-" } +
            "$sideToMove $castling " + (if (legal.any { it.to == epSquare && isCapture(it) }) epSquare else -1)

    /** No pawns, rooks or queens, and at most one minor piece or only bishops on one square colour. */
    internal fun insufficientMaterial(): Boolean {
        val rest = squares.indices.filter { squares[it] != null && squares[it]!!.type != PieceType.KING }
        // Any pawn, rook or queen left on the board is enough to mate.
        if (rest.any { squares[it]!!.type != PieceType.KNIGHT && squares[it]!!.type != PieceType.BISHOP }) return false
        // For example, bishops on c1 (2) and f8 (61) both give parity 0, so the position is drawn;
        // two knights give false.
        return rest.size <= 1 ||
            (rest.all { squares[it]!!.type == PieceType.BISHOP } && rest.map { (it / 8 + it % 8) % 2 }.distinct().size == 1)
    }

    internal fun isAttacked(sq: Int, by: PieceColor): Boolean {
        // Searches outward from sq: a white pawn attacks sq from one rank below, so the steps are
        // (±1, -1).
        val pawnRank = if (by == PieceColor.WHITE) -1 else 1
        // Passing the queen as the second type lets the diagonal and line scans find it too.
        return hits(sq, intArrayOf(1, pawnRank, -1, pawnRank), false, by, PieceType.PAWN, PieceType.PAWN) ||
            hits(sq, KNIGHT_DIRS, false, by, PieceType.KNIGHT, PieceType.KNIGHT) ||
            hits(sq, KING_DIRS, false, by, PieceType.KING, PieceType.KING) ||
            hits(sq, DIAGONALS, true, by, PieceType.BISHOP, PieceType.QUEEN) ||
            hits(sq, LINES, true, by, PieceType.ROOK, PieceType.QUEEN)
    }

    /** Whether the first piece met from [sq] along [dirs] is [by]'s [a] or [b]. */
    private fun hits(sq: Int, dirs: IntArray, slide: Boolean, by: PieceColor, a: PieceType, b: PieceType): Boolean {
        for (i in dirs.indices step 2) {
            var f = sq % 8 + dirs[i]
            var r = sq / 8 + dirs[i + 1]
            // File and rank are bounded separately, so a step never wraps around a board edge.
            while (f in 0..7 && r in 0..7) {
                val p = squares[r * 8 + f]
                if (p != null) {
                    // The first piece met blocks the ray, whatever its colour or type.
                    if (p.color == by && (p.type == a || p.type == b)) return true
                    break
                }
                if (!slide) break
                f += dirs[i]
                r += dirs[i + 1]
            }
        }
        return false
    }

    /**
     * Checks are ignored here; the lazy legal list filters the result through isLegal.
     */
    private fun pseudoMoves(): List<Move> {
        val out = ArrayList<Move>(64)
        val us = sideToMove
        for (from in 0 until 64) {
            val p = squares[from] ?: continue
            if (p.color != us) continue
            when (p.type) {
                PieceType.PAWN -> pawnMoves(from, out)
                PieceType.KNIGHT -> targets(from, KNIGHT_DIRS, false, out)
                PieceType.BISHOP -> targets(from, DIAGONALS, true, out)
                PieceType.ROOK -> targets(from, LINES, true, out)
                PieceType.QUEEN -> targets(from, KING_DIRS, true, out)
                PieceType.KING -> {
                    targets(from, KING_DIRS, false, out)
                    castlingMoves(from, out)
                }
            }
        }
        return out
    }

    private fun targets(from: Int, dirs: IntArray, slide: Boolean, out: MutableList<Move>) {
        for (i in dirs.indices step 2) {
            var f = from % 8 + dirs[i]
            var r = from / 8 + dirs[i + 1]
            while (f in 0..7 && r in 0..7) {
                val t = squares[r * 8 + f]
                // An empty or enemy square is a target; an own piece stops the ray without
                // producing a move.
                if (t == null || t.color != sideToMove) out.add(Move(from, r * 8 + f))
                if (t != null || !slide) break
                f += dirs[i]
                r += dirs[i + 1]
            }
        }
    }

    private fun pawnMoves(from: Int, out: MutableList<Move>) {
        val white = sideToMove == PieceColor.WHITE
        val one = from + if (white) 8 else -8
        // A pawn on the last rank cannot advance, and returning here keeps later indices in 0..63.
        if (one !in 0..63) return
        fun add(to: Int) {
            // Reaching either end rank expands the move into four promotions.
            if (to / 8 == 0 || to / 8 == 7) {
                for (t in listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT)) out.add(Move(from, to, t))
            } else out.add(Move(from, to))
        }
        if (squares[one] == null) {
            add(one)
            val two = one + (one - from)
            // two is from ± 16. It is allowed only from the starting rank with both squares empty.
            if (from / 8 == (if (white) 1 else 6) && squares[two] == null) out.add(Move(from, two))
        }
        for (df in intArrayOf(-1, 1)) {
            // Keeps a-file and h-file pawns from capturing across the board edge.
            if (from % 8 + df !in 0..7) continue
            val to = one + df
            val t = squares[to]
            if ((t != null && t.color != sideToMove) || (t == null && to == epSquare)) add(to)
        }
    }

    /** Castling needs the right, an empty path and a king not in, through or (checked later) into check. */
    private fun castlingMoves(from: Int, out: MutableList<Move>) {
        val us = sideToMove
        val base = if (us == PieceColor.WHITE) 0 else 56
        val bit = if (us == PieceColor.WHITE) 1 else 4
        val them = us.opposite()
        val rook = Piece(PieceType.ROOK, us)
        // Castling needs the king on e1 or e8 (base + 4) and not in check. Bit 1 or 4 is kingside;
        // bit * 2 is queenside.
        if (from != base + 4 || isAttacked(from, them)) return
        // f and g must be empty and f safe; the safety of g is left to isLegal.
        if (castling and bit != 0 && squares[base + 7] == rook && squares[base + 5] == null &&
            squares[base + 6] == null && !isAttacked(base + 5, them)
        ) out.add(Move(from, base + 6))
        // b, c and d must be empty and d safe. c is checked by isLegal, and b may be attacked.
        if (castling and (bit * 2) != 0 && squares[base] == rook && (1..3).all { squares[base + it] == null } &&
            !isAttacked(base + 3, them)
        ) out.add(Move(from, base + 2))
    }

    companion object {
        fun initial(): Board = fromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")

        /** Reads placement, side, castling, en passant and half-move clock of a FEN string. */
        fun fromFen(fen: String): Board {
            // Fields are split on any run of whitespace. The fullmove number is read but never
            // used.
            val parts = fen.trim().split(Regex("\\s+"))
            val s = arrayOfNulls<Piece>(64)
            var r = 7
            var f = 0
            // Placement starts at rank 8, file a. A digit skips that many empty squares.
            for (ch in parts[0]) when {
                ch == '/' -> { r--; f = 0 }
                ch.isDigit() -> f += ch - '0'
                else -> {
                    val color = if (ch.isUpperCase()) PieceColor.WHITE else PieceColor.BLACK
                    // The index of the letter in "pnbrqk" matches PieceType's order.
                    s[r * 8 + f++] = Piece(PieceType.entries["pnbrqk".indexOf(ch.lowercaseChar())], color)
                }
            }
            // Missing fields default to no castling, white to move, no en passant square and a
            // clock of 0.
            val rights = parts.getOrElse(2) { "-" }
            var castling = 0
            "KQkq".forEachIndexed { i, ch -> if (ch in rights) castling = castling or (1 shl i) }
            return Board(
                s, if (parts.getOrNull(1) == "b") PieceColor.BLACK else PieceColor.WHITE, castling,
                parts.getOrNull(3)?.takeIf { it != "-" }?.let { parseSquare(it) } ?: -1,
                parts.getOrNull(4)?.toIntOrNull() ?: 0
            )
        }
    }
}

/** A game from [start]: the played moves and the positions seen, for repetition and the 50-move rule. */
class Game(start: Board = Board.initial()) {
    var board: Board = start
        private set
    private val played = mutableListOf<Move>()
    /**
     * Holds the start position plus one key per played move, so repetition counts include the
     * start.
     */
    private val keys = mutableListOf(start.positionKey())

    /**
     * Returns a copy, so callers cannot change the history.
     */
    val moves: List<Move> get() = played.toList()
    val lastMove: Move? get() = played.lastOrNull()

    /** Plays [move]; false (and no change) when it is illegal. */
    fun play(move: Move): Boolean {
        // Membership uses data-class equality. A pawn reaching the last rank must therefore name
        // its promotion, since the legal list contains only explicit types.
        if (move !in board.legalMoves()) return false
        board = board.makeMove(move)
        played += move
        keys += board.positionKey()
        return true
    }

    fun status(): GameStatus = when {
        // Checked first, so a mate delivered on the 100th half-move reports CHECKMATE rather than
        // a draw.
        board.legalMoves().isEmpty() -> if (board.isInCheck()) GameStatus.CHECKMATE else GameStatus.STALEMATE
        board.insufficientMaterial() -> GameStatus.DRAW_MATERIAL
        // 100 half-moves without a capture or pawn move means 50 moves by each side.
        board.halfmoveClock >= 100 -> GameStatus.DRAW_50_MOVES
        // Counts the current position including itself, so a third occurrence draws.
        keys.count { it == keys.last() } >= 3 -> GameStatus.DRAW_REPETITION
        else -> GameStatus.ONGOING
    }
}
