package com.example.chessapp

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.chessapp.ui.theme.chessGreen

/** The app's root: a dark theme with the green accent around the navigation host. */
@Composable
fun StrategiX() {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = chessGreen,
            onPrimary = Color.White,
            secondary = chessGreen,
            onSecondary = Color.White,
        ),
    ) {
        AppNavHost()
    }
}
