/*
 * Defines the app's colour values and wraps content in a Material 3 dark colour scheme built from
 * them; ManagerColors republishes the same values for direct use.
 */
package dev.cyvinex.manager.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val Mint = Color(0xFF5CFFC5)
internal val Green = Color(0xFF3DDC84)
internal val Red = Color(0xFFE53935)
internal val Accent = Color(0xFF8AA399)
internal val Surface = Color(0xFF141A16)
internal val Background = Color(0xFF080B09)
internal val Paper = Color(0xFFF2FAF6)

/**
 * Roles not set here keep the darkColorScheme defaults; onPrimary is black for text and icons
 * drawn on the mint primary.
 */
private val DarkColors = darkColorScheme(
    primary = Mint,
    onPrimary = Color.Black,
    secondary = Accent,
    background = Background,
    surface = Surface,
    onBackground = Paper,
    onSurface = Paper,
    error = Red,
)

@Composable
fun ManagerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
