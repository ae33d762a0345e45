/*
 * Stands in for Gradle, which is not on this machine: builds a real project with Gradle's own
 * ProjectBuilder, applies the plugin as a build script would and runs prCoverageCheck's actions.
 * Arguments: <projectDir> <patchFile> <minChangedLinesCoverage> <variant>.
 */
package com.moengage.plugin.test.coverage

import com.moengage.plugin.test.coverage.internal.verification.PrCoverageCheckTask
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import org.gradle.api.GradleException
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    val (projectDir, patchFile, minCoverage, variant) = args
    // Gradle's caches go to a temporary user home, not into projectDir.
    val project = ProjectBuilder.builder()
        .withProjectDir(File(projectDir))
        .withGradleUserHomeDir(createTempDirectory("gradle-user-home").toFile())
        .build()
    project.pluginManager.apply("com.moengage.plugin.test.coverage")
    project.extensions.getByType(TestCoverageExtension::class.java).let {
        it.minChangedLinesCoverage.set(minCoverage.toDouble())
        it.variant.set(variant)
    }
    val task = project.tasks.getByName("prCoverageCheck") as PrCoverageCheckTask
    // What -PpatchFile sets in a real build; ProjectBuilder has no -P properties.
    task.patchFile.set(project.layout.projectDirectory.file(patchFile))
    try {
        task.actions.forEach { it.execute(task) }
    } catch (e: GradleException) {
        println(e.message)
        exitProcess(1)
    }
}
