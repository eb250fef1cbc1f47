/*
 * Shows a screen where the user picks how to play against another person and passes each choice
 * straight to a callback from the caller. It keeps no state, so the caller decides all navigation
 * through onNearby, onLocal and onBack.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold

@Composable
fun VsPlayerChoiceScreen(
    onNearby: () -> Unit,
    onLocal: () -> Unit,
    onBack: () -> Unit
) {
    // The scaffold gets onBack, so no button in this body handles going back.
    GlassScaffold(
        title = stringResource(R.string.vsplayer_title),
        onBack = onBack
    ) {
        Text(
            text = stringResource(R.string.vsplayer_question),
            style = MaterialTheme.typography.titleMedium,
            color = Color.White
        )
        // Both buttons take the full width. Their labels come from VsPlayerChoiceLabels, not from
        // string resources.
        GlassButton(
            onClick = onNearby,
            modifier = Modifier.fillMaxWidth(),
            content = VsPlayerChoiceLabels.nearbyLabel
        )
        GlassOutlinedButton(
            onClick = onLocal,
            modifier = Modifier.fillMaxWidth(),
            content = VsPlayerChoiceLabels.sameDeviceLabel
        )
    }
}
