package app.conductor

/**
 * What the editor hands the command palette: its chains, flow summaries and pipeline ids, and
 * the calls that open each of them by id.
 */
class EditorViewModel(
    val chains: List<ChainDef>,
    val flowSummaries: List<FlowDef>,
    val pipelines: List<String>,
    val openPipeline: (String) -> Unit,
    val openChain: (String) -> Unit,
    val openFlowAuto: (String) -> Unit,
)
