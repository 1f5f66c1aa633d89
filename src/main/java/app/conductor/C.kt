package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** The editor's compact tokens: colours on [ConductorChromeTokens], sizes in design units scaled by [zoom]. */
object C {
    private const val zoom = 1.25f

    val shell = ConductorChromeTokens.bg1
    val line = ConductorChromeTokens.border
    val ink = ConductorChromeTokens.text
    val inkSoft = ConductorChromeTokens.textDim
    val inkDim = ConductorChromeTokens.textMuted
    val inkFaint = ConductorChromeTokens.textFaint
    val accent = ConductorChromeTokens.accent
    val accent2 = ConductorChromeTokens.indigo
    val acSoft = ConductorChromeTokens.accentBg
    val good = ConductorChromeTokens.pass

    val ui: FontFamily = FontFamily.SansSerif

    /** A font size in sp units. */
    fun ui(n: Int): Float = n * zoom

    /** A size or gap. */
    fun s(n: Int): Dp = (n * zoom).dp

    /** A rounded-corner shape of radius [n]. */
    fun r(n: Int): Shape = RoundedCornerShape(n.dp)
}

private val triangle = GenericShape { size, _ -> moveTo(size.width / 2, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close() }
private val diamond = GenericShape { size, _ ->
    moveTo(size.width / 2, 0f); lineTo(size.width, size.height / 2); lineTo(size.width / 2, size.height); lineTo(0f, size.height / 2); close()
}

/** Placeholder icon by name: one solid shape in [color], [size] square. */
@Composable
fun Ic(name: String, size: Dp, color: Color) {
    val shape = when (name) {
        "search" -> CircleShape
        "link", "external" -> diamond
        "cmd", "bolt" -> triangle
        "file" -> RoundedCornerShape(30)
        else -> RectangleShape
    }
    Box(Modifier.size(size).background(color, shape))
}
