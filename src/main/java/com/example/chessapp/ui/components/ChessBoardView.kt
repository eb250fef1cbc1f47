/*
 * Draws an 8x8 chess board with colour highlights, legal-target dots and piece glyphs, and turns
 * taps on it into square indices. A Canvas paints the squares and dots, and a grid of Text boxes
 * is laid over it for the pieces. The painting, the piece placement and sqIndexAt all use the same
 * mapping from visual row and column to index (vr * 8 + vc), so what is drawn and what is tapped
 * always match. Unflipped, index 0 is at the bottom-left. Flipped, it is at the top-right.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.sp
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Move
import com.example.chessapp.ui.theme.boardDark
import com.example.chessapp.ui.theme.boardLight
import com.example.chessapp.ui.theme.highlightCheck
import com.example.chessapp.ui.theme.highlightHint
import com.example.chessapp.ui.theme.highlightLastMove
import com.example.chessapp.ui.theme.highlightMove
import kotlin.math.floor

@Composable
fun ChessBoardView(
    board: Board,
    selectedSquare: Int?,
    legalTargets: List<Move>,
    kingInCheckSquare: Int?,
    flipped: Boolean,
    onSquareClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    lastMove: Move? = null,
    hintSquare: Int? = null,
    interactionEnabled: Boolean = true
) {
    // The width fixes the size and aspectRatio(1f) makes the board square, so one square size
    // serves for both axes.
    BoxWithConstraints(modifier = modifier.fillMaxWidth().aspectRatio(1f)) {
        val boardSizePx = constraints.maxWidth.toFloat()
        val squareSizeDp = maxWidth / 8
        val tapModifier = Modifier
            .fillMaxSize()
            .pointerInput(flipped, interactionEnabled, boardSizePx, onSquareClick) {
                // When disabled, no detector is installed at all, so taps are swallowed without
                // calling onSquareClick.
                if (interactionEnabled) {
                    detectTapGestures { offset ->
                        onSquareClick(sqIndexAt(boardSizePx, flipped, offset))
                    }
                }
            }
        // The draw lambda is rebuilt only when a highlight input or orientation changes. The board
        // itself is not a key because pieces are drawn outside the Canvas.
        val drawContent = remember<DrawScope.() -> Unit>(flipped, lastMove, hintSquare, selectedSquare, kingInCheckSquare, legalTargets) {
            {
                val canvasSizePx = size.width
                val sq = canvasSizePx / 8f
                for (r in 0 until 8) {
                    for (c in 0 until 8) {
                        // Example: unflipped, visual row r=0 (top) becomes vr=7. Flipped, it stays
                        // vr=0.
                        val vr = if (flipped) r else 7 - r
                        val vc = if (flipped) 7 - c else c
                        val idx = vr * 8 + vc
                        // Parity of (vr + vc) picks the base colour, so index 0 (vr=0, vc=0) is
                        // dark.
                        var bg = if ((vr + vc) % 2 == 1) boardLight else boardDark
                        // The checks run in order and each overwrites the last, so priority is
                        // check, then selected, then hint, then last move.
                        if ((lastMove != null && idx == lastMove.from) || (lastMove != null && idx == lastMove.to)) {
                            bg = highlightLastMove
                        }
                        if (hintSquare != null && idx == hintSquare) {
                            bg = highlightHint
                        }
                        if (selectedSquare != null && idx == selectedSquare) {
                            bg = highlightMove
                        }
                        if (kingInCheckSquare != null && idx == kingInCheckSquare) {
                            bg = highlightCheck
                        }
                        val left = c * sq
                        val top = r * sq
                        drawRect(
                            color = bg,
                            topLeft = androidx.compose.ui.geometry.Offset(left, top),
                            size = androidx.compose.ui.geometry.Size(sq, sq)
                        )
                        // A dot marks any square that is the destination of at least one listed
                        // move. Several moves to one square still draw a single dot.
                        if (legalTargets.isNotEmpty() && legalTargets.any { it.to == idx }) {
                            val center = androidx.compose.ui.geometry.Offset(left + sq / 2, top + sq / 2)
                            drawCircle(
                                color = highlightMove,
                                radius = sq * 0.14f,
                                center = center
                            )
                        }
                    }
                }
            }
        }
        Canvas(modifier = tapModifier, onDraw = drawContent)

        // Pieces are placed with the same row and column mapping as the Canvas so each glyph sits
        // on its painted square.
        for (r in 0 until 8) {
            for (c in 0 until 8) {
                val vr = if (flipped) r else 7 - r
                val vc = if (flipped) 7 - c else c
                val idx = vr * 8 + vc
                val piece = board.pieceAt(idx)
                if (piece != null) {
                    Box(
                        modifier = Modifier
                            .offset(x = squareSizeDp * c, y = squareSizeDp * r)
                            .size(squareSizeDp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = piece.unicode(),
                            fontSize = (squareSizeDp.value * 0.62f).sp
                        )
                    }
                }
            }
        }
    }
}

// Maps a tap position in pixels to a square index, taking board orientation into account.
private fun sqIndexAt(boardSizePx: Float, flipped: Boolean, offset: Offset): Int {
    val sq = boardSizePx / 8f
    // The clamp keeps edge taps in range. For example, x equal to boardSizePx gives 8 and is
    // clamped to 7.
    val c = floor(offset.x / sq).toInt().coerceIn(0, 7)
    val rVisualTopToBottom = floor(offset.y / sq).toInt().coerceIn(0, 7)
    // This inverts the drawing mapping: an unflipped tap in the top row gives vr=7.
    val vr = if (flipped) rVisualTopToBottom else 7 - rVisualTopToBottom
    val vc = if (flipped) 7 - c else c
    return vr * 8 + vc
}
