package com.example.chessapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * Each property holds one shared lambda instance that call sites reuse instead of building a new
 * one per composition. Tracked is false because no lambda captures changing values.
 */
object `ComposableSingletons$ChatDialogKt` {
    /**
     * A literal symbol rather than a string resource, so it shows the same in every locale.
     */
    internal val lambda_971115691 = composableLambdaInstance(
        -971115691,
        /* tracked = */ false,
        @Composable { _: RowScope ->
            Text(
                text = "\ud83d\uddbc",
                color = Color.White,
            )
        },
    )

    internal val lambda_2014694186 = composableLambdaInstance(
        -2014694186,
        /* tracked = */ false,
        @Composable {
            // Half alpha sets the hint apart from full-white text.
            Text(
                text = stringResource(
                    id = R.string.chat_input_hint,
                ),
                color = Color.White.copy(
                    alpha = 0.5f,
                ),
            )
        },
    )

    internal val lambda_1932231319 = composableLambdaInstance(
        1932231319,
        /* tracked = */ false,
        @Composable { _: RowScope ->
            Text(
                text = "\u27a4",
                color = Color.White,
            )
        },
    )

    internal val lambda_441610425 = composableLambdaInstance(
        441610425,
        /* tracked = */ false,
        @Composable { _: RowScope ->
            Text(
                text = stringResource(
                    id = R.string.chat_close,
                ),
                color = Color.White,
            )
        },
    )
}
