/*
 * Exposes a static composition local whose default formatter returns null for every summary, so
 * nothing is formatted unless a provider supplies one.
 */
package app.conductor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Being static, providing a different formatter recomposes the whole provided subtree.
 */
val FormatterLocal: ProvidableCompositionLocal<(@Composable (SummaryData) -> String?)?> =
    staticCompositionLocalOf(::createFormatter)

@Composable
private fun formatSummary(summary: SummaryData): String? = null

private fun createFormatter(): (@Composable (SummaryData) -> String?) =
    { summary -> formatSummary(summary) }
