package app.conductor

import androidx.compose.runtime.Composable

/**
 * Composable sections of a report.
 *
 * @param headerContent Composable for the header
 * @param bodyContent Composable for the body
 * @param footerContent Composable for the footer
 */
class ReportSlots(
    val headerContent: @Composable ( ScenarioCase) -> Unit,
    val bodyContent: @Composable (CaseCoverage) -> Unit,
    val footerContent: @Composable (CaseRun) -> Unit,
) {
    companion object {
        /**
         * A single shared instance wired to the RunComposables lambdas. To replace any section,
         * build a new ReportSlots.
         */
        val defaultSlots = ReportSlots(
            headerContent = RunComposables.sectionLambda,
            bodyContent = RunComposables.itemLambda,
            footerContent = RunComposables.caseRunLambda,
        )
    }
}
