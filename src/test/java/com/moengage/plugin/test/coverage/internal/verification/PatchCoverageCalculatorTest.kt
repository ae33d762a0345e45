/*
 * Tests PatchCoverageCalculator.calculate on its own. Each case writes report XML, wrapped in a
 * report root, into the temporary directory and passes a trimmed unified diff together with a
 * variant. The first case keeps the report uniform, so only diff parsing and source-set filtering
 * decide the result. The second keeps the diff simple, so only the merging of report entries does.
 */
package com.moengage.plugin.test.coverage.internal.verification

import com.moengage.plugin.test.coverage.internal.model.FilePatchCoverage
import com.moengage.plugin.test.coverage.internal.model.PatchCoverageResult
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

internal class PatchCoverageCalculatorTest {
    @TempDir
    lateinit var dir: File

    private fun calculate(reportXml: String, diff: String, variant: String) =
        PatchCoverageCalculator.calculate(
            xmlReport = File(dir, "report.xml").apply { writeText("<report>$reportXml</report>") },
            unifiedDiff = diff.trimIndent(),
            variant = variant,
        )

    @Test
    fun `the diff gives the variant's changed lines`() {
        // Every line is instrumented and missed, so missedLines are the changed lines themselves.
        val lines = (0..12).joinToString("") { """<line nr="$it" ci="0"/>""" }
        fun pkg(name: String, vararg files: String) =
            """<package name="$name">""" +
                files.joinToString("") { """<sourcefile name="$it">$lines</sourcefile>""" } + "</package>"
        val result = calculate(
            pkg("a/b", "X.kt", "Free.kt", "Dbg.kt", "Paid.kt", "T.kt", "Root.kt") + pkg("", "Top.kt"),
            """
            @@ -1 +11,2 @@
            +++ b/app/src/main/java/a/b/X.kt
            @@ -1,2 +1,0 @@
            @@ -5 +5 @@
            +++ b/app/src/free/java/a/b/Free.kt
            @@ -1 +2,2 @@
            +++ b/app/src/debug/kotlin/a/b/Dbg.kt
            @@ -1 +7 @@
            +++ b/app/src/main/java/a/b/X.kt
            @@ -8 +9,2 @@
            +++ /dev/null
            @@ -1,3 +0,0 @@
            +++ b/app/src/paid/java/a/b/Paid.kt
            @@ -1 +1 @@
            +++ b/app/src/testFreeDebug/java/a/b/T.kt
            @@ -1 +1 @@
            +++ b/app/src/androidTest/java/a/b/T.kt
            @@ -1 +1 @@
            +++ b/app/src/main/java/Top.kt
            @@ -1 +1 @@
            +++ b/src/main/java/a/b/Root.kt
            @@ -1 +4 @@
            """,
            variant = "freeDebug",
        )

        // The result is compared as a map, so file order is not checked, but each missedLines list
        // is expected in ascending order.
        assertEquals(
            mapOf(
                "app/src/debug/kotlin/a/b/Dbg.kt" to listOf(7),
                "app/src/free/java/a/b/Free.kt" to listOf(2, 3),
                "app/src/main/java/a/b/X.kt" to listOf(5, 9, 10),
                "src/main/java/a/b/Root.kt" to listOf(4),
            ),
            result.files.associate { it.path to it.missedLines },
        )
    }

    @Test
    fun `the report gives the union of a file's entries, instrumented lines only`() {
        val result = calculate(
            """
            <package name="a/b">
                <sourcefile name="X.kt">
                    <line nr="1" ci="0"/><line nr="2" ci="2"/><line nr="3" mi="1"/><line nr="7" ci="0"/>
                </sourcefile>
                <sourcefile name="Y.kt"><line nr="50" ci="1"/></sourcefile>
            </package>
            <package name="a/b">
                <sourcefile name="X.kt"><line nr="1" ci="1"/><line nr="2" ci="0"/><line nr="6" ci="1"/></sourcefile>
            </package>
            <group name="g"><package name="a/b"><sourcefile name="X.kt"><line nr="4" ci="1"/></sourcefile></package></group>
            """,
            """
            +++ b/app/src/main/java/a/b/X.kt
            @@ -6 +6,2 @@
            @@ -1 +1,5 @@
            +++ b/app/src/main/java/a/b/Y.kt
            @@ -1 +1,3 @@
            """,
            variant = "debug",
        )

        val x = FilePatchCoverage("app/src/main/java/a/b/X.kt", covered = 3, total = 5, listOf(3, 7))
        assertEquals(PatchCoverageResult(listOf(x), coveredLines = 3, totalLines = 5), result)
    }
}
