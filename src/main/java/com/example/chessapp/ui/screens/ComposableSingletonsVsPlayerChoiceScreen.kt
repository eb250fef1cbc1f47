package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Button labels of VsPlayerChoiceScreen.kt, which may hold no composable lambda literal that
 * captures nothing (the compiler would make a class of this same JVM name).
 */
internal object `ComposableSingletons$VsPlayerChoiceScreenKt` {
  /**
   * Both are held once in this object, so every recomposition reuses the same button label content
   * instead of allocating a new lambda.
   */
  internal val `lambda$_1221516918`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.vsplayer_nearby),
      color = Color.White,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  internal val `lambda$162376076`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.vsplayer_same_device),
      color = Color.White,
      style = MaterialTheme.typography.titleMedium,
    )
  }
}
