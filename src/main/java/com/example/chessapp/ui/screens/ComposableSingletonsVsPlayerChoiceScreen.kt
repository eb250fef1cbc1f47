package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * The cast to Function3 is unchecked, so this suppression keeps the warning quiet; the RowScope
 * receiver is never read inside either lambda.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object `ComposableSingletons$VsPlayerChoiceScreenKt` {
  /**
   * Both are held once in this object, so every recomposition reuses the same button label content
   * instead of allocating a new lambda.
   */
  internal val `lambda$_1221516918`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1221516918, false, @Composable { it: RowScope ->
    Text(
      text = stringResource(id = R.string.vsplayer_nearby),
      color = Color.White,
      style = MaterialTheme.typography.titleMedium,
    )
  }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * This key must differ from the nearby-label key, since the two lambdas are told apart by it.
   */
  internal val `lambda$162376076`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(162376076, false, @Composable { it: RowScope ->
    Text(
      text = stringResource(id = R.string.vsplayer_same_device),
      color = Color.White,
      style = MaterialTheme.typography.titleMedium,
    )
  }) as Function3<RowScope, Composer, Int, Unit>
}
