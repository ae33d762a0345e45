/*
 * Exercises the plugin inside a real Gradle project that ProjectBuilder builds on a temporary
 * directory, and calls the gate task's actions directly instead of running a build. One test
 * checks what applying the plugin sets up. The other writes a Kover-style XML report and a diff
 * file under that directory, then drives the gate through passing, failing, not-applicable and
 * missing-report cases, changing the extension's threshold between runs.
 */
package com.moengage.plugin.test.coverage

import com.moengage.plugin.test.coverage.internal.verification.PrCoverageCheckTask
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

internal class TestCoveragePluginTest {
    @TempDir
    lateinit var dir: File

    private fun applied(): Project =
        ProjectBuilder.builder().withProjectDir(dir).build()
            .also { it.pluginManager.apply("com.moengage.plugin.test.coverage") }

    private fun Project.gate() = tasks.getByName("prCoverageCheck") as PrCoverageCheckTask

    @Test
    fun `applying the plugin registers the gate on the root's Kover report`() {
        val project = applied()
        val task = project.gate()

        assertNotNull(project.extensions.findByName("testCoverage"))
        // The gate's only task dependency is the Kover XML report task, so Gradle produces the
        // report before the gate's action reads it.
        assertEquals(setOf("koverXmlReport"), task.taskDependencies.getDependencies(task).map { it.name }.toSet())
        assertEquals(File(dir, "build/reports/kover/report.xml"), task.xmlReport.get().asFile)
    }

    @Test
    fun `the gate passes at the threshold, fails below it, passes with n-a and needs the report`() {
        val project = applied()
        val extension = project.extensions.getByType(TestCoverageExtension::class.java)
        extension.variant.set("debug")
        val task = project.gate()
        val lines = (1..10).joinToString("") { """<line nr="$it" ci="${if (it <= 8) 1 else 0}"/>""" }
        val report = File(dir, "build/reports/kover/report.xml").apply {
            parentFile.mkdirs()
            writeText("""<report><package name="a/b"><sourcefile name="X.kt">$lines</sourcefile></package></report>""")
        }
        val diff = File(dir, "pr.diff")
        task.patchFile.set(diff)
        fun run(threshold: Double, hunk: String) {
            extension.minChangedLinesCoverage.set(threshold)
            // The path ends in main/java/a/b/X.kt so that it matches package a/b and file X.kt,
            // and main is one of the source sets of debug.
            diff.writeText("+++ b/app/src/main/java/a/b/X.kt\n$hunk\n")
            task.actions.forEach { it.execute(task) }
        }

        run(80.0, "@@ -1 +1,10 @@")
        // 80.1 is just above the 80 percent reached, so the same diff must now fail, and the
        // message must carry the counts.
        val failure = assertThrows<GradleException> { run(80.1, "@@ -1 +1,10 @@") }
        assertTrue("(8/10 covered)" in failure.message!!, failure.message)
        run(100.0, "@@ -1 +11,5 @@")
        report.delete()
        // Once the report is gone, the action throws IllegalStateException rather than
        // GradleException, even at a zero threshold.
        assertThrows<IllegalStateException> { run(0.0, "@@ -1 +1,10 @@") }
    }
}
