/*
 * Forwards a clicked square index to the view model's onSquareClicked wherever an (Int) -> Unit
 * callback is expected.
 */
package com.example.chessapp.ui.screens

import com.example.chessapp.viewmodel.GameViewModel

internal class SquareClickHandler(private val viewModel: GameViewModel) : (Int) -> Unit {
    override fun invoke(square: Int) = viewModel.onSquareClicked(square)
}
