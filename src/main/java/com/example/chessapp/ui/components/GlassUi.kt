/*
 * Supplies the shared pieces of the app's dark translucent look: a full-screen scaffold, a
 * bordered card, filled and outlined buttons, selectable pills, the wood background and a
 * time-control picker. Card, buttons and dialogs share the theme's uiCornerRadius, the pill uses
 * fully round ends, and borders are 1 dp, so pieces placed together match. The scaffold takes its
 * back icon and empty actions from GlassUiSlots. The picker builds one GlassChip per TimeControl
 * entry and hands the tapped entry back through onValueChange, while the caller keeps the selected
 * value.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius

/** A screen: wood background under a dark scrim, a top bar with a back arrow, a non-scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GlassScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Children of a Box stack in declaration order: the wood picture, then a 45% black scrim over
    // it so white text stays readable, then the bar and content on top.
    Box(Modifier.fillMaxSize()) {
        AppBackgroundImage(Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
        Column(Modifier.fillMaxSize()) {
            // The transparent container lets the picture and scrim show through the bar; the back
            // icon and empty actions come from the shared GlassUiSlots lambdas, and tapping the
            // icon calls onBack.
            TopAppBar(
                title = { Text(title, color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = GlassUiSlots.backIcon)
                },
                actions = GlassUiSlots.noActions,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
            // The caller's content runs straight in this ColumnScope with 16 dp padding and 12 dp
            // gaps; nothing here scrolls, so a taller screen adds its own verticalScroll inside,
            // as GameScreen does.
            Column(
                Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Modifier order matters: the caller's modifier wraps everything, then the glass fill and 1 dp
    // border share one shape, and padding comes last so content sits 16 dp inside the border.
    Column(
        modifier.glass(shape).border(1.dp, panelBorder, shape).padding(16.dp),
        content = content,
    )
}

@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Disabled buttons keep the panel fill with 40% white text, so they stay in the glass palette
    // rather than taking Material's default disabled colours.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(uiCornerRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = chessGreen,
            contentColor = Color.White,
            disabledContainerColor = panelFill,
            disabledContentColor = Color.White.copy(alpha = 0.4f),
        ),
        content = content,
    )
}

@Composable
fun GlassOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Enabled and disabled states share the same panelFill container; only the text fades to 40%
    // white when disabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(uiCornerRadius),
        border = BorderStroke(1.dp, panelBorder),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = panelFill,
            contentColor = Color.White,
            disabledContainerColor = panelFill,
            disabledContentColor = Color.White.copy(alpha = 0.4f),
        ),
        content = content,
    )
}

/** A selectable pill; the selected one is filled green. */
@Composable
fun GlassChip(selected: Boolean, onClick: () -> Unit, label: String) {
    // A percentage corner of 50 makes each end a half circle, whatever the label length.
    val shape = RoundedCornerShape(50)
    // The fill is green or transparent by selection; selectable sits outside the padding, so the
    // whole pill takes taps and reports its selected state to accessibility services.
    Text(
        label,
        color = Color.White,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .glass(shape)
            .background(if (selected) chessGreen else Color.Transparent)
            .border(1.dp, if (selected) chessGreen else panelBorder, shape)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

@Composable
fun AppBackgroundImage(modifier: Modifier = Modifier) {
    // No content description, so screen readers skip the picture; Crop fills the bounds keeping
    // the aspect ratio and trims what overflows.
    Image(
        painter = painterResource(R.drawable.bg_chess_wood),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/** One chip per time control, wrapping onto more lines when narrow. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CompactTimeControlPicker(value: TimeControl, onValueChange: (TimeControl) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the declaration order of the TimeControl entries, and since value is one of
        // them exactly one chip is selected; NO_LIMIT shows a localized string, the others their
        // label.
        TimeControl.entries.forEach { tc ->
            GlassChip(
                selected = tc == value,
                onClick = { onValueChange(tc) },
                label = if (tc == TimeControl.NO_LIMIT) stringResource(R.string.time_no_limit) else tc.label,
            )
        }
    }
}
