/*
 * Per-file patch coverage: covered versus measurable changed lines, and which changed lines were
 * missed.
 */
package com.moengage.plugin.test.coverage.internal.model

internal data class FilePatchCoverage(
    val path: String,
    val covered: Int,
    val total: Int,
    val missedLines: List<Int>,
)
