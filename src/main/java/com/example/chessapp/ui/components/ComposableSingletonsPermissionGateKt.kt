package com.example.chessapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * Button labels for row slots. Both use white titleMedium text, so the two choices look alike.
 */
object `ComposableSingletons$PermissionGateKt` {
    /**
     * The label comes from a string resource, so it follows the device locale.
     */
    internal val lambda_2066177345: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(
                    id = R.string.permission_allow,
                ),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }

    internal val lambda_727561983: @Composable RowScope.() -> Unit =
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
