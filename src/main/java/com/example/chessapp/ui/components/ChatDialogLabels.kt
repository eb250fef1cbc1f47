/*
 * Holds the chat dialog's labels as shared composable lambdas: an image label, a send label, a
 * close label and an input hint. The three RowScope lambdas fit row-based slots such as button
 * content, while the hint takes no receiver.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * Each property holds one shared lambda instance that call sites reuse instead of building a new
 * one per composition.
 */
object ChatDialogLabels {
    /**
     * Uses an escaped character literal rather than a string resource, so this label is the same
     * in every locale.
     */
    internal val imageLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "\ud83d\uddbc",
                color = Color.White,
            )
        }

    /**
     * Drawn in white at half alpha (0.5f) so it reads as faint placeholder text.
     */
    internal val inputHint: @Composable () -> Unit =
        {
            Text(
                text = stringResource(
                    id = R.string.chat_input_hint,
                ),
                color = Color.White.copy(
                    alpha = 0.5f,
                ),
            )
        }

    /**
     * Like imageLabel, this is a fixed literal and is not localized.
     */
    internal val sendLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "\u27a4",
                color = Color.White,
            )
        }

    /**
     * The text is read from R.string.chat_close during composition, so it follows the current
     * locale.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(
                    id = R.string.chat_close,
                ),
                color = Color.White,
            )
        }
}
