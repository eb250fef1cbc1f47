package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Board squares and their highlights (opaque: a highlight replaces the square's colour).
val boardLight = Color(0xFFF0D9B5)
val boardDark = Color(0xFFB58863)
val highlightMove = Color(0xFF7FA650)
val highlightLastMove = Color(0xFFCDD16A)
val highlightHint = Color(0xFF6FA8DC)
val highlightCheck = Color(0xFFE0605A)

val chessGreen = Color(0xFF3E8E41)

// The "glass" panels: a translucent dark fill over the wood background, a faint white border.
val panelBorder = Color.White.copy(alpha = 0.22f)
val panelFill = Color(0xFF101010).copy(alpha = 0.55f)
val uiCornerRadius: Dp = 16.dp

fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(panelFill)

/** Outlined text field colours for white text on the dark panels. */
@Composable
fun whiteOutlinedTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color.White,
    focusedBorderColor = Color.White,
    unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
    focusedLabelColor = Color.White,
    unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
    focusedPlaceholderColor = Color.White.copy(alpha = 0.5f),
    unfocusedPlaceholderColor = Color.White.copy(alpha = 0.5f),
)
