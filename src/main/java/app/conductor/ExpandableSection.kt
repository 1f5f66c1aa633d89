/*
 * Renders a collapsible card whose header row toggles the visibility of its body.
 * ExpandableSection keeps the expanded flag in remembered state and passes it, with a lambda that
 * flips it, to SectionHeader. SectionHeader rotates the chevron and lays out an optional color
 * dot, the title, an optional MonoLabel subtitle and an optional trailing slot. The divider and
 * body are composed only while expanded, so collapsing removes the content from composition along
 * with any state it remembers.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.InsetCard

/**
 * Collapsible section with a clickable header.
 */
@Composable
fun ExpandableSection(
    title: String,
    subtitle: String? = null,
    color: Color? = null,
    initiallyExpanded: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
    inset: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // initiallyExpanded is read only on first composition; remember has no key, so a later change
    // to the argument does not reset the flag.
    var expanded by remember { mutableStateOf(initiallyExpanded) }

    // The caller's modifier comes first, so fillMaxWidth is chained after whatever the caller
    // supplied.
    val boxModifier = modifier.fillMaxWidth()
    // inset only swaps the outer container for InsetCard; both branches compose the same header,
    // divider and body.
    if (inset) {
        InsetCard(boxModifier) {
            SectionHeader(title, subtitle, color, expanded, { expanded = !expanded }, trailing)
            if (expanded) {
                HDivider()
                content()
            }
        }
    } else {
        // Clip and border use the same 6dp rounded shape, so the background corners line up with
        // the outline.
        Column(
            modifier = boxModifier
                .clip(RoundedCornerShape(6.dp))
                .background(ConductorChromeTokens.bg3)
                .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(6.dp)),
        ) {
            SectionHeader(title, subtitle, color, expanded, { expanded = !expanded }, trailing)
            if (expanded) {
                HDivider()
                content()
            }
        }
    }
}

@Composable
private fun SectionHeader(
    title: String,
    subtitle: String?,
    color: Color?,
    expanded: Boolean,
    onToggle: () -> Unit,
    trailing: (@Composable () -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The chevron points right when collapsed (0 degrees) and down when expanded (90 degrees),
        // switching instantly with no animation.
        Icon(
            ConductorIcons.chevron,
            modifier = Modifier.rotate(if (expanded) 90f else 0f),
            size = 10.dp,
            tint = ConductorChromeTokens.textDim,
        )
        // A 6dp box with a 3dp corner radius, which draws as a filled circle in the given color.
        if (color != null) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(color),
            )
        }
        Text(
            title,
            color = ConductorChromeTokens.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (subtitle != null) {
            MonoLabel(subtitle)
        }
        // The weighted spacer takes all leftover row width, pushing the trailing slot to the far
        // end of the header.
        Spacer(Modifier.weight(1f))
        // When trailing is null nothing is composed here, so the row ends with the spacer.
        if (trailing != null) {
            Box(
                Modifier.clickable(enabled = false, onClick = {}),
            ) { trailing() }
        }
    }
}

@Composable
private fun MonoLabel(text: String) {
    // Draws a pill-shaped tag: 8dp rounded corners, bg3 fill with a 1dp border, and tight padding
    // around small faint monospace text.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(ConductorChromeTokens.bg3)
            .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    ) {
        Text(
            text,
            color = ConductorChromeTokens.textFaint,
            fontSize = 10.sp,
            fontFamily = AppFonts.mono,
        )
    }
}
