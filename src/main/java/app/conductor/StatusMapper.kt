/*
 * Maps each RunState to the status tone and the lowercase word that the status display uses.
 */
package app.conductor

import ge.devtool.app.ui.chrome.StatusTone

fun toStatusTone(state: RunState): StatusTone = when (state) {
    RunState.Idle -> StatusTone.Off
    RunState.Running -> StatusTone.Running
    RunState.Passed -> StatusTone.Pass
    RunState.Failed -> StatusTone.Fail
    // Skipped shares the Off tone with Idle.
    RunState.Skipped -> StatusTone.Off
}

/**
 * describeUnit capitalises this word for its leading verb.
 */
fun statusName(state: RunState): String = when (state) {
    RunState.Idle -> "idle"
    RunState.Running -> "running"
    RunState.Passed -> "passed"
    RunState.Failed -> "failed"
    RunState.Skipped -> "skipped"
}
