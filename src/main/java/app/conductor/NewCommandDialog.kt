/*
 * Renders a modal form for creating a custom command and hands the result back as a SavedCommand
 * through onSubmit. NewCommandDialog owns the four form values as local Compose state and passes
 * each value and its setter down to the private helpers, which only draw and report changes. Taps
 * on the scrim, the close button and Cancel all call the same onDismiss. Save builds the command
 * only when both required fields hold non-blank text, and the dialog never closes itself, so the
 * caller decides what happens after onSubmit or onDismiss.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.escapeToDismiss
import ge.devtool.app.ui.chrome.uiId
import java.util.UUID

/**
 * Modal for authoring a user-defined command:
 *  - centered, ~520 dp wide, bg1 surface with a 1 dp border
 *  - header with indigo accent tile + "New custom command" title + close X
 *  - body: 2-column (display name + icon emoji), full-width command, platform chips
 *  - footer: Cancel(secondary) + "Save command" (indigo filled when valid, dim otherwise)
 */
@Composable
fun NewCommandDialog(
  onSubmit: (SavedCommand) -> Unit,
  onDismiss: () -> Unit,
) {
  // Form state lives in remember, so it survives recomposition but starts empty again each time
  // the dialog enters composition.
  var displayName by remember { mutableStateOf("") }
  var icon by remember { mutableStateOf("") }
  var command by remember { mutableStateOf("") }
  // A null platform means the "Any" chip, and it is also the default selection.
  var platform by remember { mutableStateOf<DevicePlatform?>(null) }

  // This is recomputed on every recomposition from trimmed text, so whitespace-only input such as
  // "   " counts as empty and keeps Save disabled; icon and platform never affect it.
  val canSubmit = displayName.trim().isNotEmpty() && command.trim().isNotEmpty()

  // Turning off the platform default width lets the scrim Box fill the whole window and lets the
  // card set its own 520 dp width.
  Dialog(
    onDismissRequest = onDismiss,
    properties = DialogProperties(usePlatformDefaultWidth = false),
  ) {
    // Full-screen scrim; clicking it dismisses.
    Box(
      modifier =
        Modifier.fillMaxSize()
          .background(Color.Black.copy(alpha = 0.55f))
          .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) }
          .escapeToDismiss(false, onDismiss),
      contentAlignment = Alignment.Center,
    ) {
      // The card that holds the header, body and footer; uiId tags it as "settings.newCommand".
      Column(
        modifier =
          Modifier.uiId("settings.newCommand")
            .width(520.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(8.dp))
            .pointerInput(Unit) {
              // Swallow taps on the dialog body so they don't bubble up to the scrim's onTap.
              detectTapGestures(onTap = { /* consume */ })
            },
      ) {
        // Header.
        Row(
          modifier =
            Modifier.fillMaxWidth()
              .background(ConductorChromeTokens.bg2)
              .padding(horizontal = 14.dp, vertical = 12.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // Accent tile: a 26 dp square with an indigo tint at 15% fill and 55% border alpha.
          Box(
            modifier =
              Modifier.size(26.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(ConductorChromeTokens.indigo.copy(alpha = 0.15f))
                .border(
                  1.dp,
                  ConductorChromeTokens.indigo.copy(alpha = 0.55f),
                  RoundedCornerShape(6.dp),
                ),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              "⌘",
              fontSize = 13.sp,
              fontWeight = FontWeight.Bold,
              color = ConductorChromeTokens.indigo,
            )
          }
          // weight(1f) lets the title block take the leftover row width, which pins the close
          // button to the right edge.
          Column(modifier = Modifier.weight(1f)) {
            Text(
              "New custom command",
              fontSize = 13.5.sp,
              fontWeight = FontWeight.Bold,
              color = ConductorChromeTokens.text,
            )
            // This subtitle wraps within the weighted column rather than pushing the close button
            // out.
            Text(
              "Saved to your library. Click any chip to insert it into the run input.",
              fontSize = 11.sp,
              color = ConductorChromeTokens.textDim,
              modifier = Modifier.padding(top = 1.dp),
            )
          }
          // The close button dismisses exactly as the scrim and Cancel do, and it is marked with
          // the Button role for accessibility.
          Box(
            modifier =
              Modifier.size(26.dp)
                .clip(RoundedCornerShape(4.dp))
                .clickable(role = Role.Button) { onDismiss() },
            contentAlignment = Alignment.Center,
          ) {
            Icon(
              ConductorIcons.close,
              size = 11.dp,
              tint = ConductorChromeTokens.textDim,
              contentDescription = "Close",
            )
          }
        }
        // Dividers frame the body so that it sits on bg1 between the bg2 header and footer bands.
        HDivider()

        // Body.
        Column(
          modifier = Modifier.padding(18.dp),
          verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
          // Row 1: display name + icon side-by-side.
          Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // The name column takes whatever width is left: 520 dp minus 2×18 dp padding is 484
            // dp, then minus 12 dp spacing and the 96 dp icon column, which leaves 376 dp.
            Column(modifier = Modifier.weight(1f)) {
              SectionLabel("Display name", required = true)
              LabeledField(
                value = displayName,
                onValueChange = { displayName = it },
                placeholder = "Force-stop my app",
                mono = false,
              )
            }
            // The icon field is a narrow free-text box, so nothing limits it to one emoji; its
            // value is trimmed on save and may be empty.
            Column(modifier = Modifier.width(96.dp)) {
              SectionLabel("Icon")
              // The name and icon fields pass mono = false, so they use proportional text, while
              // the command field keeps the default monospace.
              LabeledField(
                value = icon,
                onValueChange = { icon = it },
                placeholder = "🚀",
                mono = false,
              )
            }
          }

          // Row 2: command.
          Column {
            SectionLabel("Command", required = true)
            // The placeholder shows the {pkg} token form that TokensHint documents underneath.
            LabeledField(
              value = command,
              onValueChange = { command = it },
              placeholder = "adb shell am force-stop {pkg}",
            )
            // The hint reads IosSupport when it composes, so its wording follows the feature state
            // at that time.
            TokensHint()
          }

          // Row 3: platform picker.
          PlatformPicker(platform = platform, onPlatformChange = { platform = it })
        }

        HDivider()

        // Footer.
        Row(
          modifier =
            Modifier.fillMaxWidth()
              .background(ConductorChromeTokens.bg2)
              .padding(horizontal = 14.dp, vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // The weighted spacer absorbs the free width so that Cancel and Save sit together at the
          // right end.
          Spacer(Modifier.weight(1f))
          // Secondary: Cancel.
          Box(
            modifier =
              Modifier.height(28.dp)
                .clip(RoundedCornerShape(4.dp))
                .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(4.dp))
                .clickable { onDismiss() }
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              "Cancel",
              fontSize = 12.sp,
              color = ConductorChromeTokens.text,
            )
          }
          // Primary: Save command.
          Box(
            modifier =
              Modifier.height(28.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(
                  if (canSubmit) ConductorChromeTokens.indigo else ConductorChromeTokens.bg3
                )
                .clickable(enabled = canSubmit) {
                  // Runs only while canSubmit holds, because clickable is disabled otherwise. Each
                  // click builds a fresh random UUID id and trims every text field. The dialog
                  // stays open after this call; closing it is left to the caller.
                  onSubmit(
                    SavedCommand(
                      id = UUID.randomUUID().toString(),
                      display = displayName.trim(),
                      icon = icon.trim(),
                      command = command.trim(),
                      platform = platform,
                    )
                  )
                }
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
          ) {
            // The label colour follows canSubmit just as the background does, giving dark text on
            // indigo when enabled and faint text on bg3 when disabled.
            Text(
              "Save command",
              fontSize = 12.sp,
              fontWeight = FontWeight.Bold,
              color =
                if (canSubmit) Color(0xFF0C0D10) // dark fg over indigo
                else ConductorChromeTokens.textFaint,
            )
          }
        }
      }
    }
  }
}

/** Small uppercase label shown above each field. Required fields get an indigo asterisk. */
@Composable
private fun SectionLabel(label: String, required: Boolean = false) {
  // The bottom padding spaces the label 4 dp above the field it names.
  Row(
    modifier = Modifier.padding(bottom = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Labels are drawn in upper case, so "Display name" renders as "DISPLAY NAME" with 0.6 sp
    // letter spacing.
    Text(
      label.uppercase(),
      fontSize = 10.sp,
      fontWeight = FontWeight.Bold,
      letterSpacing = 0.6.sp,
      color = ConductorChromeTokens.textFaint,
    )
    // Only the asterisk marks a field as required; the actual check happens in canSubmit.
    if (required) {
      Text(
        "*",
        fontSize = 10.sp,
        color = ConductorChromeTokens.indigo,
        modifier = Modifier.padding(start = 4.dp),
      )
    }
  }
}

/** Full-width `TextInput` that lets the caller pick mono styling. */
@Composable
private fun LabeledField(
  value: String,
  onValueChange: (String) -> Unit,
  placeholder: String,
  mono: Boolean = true,
) {
  // The field always fills its parent's width, so the parent column decides how wide it is.
  TextInput(
    value = value,
    onValueChange = onValueChange,
    modifier = Modifier.fillMaxWidth(),
    placeholder = placeholder,
    mono = mono,
  )
}

/**
 * Hint shown under the command field listing supported tokens. `{pkg}` always; `{bundleId}`
 * only when iOS is enabled so Android-only users aren't told about a token their runs can never
 * resolve.
 */
@Composable
private fun TokensHint() {
  // The text is chosen on each composition: the one-token form when IosSupport.isEnabled() returns
  // false, and the two-token form when it returns true.
  val tokensText =
    if (IosSupport.isEnabled()) {
      "Tokens: {pkg} → active Android applicationId · {bundleId} → active iOS bundle id"
    } else {
      "Tokens: {pkg} → active Android applicationId"
    }
  Text(
    tokensText,
    fontSize = 10.5.sp,
    color = ConductorChromeTokens.textFaint,
    modifier = Modifier.padding(top = 4.dp),
  )
}

/** Platform chips: Any (always) + Android (always) + iOS (only when the iOS feature is on). */
@Composable
private fun PlatformPicker(platform: DevicePlatform?, onPlatformChange: (DevicePlatform?) -> Unit) {
  // The chips are driven by a single nullable value, so at most one chip shows as selected at a
  // time.
  Column {
    SectionLabel("Platform")
    Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // "Any" maps to null rather than to a DevicePlatform value.
      SelectChip(
        text = "Any",
        selected = platform == null,
        onClick = { onPlatformChange(null) },
      )
      SelectChip(
        text = "Android",
        selected = platform == DevicePlatform.ANDROID,
        onClick = { onPlatformChange(DevicePlatform.ANDROID) },
      )
      // The iOS chip is composed only while IosSupport.isEnabled() returns true; otherwise the row
      // holds just Any and Android.
      if (IosSupport.isEnabled()) {
        SelectChip(
          text = "iOS",
          selected = platform == DevicePlatform.IOS,
          onClick = { onPlatformChange(DevicePlatform.IOS) },
        )
      }
    }
  }
}

/**
 * A toggle-style chip that never tracks its own selection: the caller passes selected and gets
 * clicks through onClick, which PlatformPicker turns into a new platform value.
 */
@Composable
private fun SelectChip(text: String, selected: Boolean, onClick: () -> Unit) {
  // Both the fill and the border switch between an indigo tint when selected (18% fill, 55%
  // border) and the neutral bg2 and border tokens.
  Box(
    modifier =
      Modifier.height(28.dp)
        .clip(RoundedCornerShape(5.dp))
        .background(
          if (selected) ConductorChromeTokens.indigo.copy(alpha = 0.18f)
          else ConductorChromeTokens.bg2
        )
        .border(
          1.dp,
          if (selected) ConductorChromeTokens.indigo.copy(alpha = 0.55f)
          else ConductorChromeTokens.border,
          RoundedCornerShape(5.dp),
        )
        .clickable { onClick() }
        .padding(horizontal = 14.dp),
    contentAlignment = Alignment.Center,
  ) {
    // The text colour also follows selected, so a selected chip shows indigo text on its tinted
    // fill.
    Text(
      text,
      fontSize = 11.5.sp,
      fontWeight = FontWeight.SemiBold,
      color = if (selected) ConductorChromeTokens.indigo else ConductorChromeTokens.text,
    )
  }
}
