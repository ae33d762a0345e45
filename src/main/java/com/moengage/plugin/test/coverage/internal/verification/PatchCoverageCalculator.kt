package com.moengage.plugin.test.coverage.internal.verification

import com.moengage.plugin.test.coverage.internal.model.FilePatchCoverage
import com.moengage.plugin.test.coverage.internal.model.PatchCoverageResult
import com.moengage.plugin.test.coverage.internal.variantSourceSets
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Calculates patch coverage for a build variant against a unified diff.
 *
 * Patch coverage is the percentage of *diff-changed, instrumented* lines in the repo's
 * source files that a test executed, read from the merged XML coverage report.
 */
internal object PatchCoverageCalculator {
    internal fun calculate(
        xmlReport: File,
        unifiedDiff: String,
        variant: String,
    ): PatchCoverageResult {
        // A missing or unparsable report fails the whole calculation with IllegalStateException.
        val reportRoot =
            parseXml(xmlReport)
                ?: error("merged coverage report missing or unreadable: $xmlReport")
        val files =
            patchCoverage(
                reportLines = instrumentedLines(reportRoot),
                unifiedDiff = unifiedDiff,
                coveredSourceSets = variantSourceSets(variant),
            )
        return PatchCoverageResult(
            files = files,
            coveredLines = files.sumOf { it.covered },
            totalLines = files.sumOf { it.total },
        )
    }

    /** Root element of the XML report, or null if the file is missing or can't be parsed. */
    private fun parseXml(file: File): Element? {
        if (!file.isFile) return null
        return runCatching {
            DocumentBuilderFactory.newInstance()
                .apply {
                    // Never resolve external DTDs or entities referenced by the report.
                    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    setFeature("http://xml.org/sax/features/external-general-entities", false)
                    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    isXIncludeAware = false
                    isExpandEntityReferences = false
                }
                .newDocumentBuilder().parse(file).documentElement
        }.getOrNull()
    }

    /**
     * Only direct children are returned, so nested elements with the same tag are not picked up.
     */
    private fun Element.childElements(tag: String): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length)
            .mapNotNull { nodes.item(it) as? Element }
            .filter { it.tagName == tag }
    }

    /** Maps the report to `(package, sourceFile) -> line number -> covered` (union of all entries). */
    private fun instrumentedLines(reportRoot: Element): Map<Pair<String, String>, Map<Int, Boolean>> {
        val lines = mutableMapOf<Pair<String, String>, MutableMap<Int, Boolean>>()
        for (pkg in reportRoot.childElements("package")) {
            for (sourceFile in pkg.childElements("sourcefile")) {
                val key = pkg.getAttribute("name") to sourceFile.getAttribute("name")
                val entry = lines.getOrPut(key) { mutableMapOf() }
                for (line in sourceFile.childElements("line")) {
                    // A missing or non-numeric nr throws NumberFormatException out of calculate.
                    val nr = line.getAttribute("nr").toInt()
                    // An absent ci attribute reads as an empty string and counts as uncovered.
                    val covered = (line.getAttribute("ci").ifEmpty { "0" }).toInt() > 0
                    // The same file can appear more than once; a line counts as covered if any
                    // entry covered it.
                    entry[nr] = (entry[nr] ?: false) || covered
                }
            }
        }
        return lines
    }

    /** New-side hunk line ranges per file path (`b/` side of the diff), derived from hunk headers. */
    private fun changedLinesByFile(unifiedDiff: String): Map<String, Set<Int>> {
        val result = mutableMapOf<String, MutableSet<Int>>()
        var current: MutableSet<Int>? = null
        unifiedDiff.lineSequence().forEach { line ->
            when {
                // A path seen twice reuses its set, so its ranges accumulate.
                line.startsWith("+++ b/") ->
                    current = result.getOrPut(line.removePrefix("+++ b/")) { mutableSetOf() }
                line.startsWith("@@") -> {
                    val match = hunkHeaderPattern.find(line) ?: return@forEach
                    val start = match.groupValues[1].toInt()
                    // "+10,3" adds lines 10 to 12, "+10,0" adds none, and a missing count adds
                    // only line 10.
                    val count = match.groupValues[2].ifEmpty { "1" }.toInt()
                    // Hunks before any "+++ b/" header are ignored; context lines inside the range
                    // are counted too.
                    current?.addAll(start until start + count)
                }
            }
        }
        // Drops files whose hunks cover no new-side line.
        return result.filterValues { it.isNotEmpty() }
    }

    /** Maps a `+++ b/` path to `(package, fileName)` if it is a covered source set's `.kt`/`.java` file. */
    private fun sourceLocation(
        path: String,
        coveredSourceSets: Set<String>,
    ): Pair<String, String>? {
        // A file placed directly under java/ or kotlin/ has no package directory and is not
        // matched.
        val match = sourcePathPattern.matchEntire(path) ?: return null
        // pkg keeps its slashes, e.g. com/x/y, to match the report's package name.
        val (sourceSet, pkg, fileName) = match.destructured
        return if (sourceSet in coveredSourceSets) pkg to fileName else null
    }

    private fun patchCoverage(
        reportLines: Map<Pair<String, String>, Map<Int, Boolean>>,
        unifiedDiff: String,
        coveredSourceSets: Set<String>,
    ): List<FilePatchCoverage> {
        val result = mutableListOf<FilePatchCoverage>()
        // Sorted by path so the file list comes out in a stable order.
        for ((path, changed) in changedLinesByFile(unifiedDiff).toSortedMap()) {
            val (pkg, fileName) = sourceLocation(path, coveredSourceSets) ?: continue
            val fileLines = reportLines[pkg to fileName] ?: continue
            // Changed lines JaCoCo doesn't instrument (blank, comment, declaration) are not countable.
            val measurable = changed.filter { it in fileLines }.sorted()
            // Files with no measurable line are left out rather than counted as 0 of 0.
            if (measurable.isEmpty()) continue
            val covered = measurable.count { fileLines[it] == true }
            result +=
                FilePatchCoverage(
                    path = path,
                    covered = covered,
                    total = measurable.size,
                    missedLines = measurable.filter { fileLines[it] == false },
                )
        }
        return result
    }
}

/** Repo-relative `.kt`/`.java` source files under any `src/<sourceSet>/(java|kotlin)/…` path. */
internal val sourcePathPattern = Regex("""(?:.+?/)?src/([^/]+)/(?:java|kotlin)/(.*)/([^/]+\.(?:kt|java))${'$'}""")

/** `@@ -a,b +c,d @@` — `c` is the new-side start line; a missing `,d` means d == 1. */
internal val hunkHeaderPattern = Regex("""@@ -\d+(?:,\d+)? \+(\d+)(?:,(\d+))? @@""")
