/*
 * Holds two stored composable lambdas, each drawing one line of white titleMedium text from a
 * string resource.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Button labels of VsPlayerChoiceScreen.kt.
 */
internal object VsPlayerChoiceLabels {
  /**
   * The RowScope receiver lets this lambda fill a row-style content slot directly. The text is
   * looked up when it is composed, so it follows the current locale.
   */
  internal val nearbyLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.vsplayer_nearby),
      color = Color.White,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  /**
   * Styled the same as nearbyLabel and differs only in its string resource, so change both
   * together to keep the labels matching.
   */
  internal val sameDeviceLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.vsplayer_same_device),
      color = Color.White,
      style = MaterialTheme.typography.titleMedium,
    )
  }
}
