package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.chessapp.R

internal object ComposableSingletons {
    object GameScreenKt {
        /**
         * The label reads its text via stringResource at composition time, so the shown text
         * follows the current locale; white text assumes the button's container color is dark
         * enough to contrast.
         */
        internal val lambda_553884439: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.resign),
                color = Color.White
            )
        }
        /**
         * This and the label at 24 both render "back to menu" in titleMedium; only the string
         * resource differs, the short form presumably for narrower layouts.
         */
        internal val lambda_1688803896: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.back_to_menu),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        internal val lambda_77891540: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.back_to_menu_short),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        internal val lambda_1186691688: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.rematch_accept),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        internal val lambda_1040006438: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.rematch_decline),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        /**
         * Chat, accept, decline and resign labels use the default text style, unlike the
         * titleMedium end-of-game and menu labels.
         */
        internal val lambda_1643866844: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.chat_button),
                color = Color.White
            )
        }
        internal val lambda_1524884098: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.accept),
                color = Color.White
            )
        }
        internal val lambda_1640067844: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.decline),
                color = Color.White
            )
        }
        internal val lambda_456142044: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.play_again),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        internal val lambda_2124397391: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.rematch_offer),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        /**
         * Same content as the lambda at 24; the two are separate instances, so swapping one for
         * the other changes no output.
         */
        internal val lambda_1685362827: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.back_to_menu_short),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
    }

    /**
     * Kept apart from GameScreenKt so each screen's labels stay grouped with that screen.
     */
    object LocalPlaySetupScreenKt {
        internal val lambda_893176800: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.start_game),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
    }
}
