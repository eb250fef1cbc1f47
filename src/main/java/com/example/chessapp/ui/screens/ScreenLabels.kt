/*
 * Supplies ready-made button contents for the game screen and the local-play setup screen. Each
 * value is a composable lambda with a RowScope receiver, the shape Material3 Button takes for its
 * content, and draws one white Text from a string resource. stringResource resolves the text each
 * time the lambda composes, so the shown text follows the current configuration, such as locale.
 * The white colour relies on a dark or coloured container behind it, since these lambdas draw no
 * background of their own.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.chessapp.R

/**
 * Holds no state. The nested objects are reached as ScreenLabels.Game and
 * ScreenLabels.LocalPlaySetup, and only from inside this module.
 */
internal object ScreenLabels {
    object Game {
        /**
         * Sets no style, so the text takes whatever LocalTextStyle the enclosing button provides.
         * chatLabel, acceptLabel and declineLabel follow the same rule, while every other label
         * here forces titleMedium.
         */
        internal val resignLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.resign),
                color = Color.White
            )
        }
        /**
         * This and backToMenuShortLabel both render "back to menu" in titleMedium; only the string
         * resource differs, the short form presumably for narrower layouts.
         */
        internal val backToMenuLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.back_to_menu),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        internal val backToMenuShortLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.back_to_menu_short),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        /**
         * The rematch accept and decline labels use titleMedium, unlike the plain acceptLabel and
         * declineLabel below. The two pairs can therefore render differently inside the same kind
         * of button.
         */
        internal val rematchAcceptLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.rematch_accept),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        internal val rematchDeclineLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.rematch_decline),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        internal val chatLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.chat_button),
                color = Color.White
            )
        }
        internal val acceptLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.accept),
                color = Color.White
            )
        }
        internal val declineLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.decline),
                color = Color.White
            )
        }
        /**
         * No shared helper builds these lambdas, so changing the colour or style of the
         * titleMedium labels means editing each one separately.
         */
        internal val playAgainLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.play_again),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        internal val rematchOfferLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.rematch_offer),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
        /**
         * Same content as backToMenuShortLabel; the two are separate instances, so swapping one for
         * the other changes no output.
         */
        internal val failedBackToMenuLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.back_to_menu_short),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
    }

    /**
     * Kept apart from Game so each screen's labels stay grouped with that screen.
     */
    object LocalPlaySetup {
        /**
         * Also white and titleMedium, matching the styled Game labels, so the start button's text
         * looks like the back-to-menu and play-again buttons.
         */
        internal val startGameLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.start_game),
                color = Color.White,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
    }
}
