/*
 * Fixed design values for the chrome: colours, shapes, card spacing, pill and glass fills, and a
 * helper for tight text styles. Every value is a val computed once when its object is first used.
 * The exceptions are isGlass and isLight, which are plain mutable flags on a global object.
 * Because they are not Compose state, changing them does not by itself redraw anything; readers
 * only see the new value the next time they read it.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** The chrome's colours and shapes: one dark set. */
object ConductorChromeTokens {
    val bg0 = Color(0xFF0D0F13)
    val bg1 = Color(0xFF15181E)
    val bg2 = Color(0xFF1B1F26)
    val bg3 = Color(0xFF222730)
    val border = Color(0xFF2B313B)
    val borderStrong = Color(0xFF3C4452)
    val redBorder = Color(0xFF7A3038)

    val text = Color(0xFFE7EAF0)
    val textDim = Color(0xFFB6BCC8)
    val textMuted = Color(0xFF8C94A2)
    val textFaint = Color(0xFF656D7B)

    val fail = Color(0xFFF0616D)
    val pass = Color(0xFF4CC38A)
    val warn = Color(0xFFE8B04B)
    val indigo = Color(0xFF7C83F7)
    val teal = Color(0xFF3CC4B4)
    val accent = Color(0xFF5B8DEF)
    /**
     * Both values are derived from accent by alpha, 16% for the fill and 55% for the border, so
     * they follow any change to accent.
     */
    val accentBg = accent.copy(alpha = 0.16f)
    val accentBorder = accent.copy(alpha = 0.55f)

    /** Frosted-glass look; the dialogs read it. */
    var isGlass = false

    /** Light look; the dialogs read it. */
    var isLight = false

    /**
     * TextInput uses this shape for its clip, its background and its border alike.
     */
    val shape = RoundedCornerShape(6.dp)
    /**
     * The 50 is a percentage of the shorter side, so the ends are fully round at any height.
     */
    val pillShape = RoundedCornerShape(50)

    /** Pill fills and their text colours. */
    object PillBg {
        // A darker fill paired with a lighter text colour for failure pills.
        val fail = Color(0xFF3A1E24)
        val failFg = Color(0xFFFF9AA3)
        val indigoFg = Color(0xFFB5B9FF)
    }
}

/**
 * The corner radius and vertical spacing of stacked inset cards.
 */
object InsetCards {
    val radius = 8.dp
    /** Space between stacked cards. */
    val gap = 12.dp
}

/** Unselected pill-shaped controls. */
object PillControls {
    /**
     * Both values alias existing tokens, so they change together with bg3 and borderStrong.
     */
    val fill = ConductorChromeTokens.bg3
    val line = ConductorChromeTokens.borderStrong
}

object GlassFills {
    /**
     * The scrim is 40% black laid over the content. The rim is 14% white for a glass sheet's edge.
     */
    val scrim = Color.Black.copy(alpha = 0.4f)
    val rim = Color.White.copy(alpha = 0.14f)
}

/** A text style whose line is as tall as its font, with no extra leading. */
fun tightTextStyle(fontSize: TextUnit, fontWeight: FontWeight? = null, fontFamily: FontFamily? = null) = TextStyle(
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = fontFamily,
    lineHeight = fontSize,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)
