/*
 * Shared font families; only a monospace one is defined.
 */
package ge.devtool.app.ui

import androidx.compose.ui.text.font.FontFamily

object AppFonts {
    /** The platform's monospace family. */
    val mono: FontFamily = FontFamily.Monospace
}
