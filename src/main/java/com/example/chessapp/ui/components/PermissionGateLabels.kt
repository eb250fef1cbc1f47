/*
 * Provides the permission prompt's two button labels, allow and not now, as shared composable
 * lambdas with RowScope receivers.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

object PermissionGateLabels {
    /**
     * Uses the theme's titleMedium style with a white colour override, so the text size follows
     * the theme but the colour does not.
     */
    internal val allowLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(
                    id = R.string.permission_allow,
                ),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }

    /**
     * Styled the same way as allowLabel, with text read from R.string.permission_not_now during
     * composition.
     */
    internal val notNowLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(
                    id = R.string.permission_not_now,
                ),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }
}
