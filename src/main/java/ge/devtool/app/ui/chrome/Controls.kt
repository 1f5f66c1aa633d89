/*
 * Compose building blocks for the app chrome, all coloured from ConductorChromeTokens. Each one
 * puts the caller's Modifier first in its chain, then applies its own size, clip, fill, border,
 * click handling and padding in that order. As a result, fills and press ripples follow the
 * rounded shape, and padding falls inside the clickable area. Buttons and segments set the text
 * colour or LocalContentColor themselves, so callers pass only labels, content and callbacks.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A 1dp horizontal rule across the full width. */
@Composable
fun HDivider(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its padding or width limits shrink the rule; the fill
    // covers the whole 1dp-high box.
    Box(modifier.fillMaxWidth().height(1.dp).background(ConductorChromeTokens.border))
}

/** A rounded, bordered card on the bg2 fill; its content stacks as a column. */
@Composable
fun InsetCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The same shape is used for the clip and the border, so the outline lines up with the rounded
    // fill.
    val shape = RoundedCornerShape(InsetCards.radius)
    // Clipping before the background keeps the fill inside the corners. No padding is added, so
    // content sits right against the border.
    Column(
        modifier
            .clip(shape)
            .background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, shape),
        content = content,
    )
}

enum class PillTone { Neutral, Warn, Indigo, Muted }

/** A short one-line label on a rounded fill in [tone]'s colours. */
@Composable
fun Pill(text: String, tone: PillTone, modifier: Modifier = Modifier) {
    // Warn and Indigo fill with their colour at 16% and 18% opacity and use a full-strength colour
    // for the text. Muted draws no fill, so only its border and text show.
    val (bg, fg) = when (tone) {
        PillTone.Neutral -> ConductorChromeTokens.bg3 to ConductorChromeTokens.textDim
        PillTone.Warn -> ConductorChromeTokens.warn.copy(alpha = 0.16f) to ConductorChromeTokens.warn
        PillTone.Indigo -> ConductorChromeTokens.indigo.copy(alpha = 0.18f) to ConductorChromeTokens.PillBg.indigoFg
        PillTone.Muted -> Color.Transparent to ConductorChromeTokens.textMuted
    }
    // The border is the text colour at 30% opacity, so every tone, Muted included, gets a faint
    // outline. One line with an ellipsis cuts long labels short instead of growing the pill.
    Text(
        text,
        modifier
            .clip(ConductorChromeTokens.pillShape)
            .background(bg)
            .border(1.dp, fg.copy(alpha = 0.3f), ConductorChromeTokens.pillShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        fontSize = 11.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The "+N more" note after a row of pills. */
@Composable
fun MoreLabel(text: String) {
    // Uses the same 11sp text and 2dp vertical padding as Pill, so it sits at a similar height in
    // a row of pills.
    Text(text, Modifier.padding(horizontal = 4.dp, vertical = 2.dp), ConductorChromeTokens.textMuted, fontSize = 11.sp)
}

/** An endless progress ring [size] across. */
@Composable
fun Spinner(size: Dp) {
    // The stroke stays 2dp whatever the size, so a large spinner gets a thin ring relative to its
    // size.
    CircularProgressIndicator(Modifier.size(size), color = ConductorChromeTokens.accent, strokeWidth = 2.dp)
}

enum class StatusTone { Off, Running, Pass, Fail }

/** A round dot in [tone]'s colour. */
@Composable
fun StatusDot(tone: StatusTone, size: Dp = 8.dp) {
    val color = when (tone) {
        StatusTone.Off -> ConductorChromeTokens.textFaint
        StatusTone.Running -> ConductorChromeTokens.accent
        StatusTone.Pass -> ConductorChromeTokens.pass
        StatusTone.Fail -> ConductorChromeTokens.fail
    }
    // Size sets both width and height, and clipping to a circle before the fill turns that square
    // into a round dot.
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/** A square button [size] across, showing [content] in textDim and announced as [contentDescription]. */
@Composable
fun IconButton(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    content: @Composable () -> Unit,
) {
    // Clipping before clickable keeps the press ripple inside the shape. The semantics block gives
    // the button an accessible label, since the content itself may be only an icon.
    Box(
        modifier
            .size(size)
            .clip(ConductorChromeTokens.shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // Content that reads LocalContentColor, such as an icon, is drawn in textDim; content that
        // sets its own colour ignores it.
        CompositionLocalProvider(LocalContentColor provides ConductorChromeTokens.textDim, content = content)
    }
}

/** The main action of a row: filled in the accent colour. */
@Composable
fun PrimaryActionButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Fill and border are both accent, so the outline blends into the fill; the label is white.
    ActionButton(label, onClick, modifier, ConductorChromeTokens.accent, ConductorChromeTokens.accent, Color.White)
}

/** A secondary action: outlined, no fill. */
@Composable
fun GhostActionButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The fill is transparent, so only the strong border and the dim label show against whatever
    // lies behind.
    ActionButton(label, onClick, modifier, Color.Transparent, ConductorChromeTokens.borderStrong, ConductorChromeTokens.textDim)
}

/**
 * Shared body of both action buttons: a fixed 30dp height, with the width taken from the label
 * plus 14dp on each side.
 */
@Composable
private fun ActionButton(label: String, onClick: () -> Unit, modifier: Modifier, fill: Color, line: Color, fg: Color) {
    // Padding comes after clickable, so the padded area around the label also responds to clicks.
    Box(
        modifier
            .height(30.dp)
            .clip(ConductorChromeTokens.shape)
            .background(fill)
            .border(1.dp, line, ConductorChromeTokens.shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label stays on one line with no ellipsis: it widens the button, or is cut off if the
        // caller limits the width.
        Text(label, color = fg, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** A small pill-shaped button; [dashed] draws its outline dashed, as for an "add" chip. */
@Composable
fun ChipButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, dashed: Boolean = false) {
    val line = ConductorChromeTokens.borderStrong
    // Modifier.border draws only solid lines, so the dashed outline is drawn by hand behind the
    // content.
    val outline = if (dashed) {
        Modifier.drawBehind {
            // A 1dp stroke with 4dp dashes and 3dp gaps, converted to pixels for the current
            // density.
            val stroke = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())))
            // A corner radius of half the height makes the ends fully round; at the 24dp height
            // that is 12dp.
            drawRoundRect(line, cornerRadius = CornerRadius(size.height / 2), style = stroke)
        }
    } else {
        // The solid outline uses the shared pill shape, so it matches the clip.
        Modifier.border(1.dp, line, ConductorChromeTokens.pillShape)
    }
    Box(
        modifier
            .height(24.dp)
            .clip(ConductorChromeTokens.pillShape)
            .then(outline)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = ConductorChromeTokens.textDim, fontSize = 12.sp, maxLines = 1)
    }
}

/** Shows [text] in a small box beside the pointer while it hovers over [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChromeTooltip(text: String, content: @Composable () -> Unit) {
    // TooltipArea is an experimental Compose Desktop API, hence the opt-in. It shows the tooltip
    // after its own default delay and positions it near the pointer.
    TooltipArea(
        tooltip = {
            Text(
                text,
                Modifier
                    .clip(ConductorChromeTokens.shape)
                    .background(ConductorChromeTokens.bg3)
                    .border(1.dp, ConductorChromeTokens.borderStrong, ConductorChromeTokens.shape)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                ConductorChromeTokens.text,
                fontSize = 11.5.sp,
            )
        },
        content = content,
    )
}

/**
 * One segment per item, in list order, each drawn by [label]. The [selected] one is filled and
 * marked selected; a click on any calls [onSelect] with its item.
 */
@Composable
fun <T> SegmentedControl(
    items: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: @Composable (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The track is a bg1 fill with a 3dp inset, so segments sit inside the border with a small gap
    // around them.
    Row(
        modifier
            .clip(ConductorChromeTokens.shape)
            .background(ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape)
            .padding(3.dp),
    ) {
        // Items are compared with ==, so every item equal to selected is filled; if none matches,
        // none is filled.
        for (item in items) {
            val isSelected = item == selected
            // weight(1f) gives each segment an equal share of the row's width, whatever its
            // label's length.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (isSelected) ConductorChromeTokens.accentBg else Color.Transparent)
                    .selectable(isSelected, role = Role.Tab, onClick = { onSelect(item) })
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                val fg = if (isSelected) ConductorChromeTokens.text else ConductorChromeTokens.textDim
                // Labels that read LocalContentColor are drawn in full text colour on the selected
                // segment and in dim text on the others.
                CompositionLocalProvider(LocalContentColor provides fg) { label(item) }
            }
        }
    }
}
