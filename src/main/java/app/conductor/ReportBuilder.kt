package app.conductor

import java.io.File

/**
 * Assembles a [FailureReportView] from a run's already-read inputs. The unit label and the unit-source
 * read are injected as functions, and the clock as a plain value.
 */
object ReportBuilder {

    /**
     * Builds the [FailureReportView]. [unitLabel] maps a unit id to its friendly name; [readUnitSource]
     * returns the unit's source text, if any; [nowMs] is the clock used only for the "time ago".
     */
    fun buildReport(
        source: ReportSource,
        unitLabel: (String) -> String?,
        readUnitSource: (String) -> String?,
        nowMs: Long,
    ): FailureReportView {
        val outline = source.outline
        // The id comes from the report directory's own name. When that name yields none, the
        // outline's unitId is used instead.
        val fileUnitId = ReportFileNames.unitIdFrom(File(source.dirPath).name)

        // The filename's unitId wins, falling back to the outline's.
        val unitId = fileUnitId ?: outline.unitId
        val unitName = unitId?.let(unitLabel)

        // The label and source lookups run only when some unitId exists. A missing source leaves
        // unitLines null for every resolveLabel call.
        val unitLines = unitId?.let(readUnitSource)?.lines()
        val steps = source.steps
        // When several steps failed, the last one is chosen. States are compared as enum names, so
        // RunStep.state must hold the exact name string.
        val failedStep = steps.lastOrNull { it.state == StepState.FAILED.name }

        // Step offsets are measured from the outline's startedAtMs, falling back to the first
        // step that has a start time.
        val stepRunStartMs = outline.startedAtMs ?: steps.firstNotNullOfOrNull { it.startedAtMs }
        // Each offset is null when neither the outline nor any step carries a start time.
        fun offsetFor(step: RunStep): String? = formatElapsed(stepRunStartMs, step)

        val position = StepResolver.resolvePosition(failedStep, steps, outline)
        // A run also counts as failed when the outline's status is "FAILED" in any case. Such a
        // run can still have no failedStep, and then it has no failed-step view and no screenshot.
        val failed = failedStep != null || outline.status.equals("FAILED", ignoreCase = true)
        // This is computed once because it feeds both the artifact list and the screenshot choice.
        val artifacts = collectArtifacts(source, failedStep)

        return FailureReportView(
            unitId = unitId,
            unitName = unitName,
            title = describeOutcome(unitName, failed, position),
            failedRun = failed,
            details = listOfNotNull(
                outline.durationMs?.let(DurationFormatter::formatDuration),
                outline.deviceName,
                (outline.finishedAtMs ?: stepRunStartMs)?.let { DurationFormatter.formatAgo(nowMs, it) },
            ),
            failed =
                failedStep?.let { step ->
                    FailedStepView(
                        text = StepResolver.resolveLabel(step, unitLines),
                        where = listOfNotNull(unitName, position?.let { "step ${it.index}" }, offsetFor(step))
                            .joinToString(" · "),
                        diagnosis = DumpReportParser.parse(step.rawLog),
                        rawError = step.rawLog,
                    )
                },
            steps =
                steps.map { step ->
                    ReportStepRow(
                        text = StepResolver.resolveLabel(step, unitLines),
                        status = step.state,
                        offset = offsetFor(step),
                    )
                },
            // e.g. "6 passed · 2 warned · 1 failed".
            stepCounts = summarizeCounts(steps),
            runLabel = outline.runId?.take(8),
            screenshots = artifacts,
            // The screenshot is shown only when the first artifact is the failure screenshot.
            failureScreenshot =
                artifacts.firstOrNull()?.takeIf { file ->
                    failedStep != null &&
                        (isFailureArtifact(file, source) ||
                            file == failedStep.screenshotName?.let { File(source.dirPath).resolve(it) })
                },
        )
    }

    private fun describeOutcome(
        unitName: String?,
        failed: Boolean,
        position: StepPosition?,
    ): String =
        if (!failed) {
            "${unitName ?: "Unit"} passed"
        } else if (position == null) {
            "${unitName ?: "Unit"} failed"
        } else {
            "${unitName ?: "Unit"} failed at step ${position.index}" +
                (position.total?.let { " of $it" } ?: "")
        }

    /** "N passed · N warned · N failed"; zero counts are left out, except for "passed". */
    private fun summarizeCounts(steps: List<RunStep>): String =
        listOf(
            "passed" to steps.count { it.state == StepState.COMPLETED.name },
            "warned" to steps.count { it.state == StepState.WARNED.name },
            "failed" to steps.count { it.state == StepState.FAILED.name },
        )
            .filter { (tag, count) -> count > 0 || tag == "passed" }
            .joinToString(" · ") { (tag, count) -> "$count $tag" }

    /** The failed step's screenshot first, then the attachments with failure artifacts ahead of the rest. */
    private fun collectArtifacts(
        source: ReportSource,
        failedStep: RunStep?,
    ): List<File> {
        val root = File(source.dirPath)
        val failScreenshot =
            failedStep?.screenshotName?.let { root.resolve(it) }?.takeIf { it.isFile }

        // The screenshot is prepended only if it exists as a file. The attachment copy is dropped
        // by comparing absolute paths, so relative and absolute forms of the same path match.
        return listOfNotNull(failScreenshot) +
            source.attachments.sortedWith(FailureFirstComparator(source))
                .map { it.file }
                .filterNot { failScreenshot != null && it.absoluteFile == failScreenshot.absoluteFile }
    }

    /** Orders attachments so that failure artifacts (see [isFailureArtifact]) come first. */
    class FailureFirstComparator(private val source: ReportSource) : Comparator<Attachment> {
        /**
         * Failure artifacts rank 0 and the rest rank 1. sortedWith is stable, so each group keeps
         * its attachment order.
         */
        override fun compare(
            a: Attachment,
            b: Attachment,
        ): Int = compareValues(if (isFailureArtifact(a.file, source)) 0 else 1, if (isFailureArtifact(b.file, source)) 0 else 1)
    }

    /** A failure artifact: its name starts with `failure`, or it is an attached file of the source. */
    private fun isFailureArtifact(
        file: File,
        source: ReportSource,
    ): Boolean =
        file.name.startsWith("failure") ||
            source.attachments.any { it.file == file && it.state == AttachmentState.ATTACHED }

    /**
     * The step's "+"-prefixed offset from [base]. Returns `null` when either time is missing;
     * a step that started before [base] shows as zero.
     */
    private fun formatElapsed(
        base: Long?,
        step: RunStep,
    ): String? {
        val baseVal = base ?: return null
        val startedAtMs = step.startedAtMs ?: return null
        // For example, a base of 1_000 and a start of 29_400 give "+28.4 s". A start before the
        // base gives "+0.0 s".
        return DurationFormatter.formatSignedDuration(startedAtMs - baseVal)
    }
}
