/*
 * Combines per-file patch coverage into overall line counts and a percentage.
 */
package com.moengage.plugin.test.coverage.internal.model

internal data class PatchCoverageResult(
    val files: List<FilePatchCoverage>,
    val coveredLines: Int,
    val totalLines: Int,
) {
    /**
     * Null when no line is measurable, so there is no division by zero; 3 of 4 covered gives 75.0.
     */
    val percentage: Double? =
        if (totalLines == 0) null else 100.0 * coveredLines / totalLines
}
