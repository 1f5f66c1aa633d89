/*
 * Renders the screenshot panel of a failure report: a large framed preview of one selected
 * screenshot, plus a row of chips to switch between shots when there is more than one.
 * ScreenshotColumn owns the selection, and ScreenshotStrip reports chip clicks back to it through
 * a callback. ScreenshotPreview gets its bitmap from rememberScreenshotBitmap, which decodes the
 * file off the main thread and returns null until decoding finishes, so a spinner shows meanwhile.
 */
package app.conductor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Spinner

import java.io.File
import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ScreenshotColumn(report: FailureReportView, modifier: Modifier = Modifier) {
    val available = report.screenshots
    // Keyed on the list, so a new list resets the selection to its first entry; first() throws on
    // an empty list, so at least one screenshot is required.
    var selected by remember(available) { mutableStateOf(available.first()) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        UppercaseLabel(if (report.failureScreenshot != null) "Screen when it failed" else "Screenshots")
        // Weight 1 gives the preview all height left after the label and the chip strip.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            ScreenshotPreview(selected)
        }
        if (report.screenshots.size > 1) {
            ScreenshotStrip(report, selected) { selected = it }
        }
    }
}

@Composable
private fun ScreenshotPreview(file: File) {
    val image = rememberScreenshotBitmap(file)
    val phone = RoundedCornerShape(22.dp)
    // Portrait placeholder ratio until the image has loaded
    val ratio = image?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: 0.46153846f
    // The frame takes the image's own ratio once loaded, e.g. 1080×1920 gives 0.5625; height is
    // floored at 1 so a zero-height image cannot divide by zero.
    Box(
        Modifier
            .aspectRatio(ratio)
            .clip(phone)
            .background(ConductorChromeTokens.bg0)
            .border(6.dp, ConductorChromeTokens.border, phone)
            .padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(
                image,
                contentDescription = "Screenshot ${file.name}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else {
            Spinner(16.dp)
        }
    }
}

@Composable
private fun ScreenshotStrip(
    report: FailureReportView,
    selected: File,
    onSelect: (File) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Only the first six shots get chips. The index is the list position, so [a, failShot, c]
        // yields "Shot 1", "At failure", "Shot 3".
        report.screenshots.take(6).forEachIndexed { index, file ->
            val label = when {
                file == report.failureScreenshot -> "At failure"
                else -> "Shot ${index + 1}"
            }
            // Selection is matched by File equality, the same test used for the failure label
            // above.
            TabChip(label, file == selected) { onSelect(file) }
        }
    }
}

@Composable
private fun TabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(6.dp)
    Box(
        Modifier
            .height(26.dp)
            .clip(shape)
            .background(if (selected) ConductorChromeTokens.bg3 else ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.borderStrong, shape)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Capped at 110dp and one line, so long labels end in an ellipsis instead of widening the
        // chip.
        Text(
            label,
            color = ConductorChromeTokens.text,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.widthIn(max = 110.dp)
        )
    }
}

@Composable
private fun rememberScreenshotBitmap(file: File): ImageBitmap? {
    // Reset to null whenever the file changes, so the previous shot's image never shows under the
    // new file and the spinner returns.
    var bitmap by remember(file) { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on the file, so switching shots cancels an unfinished decode of the old one.
    LaunchedEffect(file) {
        bitmap = withContext(Dispatchers.IO) {
            try {
                // ImageIO.read yields null when no reader accepts the file; that and a thrown
                // exception both leave the bitmap null, keeping the spinner visible.
                ImageIO.read(file)?.toComposeImageBitmap()
            } catch (failure: Exception) {
                AppLogger.w("FailureReportScreen", "Couldn't read screenshot $file: ${failure.message}")
                null
            }
        }
    }
    return bitmap
}
