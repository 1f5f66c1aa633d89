/*
 * Provides a tag editor in which each current tag appears as a removable chip, and an add button
 * swaps to a text field whose popup lists matching dependency names and previews a new tag. Every
 * change goes up through onTagsChanged as a whole new list. The editor itself keeps only whether
 * the field is open and the current draft. Enter or a suggestion click appends through
 * TagListOps.appendTag and clears the draft but leaves the field open; only cancel or a popup
 * dismiss request closes it. TagLabel draws one tag as a read-only label.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ChipButton
import ge.devtool.app.ui.chrome.BareTextInput
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

@Composable
fun TagsEditor(
    tags: List<String>,
    dependencies: List<DependencyName>,
    projectTags: List<ProjectTag>,
    onTagsChanged: (List<String>) -> Unit,
) {
    var isPopupVisible by remember { mutableStateOf(false) }
    for (tag in tags) {
        // The tooltip source is the project tag whose tag equals the normalized form of this
        // chip's tag, so the stored spelling and the project entry can differ as far as
        // normalizeTag evens them out.
        val chipTooltip = projectTags.firstOrNull { it.tag == TagListOps.normalizeTag(tag) }

        TaggedChip(tag, chipTooltip) {
            // List minus drops only the first element equal to tag, so a tag stored twice loses
            // one copy per click.
            onTagsChanged(tags - tag)
        }
    }
    // A submit does not reset this flag, so several tags can be typed in a row; only TagInputRow's
    // onCancel sets it back to false.
    if (!isPopupVisible) {
        ChipButton(
            "Tag",
            { isPopupVisible = true },
            Modifier.uiId("scenario.tags.add"),
            dashed = true,
        )
    } else {
        TagInputRow(
            tags = tags,
            dependencies = dependencies,
            onSubmit = { onTagsChanged(TagListOps.appendTag(tags, it)) },
            onCancel = { isPopupVisible = false },
        )
    }
}

@Composable
private fun TaggedChip(tag: String, chipTooltip: ProjectTag?, onRemove: () -> Unit) {
    // The tooltip wrapper is used only when the tooltip is non-blank; the return keeps the plain
    // chip below from being drawn a second time.
    chipTooltip?.tooltip?.takeIf { it.isNotBlank() }?.let { tooltip ->
        ChromeTooltip(tooltip) {
            RemovableTagChip(tag, onRemove)
        }
        return
    }
    RemovableTagChip(tag, onRemove)
}

@Composable
private fun RemovableTagChip(tag: String, onRemove: () -> Unit) {
    Row(
        Modifier
            .uiId("scenario.tags.chip")
            .height(24.dp)
            .clip(ConductorChromeTokens.shape)
            .background(BrandColors.brandColor)
            .padding(start = 9.dp, end = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            "#$tag",
            color = BrandColors.whiteColor,
            maxLines = 1,
            style = tightTextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            ),
        )
        // Only this small close target is clickable, so clicks on the label text do nothing.
        Box(
            Modifier
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onRemove)
                .padding(3.dp),
            Alignment.TopStart,
        ) {
            Icon(
                ConductorIcons.close,
                size = 9.dp,
                tint = BrandColors.whiteColor.copy(alpha = 0.75f),
                contentDescription = "Remove tag $tag",
            )
        }
    }
}

@Composable
private fun TagInputRow(
    tags: List<String>,
    dependencies: List<DependencyName>,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The draft is remembered inside this row, so it starts empty again whenever a cancel hides
    // the row and it is later reopened.
    var draft by remember { mutableStateOf("") }
    // Offers and the normalized submission are recomputed from the draft on every recomposition; a
    // null submission means the draft has nothing to add.
    val offers = TagListOps.suggestions(draft, dependencies, tags)
    val submission = TagListOps.normalizeTag(draft)
    // Popup offsets are in pixels, hence the density conversion; 28 dp places the popup just below
    // the 24 dp field with a 4 dp gap.
    val popupOffset = with(LocalDensity.current) { 28.dp.roundToPx() }
    // Enter and suggestion clicks both use this path: it reports the value and empties the draft,
    // which also refreshes the offers.
    val submitTag = { value: String ->
        onSubmit(value)
        draft = ""
    }

    Box(contentAlignment = Alignment.TopStart) {
        Row(
            Modifier
                .uiId("scenario.tags.field")
                .height(24.dp)
                .width(130.dp)
                .clip(ConductorChromeTokens.shape)
                .background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.indigo, ConductorChromeTokens.shape)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            BareTextInput(
                draft,
                { draft = it },
                Modifier.fillMaxWidth(),
                placeholder = "#tag",
                monospace = true,
                accessibilityLabel = "New tag",
                submitOnKeyUp = true,
                onSubmit = {
                    submission
                        ?.let(submitTag)
                        ?: onCancel()
                },
                onCancel = onCancel,
            )
        }
        Popup(
            offset = IntOffset(0, popupOffset),
            onDismissRequest = onCancel,
            properties = PopupProperties(focusable = false),
        ) {
            TagSuggestions(offers, submission, submitTag, tags)
        }
    }
}

@Composable
private fun TagSuggestions(
    offers: List<DependencyName>,
    newTag: String?,
    onPick: (String) -> Unit,
    tags: List<String>,
) {
    // A new tag is only offered when it is neither already set nor among the listed offers.
    val newTagSubmission = newTag?.takeIf { it !in tags && offers.none { offer -> offer.name == it } }
    // With no offers and no new tag to preview, nothing is drawn, so the popup stays empty.
    if (offers.isEmpty() && newTagSubmission == null) return

    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier
            .uiId("scenario.tags.offers")
            .width(240.dp)
            .clip(shape)
            .background(ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.borderStrong, shape)
            .padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (offers.isNotEmpty()) {
            Text("Project tags", Modifier.padding(horizontal = 8.dp, vertical = 5.dp), ConductorChromeTokens.textDim, fontSize = 11.sp)
        }
        for (offer in offers) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(role = Role.Button) { onPick(offer.name) }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "#${offer.name}",
                    Modifier.weight(1f),
                    ConductorChromeTokens.text,
                    fontSize = 12.5.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Text("${offer.count} tagged", color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp)
            }
        }
        // This line is only a hint; the add itself happens in the text field's onSubmit, which
        // uses the same normalized value.
        newTagSubmission?.let { value ->
            Text(
                "Enter adds \"#$value\" as a new tag",
                Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
                color = ConductorChromeTokens.textDim,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Read-only counterpart of the chip: same # prefix and monospace font, but dim color, a smaller
 * size and ellipsized to one line.
 */
@Composable
fun TagLabel(tag: String, modifier: Modifier = Modifier) {
    Text(
        "#$tag",
        modifier,
        ConductorChromeTokens.textDim,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = tightTextStyle(
            fontSize = chipTextSize,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        ),
    )
}

/**
 * Used only by TagLabel; the removable chip sets its own 12 sp size.
 */
private val chipTextSize = 11.sp
