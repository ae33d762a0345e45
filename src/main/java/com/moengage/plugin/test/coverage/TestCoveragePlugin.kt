package com.moengage.plugin.test.coverage

import com.moengage.plugin.test.coverage.internal.verification.PrCoverageCheckTask
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Applied to the root project: brings Kover, whose merged XML report the gate reads, creates the
 * `testCoverage` extension and registers `prCoverageCheck`.
 */
class TestCoveragePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.pluginManager.apply("org.jetbrains.kotlinx.kover")
        val extension = project.extensions.create("testCoverage", TestCoverageExtension::class.java)
        project.tasks.register("prCoverageCheck", PrCoverageCheckTask::class.java) {
            it.configureFrom(project.rootProject, extension)
        }
    }
}
