package com.example.chessapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * Shared lambda instances. The integer argument is the key Compose uses to identify each lambda's
 * group.
 */
object `ComposableSingletons$GlassUiKt` {
    // Empty row content
    internal val lambda_2055895780 = composableLambdaInstance(
        2055895780,
        /* tracked = */ false,
        @Composable { _: RowScope ->
        },
    )

    internal val lambda_1056118009 = composableLambdaInstance(
        -1056118009,
        /* tracked = */ false,
        @Composable {
            // The description comes from a resource, so screen readers announce it in the device
            // language.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(
                    id = R.string.back,
                ),
                tint = Color.White,
            )
        },
    )
}
