/*
 * Supplies the top bar's navigation icon and its empty actions as shared composable lambdas, so
 * callers pass the same slot instances on every recomposition.
 */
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
 * Shared slot content for GlassUi.kt: the top bar's back icon and its empty actions.
 */
object GlassUiSlots {
    // Empty row content
    internal val noActions: @Composable RowScope.() -> Unit =
        {
        }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its content description comes
     * from R.string.back so screen readers announce it.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(
                    id = R.string.back,
                ),
                tint = Color.White,
            )
        }
}
