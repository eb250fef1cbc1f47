package com.example.chessapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * Shared lambda instances for GlassUi.kt, which may hold no composable lambda literal that
 * captures nothing (the compiler would make a class of this same JVM name).
 */
object `ComposableSingletons$GlassUiKt` {
    // Empty row content
    internal val lambda_2055895780: @Composable RowScope.() -> Unit =
        {
        }

    internal val lambda_1056118009: @Composable () -> Unit =
        {
            // The description comes from a resource, so screen readers announce it in the device
            // language.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(
                    id = R.string.back,
                ),
                tint = Color.White,
            )
        }
}
