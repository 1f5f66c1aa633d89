package app.conductor

import ge.devtool.app.ui.chrome.StatusTone

fun toStatusTone(state: NodeType): StatusTone = when (state) {
    // Idle and Skipped share the Off tone.
    NodeType.Idle -> StatusTone.Off
    NodeType.Running -> StatusTone.Running
    NodeType.Passed -> StatusTone.Pass
    NodeType.Failed -> StatusTone.Fail
    NodeType.Skipped -> StatusTone.Off
}

fun statusName(state: NodeType): String = when (state) {
    // These are lowercase; describeUnit capitalizes the first letter.
    NodeType.Idle -> "idle"
    NodeType.Running -> "running"
    NodeType.Passed -> "passed"
    NodeType.Failed -> "failed"
    NodeType.Skipped -> "skipped"
}
