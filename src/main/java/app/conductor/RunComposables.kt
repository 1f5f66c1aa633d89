/*
 * Holds three composable lambdas that take a scenario case, coverage entry or case run and draw
 * nothing.
 */
package app.conductor

import androidx.compose.runtime.Composable

/** Shared no-op composable lambdas. */
object RunComposables {
    val sectionLambda: @Composable (ScenarioCase) -> Unit = { }

    val itemLambda: @Composable (CaseCoverage) -> Unit = { }

    val caseRunLambda: @Composable (CaseRun) -> Unit = { }
}
