/*
 * Exposes the theme's internal palette under public names, plus a separate muted colour.
 */
package dev.cyvinex.manager.ui

import androidx.compose.ui.graphics.Color

object ManagerColors {
    val ink = Background
    val paper = Paper
    val card = Surface
    val green = Green
    val mint = Mint
    val red = Red
    val accent = Accent
    val muted = Color(0xFF8A938C)
}
